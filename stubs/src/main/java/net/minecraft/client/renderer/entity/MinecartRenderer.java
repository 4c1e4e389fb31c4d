// Stand-in for the game's minecart renderer: the minecart submitted from its render state at its
// pose, and the older version's entry that draws it at its pose; it keeps the pose (nothing is
// drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.joml.Matrix4f;

public class MinecartRenderer extends EntityRenderer<AbstractMinecart, EntityRenderState> {
    private Matrix4f lastPose = new Matrix4f();

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    public void extractRenderState(AbstractMinecart minecart, EntityRenderState state, float partialTick) {
        super.extractRenderState(minecart, state, partialTick);
    }

    @Override
    public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        this.lastPose = new Matrix4f(poseStack.last().pose());
    }

    /** The older version's entry: the minecart drawn at a pose. */
    public void render(Entity vehicle, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        this.lastPose = new Matrix4f(poseStack.last().pose());
    }

    /** The pose it last drew at. */
    public Matrix4f lastPose() {
        return this.lastPose;
    }
}
