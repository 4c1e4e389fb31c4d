/*
 * A white, half-transparent, fullbright square particle in two sizes, built by provider with a
 * fixed flag for each registered type. Both sizes use the first sprite of their set.
 */
package com.raltetix.fabric;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public final class WhiteSquareParticle extends SingleQuadParticle {
    private WhiteSquareParticle(
            ClientLevel level, double x, double y, double z,
            double vx, double vy, double vz,
            SpriteSet sprites, boolean large
    ) {
        super(level, x, y, z, vx, vy, vz, sprites.first());
        // The large variant is bigger and lives longer (13 ticks against 8). It also has stronger
        // gravity and slows faster, with friction 0.88 against 0.94.
        quadSize = large ? 0.11f : 0.0375f;
        lifetime = large ? 13 : 8;
        friction = large ? 0.88f : 0.94f;
        gravity = large ? 0.025f : 0.012f;
        setColor(1.0f, 1.0f, 1.0f);
        setAlpha(0.5f);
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
        // 0xF000F0 packs the maximum block and sky light levels, so the particle shows at full
        // brightness even in darkness.
        return 0xF000F0;
    }

    public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites, boolean large) {
        // The particle type and source argument are ignored, and only the captured sprites and
        // size flag shape the particle.
        return (type, level, x, y, z, vx, vy, vz, source) -> new WhiteSquareParticle(level, x, y, z, vx, vy, vz, sprites, large);
    }
}
