/*
 * Builds a matrix that places a block being mined at its relative position and pivots it about the
 * hit point. The pivot tilts the block by the mining direction and twists it by the hit's x
 * offset, then pushes it along the direction and scales it about its centre. amount drives the
 * tilt, push and scale growth, and completion scales the whole block.
 */
package com.raltetix.fabric;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Builds the tilt, push and scale transform for a block being mined. */
public final class MiningBlockTransform {
    private MiningBlockTransform() {}

    public static Matrix4f create(
            Vec3 relativePosition,
            Vec3 direction,
            Vec3 hit,
            float amount,
            float completion,
            float scaleX,
            float scaleY) {
        // This is pi/180, which turns the degree factors below into the radians JOML rotations
        // expect.
        float degrees = 0.017453292F;
        // The 0.015 floor keeps the block from collapsing to nothing; amount 1 and completion 0.5
        // give (1.015 + 0.1) * 0.5 = 0.5575.
        float scale = Math.max(0.015F, (1.015F + amount * 0.1F) * completion);
        // Operations act on vertices last-first: the cube is centred, scaled and pushed, then
        // offset by (0.5 - hit) so the rotations pivot about the hit point, which the hit
        // translate then restores before the block position is applied.
        return new Matrix4f()
                .translate((float) relativePosition.x, (float) relativePosition.y, (float) relativePosition.z)
                .translate((float) hit.x, (float) hit.y, (float) hit.z)
                .rotateX((float) direction.z * amount * 5.5F * degrees)
                .rotateZ((float) -direction.x * amount * 5.5F * degrees)
                .rotateY((float) (hit.x - 0.5D) * amount * 3.0F * degrees)
                .translate((float) (0.5D - hit.x), (float) (0.5D - hit.y), (float) (0.5D - hit.z))
                .translate(
                        (float) direction.x * amount * 0.18F,
                        (float) direction.y * amount * 0.18F,
                        (float) direction.z * amount * 0.18F)
                .scale(scale * scaleX, scale * scaleY, scale * scaleX)
                .translate(-0.5F, -0.5F, -0.5F);
    }
}
