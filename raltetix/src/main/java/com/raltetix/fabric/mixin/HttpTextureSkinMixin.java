/*
 * Gives each downloaded skin image, with its texture path, to SkinPixelSampler before the
 * downloader registers it as a texture.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.raltetix.fabric.SkinPixelSampler;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.core.ClientAsset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkinTextureDownloader.class)
abstract class HttpTextureSkinMixin {
	/**
	 * HEAD means the sampler sees the image before registration begins. require = 0 keeps loading
	 * from failing if the target is missing.
	 */
	@Inject(method = "registerTextureInManager", at = @At("HEAD"), require = 0)
	private void ralteTix$captureInnerFace(ClientAsset.Texture texture, NativeImage image, CallbackInfoReturnable<CompletableFuture<ClientAsset.Texture>> cir) {
		SkinPixelSampler.capture(texture.texturePath(), image);
	}
}
