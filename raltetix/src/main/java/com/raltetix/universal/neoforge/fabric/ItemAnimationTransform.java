/*
 * Converts an animated item bone's position, rotation and optional scale into pose-stack
 * transforms, swapping the bone's Y and Z axes.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

/**
 * Shared conversion of animated item-bone transforms into Minecraft's item
 * coordinates.
 */
public final class ItemAnimationTransform {
    private ItemAnimationTransform() {
    }

    public static void apply(final PoseStack poses, final PlayerAnimBone item,
                             final boolean scaleEnabled) {
        // Dividing by 16 makes 16 bone units equal one block: a position of (8, 0, 4) becomes a
        // translation of (-0.5, -0.25, 0).
        poses.translate(
                -item.position.x() / 16.0f,
                -item.position.z() / 16.0f,
                item.position.y() / 16.0f);
        poses.mulPose(Axis.ZP.rotation(-item.rotation.y()));
        poses.mulPose(Axis.YP.rotation(-item.rotation.z()));
        poses.mulPose(Axis.XP.rotation(-item.rotation.x()));
        if (scaleEnabled) {
            poses.scale(item.scale.x(), item.scale.z(), item.scale.y());
        }
    }
}
