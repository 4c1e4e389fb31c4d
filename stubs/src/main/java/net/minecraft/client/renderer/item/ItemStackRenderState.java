// Stand-in for the game's per-frame snapshot of an item to draw: its display context and layers,
// each with quads, a particle material, the render type of its quads or the special renderer that
// draws it; a layer submits its quads, or hands its drawing to its special renderer.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.TridentSpecialRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final List<LayerRenderState> layers = new ArrayList<>();

    public void clear() {
        this.displayContext = ItemDisplayContext.NONE;
        this.layers.clear();
    }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        this.layers.add(layer);
        return layer;
    }

    public boolean isEmpty() {
        return this.layers.isEmpty();
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        for (LayerRenderState layer : this.layers) {
            layer.submit(poseStack, collector, lightCoords, overlayCoords, outlineColor);
        }
    }

    public class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        private Material.Baked particleMaterial;
        private RenderType renderType;
        private TridentSpecialRenderer specialRenderer;

        public List<BakedQuad> prepareQuadList() {
            return this.quads;
        }

        public void setParticleMaterial(Material.Baked particleMaterial) {
            this.particleMaterial = particleMaterial;
        }

        public void setRenderType(RenderType renderType) {
            this.renderType = renderType;
        }

        public void setupSpecialModel(TridentSpecialRenderer specialRenderer) {
            this.specialRenderer = specialRenderer;
        }

        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
            // This stub draws the layer at the pose as given and always passes no foil, whereas
            // the game applies the layer's display transform and centres it by half a block first.
            poseStack.pushPose();
            if (this.specialRenderer != null) {
                this.specialRenderer.submit(poseStack, collector, lightCoords, overlayCoords, false, outlineColor);
            } else if (this.renderType != null) {
                collector.submitItem(poseStack, ItemStackRenderState.this.displayContext, lightCoords, overlayCoords, outlineColor,
                        this.quads, this.renderType);
            }
            poseStack.popPose();
        }
    }
}
