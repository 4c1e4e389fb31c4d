/*
 * Wraps the vanilla held-item draw in renderArmWithItem with two hooks, one just before and one
 * just after the ItemInHandRenderer.renderItem call. The before hook may push a pose and apply the
 * animated item bone. It then records in a shared flag whether that push is still open, and the
 * after hook pops it, so the pose stack ends balanced. The before hook also hands fishing rod
 * poses to FishingLineAnchorClient.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.FishingLineAnchorClient;
import com.raltetix.fabric.RalteTixAnimations;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the animated item bone transform to third-person held items for arms that use it
 * (see {@link com.raltetix.fabric.RalteTixAnimations#usesItemBoneForArm}), and captures the
 * fishing rod pose for the line anchor.
 */
@Environment(EnvType.CLIENT)
@Mixin(ItemInHandLayer.class)
abstract class ItemInHandLayerMixin {
    /**
     * Set only by the before hook when its push stays open, then read and cleared by the after
     * hook of the same renderItem call.
     */
    @Unique
    private boolean ralteTix$pushedItemBone;

    /**
     * Runs just before the held item is drawn. It applies only in contexts THIRD_PERSON_RIGHT_HAND and
     * THIRD_PERSON_LEFT_HAND, for players whose arm uses the item bone.
     */
    @Inject(
            method = "renderArmWithItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
            )
    )
    private void ralteTix$applyThirdPersonItemBone(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext context,
            HumanoidArm arm,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            CallbackInfo ci
    ) {
        // Reset first so a flag left over from an earlier draw cannot trigger an extra pop for
        // this one.
        ralteTix$pushedItemBone = false;
        if (entity instanceof AbstractClientPlayer player
                && (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)
                && RalteTixAnimations.usesItemBoneForArm(player, arm)) {
            poses.pushPose();
            if (RalteTixAnimations.applyThirdPersonItem(player, poses)) {
                ralteTix$pushedItemBone = true;
            } else {
                // The transform did not apply, so the push is undone at once and the item draws
                // with the unchanged pose. The flag stays false and the after hook does nothing.
                poses.popPose();
            }
        }
        // Captured after any item-bone transform so the anchor follows the animated pose. This
        // applies to FishingRodItem items in every context.
        if (entity instanceof AbstractClientPlayer player && stack.getItem() instanceof FishingRodItem) {
            FishingLineAnchorClient.capture(player, poses);
        }
    }

    /**
     * Runs right after renderItem returns, so the item has already been drawn with the bone
     * transform before that transform is popped.
     */
    @Inject(
            method = "renderArmWithItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
                    shift = At.Shift.AFTER
            )
    )
    private void ralteTix$clearThirdPersonItemBone(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext context,
            HumanoidArm arm,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            CallbackInfo ci
    ) {
        // Popping only when the flag is set keeps pushes and pops paired. With no open push, a pop
        // here would remove a pose this mixin did not push.
        if (ralteTix$pushedItemBone) {
            poses.popPose();
            // Cleared so the next draw cannot pop twice for one push.
            ralteTix$pushedItemBone = false;
        }
    }
}
