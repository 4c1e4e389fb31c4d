/*
 * Picks a weapon trail style from the part of an item id after the namespace. Spears, tridents,
 * maces and the tool types each get their own trail points and texture coordinates. Swords, the
 * listed tools and all other items share the default style.
 */
package com.raltetix.universal.neoforge.fabric;

public enum WeaponTrailProfile {
    NONE(SwordTrailStyle.DEFAULT), SWORD(SwordTrailStyle.DEFAULT), TOOL(SwordTrailStyle.DEFAULT),
    AXE(region(0.375F, 0.500F, 0.6875F, 0.9375F, 0.45F, 0.20F)),
    PICKAXE(region(0.500F, 0.875F, 0.9375F, 0.500F, 0.68F, 0.20F)),
    SHOVEL(region(0.625F, 0.625F, 0.9375F, 0.9375F, 0.82F, 0.15F)),
    HOE(region(0.500F, 0.875F, 0.875F, 0.6875F, 0.60F, 0.14F)),
    MACE(region(0.3125F, 0.5625F, 0.8125F, 0.9375F, 0.56F, 0.18F)),
    SPEAR(region(0.1875F, 0.8125F, 0.03125F, 0.96875F, 0.08F, 0.08F)),
    TRIDENT(new SwordTrailStyle(true, null, 1.0F, 4.0F, true,
            new SwordTrailStyle.Point(0.0F, 0.125F, 0.0F), new SwordTrailStyle.Point(0.0F, -0.25F, 0.0F),
            new SwordTrailStyle.UV(3.0F / 64.0F, 4.0F / 64.0F)));

    private final SwordTrailStyle style;
    WeaponTrailProfile(SwordTrailStyle s){style=s;} public SwordTrailStyle style(){return style;}

    public static WeaponTrailProfile forItemId(String id) {
        // Ids without a colon give indexOf -1, so the whole string is matched.
        String p = id.substring(id.indexOf(':') + 1);
        if (p.equals("spear") || p.endsWith("_spear")) return SPEAR;
        if (p.equals("trident") || p.endsWith("_trident")) return TRIDENT;
        if (p.equals("mace") || p.endsWith("_mace")) return MACE;
        // The pickaxe test must come before the axe test, since a name like iron_pickaxe also ends
        // in _axe.
        if (p.endsWith("_pickaxe")) return PICKAXE; if (p.endsWith("_axe")) return AXE;
        if (p.endsWith("_shovel")) return SHOVEL; if (p.endsWith("_hoe")) return HOE;
        if (p.endsWith("_sword")) return SWORD;
        return switch (p) {
            case "bow", "crossbow", "shears", "brush", "flint_and_steel",
                    "fishing_rod", "carrot_on_a_stick", "warped_fungus_on_a_stick" -> TOOL;
            default -> NONE;
        };
    }

    public boolean emitsDuringUse(boolean usingItem, boolean matchingHand) {
        return this == SPEAR && usingItem && matchingHand;
    }

    /**
     * Builds a style from two points at depth 0.5 and a UV pair, with the remaining arguments
     * fixed to the same values TRIDENT uses.
     */
    private static SwordTrailStyle region(float ax,float ay,float bx,float by,float u,float v){
        return new SwordTrailStyle(true,null,1,4,true,new SwordTrailStyle.Point(ax,ay,.5f),
                new SwordTrailStyle.Point(bx,by,.5f),new SwordTrailStyle.UV(u,v));
    }
}
