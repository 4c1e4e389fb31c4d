/*
 * Adds a list of mining feedback snapshots to the level render state. Other code reads and
 * replaces the list through the MiningFeedbackRenderState interface, and the list is emptied after
 * each vanilla reset.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackRenderer;
import com.raltetix.fabric.MiningFeedbackRenderState;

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
        // Stores the caller's list by reference; no copy is made here.
        ralteTix$miningBlocks = blocks;
    }

    @Inject(method = "reset", at = @At("RETURN"))
    private void ralteTix$clearMiningFeedback(CallbackInfo ci) {
        // Runs after the vanilla reset body, so snapshots from before the reset are not kept on
        // the state.
        ralteTix$miningBlocks = List.of();
    }
}
