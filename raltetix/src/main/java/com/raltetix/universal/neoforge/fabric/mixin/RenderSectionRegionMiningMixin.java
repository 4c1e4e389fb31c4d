/*
 * Hides animated blocks from chunk meshing through the current render section region, using the
 * modern position check.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.MiningBlockFeedbackClient;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderSectionRegion.class)
abstract class RenderSectionRegionMiningMixin {
	/**
	 * Unlike the older region hook this has no require = 0, so it is expected to apply. Cancelling
	 * with the hidden state keeps the real block out of the compiled mesh.
	 */
	@Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
	private void ralteTix$hideAnimatedBlock(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
		if (MiningBlockFeedbackClient.shouldHideModern(pos)) {
			cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
		}
	}
}
