/*
 * After vanilla extracts the block-destroy animation into the level render state, lets
 * MiningBlockFeedbackRenderer add its mining feedback to the same state.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
abstract class LevelExtractorMiningFeedbackMixin {

	/**
	 * RETURN puts the mining feedback after the vanilla destroy-animation data in the same
	 * extraction pass.
	 */
	@Inject(
		method = "extractBlockDestroyAnimation",
		at = @At("RETURN")
	)
	private void ralteTix$extractMiningFeedback(Camera camera, LevelRenderState levelRenderState, CallbackInfo ci) {
		MiningBlockFeedbackRenderer.extract(Minecraft.getInstance(), levelRenderState);
	}
}
