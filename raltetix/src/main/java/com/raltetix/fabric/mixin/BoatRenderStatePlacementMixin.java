package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.VehiclePlacementAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(BoatRenderer.class)
abstract class BoatRenderStatePlacementMixin {
    /**
     * Records whether applyModernBoat() returned true for the submit in progress, which tells the
     * RETURN hook whether a popPose is owed.
     */
    @Unique private boolean ralteTix$placementPose;

    /**
     * Captured at RETURN, once the state is filled, so the submit step can find the boat it was
     * extracted from.
     */
    @Inject(
            method = "extractRenderState(Lnet/minecraft/world/entity/vehicle/boat/AbstractBoat;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;F)V",
            at = @At("RETURN"))
    private void ralteTix$capture(AbstractBoat boat, EntityRenderState state, float partialTick, CallbackInfo ci) {
        VehiclePlacementAnimation.captureModernBoat(boat, state);
    }

    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"))
    private void ralteTix$begin(
            EntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera, CallbackInfo ci) {
        this.ralteTix$placementPose = VehiclePlacementAnimation.applyModernBoat(state, pose);
    }

    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("RETURN"))
    private void ralteTix$end(
            EntityRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera, CallbackInfo ci) {
        // popPose runs only when the placement pushed a pose, and the flag is reset so a later
        // submit whose HEAD hook did not run never pops twice.
        if (this.ralteTix$placementPose) pose.popPose();
        this.ralteTix$placementPose = false;
    }
}
