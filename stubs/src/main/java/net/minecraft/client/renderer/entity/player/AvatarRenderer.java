// Stand-in for the game's player renderer: the player model with its render layers (the worn
// armour and the held items), filled from the player with its skin, worn armour and the arm poses
// of what the hands hold (the main hand is the right).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.entity.EquipmentSlot;

public class AvatarRenderer extends LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState, PlayerModel>
        implements RenderLayerParent<AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(new PlayerModel(PlayerModel.createRoot()));
        addLayer(new HumanoidArmorLayer<>(this));
        addLayer(new ItemInHandLayer<>(this, new ItemInHandRenderer(context.itemModelResolver())));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.skin = player.getSkin();
        state.isCrouching = player.isCrouching();
        state.headEquipment = player.getItemBySlot(EquipmentSlot.HEAD);
        state.chestEquipment = player.getItemBySlot(EquipmentSlot.CHEST);
        state.legsEquipment = player.getItemBySlot(EquipmentSlot.LEGS);
        state.feetEquipment = player.getItemBySlot(EquipmentSlot.FEET);
        state.rightArmPose = armPose(player, InteractionHand.MAIN_HAND);
        state.leftArmPose = armPose(player, InteractionHand.OFF_HAND);
    }

    /** An arm blocks while the item in its hand is used to block, holds an item, or is empty. */
    private static HumanoidModel.ArmPose armPose(AbstractClientPlayer player, InteractionHand hand) {
        if (player.isUsingItem() && player.getUsedItemHand() == hand && player.getUseItem().getUseAnimation() == ItemUseAnimation.BLOCK) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        return player.getItemInHand(hand).isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
