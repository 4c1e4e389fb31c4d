/*
 * Adds a per-frame list of mining block snapshots to the level render state, readable and writable
 * through the MiningFeedbackRenderState methods. Each time the state's reset method returns, the
 * list is set back to empty, so snapshots from one frame carry into the next only if they are set
 * again.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.MiningBlockFeedbackRenderer;
import com.raltetix.universal.neoforge.fabric.MiningFeedbackRenderState;

import java.util.List;

import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderState.class)
abstract class LevelRenderStateMiningMixin implements MiningFeedbackRenderState {
    @Unique
    private List<MiningBlockFeedbackRenderer.Snapshot> ralteTix$miningBlocks = List.of();

    @Override
    public List<MiningBlockFeedbackRenderer.Snapshot> ralteTix$miningBlocks() {
        return ralteTix$miningBlocks;
    }

    @Override
    public void ralteTix$setMiningBlocks(List<MiningBlockFeedbackRenderer.Snapshot> blocks) {
        ralteTix$miningBlocks = blocks;
    }

    @Inject(method = "reset", at = @At("RETURN"))
    private void ralteTix$clearMiningFeedback(CallbackInfo ci) {
        ralteTix$miningBlocks = List.of();
    }
}
