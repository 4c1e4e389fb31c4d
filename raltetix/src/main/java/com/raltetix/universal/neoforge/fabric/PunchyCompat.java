/*
 * Forwards attack events to an external tracker's static recordAttack(InteractionHand) method when
 * that class can be loaded, looking the method up once by reflection.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTix;

import java.lang.reflect.Method;

import net.minecraft.world.InteractionHand;

/** Optional, reflection-based bridge to Punchy's attack tracker. */
final class PunchyCompat {
    private static boolean resolved;
    private static Method recordAttack;

    private PunchyCompat() {}

    static void recordAttack(InteractionHand hand) {
        // The lookup runs only on the first call, because resolved stays true afterwards.
        resolve();
        if (recordAttack == null) return;
        try {
            recordAttack.invoke(null, hand);
        } catch (ReflectiveOperationException exception) {
            // Any invoke failure, including an exception thrown inside the target method, turns
            // the hook off for good, since resolve() will not look it up again.
            recordAttack = null;
            RalteTix.LOGGER.debug("Punchy attack compatibility hook failed", exception);
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            Class<?> tracker = Class.forName(
                "punchy.client.state.AttackActionTracker", false, PunchyCompat.class.getClassLoader());
            recordAttack = tracker.getMethod("recordAttack", InteractionHand.class);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Punchy is not present; the hook stays disabled.
        }
    }
}
