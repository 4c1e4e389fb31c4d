/*
 * Maps an item id to a weapon category, and each category carries the SwordTrailStyle used for its
 * trail. Most tool shapes come from region, which varies only the two corner points and a UV pair,
 * while NONE, SWORD and TOOL share the default style.
 */
package com.raltetix.fabric;

public enum WeaponTrailProfile {
    NONE(SwordTrailStyle.DEFAULT),
    SWORD(SwordTrailStyle.DEFAULT),
    TOOL(SwordTrailStyle.DEFAULT),
    AXE(region(0.375f, 0.500f, 0.6875f, 0.9375f, 0.45f, 0.20f)),
    PICKAXE(region(0.5f, 0.875f, 0.9375f, 0.5f, 0.68f, 0.20f)),
    SHOVEL(region(0.625f, 0.625f, 0.9375f, 0.9375f, 0.82f, 0.15f)),
    HOE(region(0.5f, 0.875f, 0.875f, 0.6875f, 0.60f, 0.14f)),
    MACE(region(0.3125f, 0.5625f, 0.8125f, 0.9375f, 0.56f, 0.18f)),
    SPEAR(region(0.1875f, 0.8125f, 0.03125f, 0.96875f, 0.08f, 0.08f)),
    /**
     * Unlike the region styles, the trident's points sit at z 0 with x 0.
     */
    TRIDENT(new SwordTrailStyle(true, null, 1.0f, 4.0f, true,
            new SwordTrailStyle.Point(0.0f, 0.125f, 0.0f),
            new SwordTrailStyle.Point(0.0f, -0.25f, 0.0f),
            new SwordTrailStyle.UV(0.046875f, 0.0625f)));

    private final SwordTrailStyle style;

    WeaponTrailProfile(SwordTrailStyle style) {
        this.style = style;
    }

    public SwordTrailStyle style() {
        return style;
    }

    public static WeaponTrailProfile forItemId(String id) {
        // Without a colon, indexOf returns -1 and the whole id is used. For example,
        // "minecraft:netherite_pickaxe" becomes "netherite_pickaxe".
        String name = id.substring(id.indexOf(':') + 1);
        // Spear, trident and mace also match the bare name, while the tool checks below need a
        // suffix, so a bare "axe" falls through to NONE.
        if (name.equals("spear") || name.endsWith("_spear")) return SPEAR;
        if (name.equals("trident") || name.endsWith("_trident")) return TRIDENT;
        if (name.equals("mace") || name.endsWith("_mace")) return MACE;
        if (name.endsWith("_pickaxe")) return PICKAXE;
        if (name.endsWith("_axe")) return AXE;
        if (name.endsWith("_shovel")) return SHOVEL;
        if (name.endsWith("_hoe")) return HOE;
        if (name.endsWith("_sword")) return SWORD;
        // Listed non-weapon items map to TOOL, and any other id maps to NONE.
        return switch (name) {
            case "bow", "crossbow", "shears", "brush", "flint_and_steel", "fishing_rod",
                    "carrot_on_a_stick", "warped_fungus_on_a_stick" -> TOOL;
            default -> NONE;
        };
    }

    public boolean emitsDuringUse(boolean usingItem, boolean matchingHand) {
        // Only a spear in use in the matching hand emits a trail during item use.
        return this == SPEAR && usingItem && matchingHand;
    }

    /**
     * Both corners sit at depth 0.5, and every other style argument matches the TRIDENT entry.
     */
    private static SwordTrailStyle region(float x0, float y0, float x1, float y1, float u, float v) {
        return new SwordTrailStyle(true, null, 1.0f, 4.0f, true,
                new SwordTrailStyle.Point(x0, y0, 0.5f),
                new SwordTrailStyle.Point(x1, y1, 0.5f),
                new SwordTrailStyle.UV(u, v));
    }
}
