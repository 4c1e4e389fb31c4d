/*
 * Builds a small translucent white square particle for the client in one of two presets, chosen by
 * the impactWave flag that provider captures. The square is always drawn at full brightness.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

public final class WhiteSquareParticle extends SingleQuadParticle {
	private WhiteSquareParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, boolean impactWave) {
		super(level, x, y, z, dx, dy, dz, sprites.first());
		// With impactWave the quad is about three times larger (0.11 against 0.0375) and lives 13
		// ticks instead of 8. It also loses speed faster (friction 0.88 against 0.94) and falls
		// about twice as fast.
		this.quadSize = impactWave ? 0.11F : 0.0375F;
		this.lifetime = impactWave ? 13 : 8;
		this.friction = impactWave ? 0.88F : 0.94F;
		this.gravity = impactWave ? 0.025F : 0.012F;
		this.setColor(1, 1, 1);
		this.setAlpha(0.50F);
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
	protected int getLightCoords(float partialTickTime) {
		// Packs maximum block light and sky light, so the quad ignores the lighting around it.
		return 0xF000F0;
	}

	public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites, boolean impactWave) {
		// The provider ignores the particle type and the random source, and every particle it
		// makes uses the first sprite of the set.
		return (type, level, x, y, z, dx, dy, dz, random) -> new WhiteSquareParticle(level, x, y, z, dx, dy, dz, sprites, impactWave);
	}
}
