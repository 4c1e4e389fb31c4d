/*
 * Hooks the start of LevelRenderer's block destroy animation submission and passes the same pose
 * stack, node collector and level render state to MiningBlockFeedbackRenderer.submit. The
 * injection does not cancel, so the mining feedback is submitted first and the vanilla destroy
 * overlays still follow in the same call.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.universal.neoforge.fabric.MiningBlockFeedbackRenderer;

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
            SubmitNodeCollector submitNodeCollector,
            LevelRenderState levelRenderState,
            CallbackInfo info) {
        MiningBlockFeedbackRenderer.submit(poseStack, submitNodeCollector, levelRenderState);
    }
}
