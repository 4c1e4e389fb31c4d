/*
 * Reports whether Better Combat and PlayerAnimator are driving a client player's attack or
 * animation, using reflection so there is no compile-time dependency on either. Both checks first
 * call resolve, which looks up the classes and methods once. If a class is absent, the method
 * fields stay null and both checks return false. Any later reflective error goes through disable,
 * which switches both checks off for the rest of the run.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTix;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;

public final class BetterCombatCompat {
    /**
     * Set before the lookups begin, so resolve runs them at most once even if they throw.
     */
    private static boolean resolved;
    private static boolean failed;
    private static Class<?> combatPlayer;
    private static Class<?> animatedPlayer;
    private static Method currentAttack;
    private static Method animationStack;
    private static Method stackActive;

    private BetterCombatCompat() {
    }

    static boolean controlsAttack(AbstractClientPlayer player) {
        resolve();
        // currentAttack is tested before combatPlayer because a missing second class can leave
        // combatPlayer set while the method fields are null.
        if (failed || currentAttack == null || !combatPlayer.isInstance(player)) return false;
        try {
            return currentAttack.invoke(player) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            disable(exception);
            return false;
        }
    }

    public static boolean isAnimationActive(AbstractClientPlayer player) {
        resolve();
        if (failed || stackActive == null || !combatPlayer.isInstance(player) || !animatedPlayer.isInstance(player)) {
            return false;
        }
        try {
            Object stack = animationStack.invoke(player);
            // isActive was found on getAnimationStack's declared return type, so it is invoked on
            // the stack object, and a null stack counts as inactive.
            return stack != null && Boolean.TRUE.equals(stackActive.invoke(stack));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            disable(exception);
            return false;
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            ClassLoader loader = BetterCombatCompat.class.getClassLoader();
            combatPlayer = Class.forName("net.bettercombat.api.EntityPlayer_BetterCombat", false, loader);
            animatedPlayer = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer", false, loader);
            Method attack = combatPlayer.getMethod("getCurrentAttack");
            Method stack = animatedPlayer.getMethod("getAnimationStack");
            Method active = stack.getReturnType().getMethod("isActive");
            // The fields are assigned only after all three lookups succeed, so a partial failure
            // leaves them all null.
            currentAttack = attack;
            animationStack = stack;
            stackActive = active;
        } catch (ClassNotFoundException ignored) {
            // Better Combat or PlayerAnimator is not installed.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            disable(exception);
        }
    }

    private static void disable(Throwable exception) {
        // Only the first failure is logged, and later ones just keep the flag set.
        if (!failed) {
            RalteTix.LOGGER.warn("Disabling Better Combat Player Animator compatibility bridge", exception);
        }
        failed = true;
    }
}
