/*
 * Hooks the level renderer's block-destroy animation submission. It hands the same pose stack,
 * node collector and level render state to MiningBlockFeedbackRenderer, so mining feedback is
 * submitted alongside the vanilla destroy overlay.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.MiningBlockFeedbackRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMiningFeedbackMixin {
    @Inject(method = "submitBlockDestroyAnimation", at = @At("HEAD"))
    private void ralteTix$submitMiningFeedback(
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            LevelRenderState levelState,
            CallbackInfo callback
    ) {
        // Runs before the vanilla destroy overlay is submitted because the injection is at HEAD.
        MiningBlockFeedbackRenderer.submit(poseStack, nodeCollector, levelState);
    }
}
