/*
 * Adds hit feedback camera shake to the view transform each frame.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.universal.neoforge.fabric.HitFeedbackClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class GameRendererHitFeedbackMixin {
	/**
	 * Hooks at TAIL, so the shake is applied to the pose stack after vanilla bobbing.
	 */
	@Inject(method = "bobView", at = @At("TAIL"))
	private void ralteTix$applyHitCameraShake(CameraRenderState camera, PoseStack poseStack, CallbackInfo ci) {
		// The partial tick comes from the game's delta tracker, because bobView does not receive
		// one.
		HitFeedbackClient.applyCamera(poseStack, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
	}
}
