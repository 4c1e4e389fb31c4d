/*
 * Adjusts the camera after it aligns with its entity: it adds the free-look yaw and pitch offsets
 * and lowers the camera by the leg step offset for players.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.FreeLookClient;
import com.raltetix.universal.neoforge.fabric.SimulatedLegIkClient;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
abstract class CameraFreeLookMixin {
	@Shadow
	private float xRot;

	@Shadow
	private float yRot;

	@Shadow
	private Entity entity;

	@Shadow
	private Vec3 position;

	@Shadow
	protected abstract void setRotation(float yaw, float pitch);

	@Shadow
	protected abstract void setPosition(double x, double y, double z);

	/**
	 * Runs at RETURN so vanilla has already set the rotation and position, and the offsets are
	 * applied on top of them.
	 */
	@Inject(method = "alignWithEntity(F)V", at = @At("RETURN"))
	private void ralteTix$freeLook(float partialTickTime, CallbackInfo ci) {
		if (FreeLookClient.active()) {
			// Only pitch is clamped. For example, xRot 80 plus an offset of 20 gives 100, which
			// becomes 90, while yaw can go past any range.
			this.setRotation(this.yRot + FreeLookClient.yaw(), Mth.clamp(this.xRot + FreeLookClient.pitch(), -90.0F, 90.0F));
		}
		if (this.entity instanceof AbstractClientPlayer player) {
			float offset = SimulatedLegIkClient.cameraStepOffset(player, partialTickTime);
			// A zero offset skips setPosition. Otherwise the camera drops by the offset on the Y
			// axis.
			if (offset != 0.0F) this.setPosition(this.position.x, this.position.y - offset, this.position.z);
		}
	}
}
