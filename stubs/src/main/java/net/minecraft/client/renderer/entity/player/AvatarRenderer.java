// Stand-in for the game's player renderer: the player model with its render layers (the worn
// armour and the held items), filled from the player with its skin and worn armour.
package net.minecraft.client.renderer.entity.player;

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
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
