package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Vector3f;

public final class HitReactionTransform {

	/** Foot plane height in the model frame. */
	static final float FEET_Y = 1.501F;

	private HitReactionTransform() {}

	/** Pivot above the foot plane by half the given height, converted to model scale. */
	public static float bodyPivotY(PoseStack poses, float clearance) {
		Vector3f scale = poses.last().pose().getScale(new Vector3f());
		// A degenerate or non-finite scale falls back to the foot plane.
		if (scale.y <= 1.0e-6F || !Float.isFinite(scale.y) || !Float.isFinite(clearance)) {
			return FEET_Y;
		}
		// Negative clearance counts as zero. For example, clearance 1.8 at scale 1 gives 1.501 -
		// 0.9 = 0.601.
		return FEET_Y - Math.max(0, clearance) / (2.0F * scale.y);
	}

	/** Apply {@code Z*Y*X} local Euler rotation around a Y-pivot. */
	public static void rotate(PoseStack poses, float pivotY, float x, float y, float z) {
		// Moves to the pivot, rotates, then moves back, so the rotation turns about the pivot.
		poses.translate(0, pivotY, 0);
		poses.mulPose(Axis.ZP.rotationDegrees(z));
		poses.mulPose(Axis.YP.rotationDegrees(y));
		poses.mulPose(Axis.XP.rotationDegrees(x));
		poses.translate(0, -pivotY, 0);
	}

	/** Apply squash/stretch around the foot plane. */
	public static void squash(PoseStack poses, float horizontal, float vertical) {
		// Scaling about the foot plane keeps the feet in place.
		poses.translate(0, FEET_Y, 0);
		poses.scale(horizontal, vertical, horizontal);
		poses.translate(0, -FEET_Y, 0);
	}
}
