/*
 * Turns off the vanilla blocking arm pose during arm posing for players whose shield pose
 * RalteTixAnimations smooths. The arm-pose hooks set a flag that poseBlockingArm reads.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.RalteTixAnimations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the vanilla binary blocking arm pose for players whose shield pose RalteTixAnimations
 * smooths instead.
 */
@Mixin(HumanoidModel.class)
abstract class HumanoidModelShieldPoseMixin {
	/**
	 * Holds only for the length of one poseRightArm or poseLeftArm call, so poseBlockingArm calls
	 * outside that window are never cancelled.
	 */
	@Unique
	private boolean ralteTix$smoothShieldPose;

	@Inject(method = {"poseRightArm", "poseLeftArm"}, at = @At("HEAD"))
	private void ralteTix$beginArmPose(HumanoidRenderState state, CallbackInfo ci) {
		// The cast to Object lets the instanceof test compile. The flag is set only for avatar
		// states whose entity resolves to a client player that RalteTixAnimations smooths.
		this.ralteTix$smoothShieldPose = (Object) state instanceof AvatarRenderState avatarState
				&& ralteTix$player(avatarState) instanceof AbstractClientPlayer player
				&& RalteTixAnimations.smoothsVanillaShieldPose(player);
	}

	@Inject(method = {"poseRightArm", "poseLeftArm"}, at = @At("RETURN"))
	private void ralteTix$endArmPose(HumanoidRenderState state, CallbackInfo ci) {
		// Reset at RETURN so one player's result does not carry over to the next model posed.
		this.ralteTix$smoothShieldPose = false;
	}

	@Inject(method = "poseBlockingArm", at = @At("HEAD"), cancellable = true)
	private void ralteTix$replaceBinaryBlockPose(ModelPart arm, boolean rightArm, CallbackInfo ci) {
		if (this.ralteTix$smoothShieldPose) {
			ci.cancel();
		}
	}

	@Unique
	private static Entity ralteTix$player(AvatarRenderState state) {
		ClientLevel level = Minecraft.getInstance().level;
		// An id of 0 or a missing client level gives null, which makes the flag false.
		return state.id != 0 && level != null ? level.getEntity(state.id) : null;
	}
}
