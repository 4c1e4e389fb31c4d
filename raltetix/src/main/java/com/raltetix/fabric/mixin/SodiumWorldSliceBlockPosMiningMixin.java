/*
 * Makes block-state lookups through Sodium's world slice return a substitute state for positions
 * that MiningBlockFeedbackClient.shouldHideModern flags; every other position falls through to the
 * slice's own lookup.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(
    targets = {
        "net/caffeinemc/mods/sodium/client/world/LevelSlice",
        "me/jellysquid/mods/sodium/client/world/WorldSlice"
    },
    remap = false
)
abstract class SodiumWorldSliceBlockPosMiningMixin {
    // With require = 0 a missing method is skipped instead of failing; the HEAD cancel bypasses
    // the real lookup.
    @Inject(method = "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), cancellable = true, require = 0)
    private void ralteTix$airForMiningTarget(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        // This uses shouldHideModern rather than shouldHide, with the same substitute state as the
        // vanilla region hook.
        if (MiningBlockFeedbackClient.shouldHideModern(pos)) {
            cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
        }
    }
}
