/*
 * Applies the same mining-target hiding to Sodium's world slice so its chunk builder also skips
 * hidden blocks.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.MiningBlockFeedbackClient;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Both class names are listed so either Sodium package layout is matched; with Pseudo, an absent
 * one is ignored.
 */
@Pseudo
@Mixin(targets = {
	"net.caffeinemc.mods.sodium.client.world.LevelSlice",
	"me.jellysquid.mods.sodium.client.world.WorldSlice"
}, remap = false)
abstract class SodiumWorldSliceMiningMixin {
	// The explicit descriptor selects the integer-coordinate overload, and require = 0 tolerates
	// its absence.
	@Inject(method = "getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), cancellable = true, require = 0)
	private void ralteTix$airForMiningTarget(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
		if (MiningBlockFeedbackClient.shouldHideModern(x, y, z)) {
			cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
		}
	}
}
