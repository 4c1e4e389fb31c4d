package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.VehiclePlacementAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/minecraft/client/renderer/entity/MinecartRenderer")
abstract class MinecartPlacementAnimationMixin {
    /**
     * Records whether apply() returned true for the call in progress, which tells the RETURN hook
     * whether a popPose is owed.
     */
    @Unique private boolean ralteTix$placementPose;

    @Inject(
            method = "render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            require = 0)
    private void ralteTix$begin(
            Entity vehicle, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, CallbackInfo ci) {
        this.ralteTix$placementPose = VehiclePlacementAnimation.apply(vehicle, pose, partialTick);
    }

    @Inject(
            method = "render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"),
            require = 0)
    private void ralteTix$end(
            Entity vehicle, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, CallbackInfo ci) {
        // popPose runs only when apply() returned true. The flag is reset so a later call
        // whose HEAD hook did not run never pops twice.
        if (this.ralteTix$placementPose) pose.popPose();
        this.ralteTix$placementPose = false;
    }
}
