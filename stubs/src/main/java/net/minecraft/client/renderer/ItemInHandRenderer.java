// Stand-in for the game's renderer of held items: the first-person arm swinging its item, and an
// item in an entity's hand, resolved into a render state and submitted (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemModelResolver itemModelResolver;
    private final ItemStackRenderState itemState = new ItemStackRenderState();

    public ItemInHandRenderer(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
    }

    public void submitArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing,
            ItemStack stack, float equipProgress, PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
        boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
        poseStack.pushPose();
        // The arm swings the item down and across as the swing progresses.
        poseStack.mulPose(Axis.YP.rotationDegrees((right ? -45.0F : 45.0F) * swing));
        poseStack.mulPose(Axis.XP.rotationDegrees(-80.0F * swing));
        renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                poseStack, collector, packedLight);
        poseStack.popPose();
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            SubmitNodeCollector collector, int packedLight) {
        if (stack.isEmpty()) {
            return;
        }
        this.itemModelResolver.updateForLiving(this.itemState, stack, context, entity);
        this.itemState.submit(poseStack, collector, packedLight, 0, 0);
    }

    /** The older version's entry: an item in an entity's hand, into a buffer source (nothing is drawn). */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        if (!stack.isEmpty()) {
            this.itemModelResolver.updateForLiving(this.itemState, stack, context, entity);
        }
    }
}
