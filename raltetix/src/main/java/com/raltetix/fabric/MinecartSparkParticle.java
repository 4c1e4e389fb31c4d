/*
 * Spawns a small orange spark particle that lives 15 ticks. Friction and gravity slow and drop it
 * through the base particle's tick. After each tick its color darkens and its alpha fades with
 * age.
 */
package com.raltetix.fabric;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public final class MinecartSparkParticle extends SingleQuadParticle {
    private static final float START_RED = 1.0F;
    private static final float START_GREEN = 0.34F;
    private static final float START_BLUE = 0.025F;

    private MinecartSparkParticle(
            ClientLevel level,
            double x, double y, double z,
            double vx, double vy, double vz,
            SpriteSet sprites
    ) {
        // The velocity arguments become the spark's initial motion.
        super(level, x, y, z, vx, vy, vz, sprites.first());
        this.quadSize = 0.025F;
        this.lifetime = 15;
        // Base particle movement uses these fields: speed is multiplied by 0.91 each tick and the
        // spark falls by 0.045 per tick.
        this.friction = 0.91F;
        this.gravity = 0.045F;
        this.setColor(START_RED, START_GREEN, START_BLUE);
        this.setAlpha(0.92F);
    }

    @Override
    public void tick() {
        // The base tick runs first: it advances age, moves the spark and ends it at lifetime. The
        // color below then uses the new age.
        super.tick();
        float remaining = Math.max(0.0F, 1.0F - (float) this.age / (float) this.lifetime);
        // Color fades quadratically toward 6% of the start; e.g. age 5 gives remaining 2/3, dark
        // about 0.48 and alpha about 0.73.
        float dark = 0.06F + 0.94F * remaining * remaining;
        this.setColor(START_RED * dark, START_GREEN * dark, START_BLUE * dark);
        this.setAlpha(0.35F + 0.57F * remaining);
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
    protected int getLightCoords(float partialTick) {
        // Full brightness, so sparks stay bright in the dark.
        return 0xF000F0;
    }

    public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
        return (type, level, x, y, z, vx, vy, vz, random) ->
                new MinecartSparkParticle(level, x, y, z, vx, vy, vz, sprites);
    }
}
