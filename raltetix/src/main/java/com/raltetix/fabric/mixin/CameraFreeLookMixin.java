/*
 * After the camera aligns with its entity, adds the free-look yaw and pitch offsets. It then
 * lowers the camera by the leg step offset for client players. Both changes build on the rotation
 * and position that vanilla has just set.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.FreeLookClient;
import com.raltetix.fabric.SimulatedLegIkClient;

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
	@Shadow private float xRot;
	@Shadow private float yRot;
	@Shadow private Entity entity;
	@Shadow private Vec3 position;

	@Shadow
	protected abstract void setRotation(float yRot, float xRot);

	@Shadow
	protected abstract void setPosition(double x, double y, double z);

	@Inject(method = "alignWithEntity(F)V", at = @At("RETURN"))
	private void ralteTix$freeLook(float partialTick, CallbackInfo ci) {
		if (FreeLookClient.active()) {
			// The offsets are added to the entity-derived angles, and pitch is clamped to -90
			// through 90. For example, xRot 80 plus an offset of 20 gives 100, which clamps to 90.
			setRotation(yRot + FreeLookClient.yaw(), Mth.clamp(xRot + FreeLookClient.pitch(), -90.0F, 90.0F));
		}
		if (entity instanceof AbstractClientPlayer player) {
			float offset = SimulatedLegIkClient.cameraStepOffset(player, partialTick);
			// A zero offset skips setPosition. Otherwise the offset is subtracted from y, so a
			// positive offset moves the camera down.
			if (offset != 0.0F) {
				setPosition(position.x, position.y - offset, position.z);
			}
		}
	}
}
