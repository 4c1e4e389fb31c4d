// Stand-in for the game's armour layer of humanoid models (nothing is drawn).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidArmorLayer {
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, HumanoidRenderState state,
            float yRot, float xRot) {
    }
}
