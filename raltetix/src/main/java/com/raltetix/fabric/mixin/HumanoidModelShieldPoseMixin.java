/*
 * Skips vanilla's blocking arm pose while RalteTixAnimations says a player's shield pose is being
 * smoothed. The left and right arm pose methods set a flag on the model at their head and clear it
 * at their return. poseBlockingArm is cancelled only while that flag is set.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.RalteTixAnimations;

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

@Mixin(HumanoidModel.class)
abstract class HumanoidModelShieldPoseMixin {
	/**
	 * This is model-instance state that lives only between the head and the return of an arm pose
	 * call.
	 */
	@Unique
	private boolean ralteTix$smoothShieldPose;

	@Inject(method = { "poseRightArm", "poseLeftArm" }, at = @At("HEAD"))
	private void ralteTix$beginArmPose(HumanoidRenderState state, CallbackInfo ci) {
		// The flag is false for states that aren't avatars, for unresolved ids, and for entities
		// that aren't client players.
		ralteTix$smoothShieldPose = state instanceof AvatarRenderState avatar
			&& ralteTix$player(avatar) instanceof AbstractClientPlayer player
			&& RalteTixAnimations.smoothsVanillaShieldPose(player);
	}

	@Inject(method = { "poseRightArm", "poseLeftArm" }, at = @At("RETURN"))
	private void ralteTix$endArmPose(HumanoidRenderState state, CallbackInfo ci) {
		// Resetting here means a poseBlockingArm call outside arm posing keeps vanilla behaviour.
		ralteTix$smoothShieldPose = false;
	}

	@Inject(method = "poseBlockingArm", at = @At("HEAD"), cancellable = true)
	private void ralteTix$replaceBinaryBlockPose(ModelPart arm, boolean rightArm, CallbackInfo ci) {
		// Cancelling leaves the arm as it was before this call.
		if (ralteTix$smoothShieldPose) {
			ci.cancel();
		}
	}

	/**
	 * Returns null for id 0 or when no client level is loaded. Otherwise it returns whatever
	 * entity the level has under that id.
	 */
	@Unique
	private static Entity ralteTix$player(AvatarRenderState state) {
		ClientLevel level = Minecraft.getInstance().level;
		return state.id != 0 && level != null ? level.getEntity(state.id) : null;
	}
}
