// Stand-in for the game's boat renderer of an older version: the boat drawn at its pose (nothing is
// drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class BoatRenderer {
    public void render(Entity vehicle, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
    }
}
