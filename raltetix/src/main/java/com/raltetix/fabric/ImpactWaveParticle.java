/*
 * Draws a short-lived flat wave ring whose face is turned along a direction passed in the three
 * velocity slots. The constructor normalizes that direction and derives a size and an alpha factor
 * from its length. It then places the quad just behind the spawn point and fixes its orientation.
 * Each frame the quad grows with a cubic ease-out and fades quadratically over 10 ticks.
 * Configured strength scales both size and opacity.
 */
package com.raltetix.fabric;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public final class ImpactWaveParticle extends SingleQuadParticle {

    private final Quaternionf orientation;
    private final float baseSize;
    private final float alphaMultiplier;

    private ImpactWaveParticle(ClientLevel level, double x, double y, double z, double nx, double ny, double nz, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        double normalLength = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero direction falls back to straight up with length 1, which keeps the divisions
        // below from producing NaN.
        if (normalLength < 1.0E-6) {
            nx = 0.0;
            ny = 1.0;
            nz = 0.0;
            normalLength = 1.0;
        }
        float intensity;
        // A length of 10 or more packs the scale (in tenths) and an alpha factor into the normal's length
        if (normalLength >= 10.0) {
            double encoded = normalLength - 10.0;
            // The 1.0e-3 nudge stops float error from flooring a tenth down; e.g. length 11.55
            // gives encoded 1.55, step 1.5 (intensity), alpha factor about 0.5.
            double step = Math.floor(encoded * 10.0 + 1.0e-3) / 10.0;
            intensity = Mth.clamp((float) step, 0.1F, 3.0F);
            alphaMultiplier = Mth.clamp((float) ((encoded - step) * 10.0), 0.0F, 1.0F);
        } else {
            intensity = Mth.clamp((float) normalLength, 0.1F, 3.0F);
            alphaMultiplier = 1.0F;
        }
        nx /= normalLength;
        ny /= normalLength;
        nz /= normalLength;
        // Shifts the quad 0.018 blocks opposite the normal.
        setPos(x - nx * 0.018, y - ny * 0.018, z - nz * 0.018);
        // Previous position is reset after the shift, so the first frame does not interpolate from
        // the unshifted spawn point.
        xo = this.x;
        yo = this.y;
        zo = this.z;
        // Rotation that carries +Z onto the normal; it is built once and reused every frame.
        orientation = new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F, (float) nx, (float) ny, (float) nz);
        float strength = Math.min(2.0F, RalteTixClientConfig.impactWaveStrength());
        // Strength is capped at 2 and intensity at 3, so with strength 1 and intensity 1 the base
        // size is 0.62.
        baseSize = 0.62F * strength * intensity;
        quadSize = baseSize;
        lifetime = 10;
        hasPhysics = false;
        setColor(1.0F, 1.0F, 1.0F);
        setAlpha(Math.min(1.0F, strength) * alphaMultiplier);
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        float progress = Mth.clamp((age + partialTick) / lifetime, 0.0F, 1.0F);
        float remaining = 1.0F - progress;
        // Alpha is recomputed each frame from the live config, so at half life it is a quarter of
        // the starting opacity.
        setAlpha(remaining * remaining * Math.min(1.0F, RalteTixClientConfig.impactWaveStrength()) * alphaMultiplier);
        extractRotatedQuad(state, camera, new Quaternionf(orientation), partialTick);
    }

    @Override
    public float getQuadSize(float partialTick) {
        float progress = Mth.clamp((age + partialTick) / lifetime, 0.0F, 1.0F);
        // Size runs from 0.16 to 1.6 times the base; at progress 0.5 eased is 0.875, giving 1.42
        // times the base.
        float eased = 1.0F - (float) Math.pow(1.0F - progress, 3.0);
        return baseSize * (0.16F + 1.44F * eased);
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
        // Packed maximum block and sky light, so the wave ignores surrounding darkness.
        return 0xF000F0;
    }

    public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
        // The velocity arguments carry the normal; when the effect is off or strength is not
        // positive, no particle is made.
        return (type, level, x, y, z, nx, ny, nz, random) -> RalteTixClientConfig.impactWave() && !(RalteTixClientConfig.impactWaveStrength() <= 0.0F)
                ? new ImpactWaveParticle(level, x, y, z, nx, ny, nz, sprites)
                : null;
    }
}
