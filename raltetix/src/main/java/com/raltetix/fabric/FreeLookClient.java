package com.raltetix.fabric;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Hold-to-look camera offsets. While the key is held, mouse turns change clamped yaw and pitch
 * offsets instead of turning the player; releasing the key resets them.
 */
public final class FreeLookClient {
	/**
	 * Null until register is called. Until then, free look never activates.
	 */
	private static KeyMapping key;
	private static float yaw;
	private static float pitch;

	private FreeLookClient() {}

	public static void register(KeyMapping mapping) { key = mapping; }

	/** Whether the free-look key is held. */
	private static boolean keyActive() {
		return key != null && key.isDown();
	}

	/** Whether the camera offsets are in effect. */
	public static boolean active() {
		return keyActive();
	}

	/** Whether mouse look input is consumed here. */
	public static boolean capturesInput() { return keyActive(); }

	/** The offsets to apply this frame; zero unless free look is active. */
	public static float yaw() { return active() ? yaw : 0.0F; }

	/**
	 * Both offset getters return zero as soon as the key is up, even before tick clears the stored
	 * values.
	 */
	public static float pitch() { return active() ? pitch : 0.0F; }

	/** Turns the camera offsets by a mouse turn, clamped to 50 degrees each way. */
	public static void captureTurnDelta(LocalPlayer player, double cursorDeltaX, double cursorDeltaY) {
		// 0.15 degrees per cursor unit. For example, 100 units turn 15 degrees.
		float yawDelta = (float) cursorDeltaX * 0.15F;
		float pitchDelta = (float) cursorDeltaY * 0.15F;
		yaw = Mth.clamp(yaw + yawDelta, -50.0F, 50.0F);
		pitch = Mth.clamp(pitch + pitchDelta, -50.0F, 50.0F);
	}

	public static void tick() {
		// Offsets survive while the key is held. They are only cleared when tick runs.
		if (keyActive()) return;
		// Reset both offsets once the key is released.
		yaw = 0.0F;
		pitch = 0.0F;
	}
}
