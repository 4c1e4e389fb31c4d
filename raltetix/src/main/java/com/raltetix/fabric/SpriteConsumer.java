/*
 * Passes every vertex call to the delegate unchanged except setUv, which rescales atlas
 * coordinates into the sprite's own 0..1 range, so quads baked on an atlas can sample a texture
 * holding only that sprite. Each setter returns the wrapper, not the delegate, so chained calls
 * stay remapped.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Remaps atlas UVs into the sprite's own 0..1 range before passing them on. */
@Environment(EnvType.CLIENT)
public record SpriteConsumer(VertexConsumer delegate, TextureAtlasSprite sprite) implements VertexConsumer {
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        this.delegate.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        // Maps each coordinate linearly from U0..U1 (or V0..V1) to 0..1: U0 0.25, U1 0.5 and u
        // 0.375 give 0.5. The 0.000001 floor keeps a zero-width sprite from dividing by zero.
        this.delegate.setUv(
                (u - this.sprite.getU0()) / Math.max(0.000001F, this.sprite.getU1() - this.sprite.getU0()),
                (v - this.sprite.getV0()) / Math.max(0.000001F, this.sprite.getV1() - this.sprite.getV0()));
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        this.delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        this.delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        this.delegate.setNormal(x, y, z);
        return this;
    }
}
