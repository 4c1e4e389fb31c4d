// Stand-in for the game's humanoid model: head, body, arms and legs under the root, and the arm
// poses set from the render state (a blocking arm is raised before the body).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<S extends HumanoidRenderState> extends EntityModel<S> {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public void setupAnim(S state) {
        this.head.xRot = state.xRot * ((float) Math.PI / 180.0F);
        poseRightArm(state);
        poseLeftArm(state);
    }

    /** The older version's entry: the head follows the look (the limbs keep their pose here). */
    public void setupAnim(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.head.yRot = netHeadYaw * ((float) Math.PI / 180.0F);
        this.head.xRot = headPitch * ((float) Math.PI / 180.0F);
    }

    protected void poseRightArm(S state) {
        if (state.rightArmPose == ArmPose.BLOCK) {
            poseBlockingArm(this.rightArm, true);
        }
    }

    protected void poseLeftArm(S state) {
        if (state.leftArmPose == ArmPose.BLOCK) {
            poseBlockingArm(this.leftArm, false);
        }
    }

    private void poseBlockingArm(ModelPart arm, boolean rightArm) {
        arm.xRot = arm.xRot * 0.5F - 0.9424779F;
        arm.yRot = (rightArm ? -30.0F : 30.0F) * ((float) Math.PI / 180.0F);
    }

    public enum ArmPose {
        EMPTY,
        ITEM,
        BLOCK
    }
}
