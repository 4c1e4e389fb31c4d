/*
 * Accessor that exposes the private originalImage NativeImage of a SpriteContents, reached by
 * casting the contents to this interface.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SwordTrailSpriteAccessor {
    @Accessor("originalImage")
    NativeImage ralteTix$originalImage();
}
