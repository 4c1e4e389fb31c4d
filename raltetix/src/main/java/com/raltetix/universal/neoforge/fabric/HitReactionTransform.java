package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Vector3f;

/// Geometry for whole-model hit flinches, centred on the model's foot plane at +1.501.
public final class HitReactionTransform {
    /// Foot plane in model space; scaling about it leaves the foot height unchanged.
    static final float FEET_Y = 1.501f;

    private HitReactionTransform() {}

    /// Pivot at the middle of the body, derived from the world height and the current pose scale.
    /// Invalid or near-zero scales fall back to the foot plane.
    public static float bodyPivotY(PoseStack poses, float actualHeight) {
        // Y scale of the current pose, e.g. from entity scaling.
        float scaleY = poses.last().pose().getScale(new Vector3f()).y;
        // The negated comparison also sends NaN scales to the fallback.
        if (!(scaleY > 1.0e-6f) || !Float.isFinite(scaleY) || !Float.isFinite(actualHeight)) {
            return FEET_Y;
        }
        // Model Y points down, so the body middle lies above the feet at a smaller Y. E.g. height
        // 1.8 at scale 1 gives 0.601.
        return FEET_Y - Math.max(0.0f, actualHeight) / (2.0f * scaleY);
    }

    /// Apply a pitch/yaw/roll delta in degrees around the given pivot height.
    public static void rotate(PoseStack poses, float pivotY, float pitch, float yaw, float roll) {
        // Vertices get pitch first, then yaw, then roll, all about the pivot. Reordering the
        // mulPose calls changes the result.
        poses.translate(0.0f, pivotY, 0.0f);
        poses.mulPose(Axis.ZP.rotationDegrees(roll));
        poses.mulPose(Axis.YP.rotationDegrees(yaw));
        poses.mulPose(Axis.XP.rotationDegrees(pitch));
        poses.translate(0.0f, -pivotY, 0.0f);
    }

    /// Squash in place on the foot plane.
    public static void squash(PoseStack poses, float horizontal, float vertical) {
        // Scaling about the foot plane keeps the feet in place while the body squashes.
        poses.translate(0.0f, FEET_Y, 0.0f);
        poses.scale(horizontal, vertical, horizontal);
        poses.translate(0.0f, -FEET_Y, 0.0f);
    }
}
