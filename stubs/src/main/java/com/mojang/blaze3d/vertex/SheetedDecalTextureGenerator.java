// Stand-in for the game's decal vertex sink (the crack texture projected through a pose): passes
// the vertices on to the wrapped sink.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class SheetedDecalTextureGenerator implements VertexConsumer {
    private final VertexConsumer delegate;
    private final PoseStack.Pose pose;
    private final float textureScale;

    public SheetedDecalTextureGenerator(VertexConsumer delegate, PoseStack.Pose pose, float textureScale) {
        this.delegate = delegate;
        this.pose = pose;
        this.textureScale = textureScale;
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        this.delegate.addVertex(pose, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        this.delegate.setColor(argb);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        this.delegate.setLight(packedLight);
        return this;
    }
}
