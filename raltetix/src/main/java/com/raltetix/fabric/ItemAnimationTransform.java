/*
 * Applies an animation bone's transform to a pose stack. Position goes from pixels to blocks
 * (divided by 16), with axes swapped and negated. Rotations apply in Z, Y, X order, and scale is
 * optional.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public final class ItemAnimationTransform {
    private ItemAnimationTransform() {
    }

    public static void apply(PoseStack poses, PlayerAnimBone item, boolean scalingEnabled) {
        // Bone Y maps to pose Z and bone Z to pose Y (negated); the scale call below swaps Y and Z
        // the same way.
        poses.translate(-item.position.x() / 16.0F, -item.position.z() / 16.0F, item.position.y() / 16.0F);
        poses.mulPose(Axis.ZP.rotation(-item.rotation.y()));
        poses.mulPose(Axis.YP.rotation(-item.rotation.z()));
        poses.mulPose(Axis.XP.rotation(-item.rotation.x()));
        if (scalingEnabled) {
            poses.scale(item.scale.x(), item.scale.z(), item.scale.y());
        }
    }
}
