/*
 * While free look is capturing input, mouse turn deltas for the local player go to FreeLookClient
 * instead of rotating the player. The vanilla turn is cancelled.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.FreeLookClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class EntityFreeLookTurnMixin {
	@Inject(method = "turn", at = @At("HEAD"), cancellable = true)
	private void ralteTix$captureFreeLook(double horizontal, double vertical, CallbackInfo ci) {
		Entity entity = (Entity)(Object)this;
		Minecraft client = Minecraft.getInstance();
		// Other entities, and the player when free look isn't capturing, go through the normal
		// turn.
		if (entity == client.player && client.player != null && FreeLookClient.capturesInput()) {
			FreeLookClient.captureTurnDelta(client.player, horizontal, vertical);
			// Cancelling here stops the player's own yaw and pitch from changing.
			ci.cancel();
		}
	}
}
