/*
 * At the start of getBlockState on a chunk region class named only by string, this returns
 * MiningBlockFeedbackClient's hidden compilation state for any position shouldHide accepts. That
 * leaves the block out of the compiled chunk geometry, while other positions fall through to the
 * normal lookup. @Pseudo and require = 0 keep the mod loading when the class does not exist.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;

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
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true, require = 0)
    private void ralteTix$airForMiningTarget(BlockPos pos,
                                              CallbackInfoReturnable<BlockState> cir) {
        if (MiningBlockFeedbackClient.shouldHide(pos))
            cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
    }
}
