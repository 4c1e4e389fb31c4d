// Stand-in for the game's per-frame snapshot of a humanoid.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
    public boolean isCrouching;
    public net.minecraft.client.model.HumanoidModel.ArmPose rightArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
    public net.minecraft.client.model.HumanoidModel.ArmPose leftArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
}
