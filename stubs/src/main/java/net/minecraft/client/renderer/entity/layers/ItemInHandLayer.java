// Stand-in for the game's held-item layer: the item in each hand of the entity drawn (looked up in
// the client level by the render state's id) submitted at its arm through the item renderer with
// the third-person display contexts; and the older version's entry into a buffer source (nothing is
// drawn).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemInHandLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<S, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state, float yRot, float xRot) {
        Level level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(state.id) instanceof LivingEntity entity)) {
            return;
        }
        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack right = rightHanded ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack left = rightHanded ? entity.getOffhandItem() : entity.getMainHandItem();
        submitArmWithItem(entity, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, collector, packedLight);
        submitArmWithItem(entity, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, collector, packedLight);
    }

    private void submitArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm, PoseStack poseStack,
            SubmitNodeCollector collector, int light) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        (arm == HumanoidArm.LEFT ? getParentModel().leftArm : getParentModel().rightArm).translateAndRotate(poseStack);
        this.itemInHandRenderer.renderItem(entity, stack, context, poseStack, collector, light);
        poseStack.popPose();
    }

    /** The older version's entry: the item in one hand drawn at the arm into a buffer source. */
    public void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
            PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        this.itemInHandRenderer.renderItem(entity, stack, context, arm == HumanoidArm.LEFT, poseStack, buffers, light);
        poseStack.popPose();
    }
}
