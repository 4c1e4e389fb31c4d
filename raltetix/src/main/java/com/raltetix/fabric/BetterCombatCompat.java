/*
 * Bridges to the optional Better Combat and Player Animator classes through reflection, so the mod
 * still runs when they are absent. Both queries first call resolve, which looks up the classes and
 * methods once and caches them in static fields. Any later reflective error sets a shared flag
 * that makes both queries return false from then on.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTix;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.AbstractClientPlayer;

@Environment(EnvType.CLIENT)
public final class BetterCombatCompat {
    private static boolean resolved;
    /**
     * Once set this stays true, so both queries return false for the rest of the session.
     */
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
        // currentAttack is set only when every lookup succeeded, so checking it first keeps a null
        // combatPlayer from being used when a class was missing.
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
        if (failed || stackActive == null
                || !combatPlayer.isInstance(player) || !animatedPlayer.isInstance(player)) {
            return false;
        }
        try {
            Object stack = animationStack.invoke(player);
            // Only an exact Boolean.TRUE counts as active; a null or non-Boolean result gives
            // false.
            return stack != null && Boolean.TRUE.equals(stackActive.invoke(stack));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            disable(exception);
            return false;
        }
    }

    private static void resolve() {
        if (resolved) return;
        // Marked before the lookups so a missing class is not searched for again on each call.
        resolved = true;
        try {
            ClassLoader loader = BetterCombatCompat.class.getClassLoader();
            combatPlayer = Class.forName("net.bettercombat.api.EntityPlayer_BetterCombat", false, loader);
            animatedPlayer = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer", false, loader);
            Method attack = combatPlayer.getMethod("getCurrentAttack");
            Method stack = animatedPlayer.getMethod("getAnimationStack");
            // isActive is found on the declared return type of getAnimationStack, not on the
            // runtime class of the stack.
            Method active = stack.getReturnType().getMethod("isActive");
            // Assigned only after all three lookups succeed, so a partial failure leaves every
            // method null.
            currentAttack = attack;
            animationStack = stack;
            stackActive = active;
        } catch (ClassNotFoundException ignored) {
            // Compatibility is purely optional.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            disable(exception);
        }
    }

    private static void disable(Throwable exception) {
        // Only the first failure is logged.
        if (!failed) {
            RalteTix.LOGGER.warn("Disabling Better Combat Player Animator compatibility bridge", exception);
        }
        failed = true;
    }
}
