// Stand-in for the game's player model: the humanoid parts plus the outer layer parts, posed from
// the player's render state, and the pose of a hand for held items. The player animation library
// keeps the animation that poses it.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IMutableModel;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel extends HumanoidModel<AvatarRenderState> implements IMutableModel {
    public final ModelPart hat;
    public final ModelPart jacket;
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    private IAnimation animation;

    public PlayerModel(ModelPart root) {
        super(root);
        this.hat = this.head.getChild("hat");
        this.jacket = this.body.getChild("jacket");
        this.leftSleeve = this.leftArm.getChild("left_sleeve");
        this.rightSleeve = this.rightArm.getChild("right_sleeve");
        this.leftPants = this.leftLeg.getChild("left_pants");
        this.rightPants = this.rightLeg.getChild("right_pants");
    }

    /** The parts of a player model, all at rest. */
    public static ModelPart createRoot() {
        return new ModelPart(java.util.Map.of(
                "head", part("hat"), "body", part("jacket"), "left_arm", part("left_sleeve"),
                "right_arm", part("right_sleeve"), "left_leg", part("left_pants"), "right_leg", part("right_pants")));
    }

    private static ModelPart part(String child) {
        return new ModelPart(java.util.Map.of(child, new ModelPart(java.util.Map.of())));
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
    }

    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.LEFT ? this.leftArm : this.rightArm).translateAndRotate(poseStack);
    }

    @Override
    public void playerAnimLib$setAnimation(IAnimation animation) {
        this.animation = animation;
    }

    public IAnimation animation() {
        return this.animation;
    }
}
