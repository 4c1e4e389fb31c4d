/*
 * Records each quad that block rendering emits, copying its per-vertex colour, light and overlay
 * and baking the given offset into its corner positions. freeze then groups the recorded quads by
 * material layer into one batch per moving-block render type. Each Batch replays its quads through
 * a vertex consumer, while a Mesh keeps the batches plus the full quad list so renderCracks can
 * draw the crack decal over every face. Every put should come before freeze, because the mesh
 * holds copies of the lists taken at that moment.
 */
package com.raltetix.fabric;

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

/** Captures lit block quads and freezes them into render batches grouped by render type. */
public final class MiningBlockLighting implements BlockQuadOutput {
    /**
     * Quads in the order put received them; freeze reads this list but never clears it, so a
     * second freeze also contains every earlier quad.
     */
    private final List<LitQuad> quads = new ArrayList<>();

    @Override
    public void put(float x, float y, float z, BakedQuad quad, QuadInstance lighting) {
        // Values are copied into a fresh instance instead of storing the argument, so later
        // changes to the argument cannot alter a recorded quad.
        QuadInstance captured = new QuadInstance();
        for (int vertex = 0; vertex < 4; vertex++) {
            captured.setColor(vertex, lighting.getColor(vertex));
            captured.setLightCoords(vertex, lighting.getLightCoords(vertex));
        }
        captured.setOverlayCoords(lighting.overlayCoords());
        // The offset is added to copies of each corner, leaving the source quad untouched; corner
        // (1,0,1) with offset (2,3,4) becomes (3,3,5).
        BakedQuad positioned = new BakedQuad(
                new Vector3f(quad.position0()).add(x, y, z),
                new Vector3f(quad.position1()).add(x, y, z),
                new Vector3f(quad.position2()).add(x, y, z),
                new Vector3f(quad.position3()).add(x, y, z),
                quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(),
                quad.direction(), quad.materialInfo());
        quads.add(new LitQuad(positioned, captured));
    }

    public Mesh freeze() {
        // Insertion order fixes batch order by each layer's first appearance: quads layered
        // CUTOUT, SOLID, CUTOUT yield a CUTOUT batch, then a SOLID batch.
        LinkedHashMap<RenderType, List<LitQuad>> groups = new LinkedHashMap<>();
        for (LitQuad quad : quads) {
            RenderType type = switch (quad.quad().materialInfo().layer()) {
                case SOLID -> RenderTypes.solidMovingBlock();
                case CUTOUT -> RenderTypes.cutoutMovingBlock();
                case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
            };
            groups.computeIfAbsent(type, key -> new ArrayList<>()).add(quad);
        }

        List<Batch> batches = new ArrayList<>();
        groups.forEach((type, faces) -> batches.add(new Batch(type, List.copyOf(faces))));
        // List.copyOf makes the mesh hold unmodifiable snapshots, independent of later additions
        // to the recorder.
        return new Mesh(List.copyOf(batches), List.copyOf(quads));
    }

    public record LitQuad(BakedQuad quad, QuadInstance lighting) {}

    public record Batch(RenderType type, List<LitQuad> quads) implements SubmitNodeCollector.CustomGeometryRenderer {
        @Override
        public void render(PoseStack.Pose pose, VertexConsumer vertices) {
            for (LitQuad quad : quads) {
                vertices.putBakedQuad(pose, quad.quad(), quad.lighting());
            }
        }
    }

    public record Mesh(List<Batch> batches, List<LitQuad> quads) {
        public void renderCracks(PoseStack.Pose pose, VertexConsumer vertices) {
            // The decal wrapper draws every recorded quad, regardless of batch, with white colour,
            // one fixed light value and no overlay, so the crack texture is not tinted by the
            // captured block lighting.
            SheetedDecalTextureGenerator decal = new SheetedDecalTextureGenerator(vertices, pose, 1.0F);
            QuadInstance crack = new QuadInstance();
            crack.setColor(0xFFFFFFFF);
            crack.setLightCoords(0xF000F0);
            crack.setOverlayCoords(OverlayTexture.NO_OVERLAY);
            for (LitQuad quad : quads) {
                decal.putBakedQuad(pose, quad.quad(), crack);
            }
        }
    }
}
