/*
 * Hides a block from rendering: before vanilla tessellates a block model, it asks
 * MiningBlockFeedbackClient whether that position should be hidden and, if so, cancels the call so
 * no geometry is emitted for it.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(ModelBlockRenderer.class)
abstract class ModelBlockRendererMiningMixin {

    /**
     * Injected at HEAD with cancellable set, so cancelling here skips the whole vanilla method
     * body; only the position decides, and the model, state and other arguments are ignored.
     */
    @Inject(method = "tesselateBlock", at = @At("HEAD"), cancellable = true)
    private void ralteTix$hideCompiledMiningTarget(
        BlockAndTintGetter level,
        BakedModel model,
        BlockState state,
        BlockPos pos,
        PoseStack poseStack,
        VertexConsumer consumer,
        boolean checkSides,
        RandomSource random,
        long seed,
        int overlay,
        CallbackInfo ci
    ) {
        // Nothing is drawn for this position in this call when the check is true; otherwise
        // vanilla tessellation runs unchanged.
        if (MiningBlockFeedbackClient.shouldHide(pos)) {
            ci.cancel();
        }
    }
}
