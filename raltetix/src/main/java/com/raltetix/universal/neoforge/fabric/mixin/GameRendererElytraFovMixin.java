/*
 * Runs every field-of-view result from GameRenderer through ElytraFovClient.adjust, together with
 * the partial tick.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.ElytraFovClient;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
abstract class GameRendererElytraFovMixin {
	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void ralteTix$elytraSpeedFov(Camera camera, float partialTickTime, boolean applyEffects, CallbackInfoReturnable<Double> cir) {
		// getReturnValueD reads the vanilla FOV as a double, and the adjusted value replaces it
		// for every call.
		cir.setReturnValue(ElytraFovClient.adjust(cir.getReturnValueD(), partialTickTime));
	}
}
