package com.raltetix.fabric;

/** Render decisions kept separate from Minecraft's rendering APIs. */
public final class SwordTrailRenderData {
    public static final int FULL_BRIGHT = 0x00f000f0;

    private SwordTrailRenderData() {
    }

    public static int light(int worldLight, boolean emissive) {
        return emissive ? FULL_BRIGHT : worldLight;
    }

    /** Older trail gets a higher life coordinate; with fade disabled it stays at zero. */
    public static float lifeU(double age, double lifetime, boolean fade) {
        // With fade off, every vertex samples the texture at u = 0.
        if (!fade) {
            return 0f;
        }
        // Invalid input counts as fully aged.
        if (!Double.isFinite(age) || !Double.isFinite(lifetime) || lifetime <= 0.0) {
            return 1f;
        }
        // Clamped to 0..1, so a negative age gives 0.
        return (float) Math.max(0.0, Math.min(1.0, age / lifetime));
    }
}
