/*
 * Turns the block being mined, plus any retiring blocks listed by MiningBlockFeedbackClient, into
 * frozen snapshots during extraction, then replays them at submit time. extract clears the list
 * kept on the LevelRenderState, which it casts to MiningFeedbackRenderState. For each block it
 * tessellates quads into a MiningBlockLighting capture, builds a camera-relative pose with
 * MiningBlockTransform, and stores an immutable list back on the state. submit reads that same
 * list, applies each snapshot's pose on the PoseStack, and emits one custom-geometry node per
 * render-type batch plus an optional crack overlay. submit only replays what extract last stored
 * on that state.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Snapshots the replacement geometry during render-state extraction and submits it later as
 * custom geometry.
 *
 * <p>Extraction freezes the tessellated quads together with their transform relative to the camera.
 */
public final class MiningBlockFeedbackRenderer {
    /**
     * Block-local center, used as the neutral hit point for retiring blocks so their pivot sits in
     * the middle of the block.
     */
    private static final Vec3 CENTER = new Vec3(0.5D, 0.5D, 0.5D);

    private MiningBlockFeedbackRenderer() {
    }

    public static void extract(Minecraft client,
                               LevelRenderState state) {
        MiningFeedbackRenderState feedbackState = (MiningFeedbackRenderState) state;
        // Cleared before the null checks, so an early return leaves an empty list instead of a
        // previous one.
        feedbackState.ralteTix$setMiningBlocks(List.of());

        if (client.level == null
                || state.cameraRenderState == null
                || state.cameraRenderState.pos == null) {
            return;
        }

        List<Snapshot> snapshots = new ArrayList<>();
        Vec3 cameraPos = state.cameraRenderState.pos;
        // One partial tick is sampled here and shared by every interpolated value below, so
        // amplitude and the scales describe the same moment.
        float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        BlockPos activeTarget = MiningBlockFeedbackClient.target();
        if (activeTarget != null) {
            // -1 means no crack overlay, because submit only draws cracks for stages of 0 or more.
            // The start value is then raised to the highest progress among vanilla breaking states
            // at the same position. For example, a destroy stage of 3 with a breaking entry at 5
            // gives 5.
            int crackProgress = client.gameMode == null ? -1 : client.gameMode.getDestroyStage();
            for (BlockBreakingRenderState breaking : state.blockBreakingRenderStates) {
                if (activeTarget.equals(breaking.blockPos())) {
                    crackProgress = Math.max(crackProgress, breaking.progress());
                }
            }

            Snapshot snapshot = extractBlock(client,
                    cameraPos,
                    activeTarget,
                    MiningBlockFeedbackClient.renderedState(),
                    MiningBlockFeedbackClient.miningDirection(),
                    MiningBlockFeedbackClient.hitPoint(),
                    MiningBlockFeedbackClient.amplitude(partialTick),
                    MiningBlockFeedbackClient.completionScale(partialTick),
                    MiningBlockFeedbackClient.blockUseScaleX(partialTick),
                    MiningBlockFeedbackClient.blockUseScaleY(partialTick),
                    crackProgress);
            if (snapshot != null) {
                snapshots.add(snapshot);
                // Done only when a snapshot exists, so that only the snapshot's own crack overlay,
                // which follows the transformed mesh, is drawn at that position.
                state.blockBreakingRenderStates.removeIf(breaking -> activeTarget.equals(breaking.blockPos()));
            }
        }

        // Retiring blocks use neutral inputs: zero direction, centered pivot, zero amplitude, unit
        // scales and no cracks. This leaves only the camera offset and MiningBlockTransform's base
        // scale of 1.015 around the block center.
        for (MiningBlockFeedbackClient.RetiringSnapshot retiring : MiningBlockFeedbackClient.retiringBlocks()) {
            Snapshot snapshot = extractBlock(client,
                    cameraPos,
                    retiring.pos(),
                    retiring.state(),
                    Vec3.ZERO,
                    CENTER,
                    0.0F,
                    1.0F,
                    1.0F,
                    1.0F,
                    -1);
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }

        // Stored as an immutable copy, so later changes to the local list cannot reach the render
        // state.
        feedbackState.ralteTix$setMiningBlocks(List.copyOf(snapshots));
    }

    /**
     * Returns null when the state is not eligible for replacement or the model yields no quads.
     * Callers then skip it, and the active target keeps its vanilla breaking entries.
     */
    private static Snapshot extractBlock(Minecraft client,
                                         Vec3 cameraPos,
                                         BlockPos targetPos,
                                         BlockState renderedState,
                                         Vec3 miningDirection,
                                         Vec3 hitPoint,
                                         float amplitude,
                                         float completionScale,
                                         float scaleX,
                                         float scaleY,
                                         int crackProgress) {
        if (!MiningBlockFeedbackClient.supportsReplacement(renderedState)) {
            return null;
        }

        BlockStateModel model = client.getModelManager()
                .getBlockStateModelSet()
                .get(renderedState);
        MiningBlockLighting output = new MiningBlockLighting();

        // Paired with endReplacementPass in the finally block, so the end call runs after both
        // null returns and after any exception from tessellation.
        MiningBlockFeedbackClient.beginReplacementPass();
        try {
            ModelBlockRenderer blockRenderer = new ModelBlockRenderer(
                    client.options.ambientOcclusion().get(),
                    false,
                    client.getBlockColors());
            // Tessellated at offset 0,0,0, so captured positions are block-local and all placement
            // comes from the pose. The seed comes from the real position, so random model variants
            // match the world block.
            blockRenderer.tesselateBlock(
                    output,
                    0.0F,
                    0.0F,
                    0.0F,
                    client.level,
                    targetPos,
                    renderedState,
                    model,
                    renderedState.getSeed(targetPos));
            MiningBlockLighting.Mesh mesh = output.freeze();
            if (mesh.quads().isEmpty()) {
                return null;
            }

            // Camera-relative, so the float matrix holds small values near the camera instead of
            // full world coordinates.
            Vec3 cullGeometryOffset = Vec3.atLowerCornerOf(targetPos).subtract(cameraPos);
            Matrix4f pose = MiningBlockTransform.create(
                    cullGeometryOffset,
                    miningDirection,
                    hitPoint,
                    amplitude,
                    completionScale,
                    scaleX,
                    scaleY);
            // Clamps the stage to the last index of DESTROY_TYPES. Math.min never raises a value,
            // so -1 stays -1; if the list held 10 entries, progress 12 would become 9.
            return new Snapshot(pose,
                    mesh,
                    Math.min(crackProgress, ModelBakery.DESTROY_TYPES.size() - 1));
        } finally {
            MiningBlockFeedbackClient.endReplacementPass();
        }
    }

    /**
     * Each snapshot's transform is applied inside its own push/pop. The try/finally keeps the
     * PoseStack balanced even if a submission throws.
     */
    public static void submit(PoseStack poseStack,
                              SubmitNodeCollector submitter,
                              LevelRenderState state) {
        for (Snapshot snapshot : ((MiningFeedbackRenderState) state).ralteTix$miningBlocks()) {
            poseStack.pushPose();
            try {
                poseStack.mulPose(snapshot.transform());
                MiningBlockLighting.Mesh mesh = snapshot.mesh();
                for (MiningBlockLighting.Batch batch : mesh.batches()) {
                    // Each Batch is itself the CustomGeometryRenderer, so it is submitted once
                    // with its own render type.
                    submitter.submitCustomGeometry(poseStack, batch.type(), batch);
                }

                if (snapshot.crackStage() >= 0) {
                    // The crack overlay uses every quad in the mesh regardless of layer, drawn
                    // under the same pose so it follows the moving block.
                    submitter.submitCustomGeometry(
                            poseStack,
                            ModelBakery.DESTROY_TYPES.get(snapshot.crackStage()),
                            mesh::renderCracks);
                }
            } finally {
                poseStack.popPose();
            }
        }
    }

    public record Snapshot(Matrix4fc transform,
                           MiningBlockLighting.Mesh mesh,
                           int crackStage) {
    }
}
