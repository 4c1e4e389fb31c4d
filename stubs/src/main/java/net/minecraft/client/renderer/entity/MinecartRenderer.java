// Stand-in for the game's minecart renderer of an older version: the minecart drawn at its pose (nothing is
// drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class MinecartRenderer {
    public void render(Entity vehicle, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
    }
}
