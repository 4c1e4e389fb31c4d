/*
 * Shapes the item switch animation from a 0–1 progress value. Progress is clamped, then
 * smoothstepped unless the draw is authored.
 */
package com.raltetix.fabric;

public final class ItemSwitchAnimation {
    private ItemSwitchAnimation() {
    }

    public static float scale(float switchProgress) {
        return scale(switchProgress, false);
    }

    public static float scale(float switchProgress, boolean authoredDraw) {
        float t = itemProgress(switchProgress, authoredDraw) - 1.0F;
        // Back ease-out: eased is 0 at start (scale 0.3), overshoots above 1 midway, and ends at 1
        // (scale 1.0).
        float eased = 1.0F + 2.70158F * t * t * t + 1.70158F * t * t;
        return 0.3F + 0.7F * eased;
    }

    public static float rotation(float switchProgress) {
        return rotation(switchProgress, false);
    }

    public static float rotation(float switchProgress, boolean authoredDraw) {
        float remaining = 1.0F - itemProgress(switchProgress, authoredDraw);
        // Spin falls from 160 at the start to 0 at full progress.
        return remaining * remaining * 160.0F;
    }

    private static float itemProgress(float switchProgress, boolean authoredDraw) {
        float clamped = Math.max(0.0F, Math.min(1.0F, switchProgress));
        if (authoredDraw) return clamped;
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
