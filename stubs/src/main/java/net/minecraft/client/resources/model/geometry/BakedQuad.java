// Stand-in for the game's baked model quad: its material (the sprite it samples).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record BakedQuad(MaterialInfo materialInfo) {
    public record MaterialInfo(TextureAtlasSprite sprite) {
    }
}
