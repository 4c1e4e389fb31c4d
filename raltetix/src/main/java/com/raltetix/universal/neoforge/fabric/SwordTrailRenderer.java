/*
 * Asks SwordTrailClient for the current context's mesh during an item render and, when one exists,
 * submits it as custom geometry with the shared trail render type. The sprite and trident paths
 * differ only in where the trail colour is sampled from.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Submits the complete retained mesh once to the node collector.
 */
public final class SwordTrailRenderer {
    /**
     * The largest possible order value for the trail submission.
     */
    static final int TRAIL_ORDER = Integer.MAX_VALUE;
    private static final Identifier TRAIL = Identifier.fromNamespaceAndPath("vivid_move",
            "textures/effect/trail.png");
    /**
     * Built once when the class loads and shared by every submission.
     */
    private static final RenderType MATERIAL = SwordTrailMaterial.create(TRAIL);

    private SwordTrailRenderer() {
    }

    public static void render(PoseStack poses, SubmitNodeCollector nodes, TextureAtlasSprite sprite) {
        SwordTrailClient.Mesh mesh = SwordTrailClient.capture(poses, sprite);
        if (mesh == null) {
            return;
        }
        submit(mesh, nodes);
    }

    /** Renders the trident trail, coloured from the trident model texture. */
    public static void renderTrident(PoseStack poses, SubmitNodeCollector nodes,
                                     Identifier modelTexture) {
        SwordTrailClient.Mesh mesh = SwordTrailClient.captureTrident(poses, modelTexture);
        if (mesh != null) {
            submit(mesh, nodes);
        }
    }

    static void submit(SwordTrailClient.Mesh mesh, SubmitNodeCollector nodes) {
        // A fresh stack holding only the root pose, since the mesh vertices are already relative
        // to the entity root.
        PoseStack root = new PoseStack();
        root.mulPose(mesh.pose());
        nodes.order(TRAIL_ORDER).submitCustomGeometry(root, MATERIAL,
                (pose, out) -> {
                    for (var vertex : mesh.vertices()) {
                        // The light is resolved per vertex from the emissive option at draw time,
                        // so toggling it takes effect without rebuilding the mesh.
                        out.addVertex(pose.pose(), vertex.x(), vertex.y(), vertex.z())
                                .setColor(vertex.color())
                                .setUv(vertex.life(), vertex.across())
                                .setLight(SwordTrailRenderData.light(mesh.light(),
                                        RalteTixClientConfig.swordTrailEmissive()));
                    }
                });
    }
}
