// Stand-in for the game's armour layer of humanoid models (nothing is drawn).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public class HumanoidArmorLayer {
    /** The older version's entry: the same armour, for a living entity; its pose is kept (nothing is drawn). */
    private Matrix4f lastPose = new Matrix4f();

    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, LivingEntity entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float yRot, float xRot) {
        this.lastPose = new Matrix4f(poseStack.last().pose());
    }

    /** The pose the armour was last drawn at. */
    public Matrix4f lastPose() {
        return this.lastPose;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, HumanoidRenderState state,
            float yRot, float xRot) {
    }
}
