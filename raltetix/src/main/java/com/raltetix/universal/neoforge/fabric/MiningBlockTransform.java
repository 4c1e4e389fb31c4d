/*
 * Builds the model matrix for one feedback block. Read from the last call back, vertices are
 * centered on the block, scaled, pushed along the mining direction by amplitude times 0.18, and
 * tilted around the hit point. Then they are moved to the camera-relative block corner. The tilt
 * is 5.5 degrees per unit of amplitude about X and Z, driven by the direction, plus a yaw from the
 * hit point's X offset.
 */
package com.raltetix.universal.neoforge.fabric;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Pure transform for the mining feedback block. */
public final class MiningBlockTransform {
    private MiningBlockTransform() {
    }

    public static Matrix4f create(Vec3 relativePosition,
                                  Vec3 direction,
                                  Vec3 hitPoint,
                                  float amplitude,
                                  float completionScale,
                                  float scaleX,
                                  float scaleY) {
        final float toRadians = (float) (Math.PI / 180.0D);
        // With amplitude 1 and completionScale 1 the scale is 1.115, and with amplitude 0 it is
        // 1.015. The 0.015 floor keeps the block from collapsing when completionScale reaches 0.
        float scale = Math.max(0.015F, (1.015F + amplitude * 0.100F) * completionScale);
        return new Matrix4f()
                .translate((float) relativePosition.x, (float) relativePosition.y, (float) relativePosition.z)
                .translate((float) hitPoint.x, (float) hitPoint.y, (float) hitPoint.z)
                .rotateX((float) direction.z * amplitude * 5.500F * toRadians)
                .rotateZ((float) -direction.x * amplitude * 5.500F * toRadians)
                .rotateY(((float) (hitPoint.x - 0.5D)) * amplitude * 3.000F * toRadians)
                .translate((float) (0.5D - hitPoint.x), (float) (0.5D - hitPoint.y), (float) (0.5D - hitPoint.z))
                .translate((float) direction.x * amplitude * 0.180F,
                        (float) direction.y * amplitude * 0.180F,
                        (float) direction.z * amplitude * 0.180F)
                .scale(scale * scaleX, scale * scaleY, scale * scaleX)
                .translate(-0.5F, -0.5F, -0.5F);
    }
}
