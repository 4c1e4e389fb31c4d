/*
 * Layers extra posing onto the player model after vanilla setupAnim finishes. A pose already saved
 * for this render state is restored and nothing else is applied. Otherwise it blends a smoothed
 * crouch, applies hit feedback, leg and landing IK, head facing and head droop, then saves the
 * result for reuse. Hit feedback is applied even when animations are off, and IK and head facing
 * are skipped when another animation has higher priority.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.HitFeedbackClient;
import com.raltetix.universal.neoforge.fabric.PlayerEyeAnimation;
import com.raltetix.universal.neoforge.fabric.PlayerPosePipeline;
import com.raltetix.universal.neoforge.fabric.SimulatedLegIkClient;
import com.raltetix.universal.neoforge.fabric.RalteTixAnimations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerModel.class, priority = 2100)
abstract class PlayerModelFinalPoseMixin {
	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("RETURN"))
	private void ralteTix$applyFinalPose(AvatarRenderState state, CallbackInfo ci) {
		// Render states without a resolvable client player are left with the vanilla pose.
		AbstractClientPlayer player = ralteTix$player(state);
		if (player == null) return;
		PlayerModel model = (PlayerModel)(Object)this;
		// A true result means the final pose was already computed for this state and has been
		// copied back onto the model.
		if (PlayerPosePipeline.restoreFinalPose(state, model)) return;
		float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		boolean animationsEnabled = RalteTixAnimations.playerAnimationsEnabled(player);
		if (animationsEnabled) {
			ralteTix$blendVanillaCrouch(model, RalteTixAnimations.vanillaCrouchPoseDelta(player, partialTick), RalteTixAnimations.smoothedCrouchPoseWeight(player, partialTick));
		}
		// Runs regardless of the animation setting, so hit reactions still show when player
		// animations are off.
		HitFeedbackClient.apply(player.getId(), model.body, model.head, model.leftArm, model.rightArm, model.leftLeg, model.rightLeg);
		boolean thirdPartyPose = RalteTixAnimations.hasHigherPriorityAnimation(player);
		if (animationsEnabled && !thirdPartyPose) {
			SimulatedLegIkClient.applyLegIk(player, model.leftLeg, model.rightLeg, PlayerPosePipeline.visualStep(state), partialTick);
			SimulatedLegIkClient.applyLandingIk(model.leftLeg, model.rightLeg, RalteTixAnimations.landingCompressionPixels(player, partialTick));
		}
		// With a screen open or while riding, the head solver is reset instead of aiming the head.
		if (animationsEnabled && !thirdPartyPose && (Minecraft.getInstance().gui.screen() != null || player.isPassenger())) {
			RalteTixAnimations.resetHeadSolver(player);
		}
		else if (animationsEnabled && !thirdPartyPose) RalteTixAnimations.applyViewFacingHead(player, model.head, partialTick);
		else RalteTixAnimations.resetHeadSolver(player);
		// Tilts the head down by up to 12 degrees, scaled by the droop factor.
		if (animationsEnabled) model.head.xRot += (float)Math.toRadians(12.0) * PlayerEyeAnimation.headDroop(player);
		PlayerPosePipeline.saveFinalPose(state, model);
	}
	private static AbstractClientPlayer ralteTix$player(AvatarRenderState state) {
		// An id of 0 is treated as no entity.
		if (state.id == 0) return null;
		ClientLevel level = Minecraft.getInstance().level;
		return level != null && level.getEntity(state.id) instanceof AbstractClientPlayer player ? player : null;
	}
	private static void ralteTix$blendVanillaCrouch(PlayerModel model, float delta, float crouch) {
		// When both inputs are near zero the parts are left alone and the overlay reset is also
		// skipped.
		if (Math.abs(delta) < 0.0001F && Math.abs(crouch) < 0.0001F) return;
		model.body.xRot += 0.5F * delta;
		model.rightArm.xRot += 0.4F * delta;
		model.leftArm.xRot += 0.4F * delta;
		// Leg depth follows the smoothed crouch weight, while every other offset follows the pose
		// delta.
		model.rightLeg.z += 3.5F * crouch;
		model.leftLeg.z += 3.5F * crouch;
		model.rightLeg.y += 0.2F * delta;
		model.leftLeg.y += 0.2F * delta;
		model.head.y += 4.2F * delta;
		model.body.y += 3.2F * delta;
		model.rightArm.y += 3.2F * delta;
		model.leftArm.y += 3.2F * delta;
		PlayerPosePipeline.resetOverlayLocalPoses(model);
	}
}
