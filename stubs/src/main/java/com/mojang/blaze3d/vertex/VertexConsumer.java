// Stand-in for the game's vertex sink: six plain setters (a sink takes the vertex and may keep the
// rest), and the game's helpers on top of them
// (positions and normals through a pose, packed colour and light, whole baked quads).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    // A sink keeps only what it records: the other plain setters pass by it.
    default VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setUv1(int u, int v) {
        return this;
    }

    default VertexConsumer setUv2(int u, int v) {
        return this;
    }

    default VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.pose().transformDirection(x, y, z, new Vector3f()).normalize();
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    /** The quad's four corners with the lighting's colour, light and overlay per corner. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance lighting) {
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            addVertex(pose, position.x(), position.y(), position.z())
                    .setColor(lighting.getColor(vertex))
                    .setUv(0.0F, 0.0F)
                    .setOverlay(lighting.overlayCoords())
                    .setLight(lighting.getLightCoords(vertex))
                    .setNormal(pose, quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
        }
    }

    /** The quad's four corners in one colour, light and overlay. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int light,
            int overlay) {
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            addVertex(pose, position.x(), position.y(), position.z())
                    .setColor(red, green, blue, alpha)
                    .setUv(0.0F, 0.0F)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, quad.direction().getStepX(), quad.direction().getStepY(), quad.direction().getStepZ());
        }
    }
}
