package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Submits a deferred trail ribbon for the item model being rendered. */
public final class SwordTrailRenderer {
    /** Highest submission order, so the trail is submitted after other nodes. */
    static final int TRAIL_ORDER = Integer.MAX_VALUE;

    private static final Identifier TRAIL = Identifier.fromNamespaceAndPath("vivid_move", "textures/effect/trail.png");
    /**
     * Created once, when the class loads.
     */
    private static final RenderType MATERIAL = SwordTrailMaterial.create(TRAIL);

    private SwordTrailRenderer() {
    }

    public static void render(PoseStack poses, SubmitNodeCollector nodes, TextureAtlasSprite sprite) {
        // Null when there is no active context, the part was already captured, or fewer than two
        // samples remain.
        SwordTrailClient.Mesh mesh = SwordTrailClient.capture(poses, sprite);
        if (mesh == null) {
            return;
        }
        submit(mesh, nodes);
    }

    /**
     * Called when a buffer source has drawn its batches. Trails are submitted to the node collector
     * as they are captured (render and renderTrident), so none waits here for a buffer source.
     */
    public static void flush(MultiBufferSource.BufferSource buffers) {
    }

    /** Renders the trail of a trident item model. */
    public static void renderTrident(PoseStack poses, SubmitNodeCollector nodes, Identifier texture) {
        SwordTrailClient.Mesh mesh = SwordTrailClient.captureTrident(poses, texture);
        if (mesh != null) {
            submit(mesh, nodes);
        }
    }

    static void submit(SwordTrailClient.Mesh mesh, SubmitNodeCollector nodes) {
        // Vertices are already in root space, so only the root pose is applied. The caller's stack
        // is ignored.
        PoseStack root = new PoseStack();
        root.mulPose(mesh.pose());
        // The emissive setting is read at draw time, per vertex.
        nodes.order(TRAIL_ORDER).submitCustomGeometry(root, MATERIAL, (pose, out) -> {
            for (SwordTrailHistory.Vertex vertex : mesh.vertices()) {
                // The core/text layout is position, color, UV0 and lightmap.
                out.addVertex(pose.pose(), vertex.x(), vertex.y(), vertex.z())
                        .setColor(vertex.color())
                        .setUv(vertex.life(), vertex.across())
                        .setLight(SwordTrailRenderData.light(
                                mesh.light(), RalteTixClientConfig.swordTrailEmissive()));
            }
        });
    }
}
