// Stand-in for the game's enchantment levels on a stack.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Set;

import net.minecraft.core.Holder;

/**
 * Mutable, unlike the game's component, and set keeps even a zero level.
 */
public final class ItemEnchantments {
    private final Object2IntOpenHashMap<Holder<Enchantment>> levels = new Object2IntOpenHashMap<>();

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return this.levels.object2IntEntrySet();
    }

    public void set(Holder<Enchantment> enchantment, int level) {
        this.levels.put(enchantment, level);
    }
}
