/*
 * Moves the player end of the fishing line to an anchor from FishingLineAnchorClient when one is
 * given.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.FishingLineAnchorClient;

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
	 * At RETURN, vanilla has already worked out its hand position. A null anchor keeps that
	 * position and any other anchor replaces it.
	 */
	@Inject(method = "getPlayerHandPos", at = @At("RETURN"), cancellable = true)
	private void ralteTix$animatedRodAnchor(Player player, float partialTick, float fovScale, CallbackInfoReturnable<Vec3> cir) {
		Vec3 anchor = FishingLineAnchorClient.anchor(player);
		if (anchor != null) {
			cir.setReturnValue(anchor);
		}
	}
}
