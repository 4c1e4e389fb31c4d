/*
 * Captures quads that ModelBlockRenderer emits through BlockQuadOutput and keeps them for later
 * drawing. Each quad gets new position vectors, shifted by the emitted offset, and a new
 * QuadInstance holding the per-corner color and light and the overlay value. So nothing stored
 * shares the vectors or QuadInstance passed to put. freeze groups the captured quads into one
 * Batch per render type and returns a Mesh. Each Batch draws its quads with their own lighting,
 * and Mesh.renderCracks redraws all quads through a crack decal consumer. freeze copies the lists,
 * so quads put afterwards are not in an earlier Mesh.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3f;

/**
 * Captures tessellated block quads so they can be submitted later. Every emitted quad owns its
 * own copy of position, light, overlay, UV, and material state.
 */
public final class MiningBlockLighting implements BlockQuadOutput {
    private final List<LitQuad> quads = new ArrayList<>();

    @Override
    public void put(float x,
                    float y,
                    float z,
                    BakedQuad quad,
                    QuadInstance instance) {
        QuadInstance copiedInstance = new QuadInstance();
        // Copies color and light for each of the quad's four corners. The overlay is a single
        // value for the whole quad.
        for (int corner = 0; corner < 4; ++corner) {
            copiedInstance.setColor(corner, instance.getColor(corner));
            copiedInstance.setLightCoords(corner, instance.getLightCoords(corner));
        }
        copiedInstance.setOverlayCoords(instance.overlayCoords());

        // Adds the emitted offset to every corner. Packed UVs, face direction and material info
        // are carried over unchanged.
        BakedQuad movedQuad = new BakedQuad(
                new Vector3f(quad.position0()).add(x, y, z),
                new Vector3f(quad.position1()).add(x, y, z),
                new Vector3f(quad.position2()).add(x, y, z),
                new Vector3f(quad.position3()).add(x, y, z),
                quad.packedUV0(),
                quad.packedUV1(),
                quad.packedUV2(),
                quad.packedUV3(),
                quad.direction(),
                quad.materialInfo());
        quads.add(new LitQuad(movedQuad, copiedInstance));
    }

    /**
     * Groups the captured quads by Minecraft's moving-block render types.
     */
    public Mesh freeze() {
        LinkedHashMap<RenderType, List<LitQuad>> grouped = new LinkedHashMap<>();
        for (LitQuad quad : quads) {
            // Maps each of the three block layers to its moving-block render type. The switch has
            // no default branch.
            RenderType renderType = switch (quad.quad.materialInfo().layer()) {
                case SOLID -> RenderTypes.solidMovingBlock();
                case CUTOUT -> RenderTypes.cutoutMovingBlock();
                case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
            };
            // LinkedHashMap keeps batches in order of first appearance. For example, quads in
            // layers CUTOUT, SOLID, CUTOUT give a cutout batch of two followed by a solid batch of
            // one.
            grouped.computeIfAbsent(renderType, ignored -> new ArrayList<>()).add(quad);
        }

        List<Batch> batches = new ArrayList<>();
        grouped.forEach((renderType, batchQuads) -> batches.add(new Batch(
                renderType,
                List.copyOf(batchQuads))));
        // The flat list keeps every quad in capture order and is what renderCracks draws.
        return new Mesh(List.copyOf(batches), List.copyOf(quads));
    }

    public record LitQuad(BakedQuad quad, QuadInstance lighting) {
    }

    public record Batch(RenderType type, List<LitQuad> quads) implements SubmitNodeCollector.CustomGeometryRenderer {
        @Override
        public void render(PoseStack.Pose pose, VertexConsumer consumer) {
            for (LitQuad quad : quads) {
                consumer.putBakedQuad(pose, quad.quad, quad.lighting);
            }
        }
    }

    public record Mesh(List<Batch> batches, List<LitQuad> quads) {
        public void renderCracks(PoseStack.Pose pose,
                                 VertexConsumer baseConsumer) {
            // Wraps the crack render type's consumer so the decal texture is laid out from vertex
            // positions under the given pose, not from the quads' own UVs.
            SheetedDecalTextureGenerator crackConsumer = new SheetedDecalTextureGenerator(
                    baseConsumer,
                    pose,
                    1.0F);
            // Uniform crack lighting: color -1 sets every channel to full, 0xF000F0 is packed
            // full-bright light, and there is no overlay. Cracks therefore ignore the block's
            // captured lighting.
            QuadInstance crackLighting = new QuadInstance();
            crackLighting.setColor(-1);
            crackLighting.setLightCoords(0xF000F0);
            crackLighting.setOverlayCoords(OverlayTexture.NO_OVERLAY);

            for (LitQuad quad : quads) {
                crackConsumer.putBakedQuad(pose, quad.quad, crackLighting);
            }
        }
    }
}
