/*
 * Asks the optional Emotecraft mod, through reflection, whether a player is playing an emote. It
 * answers false whenever the mod, its interface or its method can't be reached, and looks them up
 * only once.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTix;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;

final class EmotecraftCompat {
    private static final String PLAYER_INTERFACE = "io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity";

    /**
     * Set before the lookup runs, so a failed lookup is never retried.
     */
    private static boolean resolved;
    private static boolean invocationFailureLogged;
    private static Class<?> emotePlayerType;
    private static Method isPlayingEmote;

    static boolean isPlayingEmote(AbstractClientPlayer player) {
        resolve();
        // A player that does not implement the looked-up interface reports no emote.
        if (emotePlayerType == null || isPlayingEmote == null || !emotePlayerType.isInstance(player)) {
            return false;
        }
        try {
            // Only a returned Boolean TRUE counts; null or any other value gives false.
            return Boolean.TRUE.equals(isPlayingEmote.invoke(player));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Only the first invocation failure is logged, so a broken method does not warn on
            // every call.
            if (!invocationFailureLogged) {
                invocationFailureLogged = true;
                RalteTix.LOGGER.warn("Unable to read Emotecraft's active emote state", exception);
            }
            return false;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            // Passing false loads the interface without initialising it.
            emotePlayerType = Class.forName(PLAYER_INTERFACE, false, EmotecraftCompat.class.getClassLoader());
            isPlayingEmote = emotePlayerType.getMethod("isPlayingEmote");
        } catch (ClassNotFoundException ignored) {
            // Emotecraft is optional.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RalteTix.LOGGER.warn("Emotecraft was found, but its emote-state API is unavailable", exception);
        }
    }

    private EmotecraftCompat() {
    }
}
