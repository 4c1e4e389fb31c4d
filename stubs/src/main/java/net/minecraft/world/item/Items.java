// Stand-in for the game's item list: the items the project and its data name, and what the
// launcher hands the player.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item(1.0F, 4.0F, 0));
    public static final Item STICK = register("stick", new Item(1.0F, 4.0F, 0));
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(4.0F, 1.6F, 59));
    public static final Item IRON_SWORD = register("iron_sword", new Item(6.0F, 1.6F, 250));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(7.0F, 1.6F, 1561));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(9.0F, 0.9F, 250));
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(9.0F, 1.0F, 1561));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(4.0F, 1.2F, 250).withDestroySpeed(6.0F));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(4.5F, 1.0F, 250));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(1.0F, 3.0F, 250));
    public static final Item MACE = register("mace", new MaceItem());
    public static final Item TRIDENT = register("trident", new TridentItem());
    public static final Item IRON_SPEAR = register("iron_spear", new Item(4.0F, 1.0F, 250, ItemUseAnimation.SPEAR));
    public static final Item BOW = register("bow", new BowItem(1.0F, 4.0F, 384));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(1.0F, 4.0F, 465));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(1.0F, 4.0F, 165)
            .withComponent(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD)));
    public static final Item SHIELD = register("shield", new Item(1.0F, 4.0F, 336, ItemUseAnimation.BLOCK));
    /**
     * A plain block item here, so the torch is placed standing even on a wall face, unlike the
     * game, which places a wall torch there.
     */
    public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH));
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(1.0F, 4.0F, 64));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Blocks.WATER));
    /**
     * The empty bucket does nothing when used on a block here; in the game it scoops up a fluid
     * source.
     */
    public static final Item BUCKET = register("bucket", new BucketItem(Blocks.AIR));
    public static final Item ARROW = register("arrow", new Item(1.0F, 4.0F, 0));
    public static final Item BREAD = register("bread", new Item(1.0F, 4.0F, 0, ItemUseAnimation.EAT));
    public static final Item SPYGLASS = register("spyglass", new Item(1.0F, 4.0F, 0, ItemUseAnimation.SPYGLASS));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(1.0F, 4.0F, 0));

    private Items() {
    }

    /** Called by BuiltInRegistries so the items are registered before the first lookup. */
    public static void bootstrap() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
