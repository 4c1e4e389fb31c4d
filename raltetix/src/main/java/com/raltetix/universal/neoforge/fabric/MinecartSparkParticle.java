/*
 * Defines a tiny, full-bright translucent spark that drifts under friction and gravity for 15
 * ticks. Over that time its colour dims toward near-black and its alpha falls from 0.92 to 0.35.
 * provider wraps the private constructor as a particle factory.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Short luminous spark shared by minecart-boost effects. Its colour darkens
 * and fades over its lifetime.
 */
public final class MinecartSparkParticle extends SingleQuadParticle {
    /**
     * These are the starting colour. tick scales all three channels by one cooling factor, so
     * their ratio stays fixed.
     */
    private static final float START_RED = 1f;
    private static final float START_GREEN = 0.34f;
    private static final float START_BLUE = 0.025f;

    private MinecartSparkParticle(final ClientLevel level, final double x, final double y,
                                  final double z, final double vx, final double vy, final double vz,
                                  final SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz, sprites.first());
        this.quadSize = 0.025f;
        this.lifetime = 15;
        this.friction = 0.91f;
        this.gravity = 0.045f;
        setColor(START_RED, START_GREEN, START_BLUE);
        setAlpha(0.92f);
    }

    @Override
    public void tick() {
        super.tick();
        // life falls from 1 to 0 across the lifetime. At age 5 it is 2/3, giving cooling ≈ 0.48,
        // green ≈ 0.16 and alpha ≈ 0.73.
        final float life = Math.max(0f, 1f - age / (float) lifetime);
        // The 0.06 floor leaves a faint glow at the end.
        final float cooling = 0.06f + 0.94f * life * life;
        setColor(START_RED * cooling, START_GREEN * cooling, START_BLUE * cooling);
        setAlpha(0.35f + 0.57f * life);
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    protected int getLightCoords(final float partialTick) {
        // Full brightness.
        return 15728880;
    }

    /**
     * Each spark takes the set's first sprite, and the random argument is unused.
     */
    public static ParticleProvider<SimpleParticleType> provider(final SpriteSet sprites) {
        return (type, level, x, y, z, vx, vy, vz, ignoredRandom) ->
                new MinecartSparkParticle(level, x, y, z, vx, vy, vz, sprites);
    }
}
