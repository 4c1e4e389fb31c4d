/*
 * Asks Emotecraft, through reflection, whether a player is playing an emote, so the mod runs with
 * or without it. resolve looks up the interface and its method once, on first use. isPlayingEmote
 * then returns false when the lookup failed, when the player does not implement the interface, or
 * when the call throws.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTix;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Reflection boundary for Vivid Move's optional relationship with Emotecraft.
 */
final class EmotecraftCompat {
    private static final String PLAYER_INTERFACE =
            "io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity";

    private static boolean resolved;
    private static boolean invocationFailureLogged;
    private static Class<?> emotePlayerType;
    private static Method isPlayingEmote;

    private EmotecraftCompat() {}

    static boolean isPlayingEmote(AbstractClientPlayer player) {
        resolve();
        if (emotePlayerType == null
                || isPlayingEmote == null
                || !emotePlayerType.isInstance(player)) {
            return false;
        }
        try {
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(isPlayingEmote.invoke(player));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Only the first failure is logged, so the warning does not repeat on every call.
            if (!invocationFailureLogged) {
                invocationFailureLogged = true;
                RalteTix.LOGGER.warn(
                        "Unable to read Emotecraft's active emote state",
                        exception
                );
            }
            return false;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        // Set before the lookup, so a missing or broken integration is tried only once.
        resolved = true;
        try {
            // Loading without initialization keeps Emotecraft's static initializers from running
            // here.
            emotePlayerType = Class.forName(
                    PLAYER_INTERFACE,
                    false,
                    EmotecraftCompat.class.getClassLoader()
            );
            isPlayingEmote = emotePlayerType.getMethod("isPlayingEmote");
        } catch (ClassNotFoundException ignored) {
            // Optional integration; its absence is the normal path.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RalteTix.LOGGER.warn(
                    "Emotecraft was found, but its emote-state API is unavailable",
                    exception
            );
        }
    }
}
