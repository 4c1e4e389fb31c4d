/*
 * Widens a base attack arc by 12 for each level of sweeping edge found in an item's enchantments,
 * keeping the result between 1 and 360.
 */
package com.raltetix.combat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class CombatEnchantments {
    private CombatEnchantments() {
    }

    /**
     * Highest SWEEPING_EDGE level on the stack, or 0 when it has none.
     */
    public static int sweepingLevel(ItemStack stack) {
        int level = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            if (entry.getKey().is(Enchantments.SWEEPING_EDGE)) {
                // If several entries match, this keeps the highest level, not the last one seen.
                level = Math.max(level, entry.getIntValue());
            }
        }
        return level;
    }

    public static float effectiveArc(ItemStack stack, float baseArc) {
        // For example, base 90 at level 3 gives 90 + 36 = 126, while a base of 0 at level 0 is
        // raised to 1.
        return Math.clamp(baseArc + sweepingLevel(stack) * 12.0f, 1.0f, 360.0f);
    }
}
