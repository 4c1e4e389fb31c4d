// Stand-in for the game's per-frame snapshot of an item to draw: its layers, each with quads and a
// particle material; submitting a layer records its pose (nothing is drawn).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;

public class ItemStackRenderState {
    private final List<LayerRenderState> layers = new ArrayList<>();

    public void clear() {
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

        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
            poseStack.pushPose();
            poseStack.popPose();
        }
    }
}
