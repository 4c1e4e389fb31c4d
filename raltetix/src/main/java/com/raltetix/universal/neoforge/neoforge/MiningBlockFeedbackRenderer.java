/*
 * Draws a moving, tilted, rescaled copy of the block being mined, with its crack overlay, plus
 * plain copies of retiring blocks, into the client's shared buffer source during level rendering.
 * render takes the target, hit point, mining direction and animation amounts from
 * MiningBlockFeedbackClient and builds a pose around them, then hands each retired snapshot to
 * renderRetiring. Each model draw sits between beginReplacementPass and endReplacementPass, and
 * render flushes the batch once at the end.
 */
package com.raltetix.universal.neoforge.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

final class MiningBlockFeedbackRenderer {
    private MiningBlockFeedbackRenderer() {
    }

    /**
     * Handles one level-render event and does all drawing only at the after-entities stage.
     */
    static void render(RenderLevelStageEvent event) {
        // The event fires for several stages, so without this check the copy would be drawn more
        // than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        BlockPos pos = MiningBlockFeedbackClient.target();
        float amount = MiningBlockFeedbackClient.amplitude(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        float completionScale = MiningBlockFeedbackClient.completionScale(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (client.level == null) {
            return;
        }

        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        // With no current target the retiring copies are still drawn and flushed, so they keep
        // showing after mining stops.
        if (pos == null) {
            for (MiningBlockFeedbackClient.RetiringSnapshot retired : MiningBlockFeedbackClient.retiringBlocks()) {
                renderRetiring(client, event, buffers, retired);
            }
            buffers.endBatch();
            return;
        }

        BlockState state = MiningBlockFeedbackClient.renderedState();
        // An unsupported state ends the pass here, before the retiring loop and the flush.
        if (!MiningBlockFeedbackClient.supportsReplacement(state)) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack poses = event.getPoseStack();
        poses.pushPose();
        // Moves to the block's minimum corner in camera-relative space.
        poses.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        Vec3 direction = MiningBlockFeedbackClient.miningDirection();
        Vec3 hit = MiningBlockFeedbackClient.hitPoint();
        // Tilt the block around the hit point, leaning along the mining direction.
        poses.translate(hit.x, hit.y, hit.z);
        // Example: direction.z of 1 and amount of 1 give a 5.5 degree tilt about X, and a hit at x
        // of 1 adds (1 - 0.5) * 3 = 1.5 degrees about Y.
        poses.mulPose(Axis.XP.rotationDegrees((float) direction.z * amount * 5.5F));
        poses.mulPose(Axis.ZP.rotationDegrees((float) -direction.x * amount * 5.5F));
        poses.mulPose(Axis.YP.rotationDegrees((float) (hit.x - 0.5D) * amount * 3.0F));
        // Moves the origin from the hit point back to the block centre, so the push and scale
        // below act about the centre.
        poses.translate(0.5D - hit.x, 0.5D - hit.y, 0.5D - hit.z);
        // Pushes the block along the mining direction, by 0.18 blocks at an amount of 1.
        poses.translate(direction.x * amount * 0.18F, direction.y * amount * 0.18F, direction.z * amount * 0.18F);
        // Example: amount 0.5 with completionScale 1 gives 1.065, while the 0.015 floor keeps the
        // block from collapsing to zero as completionScale falls.
        float scale = Math.max(0.015F, (1.015F + amount * 0.10F) * completionScale);
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // X and Z both use blockUseScaleX, so the horizontal stretch is uniform and only Y
        // differs.
        poses.scale(scale * MiningBlockFeedbackClient.blockUseScaleX(partialTick), scale * MiningBlockFeedbackClient.blockUseScaleY(partialTick), scale * MiningBlockFeedbackClient.blockUseScaleX(partialTick));
        poses.translate(-0.5D, -0.5D, -0.5D);

        RenderType layer = ItemBlockRenderTypes.getMovingBlockRenderType(state);
        VertexConsumer base = buffers.getBuffer(layer);
        // The try/finally ends the replacement pass even when model rendering throws.
        MiningBlockFeedbackClient.beginReplacementPass();
        try {
            client.getBlockRenderer().renderBatched(state, pos, client.level, poses, base, true, RandomSource.create(state.getSeed(pos)));
        } finally {
            MiningBlockFeedbackClient.endReplacementPass();
        }

        // A missing game mode counts as no destroy stage, and a stage above the last crack texture
        // is clamped to it.
        int destroyStage = client.gameMode == null ? -1 : client.gameMode.getDestroyStage();
        if (destroyStage >= 0) {
            destroyStage = Math.min(destroyStage, ModelBakery.DESTROY_TYPES.size() - 1);
            VertexConsumer crackBase = buffers.getBuffer(ModelBakery.DESTROY_TYPES.get(destroyStage));
            // The decal takes the current pose, so the crack follows the tilted and scaled copy.
            SheetedDecalTextureGenerator crack = new SheetedDecalTextureGenerator(crackBase, poses.last(), 1.0F);
            MiningBlockFeedbackClient.beginReplacementPass();
            try {
                client.getBlockRenderer().renderBreakingTexture(state, pos, client.level, poses, crack);
            } finally {
                MiningBlockFeedbackClient.endReplacementPass();
            }
        }

        // Popping first lets each retiring copy start from the event's base pose.
        poses.popPose();
        for (MiningBlockFeedbackClient.RetiringSnapshot retired : MiningBlockFeedbackClient.retiringBlocks()) {
            renderRetiring(client, event, buffers, retired);
        }
        buffers.endBatch();
    }

    /**
     * Draws a retired block where it stands, with no tilt or push, only the fixed 1.015
     * enlargement.
     */
    private static void renderRetiring(Minecraft client, RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers, MiningBlockFeedbackClient.RetiringSnapshot retired) {
        if (!MiningBlockFeedbackClient.supportsReplacement(retired.state())) {
            return;
        }
        PoseStack poses = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        BlockPos pos = retired.pos();
        poses.pushPose();
        poses.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        // Scaling about the centre makes each face stand out by 0.0075 blocks.
        poses.translate(0.5D, 0.5D, 0.5D);
        poses.scale(1.015F, 1.015F, 1.015F);
        poses.translate(-0.5D, -0.5D, -0.5D);
        RenderType layer = ItemBlockRenderTypes.getMovingBlockRenderType(retired.state());
        VertexConsumer base = buffers.getBuffer(layer);
        MiningBlockFeedbackClient.beginReplacementPass();
        try {
            client.getBlockRenderer().renderBatched(retired.state(), pos, client.level, poses, base, true, RandomSource.create(retired.state().getSeed(pos)));
        } finally {
            MiningBlockFeedbackClient.endReplacementPass();
            // Popping in finally keeps the shared pose stack balanced if rendering throws.
            poses.popPose();
        }
    }
}
