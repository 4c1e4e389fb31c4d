/*
 * Builds a short-lived ring particle from the velocity passed at spawn. The vector's direction
 * becomes the ring's facing, and its magnitude carries the size and, from 10 upward, the opacity
 * as well. The constructor decodes these and fixes the orientation and base size once. extract and
 * getQuadSize then animate alpha and size over a 10-tick life. provider creates nothing when the
 * option is off or its strength is not positive.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;

/**
 * Ring sprite that faces the collision normal, grows and fades out.
 */
public final class ImpactWaveParticle extends SingleQuadParticle {
    private final Quaternionf orientation;
    private final float baseSize;
    private final float alphaMultiplier;

    private ImpactWaveParticle(ClientLevel level, double x, double y, double z,
                               double normalX, double normalY, double normalZ, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        double normalLength = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        // A near-zero vector becomes straight up with magnitude 1, which decodes as impact 1 at
        // full opacity.
        if (normalLength < 1.0e-6) { normalX = 0.0; normalY = 1.0; normalZ = 0.0; normalLength = 1.0; }
        float impact;
        // Magnitudes of 10 or more carry both the size and the opacity.
        if (normalLength >= 10.0) {
            double encoded = normalLength - 10.0;
            // Worked example: magnitude 11.55 gives encoded 1.55 and step floor(15.501)/10 = 1.5,
            // so alpha is (1.55-1.5)*10 = 0.5. The 1e-3 term keeps floating-point error just below
            // a tenth from dropping a whole step.
            double step = Math.floor(encoded * 10.0 + 1.0e-3) / 10.0;
            impact = Mth.clamp((float) step, 0.1f, 3.0f);
            alphaMultiplier = Mth.clamp((float) ((encoded - step) * 10.0), 0.0f, 1.0f);
        } else {
            impact = Mth.clamp((float) normalLength, 0.1f, 3.0f);
            alphaMultiplier = 1.0f;
        }
        // Normalizing only after decoding leaves just the direction.
        normalX /= normalLength; normalY /= normalLength; normalZ /= normalLength;
        // Nudge the sprite slightly back along the normal.
        setPos(x - normalX * 0.018, y - normalY * 0.018, z - normalZ * 0.018);
        // Matching the previous position to the nudged one stops the first frame from
        // interpolating from the unshifted spot.
        xo = this.x; yo = this.y; zo = this.z;
        // Turns the quad's +Z facing onto the normal.
        orientation = new Quaternionf().rotationTo(0.0f, 0.0f, 1.0f,
                (float) normalX, (float) normalY, (float) normalZ);
        // Strength is capped at 2 for size and at 1 for alpha; for example, strength 1.5 with
        // impact 2 gives baseSize 1.86.
        float strength = Math.min(2.0f, RalteTixClientConfig.impactWaveStrength());
        baseSize = 0.62f * strength * impact;
        quadSize = baseSize;
        lifetime = 10;
        hasPhysics = false;
        setColor(1.0f, 1.0f, 1.0f);
        setAlpha(Math.min(1.0f, strength) * alphaMultiplier);
    }

    @Override public void extract(QuadParticleRenderState buffer, Camera camera, float tickDelta) {
        float animation = Mth.clamp((age + tickDelta) / lifetime, 0.0f, 1.0f);
        float remaining = 1.0f - animation;
        // Strength is re-read each frame, and alpha fades quadratically, so at half life it is a
        // quarter of its starting value.
        setAlpha(remaining * remaining * Math.min(1.0f, RalteTixClientConfig.impactWaveStrength()) * alphaMultiplier);
        extractRotatedQuad(buffer, camera, new Quaternionf(orientation), tickDelta);
    }

    @Override public float getQuadSize(float partialTick) {
        float animation = Mth.clamp((age + partialTick) / lifetime, 0.0f, 1.0f);
        // Ease-out cubic: size grows from 0.16 to 1.6 times baseSize; at half life eased is 0.875,
        // giving a factor of 1.42.
        float eased = 1.0f - (float) Math.pow(1.0f - animation, 3.0);
        return baseSize * (0.16f + 1.44f * eased);
    }

    @Override public ParticleRenderType getGroup() { return ParticleRenderType.SINGLE_QUADS; }
    @Override protected SingleQuadParticle.Layer getLayer() { return SingleQuadParticle.Layer.TRANSLUCENT; }
    /**
     * Fixed full-bright light coordinates, so world lighting never dims the ring.
     */
    @Override protected int getLightCoords(float partialTick) { return 0x00F000F0; }

    public static ParticleProvider<SimpleParticleType> provider(SpriteSet sprites) {
        return (SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double nx, double ny, double nz, RandomSource random) -> RalteTixClientConfig.impactWave()
                && !(RalteTixClientConfig.impactWaveStrength() <= 0.0f)
                ? (Particle) new ImpactWaveParticle(level, x, y, z, nx, ny, nz, sprites) : null;
    }
}
