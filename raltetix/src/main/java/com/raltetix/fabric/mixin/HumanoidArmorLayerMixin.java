/*
 * Wraps the armor layer's submit in a pose push and pop, and scales armor for client players by
 * RalteTixAnimations.armorEquipScale. Other entities get the push and pop with no change in
 * between. The player is looked up in the client level by the render state's entity id.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.RalteTixAnimations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidArmorLayer.class)
abstract class HumanoidArmorLayerMixin {
	@Inject(method = "submit", at = @At("HEAD"))
	private void ralteTix$pushArmorCurve(
		PoseStack poses,
		SubmitNodeCollector submitNodes,
		int light,
		HumanoidRenderState state,
		float yRot,
		float xRot,
		CallbackInfo ci
	) {
		// The push happens whether or not a player is found, so the unconditional pop at RETURN
		// always has a match.
		poses.pushPose();
		AbstractClientPlayer player = ralteTix$player(state);
		if (player != null) {
			float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
			float scale = RalteTixAnimations.armorEquipScale(player, partialTick);
			// This is a uniform scale about the pose's current origin. A scale of 1 leaves the
			// armor unchanged.
			poses.scale(scale, scale, scale);
		}
	}

	@Inject(method = "submit", at = @At("RETURN"))
	private void ralteTix$popArmorCurve(
		PoseStack poses,
		SubmitNodeCollector submitNodes,
		int light,
		HumanoidRenderState state,
		float yRot,
		float xRot,
		CallbackInfo ci
	) {
		// This undoes the push from the head injection, so the scale doesn't leak into later
		// layers.
		poses.popPose();
	}

	/**
	 * Id 0 counts as no entity. It also returns null when there is no client level, when the id
	 * isn't a non-player avatar's... rather, when the state isn't an avatar, or when the entity
	 * isn't a client player.
	 */
	private static AbstractClientPlayer ralteTix$player(HumanoidRenderState state) {
		if (state instanceof AvatarRenderState avatar && avatar.id != 0) {
			ClientLevel level = Minecraft.getInstance().level;
			return level != null && level.getEntity(avatar.id) instanceof AbstractClientPlayer player
				? player
				: null;
		}
		return null;
	}
}
