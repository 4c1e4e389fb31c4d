/*
 * Replaces the hand position where the fishing line starts with an animated rod anchor when one
 * exists.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.FishingLineAnchorClient;

import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHookRenderer.class)
abstract class FishingHookRendererMixin {
	/**
	 * Hooks at RETURN so the vanilla position is computed first and is overridden only when
	 * needed.
	 */
	@Inject(method = "getPlayerHandPos", at = @At("RETURN"), cancellable = true)
	private void ralteTix$animatedRodAnchor(Player player, float partialTickTime, float swingArmScale, CallbackInfoReturnable<Vec3> cir) {
		Vec3 anchor = FishingLineAnchorClient.anchor(player);
		// A null anchor leaves the vanilla hand position in place.
		if (anchor != null) {
			cir.setReturnValue(anchor);
		}
	}
}
