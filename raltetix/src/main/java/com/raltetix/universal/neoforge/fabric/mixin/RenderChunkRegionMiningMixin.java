/*
 * Hides chosen block positions from chunk mesh building through the older render region class. It
 * is declared Pseudo and by name because that class may not exist.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.MiningBlockFeedbackClient;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.chunk.RenderChunkRegion")
abstract class RenderChunkRegionMiningMixin {
	/**
	 * require = 0 lets the hook be skipped silently when the method is missing. A matching
	 * position returns the hidden compilation state, so the mesh is built without the real block.
	 */
	@Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true, require = 0)
	private void ralteTix$airForMiningTarget(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
		if (MiningBlockFeedbackClient.shouldHide(pos)) {
			cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
		}
	}
}
