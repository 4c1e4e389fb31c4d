/*
 * Brackets the client's two item-use paths, use on a block and use in the air, with HEAD and
 * RETURN hooks on MultiPlayerGameMode, so that a successful use starts a gesture animation and a
 * block use also gets extra feedback. Each HEAD hook stores a copy of the held stack plus some
 * state from before the use. The matching RETURN hook reads those fields, acts only when the
 * returned result consumes the action, and then clears them. The fields belong to the game-mode
 * instance and only hold meaningful values between one HEAD and its own RETURN.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;
import com.raltetix.fabric.RalteTixAnimations;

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
     * Copy of the stack held when a block use began. It holds ItemStack.EMPTY outside a
     * performUseItemOn call.
     */
    @Unique
    private ItemStack ralteTix$blockUseStack = ItemStack.EMPTY;

    @Unique
    private ItemStack ralteTix$airUseStack = ItemStack.EMPTY;

    /**
     * Whether the player already had a fishing hook out before useItem ran. It is recorded at HEAD
     * because the use itself can create or remove the hook, and it is handed to the gesture
     * unchanged.
     */
    @Unique
    private boolean ralteTix$airFishingWasCast;

    /**
     * Block state at the clicked position before the use, compared afterwards to detect a change.
     * It is null whenever no block use is in progress.
     */
    @Unique
    private BlockState ralteTix$blockUseState;

    @Inject(method = "performUseItemOn", at = @At("HEAD"))
    private void ralteTix$captureBlockUse(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
                                           CallbackInfoReturnable<InteractionResult> cir) {
        // A copy is taken because the use can shrink or replace the held stack; a water bucket,
        // for instance, normally leaves an empty bucket. The feedback must see the item as it was
        // when the player clicked.
        ralteTix$blockUseStack = player.getItemInHand(hand).copy();
        ralteTix$blockUseState = player.level().getBlockState(hit.getBlockPos());
    }

    @Inject(method = "performUseItemOn", at = @At("RETURN"))
    private void ralteTix$successfulBlockInteraction(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
                                                      CallbackInfoReturnable<InteractionResult> cir) {
        // A null result is guarded so that neither the gesture nor the feedback runs on it.
        InteractionResult result = cir.getReturnValue();
        if (result != null && result.consumesAction()) {
            RalteTixAnimations.startSuccessfulUseGesture(player, hand, ralteTix$blockUseStack, false);
            ralteTix$blockUseFeedback(player, hit);
        }
        // Reset after every return, whether or not the use succeeded, so a stale stack or state
        // cannot reach the next call.
        ralteTix$blockUseStack = ItemStack.EMPTY;
        ralteTix$blockUseState = null;
    }

    @Unique
    private void ralteTix$blockUseFeedback(AbstractClientPlayer player, BlockHitResult hit) {
        // Tested on the pre-use copy, since the hand no longer holds the water bucket after the
        // water is placed.
        if (ralteTix$blockUseStack.is(Items.WATER_BUCKET)) {
            Level level = player.level();
            // Particles are centred on the neighbouring block across the clicked face, where the
            // water lands. For example, clicking the top face of the block at (0,64,0) centres
            // them at (0.5,65.5,0.5).
            Vec3 center = Vec3.atCenterOf(hit.getBlockPos().relative(hit.getDirection()));
            for (int i = 0; i < 14; i++) {
                // Each horizontal offset falls in [-0.375, 0.375). The same value, scaled by 0.08,
                // becomes that particle's sideways velocity, so the splash spreads outward.
                double spreadX = (level.getRandom().nextDouble() - 0.5D) * 0.75D;
                double spreadZ = (level.getRandom().nextDouble() - 0.5D) * 0.75D;
                level.addParticle(ParticleTypes.SPLASH,
                        center.x + spreadX,
                        center.y + level.getRandom().nextDouble() * 0.35D,
                        center.z + spreadZ,
                        spreadX * 0.08D,
                        0.08D,
                        spreadZ * 0.08D);
            }
        }

        // Block states are shared instances per property combination, so a reference comparison
        // catches any change of state, such as a door opening or a block being replaced.
        BlockState after = player.level().getBlockState(hit.getBlockPos());
        // The null check skips the bounce when no pre-use state was captured.
        if (ralteTix$blockUseState != null && after != ralteTix$blockUseState) {
            MiningBlockFeedbackClient.startBlockUseBounce(
                    Minecraft.getInstance(),
                    hit.getBlockPos(),
                    after,
                    ralteTix$blockUseStack);
        }
    }

    @Inject(method = "useItem", at = @At("HEAD"))
    private void ralteTix$captureAirUse(Player player, InteractionHand hand,
                                         CallbackInfoReturnable<InteractionResult> cir) {
        ralteTix$airUseStack = player.getItemInHand(hand).copy();
        // Read before the vanilla call runs, since a cast or reel-in changes player.fishing during
        // useItem.
        ralteTix$airFishingWasCast = player.fishing != null;
    }

    @Inject(method = "useItem", at = @At("RETURN"))
    private void ralteTix$successfulAirInteraction(Player player, InteractionHand hand,
                                                    CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        // useItem receives a plain Player, but the gesture needs an AbstractClientPlayer, so any
        // other player type is skipped.
        if (result != null && result.consumesAction() && player instanceof AbstractClientPlayer clientPlayer) {
            RalteTixAnimations.startSuccessfulUseGesture(
                    clientPlayer,
                    hand,
                    ralteTix$airUseStack,
                    ralteTix$airFishingWasCast);
        }
        ralteTix$airUseStack = ItemStack.EMPTY;
        ralteTix$airFishingWasCast = false;
    }
}
