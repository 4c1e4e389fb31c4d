package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.BloodiedTextureCache;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(HumanoidArmorLayer.class)
abstract class BloodiedArmorTextureMixin {

	/**
	 * Replaces the first Identifier local stored in renderArmorPiece, the piece's equipment
	 * texture, with a copy stained by blood and holed by wear when the worn stack shows either.
	 */
	@ModifyVariable(method = "renderArmorPiece", at = @At("STORE"), ordinal = 0)
	private Identifier ralteTix$bloodiedEquipmentTexture(Identifier texture, PoseStack poses, SubmitNodeCollector nodes, ItemStack stack, EquipmentSlot slot, int light, HumanoidRenderState state) {
		return BloodiedTextureCache.shouldUseEquipmentTexture(stack)
			? BloodiedTextureCache.equipment(texture, stack)
			: texture;
	}
}
