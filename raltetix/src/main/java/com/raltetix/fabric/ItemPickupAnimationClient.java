/*
 * Computes a pickup shrink curve and places an upward-facing wave just above the pickup point. It
 * also keeps each render state's scale in a weak map, so entries go away once the render state
 * object is collected.
 */
package com.raltetix.fabric;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ItemPickupAnimationClient {
    private static final float PICKUP_LIFETIME_TICKS = 3.0F;
    private static final Map<Object, Float> MODERN_SCALES = Collections.synchronizedMap(new WeakHashMap<>());

    private ItemPickupAnimationClient() {
    }

    public static void spawnPlane(double x, double y, double z) {
        ImpactWaveClient.spawn(new Vec3(x, y + 0.06, z), new Vec3(0.0, 1.0, 0.0), 0.34F, 0.68F);
    }

    public static float scale(int life, float partialTick) {
        float t = Mth.clamp((life + partialTick) / PICKUP_LIFETIME_TICKS, 0.0F, 1.0F);
        // Smoothstep shrink times a sine bump of up to 1.26; e.g. life 1 at partial 0.5 gives t
        // 0.5 and scale 0.63. The result never drops below 0.025.
        float smooth = t * t * (3.0F - 2.0F * t);
        float pop = 1.0F + Mth.sin(t * (float) Math.PI) * 0.26F;
        return Math.max(0.025F, (1.0F - smooth) * pop);
    }

    public static void captureModernScale(Object renderState, int life, float partialTick) {
        if (renderState != null) MODERN_SCALES.put(renderState, scale(life, partialTick));
    }

    public static float modernScale(Object renderState) {
        // Falls back to 1, meaning no shrink, when no scale was captured for this state.
        return renderState == null ? 1.0F : MODERN_SCALES.getOrDefault(renderState, 1.0F);
    }
}
