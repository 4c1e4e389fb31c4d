// Stand-in for the game's armour layer of humanoid models: each worn piece whose equippable slot is
// the one it is worn in is submitted as the model with an equipment texture named by the item; the
// older version's entry keeps its pose (nothing is drawn).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

import org.joml.Matrix4f;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    /** The older version's entry: the same armour, for a living entity; its pose is kept (nothing is drawn). */
    private Matrix4f lastPose = new Matrix4f();

    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, LivingEntity entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float yRot, float xRot) {
        this.lastPose = new Matrix4f(poseStack.last().pose());
    }

    /** The pose the armour was last drawn at. */
    public Matrix4f lastPose() {
        return this.lastPose;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state, float yRot, float xRot) {
        renderArmorPiece(poseStack, collector, state.chestEquipment, EquipmentSlot.CHEST, packedLight, state);
        renderArmorPiece(poseStack, collector, state.legsEquipment, EquipmentSlot.LEGS, packedLight, state);
        renderArmorPiece(poseStack, collector, state.feetEquipment, EquipmentSlot.FEET, packedLight, state);
        renderArmorPiece(poseStack, collector, state.headEquipment, EquipmentSlot.HEAD, packedLight, state);
    }

    private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, EquipmentSlot slot, int packedLight,
            S state) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || equippable.slot() != slot) {
            return;
        }
        Identifier texture = equipmentTexture(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        collector.submitModel(getParentModel(), state, poseStack, RenderTypes.entityCutout(texture), packedLight,
                OverlayTexture.NO_OVERLAY, 0);
    }

    private static Identifier equipmentTexture(Identifier item) {
        return Identifier.fromNamespaceAndPath(item.getNamespace(), "textures/entity/equipment/humanoid/" + item.getPath() + ".png");
    }
}
