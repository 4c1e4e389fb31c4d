/*
 * Reloads sword-trail resources from the client resource manager each time a resource load
 * finishes.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.SwordTrailResources;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class SwordTrailReloadMixin {
	@Inject(method = "onResourceLoadFinished", at = @At("RETURN"))
	private void ralteTix$reloadSwordTrails(CallbackInfo ci) {
		SwordTrailResources.reload(Minecraft.getInstance().getResourceManager());
	}
}
