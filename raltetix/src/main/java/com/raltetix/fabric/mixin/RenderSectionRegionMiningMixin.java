/*
 * Cancels RenderSectionRegion.getBlockState at its start and returns the hidden compilation state
 * whenever shouldHideModern accepts the position; otherwise the original lookup runs. Unlike the
 * string-targeted chunk-region mixin, this one names its class directly and does not set require =
 * 0, so the injection is not optional.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hides the animated block from the compiled section mesh. */
@Mixin(RenderSectionRegion.class)
abstract class RenderSectionRegionMiningMixin {
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void ralteTix$hideAnimatedBlock(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        if (MiningBlockFeedbackClient.shouldHideModern(pos)) {
            cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
        }
    }
}
