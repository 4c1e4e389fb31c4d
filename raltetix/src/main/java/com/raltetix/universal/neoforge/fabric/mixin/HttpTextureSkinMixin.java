/*
 * Hands each downloaded skin image, with its texture path, to SkinPixelSampler.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.raltetix.universal.neoforge.fabric.SkinPixelSampler;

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
	 * At HEAD the image is sampled before vanilla registers it with the texture manager. With
	 * require = 0 the hook is skipped if it does not match.
	 */
	@Inject(method = "registerTextureInManager", at = @At("HEAD"), require = 0)
	private void ralteTix$captureInnerFace(ClientAsset.Texture asset, NativeImage image, CallbackInfoReturnable<CompletableFuture<ClientAsset.Texture>> cir) {
		SkinPixelSampler.capture(asset.texturePath(), image);
	}
}
