/*
 * Adds client-side feedback to the two item-use paths of the multiplayer game mode: using an item
 * on a block and using it in the air. Each HEAD hook copies the held stack into an instance field,
 * and the block path also records the targeted block state. The matching RETURN hook reads those
 * snapshots, starts a use gesture only when the result consumes the action, and then clears the
 * fields. The copy is taken first so the gesture and effects see the stack as it was before the
 * use changed it.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.MiningBlockFeedbackClient;
import com.raltetix.universal.neoforge.fabric.RalteTixAnimations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
abstract class MultiPlayerGameModeUseMixin {
	/**
	 * Copy of the stack held when a block use began; it is read only between the HEAD and RETURN
	 * hooks of that call and reset to empty afterwards.
	 */
	@Unique
	private ItemStack ralteTix$blockUseStack = ItemStack.EMPTY;

	@Unique
	private ItemStack ralteTix$airUseStack = ItemStack.EMPTY;

	/**
	 * Whether the player already had a fishing hook out before the air use; it is passed to the
	 * gesture and reset to false on return.
	 */
	@Unique
	private boolean ralteTix$airFishingWasCast;

	/**
	 * Block state at the clicked position before the use; null outside a block-use call.
	 */
	@Unique
	private BlockState ralteTix$blockUseState;

	@Inject(method = "performUseItemOn", at = @At("HEAD"))
	private void ralteTix$captureBlockUse(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		ralteTix$blockUseStack = player.getItemInHand(hand).copy();
		ralteTix$blockUseState = player.level().getBlockState(hit.getBlockPos());
	}

	@Inject(method = "performUseItemOn", at = @At("RETURN"))
	private void ralteTix$successfulBlockInteraction(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		InteractionResult result = cir.getReturnValue();
		// A null result or one that does not consume the action skips all feedback, but the fields
		// below are still cleared.
		if (result != null && result.consumesAction()) {
			RalteTixAnimations.startSuccessfulUseGesture(player, hand, ralteTix$blockUseStack, false);
			ralteTix$blockUseFeedback(player, hit);
		}
		// Clearing here keeps a stale stack or state from leaking into the next call.
		ralteTix$blockUseStack = ItemStack.EMPTY;
		ralteTix$blockUseState = null;
	}

	@Unique
	private void ralteTix$blockUseFeedback(AbstractClientPlayer player, BlockHitResult hit) {
		// The splash only depends on the pre-use stack, so it plays even if the bucket is already
		// empty by now.
		if (ralteTix$blockUseStack.is(Items.WATER_BUCKET)) {
			Level level = player.level();
			// Centre of the block next to the clicked face; clicking the top face of the block at
			// 0,64,0 gives 0.5,65.5,0.5.
			Vec3 center = Vec3.atCenterOf(hit.getBlockPos().relative(hit.getDirection()));
			for (int i = 0; i < 14; i++) {
				// Each offset falls in -0.375 to 0.375, and its outward speed is that times 0.08,
				// so at most 0.03 sideways.
				double spreadX = (level.getRandom().nextDouble() - 0.5) * 0.75;
				double spreadZ = (level.getRandom().nextDouble() - 0.5) * 0.75;
				level.addParticle(ParticleTypes.SPLASH, center.x + spreadX, center.y + level.getRandom().nextDouble() * 0.35, center.z + spreadZ, spreadX * 0.08, 0.08, spreadZ * 0.08);
			}
		}
		BlockState after = player.level().getBlockState(hit.getBlockPos());
		// Block states are shared instances, so a reference comparison is enough to detect that
		// the use changed the block.
		if (ralteTix$blockUseState != null && after != ralteTix$blockUseState) {
			MiningBlockFeedbackClient.startBlockUseBounce(Minecraft.getInstance(), hit.getBlockPos(), after, ralteTix$blockUseStack);
		}
	}

	@Inject(method = "useItem", at = @At("HEAD"))
	private void ralteTix$captureAirUse(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		ralteTix$airUseStack = player.getItemInHand(hand).copy();
		// The hook state is read before the use runs, because the use itself can add or remove it.
		ralteTix$airFishingWasCast = player.fishing != null;
	}

	@Inject(method = "useItem", at = @At("RETURN"))
	private void ralteTix$successfulAirInteraction(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		InteractionResult result = cir.getReturnValue();
		// useItem receives a plain Player, so the pattern check narrows it to the client player
		// type the gesture needs.
		if (result != null && result.consumesAction() && player instanceof AbstractClientPlayer clientPlayer) {
			RalteTixAnimations.startSuccessfulUseGesture(clientPlayer, hand, ralteTix$airUseStack, ralteTix$airFishingWasCast);
		}
		ralteTix$airUseStack = ItemStack.EMPTY;
		ralteTix$airFishingWasCast = false;
	}
}
