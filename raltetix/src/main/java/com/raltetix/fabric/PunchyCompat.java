/*
 * Reaches an optional external attack tracker through reflection, so this code runs whether or not
 * that class is present.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTix;

import java.lang.reflect.Method;

import net.minecraft.world.InteractionHand;

final class PunchyCompat {
    /**
     * resolved makes the lookup run only once. recordAttack stays null when the class or method is
     * missing.
     */
    private static boolean resolved;
    private static Method recordAttack;

    private PunchyCompat() {
    }

    static void recordAttack(InteractionHand hand) {
        resolve();
        if (recordAttack == null) {
            return;
        }
        try {
            recordAttack.invoke(null, hand);
        } catch (ReflectiveOperationException exception) {
            // After one failed invocation the method is dropped, so later calls return early
            // instead of failing again.
            recordAttack = null;
            RalteTix.LOGGER.debug("Punchy attack compatibility hook failed", exception);
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            // Passing false loads the class without running its static initialization.
            Class<?> tracker = Class.forName("punchy.client.state.AttackActionTracker", false, PunchyCompat.class.getClassLoader());
            recordAttack = tracker.getMethod("recordAttack", InteractionHand.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }
}
