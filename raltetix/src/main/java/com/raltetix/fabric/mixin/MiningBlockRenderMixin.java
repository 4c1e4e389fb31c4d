/*
 * Stops BlockRenderDispatcher.renderBatched before its body runs for any block whose position
 * MiningBlockFeedbackClient.shouldHide reports, so nothing is drawn for that block in that call.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds no state of its own. Whether a block is hidden depends only on the position passed to
 * shouldHide, not on its state or level.
 */
@Environment(EnvType.CLIENT)
@Mixin(BlockRenderDispatcher.class)
abstract class MiningBlockRenderMixin {
    /**
     * cancellable = true is what allows ci.cancel() below. Without it, Mixin throws when the hook
     * tries to cancel.
     */
    @Inject(
            method = "renderBatched",
            at = @At("HEAD"),
            cancellable = true)
    private void ralteTix$hideOriginalMinedBlock(
            BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
            VertexConsumer consumer, boolean cull, RandomSource random, CallbackInfo ci) {
        // Cancelling at HEAD skips this block entirely for as long as shouldHide(pos) stays true.
        // The check runs on every call for every block.
        if (MiningBlockFeedbackClient.shouldHide(pos)) ci.cancel();
    }
}
