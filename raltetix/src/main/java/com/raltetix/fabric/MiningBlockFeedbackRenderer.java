/*
 * Converts the client's tracked and retiring blocks into per-frame snapshots while level render
 * state is being extracted, then replays them in submit. extract tessellates each block's model
 * into a MiningBlockLighting mesh with the replacement pass active, pairs the mesh with a
 * transform from MiningBlockTransform and a crack stage, and stores the list on the frame through
 * MiningFeedbackRenderState. submit applies each transform and sends the mesh batches, plus a
 * crack overlay when one is set, to the node collector. For the active target, the normal breaking
 * overlay is removed so the cracks appear on the animated model instead.
 */
package com.raltetix.fabric;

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
 * Extracts the replacement block models into level-render state as flattened snapshots,
 * which are submitted later through the node collector.
 */
public final class MiningBlockFeedbackRenderer {
    private static final Vec3 CENTER = new Vec3(0.5D, 0.5D, 0.5D);

    private MiningBlockFeedbackRenderer() {}

    /** Must run while the game render states are being extracted. */
    public static void extract(Minecraft client, LevelRenderState frame) {
        MiningFeedbackRenderState output = (MiningFeedbackRenderState) frame;
        // The list is cleared first, so a frame without a level or camera never replays the
        // previous frame's blocks.
        output.ralteTix$setMiningBlocks(List.of());
        if (client.level == null || frame.cameraRenderState == null
                || frame.cameraRenderState.pos == null) return;
        ArrayList<Snapshot> blocks = new ArrayList<>();
        Vec3 camera = frame.cameraRenderState.pos;
        float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        BlockPos target = MiningBlockFeedbackClient.target();
        if (target != null) {
            // The stage starts from the game mode's destroy stage and is raised to any breaking
            // state at the same position; -1 means no cracks.
            int stage = client.gameMode == null ? -1 : client.gameMode.getDestroyStage();
            for (BlockBreakingRenderState breaking : frame.blockBreakingRenderStates) {
                if (target.equals(breaking.blockPos())) stage = Math.max(stage, breaking.progress());
            }
            Snapshot active = extractBlock(client, camera, target, MiningBlockFeedbackClient.renderedState(),
                    MiningBlockFeedbackClient.miningDirection(), MiningBlockFeedbackClient.hitPoint(),
                    MiningBlockFeedbackClient.amplitude(partialTick),
                    MiningBlockFeedbackClient.completionScale(partialTick),
                    MiningBlockFeedbackClient.blockUseScaleX(partialTick),
                    MiningBlockFeedbackClient.blockUseScaleY(partialTick), stage);
            if (active != null) {
                blocks.add(active);
                // The normal crack overlay for the target is removed only when a snapshot exists,
                // so the cracks are drawn once, on the replacement model.
                frame.blockBreakingRenderStates.removeIf(breaking -> target.equals(breaking.blockPos()));
            }
        }
        for (MiningBlockFeedbackClient.RetiringSnapshot retired : MiningBlockFeedbackClient.retiringBlocks()) {
            // Retiring blocks render static: no direction, a centred hit point, no pulse, full
            // scale and no cracks.
            Snapshot block = extractBlock(client, camera, retired.pos(), retired.state(), Vec3.ZERO, CENTER,
                    0.0F, 1.0F, 1.0F, 1.0F, -1);
            if (block != null) blocks.add(block);
        }
        output.ralteTix$setMiningBlocks(List.copyOf(blocks));
    }

    private static Snapshot extractBlock(
            Minecraft client, Vec3 camera, BlockPos pos, BlockState state,
            Vec3 direction, Vec3 hit, float amount, float completion, float scaleX, float scaleY, int stage) {
        if (!MiningBlockFeedbackClient.supportsReplacement(state)) return null;
        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(state);
        // The model is tessellated at zero offset into the lighting sink; the transform later
        // places the mesh relative to the camera.
        MiningBlockLighting lighting = new MiningBlockLighting();
        // With the pass flag set, shouldHide returns false on this thread during tessellation; the
        // finally block clears it on the early return and on exceptions as well.
        MiningBlockFeedbackClient.beginReplacementPass();
        try {
            ModelBlockRenderer tessellator = new ModelBlockRenderer(
                    client.options.ambientOcclusion().get(), false, client.getBlockColors());
            tessellator.tesselateBlock(lighting, 0.0F, 0.0F, 0.0F,
                    client.level, pos, state, model, state.getSeed(pos));
            MiningBlockLighting.Mesh mesh = lighting.freeze();
            if (mesh.quads().isEmpty()) return null;
            Matrix4f transform = MiningBlockTransform.create(
                    Vec3.atLowerCornerOf(pos).subtract(camera),
                    direction, hit, amount, completion, scaleX, scaleY);
            // The stage is clamped to the last destroy render type; -1 passes through unchanged
            // and still means no cracks.
            return new Snapshot(transform, mesh, Math.min(stage, ModelBakery.DESTROY_TYPES.size() - 1));
        } finally {
            MiningBlockFeedbackClient.endReplacementPass();
        }
    }

    public static void submit(PoseStack poses, SubmitNodeCollector collector, LevelRenderState frame) {
        for (Snapshot block : ((MiningFeedbackRenderState) frame).ralteTix$miningBlocks()) {
            // Pushing and popping in try and finally keeps the pose stack balanced for each block,
            // even if a submit throws.
            poses.pushPose();
            try {
                poses.mulPose(block.transform());
                for (MiningBlockLighting.Batch batch : block.mesh().batches()) {
                    collector.submitCustomGeometry(poses, batch.type(), batch);
                }
                // The crack overlay reuses the same mesh geometry through renderCracks, drawn with
                // the destroy render type for that stage.
                if (block.crackStage() >= 0) {
                    collector.submitCustomGeometry(poses,
                            ModelBakery.DESTROY_TYPES.get(block.crackStage()), block.mesh()::renderCracks);
                }
            } finally {
                poses.popPose();
            }
        }
    }

    public record Snapshot(Matrix4fc transform, MiningBlockLighting.Mesh mesh, int crackStage) {}
}
