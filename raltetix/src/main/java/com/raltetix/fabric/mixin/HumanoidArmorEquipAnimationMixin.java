/*
 * Scales the whole armor layer of a player by a factor from RalteTixAnimations.armorEquipScale,
 * wrapping HumanoidArmorLayer.render in a pushPose at HEAD and a popPose at RETURN. Any other
 * living entity gets the same push and pop with no scale, so its armor draws as in vanilla.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.RalteTixAnimations;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(HumanoidArmorLayer.class)
abstract class HumanoidArmorEquipAnimationMixin {
    @Inject(
            method = "render",
            at = @At("HEAD"))
    private void ralteTix$pushArmorCurve(
            PoseStack pose, MultiBufferSource buffers, int light, LivingEntity entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float yRot, float xRot, CallbackInfo ci) {
        // This pushPose and the popPose in the RETURN hook must stay paired. They run for
        // every entity, even when no scale is applied.
        pose.pushPose();
        if (entity instanceof AbstractClientPlayer player) {
            // The same factor goes on all three axes about the current origin, so 0.5 halves the
            // armor in every direction.
            float scale = RalteTixAnimations.armorEquipScale(player, partialTick);
            pose.scale(scale, scale, scale);
        }
    }

    @Inject(
            method = "render",
            at = @At("RETURN"))
    private void ralteTix$popArmorCurve(
            PoseStack pose, MultiBufferSource buffers, int light, LivingEntity entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float yRot, float xRot, CallbackInfo ci) {
        // Discards the scale, returning the stack to the depth it had before render began.
        pose.popPose();
    }
}
