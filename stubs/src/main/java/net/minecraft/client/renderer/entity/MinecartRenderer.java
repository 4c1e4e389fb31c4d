// Stand-in for the game's minecart renderer of an older version: the minecart drawn at its pose, which it
// keeps (nothing is drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public class MinecartRenderer {
    private Matrix4f lastPose = new Matrix4f();

    public void render(Entity vehicle, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        this.lastPose = new Matrix4f(poseStack.last().pose());
    }

    /** The pose it last drew at. */
    public Matrix4f lastPose() {
        return this.lastPose;
    }
}
