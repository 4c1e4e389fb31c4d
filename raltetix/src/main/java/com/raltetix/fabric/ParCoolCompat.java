/*
 * Detects whether ParCool is currently animating a player, through one of two reflective API
 * shapes chosen on first use: an older player-animator holder interface or an attachment-style
 * Animation class. If neither is found, every check returns false. A reflective or linkage failure
 * during a check sets failed, which turns the bridge off for the rest of the run; all flags and
 * methods are plain static fields.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTix;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * ParCool animation detection through reflection, without a compile dependency.
 */
final class ParCoolCompat {
    private static boolean resolved;
    private static boolean failed;
    private static Api api = Api.NONE;

    private static Class<?> legacyHolder;
    private static Method legacyGetAnimator;
    private static Method legacyGetTransformation;
    private static Method modernGetAnimation;
    private static Method modernHasAnimator;

    private enum Api {
        NONE,
        LEGACY_PLAYER_ANIMATOR,
        MODERN_ATTACHMENT
    }

    private ParCoolCompat() {
    }

    static boolean isAnimationActive(AbstractClientPlayer player) {
        resolve();
        if (failed || api == Api.NONE) {
            return false;
        }

        try {
            // The legacy shape counts as active only when the player implements the holder and its
            // animator reports a current transformation.
            if (api == Api.LEGACY_PLAYER_ANIMATOR) {
                if (!legacyHolder.isInstance(player)) {
                    return false;
                }
                Object animator = legacyGetAnimator.invoke(player);
                return animator != null && legacyGetTransformation.invoke(animator) != null;
            }

            // get is static, so it is invoked with a null receiver; only a Boolean TRUE from
            // hasAnimator counts as active.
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
        // Set before the lookups so that, even when both fail, later calls return at once instead
        // of searching again.
        resolved = true;
        ClassLoader loader = ParCoolCompat.class.getClassLoader();

        // The legacy shape is tried first and wins if both exist; passing false to forName avoids
        // running the classes' static initializers.
        try {
            legacyHolder = Class.forName(
                    "com.alrex.parcool.client.animation.system.IPlayerAnimatorHolder", false, loader);
            legacyGetAnimator = legacyHolder.getMethod("getParCoolPlayerAnimator");
            Class<?> animator = Class.forName(
                    "com.alrex.parcool.client.animation.system.PlayerAnimator", false, loader);
            legacyGetTransformation = animator.getMethod("getCurrentTransformation");
            api = Api.LEGACY_PLAYER_ANIMATOR;
            RalteTix.LOGGER.info("Enabled ParCool PlayerAnimator compatibility");
            return;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }

        // If this lookup also fails, api stays NONE and the bridge stays inactive.
        try {
            Class<?> animation = Class.forName(
                    "com.alrex.parcool.common.attachment.client.Animation", false, loader);
            modernGetAnimation = animation.getMethod("get", Player.class);
            modernHasAnimator = animation.getMethod("hasAnimator");
            api = Api.MODERN_ATTACHMENT;
            RalteTix.LOGGER.info("Enabled ParCool attachment animation compatibility");
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        }
    }
}
