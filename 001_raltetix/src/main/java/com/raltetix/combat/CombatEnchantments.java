package com.raltetix.combat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_6880;

public final class CombatEnchantments {
    private CombatEnchantments() {
    }

    /**
     * Highest field_9115 level on the stack, or 0 when it has none.
     */
    public static int sweepingLevel(class_1799 stack) {
        int level = 0;
        for (Object2IntMap.Entry<class_6880<class_1887>> entry : stack.method_58657().method_57539()) {
            if (entry.getKey().method_40225(class_1893.field_9115)) {
                level = Math.max(level, entry.getIntValue());
            }
        }
        return level;
    }

    public static float effectiveArc(class_1799 stack, float baseArc) {
        // Example: base 90 with level 3 gives 126. Results stay within 1 to 360.
        return Math.clamp(baseArc + sweepingLevel(stack) * 12.0f, 1.0f, 360.0f);
    }
}
