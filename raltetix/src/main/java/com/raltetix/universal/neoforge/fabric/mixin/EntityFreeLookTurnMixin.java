/*
 * Sends the local player's mouse turning into free-look offsets while free look captures input, so
 * the body keeps its facing.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.FreeLookClient;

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
		Entity entity = (Entity) (Object) this;
		Minecraft minecraft = Minecraft.getInstance();
		// Only the local player's turns are captured. Other entities turn as usual.
		if (entity == minecraft.player && entity != null && FreeLookClient.capturesInput()) {
			FreeLookClient.captureTurnDelta(minecraft.player, horizontal, vertical);
			// Cancelling stops vanilla turn, so the player's own rotation stays unchanged while
			// the delta goes to FreeLookClient.
			ci.cancel();
		}
	}
}
