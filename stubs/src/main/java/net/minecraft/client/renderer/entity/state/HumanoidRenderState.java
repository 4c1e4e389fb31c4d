// Stand-in for the game's per-frame snapshot of a humanoid: its crouch, arm poses and worn armour.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
    public boolean isCrouching;
    public net.minecraft.client.model.HumanoidModel.ArmPose rightArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
    public net.minecraft.client.model.HumanoidModel.ArmPose leftArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
