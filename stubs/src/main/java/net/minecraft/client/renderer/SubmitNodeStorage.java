// Stand-in for the game's frame storage of submitted nodes: custom geometry is run at once into
// recorded vertices and colours (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Geometry> geometry = new ArrayList<>();

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return (poseStack, renderType, renderer) -> submit(order, poseStack, renderType, renderer);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        submit(0, poseStack, renderType, renderer);
    }

    private void submit(int order, PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vector3f> vertices = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        renderer.render(poseStack.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices.add(new Vector3f(x, y, z));
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                colors.add(alpha << 24 | red << 16 | green << 8 | blue);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        });
        this.geometry.add(new Geometry(order, renderType, List.copyOf(vertices), List.copyOf(colors)));
    }

    public List<Geometry> geometry() {
        return List.copyOf(this.geometry);
    }

    public record Geometry(int order, RenderType renderType, List<Vector3f> vertices, List<Integer> colors) {
    }
}
