// Stand-in for the game's item stack: an item, a count, wear, enchantments and components (first the
// item's own).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private final int count;
    private int damage;
    private final ItemEnchantments enchantments = new ItemEnchantments();
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components.putAll(item.components());
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : this.item;
    }

    public boolean isEmpty() {
        return this.item == Items.AIR || this.count <= 0;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.isInTag(getItem(), tag);
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(this.item, this.count);
        copy.damage = this.damage;
        copy.components.putAll(this.components);
        this.enchantments.entrySet().forEach(entry -> copy.enchantments.set(entry.getKey(), entry.getIntValue()));
        return copy;
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public boolean isDamageableItem() {
        return !isEmpty() && this.item.maxDamage() > 0;
    }

    public int getMaxDamage() {
        return getItem().maxDamage();
    }

    public int getDamageValue() {
        return this.damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.clamp(damage, 0, this.item.maxDamage());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) this.components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        this.components.put(type, value);
    }

    public boolean canDestroyBlock(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        // Always true here, ignoring all four arguments; in the game the item decides, and a sword
        // held in creative mode cannot break blocks.
        return true;
    }

    /** Enchanted items glint. */
    public boolean hasFoil() {
        // Only enchantments count here; the game also lets a glint override component or the item
        // itself decide.
        return !this.enchantments.entrySet().isEmpty();
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public ItemEnchantments getEnchantments() {
        return this.enchantments;
    }

    @Override
    public String toString() {
        return this.count + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
