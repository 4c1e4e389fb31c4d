// Stand-in for the game's sprite material reference.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record Material(net.minecraft.resources.Identifier atlas, net.minecraft.resources.Identifier texture) {
    public record Baked(TextureAtlasSprite sprite) {
    }
}
