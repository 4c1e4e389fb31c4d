/*
 * Works out on first use which ParCool animation API can be loaded, trying the legacy holder
 * interface before the attachment class, and caches the reflected methods in static fields.
 * isAnimationActive then asks the chosen API whether the player has a current animation. A
 * reflective or linkage failure during a query sets failed, so every later call returns false
 * without trying again. When neither API resolves, api stays NONE and queries return false.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTix;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Optional reflective ParCool bridge. A compatibility failure disables the bridge instead of
 * propagating.
 */
final class ParCoolCompat {
    private ParCoolCompat() {
    }

    private enum Api {
        NONE,
        LEGACY_PLAYER_ANIMATOR,
        MODERN_ATTACHMENT
    }

    /**
     * Set before any probing, so lookup runs at most once even if both probes fail.
     */
    private static boolean resolved;
    private static boolean failed;
    private static Api api = Api.NONE;
    private static Class<?> legacyHolder;
    private static Method legacyGetAnimator;
    private static Method legacyGetTransformation;
    private static Method modernGetAnimation;
    private static Method modernHasAnimator;

    static boolean isAnimationActive(AbstractClientPlayer player) {
        resolve();
        if (failed || api == Api.NONE) {
            return false;
        }
        try {
            if (api == Api.LEGACY_PLAYER_ANIMATOR) {
                // Legacy path: the player object must implement the holder interface. It counts as
                // animating only when it has an animator and that animator reports a current
                // transformation.
                if (!legacyHolder.isInstance(player)) {
                    return false;
                }
                Object animator = legacyGetAnimator.invoke(player);
                return animator != null && legacyGetTransformation.invoke(animator) != null;
            }

            // Invoked with a null receiver, so the looked-up get(Player) is called as a static
            // method. Only a Boolean TRUE from hasAnimator counts as active.
            Object animation = modernGetAnimation.invoke(null, player);
            return animation != null
                    && Boolean.TRUE.equals(modernHasAnimator.invoke(animation));
        } catch (ReflectiveOperationException | LinkageError exception) {
            failed = true;
            RalteTix.LOGGER.warn("Disabling ParCool animation compatibility bridge", exception);
            return false;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        ClassLoader loader = ParCoolCompat.class.getClassLoader();

        // Legacy PlayerAnimator API; classes are loaded without being initialized.
        try {
            // Passing false loads the class without running its static initializers.
            legacyHolder = Class.forName(
                    "com.alrex.parcool.client.animation.system.IPlayerAnimatorHolder",
                    false,
                    loader);
            legacyGetAnimator = legacyHolder.getMethod("getParCoolPlayerAnimator");
            Class<?> animator = Class.forName(
                    "com.alrex.parcool.client.animation.system.PlayerAnimator",
                    false,
                    loader);
            legacyGetTransformation = animator.getMethod("getCurrentTransformation");
            // api is switched only after every legacy lookup succeeds. A lookup that fails
            // part-way leaves api at NONE and falls through to the attachment probe.
            api = Api.LEGACY_PLAYER_ANIMATOR;
            RalteTix.LOGGER.info("Enabled ParCool PlayerAnimator compatibility");
            return;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }

        // Attachment API fallback.
        try {
            Class<?> animation = Class.forName(
                    "com.alrex.parcool.common.attachment.client.Animation",
                    false,
                    loader);
            // Both methods must resolve before the attachment API is selected; otherwise api stays
            // NONE.
            modernGetAnimation = animation.getMethod("get", Player.class);
            modernHasAnimator = animation.getMethod("hasAnimator");
            api = Api.MODERN_ATTACHMENT;
            RalteTix.LOGGER.info("Enabled ParCool attachment animation compatibility");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }
}
