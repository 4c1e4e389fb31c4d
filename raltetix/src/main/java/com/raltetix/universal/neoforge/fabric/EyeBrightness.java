/*
 * Fades rendered light toward full brightness over ten ticks while the chosen mode enables it, and
 * back down when it is disabled. tick steps a counter within 0 to 10 once per tick. light blends
 * the previous and current counts by the partial tick, eases the result and raises both packed
 * light channels toward 240.
 */
package com.raltetix.universal.neoforge.fabric;

final class EyeBrightness {

	private static final int TRANSITION_TICKS = 10;

	private int previousTicks;
	private int ticks;

	static boolean enabled(RalteTixClientConfig.EyeBrightnessMode mode, boolean beneficialEffect) {
		return switch (mode) {
			case OFF -> false;
			case POSITIVE_EFFECTS -> beneficialEffect;
			case ALWAYS -> true;
		};
	}

	void tick(boolean enabled) {
		previousTicks = ticks;
		ticks = Math.max(0, Math.min(TRANSITION_TICKS, ticks + (enabled ? 1 : -1)));
	}

	int light(int sceneLight, float partialTick) {
		float fraction = Math.max(0.0F, Math.min(1.0F, partialTick));
		float progress = (previousTicks + (ticks - previousTicks) * fraction)
				/ TRANSITION_TICKS;
		// Smoothstep easing of the transition
		float strength = progress * progress * (3.0F - 2.0F * progress);
		if (strength <= 0.0F) {
			return sceneLight;
		}
		// Packed light: block light in the low 16 bits, sky light in the high 16 bits
		int block = sceneLight & 0xFFFF;
		int sky = sceneLight >>> 16 & 0xFFFF;
		// For example, block light 40 at strength 0.5 becomes 40 + 200 * 0.5 = 140.
		block = Math.round(block + (240 - block) * strength);
		sky = Math.round(sky + (240 - sky) * strength);
		return block | sky << 16;
	}
}
