/*
 * Pure helpers for vertex light and fade coordinate, usable without a running client.
 */
package com.raltetix.universal.neoforge.fabric;

/**
 * Small rendering helpers that can be tested without a client.
 */
public final class SwordTrailRenderData {
    public static final int FULL_BRIGHT = 0xf000f0;

    private SwordTrailRenderData() {
    }

    public static int light(int worldLight, boolean emissive) {
        return emissive ? FULL_BRIGHT : worldLight;
    }

    /**
     * Age over lifetime clamped to 0..1, so age 3 with lifetime 12 gives 0.25; without fade it is
     * 0, and a non-finite or non-positive lifetime gives 1.
     */
    public static float lifeU(double age, double lifetime, boolean fade) {
        if (!fade) {
            return 0.0f;
        }
        if (!Double.isFinite(age) || !Double.isFinite(lifetime) || lifetime <= 0.0) {
            return 1.0f;
        }
        return (float)Math.max(0.0, Math.min(1.0, age / lifetime));
    }
}
