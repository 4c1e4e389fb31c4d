package com.raltetix.universal.neoforge.fabric;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only state for the item-pickup animation. Shared particle work lives
 * in {@link ImpactWaveClient}.
 */
public final class ItemPickupAnimationClient {
    private static final float DURATION_TICKS = 3f;
    /**
     * Weak keys let an entry go once its render state is no longer referenced. The synchronized
     * wrapper guards the map against concurrent access.
     */
    private static final Map<Object, Float> MODERN_SCALES = Collections.synchronizedMap(new WeakHashMap<>());

    private ItemPickupAnimationClient() {
    }

    public static void spawnPlane(final double x, final double y, final double z) {
        ImpactWaveClient.spawn(new Vec3(x, y + 0.06, z), new Vec3(0, 1, 0), 0.34f, 0.68f);
    }

    /** Calculates the picked-up item's visible scale at the given partial tick. */
    public static float scale(final int age, final float partialTick) {
        // Worked example: age 1 and partialTick 0.5 give progress 0.5, smooth 0.5, flattening 0.5,
        // expansion 1.26, and a scale of 0.63.
        float progress = net.minecraft.util.Mth.clamp((age + partialTick) / DURATION_TICKS, 0f, 1f);
        float smooth = progress * progress * (3f - 2f * progress);
        float flattening = 1f - smooth;
        float expansion = 1f + net.minecraft.util.Mth.sin(progress * (float) Math.PI) * 0.26f;
        // The floor keeps the item from reaching zero size at the end of the 3 ticks.
        return Math.max(0.025f, flattening * expansion);
    }

    /**
     * Stores the pickup scale for a render state so it can be read back later
     * without the entity.
     */
    public static void captureModernScale(final Object renderState,
                                          final int age, final float partialTick) {
        if (renderState != null) {
            MODERN_SCALES.put(renderState, scale(age, partialTick));
        }
    }

    public static float modernScale(final Object renderState) {
        // A null or never-captured render state draws at the neutral scale of 1.
        return renderState == null ? 1.0f : MODERN_SCALES.getOrDefault(renderState, 1.0f);
    }
}
