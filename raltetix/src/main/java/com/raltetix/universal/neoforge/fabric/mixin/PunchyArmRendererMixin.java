/*
 * Optionally hooks another mod's first-person arm renderer. Pseudo plus require = 0 means nothing
 * fails if that class or method is absent. The HEAD hook opens a first-person render window and
 * records the sword-trail root, and the RETURN hook closes it.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.universal.neoforge.fabric.PunchyRenderCompat;
import com.raltetix.universal.neoforge.fabric.SwordTrailClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "punchy.client.render.PunchyArmRenderer", remap = false)
abstract class PunchyArmRendererMixin {
	/**
	 * The trail root is taken from the pose stack at entry, before this renderer applies its own
	 * transforms.
	 */
	@Inject(method = "renderFirstPerson", at = @At("HEAD"), require = 0, remap = false)
	private static void ralteTix$beginPunchyFirstPerson(ItemInHandRenderer renderer, LocalPlayer player, float partialTick, PoseStack poses, SubmitNodeCollector nodes, int light, CallbackInfo ci) {
		PunchyRenderCompat.beginFirstPersonRender();
		SwordTrailClient.firstPersonRoot(player, poses, partialTick, light);
	}

	@Inject(method = "renderFirstPerson", at = @At("RETURN"), require = 0, remap = false)
	private static void ralteTix$endPunchyFirstPerson(CallbackInfo ci) {
		PunchyRenderCompat.endFirstPersonRender();
	}
}
