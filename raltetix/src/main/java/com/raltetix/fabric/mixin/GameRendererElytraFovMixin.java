/*
 * Passes every field-of-view result, together with the partial tick, through
 * ElytraFovClient.adjust and returns the adjusted value instead.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.ElytraFovClient;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
abstract class GameRendererElytraFovMixin {
	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void ralteTix$elytraSpeedFov(Camera camera, float partialTick, boolean changingFov, CallbackInfoReturnable<Double> cir) {
		// getReturnValueD reads the boxed Double result as a primitive double.
		cir.setReturnValue(ElytraFovClient.adjust(cir.getReturnValueD(), partialTick));
	}
}
