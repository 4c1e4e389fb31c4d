/*
 * Accessor that exposes a sprite's original image for sword-trail code.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SwordTrailSpriteAccessor {
	@Accessor("originalImage")
	NativeImage ralteTix$originalImage();
}
