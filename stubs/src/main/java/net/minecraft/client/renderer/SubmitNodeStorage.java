// Stand-in for the game's frame storage of submitted nodes: custom geometry is run at once into
// recorded vertices and colours; items are recorded with their quads and models with their pose
// (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Submissions are recorded to be inspected rather than queued to be drawn as in the game. Custom
 * geometry is rendered at once into a consumer that keeps only positions and packed ARGB colours.
 * Items keep only their render type and quads, and models keep only their render type and a copy
 * of the pose. Light, overlay, outline, display context, model and render state are ignored, and
 * only geometry keeps the order.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Geometry> geometry = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final List<Model> models = new ArrayList<>();

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new OrderedSubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
                submit(order, poseStack, renderType, renderer);
            }

            @Override
            public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords, int overlayCoords,
                    int outlineColor, List<BakedQuad> quads, RenderType renderType) {
                SubmitNodeStorage.this.items.add(new Item(renderType, List.copyOf(quads)));
            }

            @Override
            public <S> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                    int lightCoords, int overlayCoords, int outlineColor) {
                SubmitNodeStorage.this.models.add(new Model(renderType, new Matrix4f(poseStack.last().pose())));
            }
        };
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        order(0).submitCustomGeometry(poseStack, renderType, renderer);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords, int overlayCoords, int outlineColor,
            List<BakedQuad> quads, RenderType renderType) {
        order(0).submitItem(poseStack, displayContext, lightCoords, overlayCoords, outlineColor, quads, renderType);
    }

    @Override
    public <S> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, int outlineColor) {
        order(0).submitModel(model, state, poseStack, renderType, lightCoords, overlayCoords, outlineColor);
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
        });
        this.geometry.add(new Geometry(order, renderType, List.copyOf(vertices), List.copyOf(colors)));
    }

    public List<Geometry> geometry() {
        return List.copyOf(this.geometry);
    }

    public List<Item> items() {
        return List.copyOf(this.items);
    }

    public List<Model> models() {
        return List.copyOf(this.models);
    }

    public record Geometry(int order, RenderType renderType, List<Vector3f> vertices, List<Integer> colors) {
    }

    public record Item(RenderType renderType, List<BakedQuad> quads) {
    }

    public record Model(RenderType renderType, Matrix4f pose) {
    }
}
