package com.raltetix.universal.neoforge.fabric;

/**
 * Ease-out-back item-swap motion applied to the item's own transform.
 */
public final class ItemSwitchAnimation {
    private ItemSwitchAnimation() {
    }

    /**
     * Item scale for the given switch progress, overshooting slightly before
     * settling at full size.
     */
    public static float scale(final float progress) {
        return scale(progress, false);
    }

    public static float scale(final float progress, final boolean authoredSwitchPlayback) {
        final float easedProgress = itemProgress(progress, authoredSwitchPlayback);
        final float x = easedProgress - 1f;
        // Ease-out-back curve with x running from -1 to 0. At progress 0 elastic is 0, giving
        // scale 0.3. It overshoots above 1 in between and ends at exactly 1.
        final float elastic = 1f + 2.70158f * x * x * x + 1.70158f * x * x;
        return 0.3f + 0.7f * elastic;
    }

    public static float rotation(final float progress) {
        return rotation(progress, false);
    }

    public static float rotation(final float progress, final boolean authoredSwitchPlayback) {
        final float remaining = 1f - itemProgress(progress, authoredSwitchPlayback);
        // Quadratic falloff from 160 at progress 0 to 0 at progress 1.
        return remaining * remaining * 160f;
    }

    /**
     * Authored playback uses the clamped progress as is; otherwise the
     * progress is smoothed first.
     */
    private static float itemProgress(final float progress, final boolean authoredSwitchPlayback) {
        // Clamping keeps out-of-range progress from extending the overshoot or the rotation past
        // their endpoints.
        final float clampedProgress = Math.max(0f, Math.min(1f, progress));
        if (authoredSwitchPlayback) {
            return clampedProgress;
        }
        // Smoothstep keeps the start and end of the motion continuous.
        return clampedProgress * clampedProgress * (3f - 2f * clampedProgress);
    }
}
