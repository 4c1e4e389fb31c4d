/*
 * Holds a head-turn offset that mouse movement drives while a registered key is held. yaw() and
 * pitch() report it only while the key is down, and tick zeroes it once the key is up, so each
 * hold starts from zero. Without register, the feature stays inactive.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/** Held local head-turn look (player-attached, not camera-detached). */
public final class FreeLookClient {
    private static KeyMapping key;

    private static float yaw;
    private static float pitch;

    private FreeLookClient() {}

    public static void register(KeyMapping mapping) { key = mapping; }
    private static boolean keyActive() { return key != null && key.isDown(); }

    public static boolean active() { return keyActive(); }
    public static boolean capturesInput() { return keyActive(); }
    public static float yaw() { return active() ? yaw : 0.0f; }
    public static float pitch() { return active() ? pitch : 0.0f; }

    /// Accumulates a mouse-turn delta into the head offset, limited to 50 degrees each way.
    public static void captureTurnDelta(LocalPlayer player, double deltaX, double deltaY) {
        // Each input unit turns 0.15; for example, a 100-unit move adds 15 before clamping.
        float yawDelta = (float) deltaX * 0.15f;
        float pitchDelta = (float) deltaY * 0.15f;
        yaw = Mth.clamp(yaw + yawDelta, -50.0f, 50.0f);
        pitch = Mth.clamp(pitch + pitchDelta, -50.0f, 50.0f);
    }

    public static void tick() {
        if (keyActive()) return;
        yaw = 0.0f;
        pitch = 0.0f;
    }
}
