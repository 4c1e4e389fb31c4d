// Stand-in for the game's frame storage of submitted nodes: custom geometry is run at once into
// recorded vertices (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Geometry> geometry = new ArrayList<>();
    private int order;

    @Override
    public SubmitNodeCollector order(int order) {
        this.order = order;
        return this;
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vector3f> vertices = new ArrayList<>();
        renderer.render(poseStack.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                vertices.add(pose.transformPosition(x, y, z, new Vector3f()));
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                return this;
            }
        });
        this.geometry.add(new Geometry(this.order, renderType, List.copyOf(vertices)));
        this.order = 0;
    }

    public List<Geometry> geometry() {
        return List.copyOf(this.geometry);
    }

    public record Geometry(int order, RenderType renderType, List<Vector3f> vertices) {
    }
}
