/*
 * Fades a full-brightness lift in or out over ten ticks. tick steps a counter toward 10 or 0, and
 * light blends the last two counts by partialTick, eases them, and moves both packed light
 * channels toward 240.
 */
package com.raltetix.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class EyeBrightness {
    private static final int TRANSITION_TICKS = 10;

    private int previousTicks;
    private int ticks;

    static boolean enabled(
            RalteTixClientConfig.EyeBrightnessMode mode, boolean beneficialEffect) {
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
                / (float) TRANSITION_TICKS;
        // Smoothstep easing: progress 0.2 gives 0.104, and 0.5 gives 0.5.
        float strength = progress * progress * (3.0F - 2.0F * progress);
        if (strength <= 0.0F) {
            return sceneLight;
        }

        // The low 16 bits hold block light and the high 16 bits hold sky light; block 0 at
        // strength 0.5 becomes 120.
        int block = sceneLight & 0xFFFF;
        int sky = sceneLight >>> 16 & 0xFFFF;
        block = Math.round(block + (240 - block) * strength);
        sky = Math.round(sky + (240 - sky) * strength);
        return block | sky << 16;
    }
}
