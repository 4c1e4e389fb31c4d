// Stand-in for the game's skin downloader: a downloaded skin image becomes a texture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.ClientAsset;

public class SkinTextureDownloader {
    public CompletableFuture<ClientAsset.Texture> registerTextureInManager(ClientAsset.Texture texture, NativeImage image) {
        Minecraft.getInstance().getTextureManager().register(texture.texturePath(), new DynamicTexture(() -> "skin", image));
        return CompletableFuture.completedFuture(texture);
    }
}
