package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.BloodItemRenderStateAccess;
import com.raltetix.fabric.BloodiedTextureCache;
import com.raltetix.fabric.SpriteConsumer;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ItemStackRenderState.LayerRenderState.class)
abstract class BloodiedItemLayerMixin {
	/**
	 * The item render state this layer belongs to, where the resolver recorded the stack.
	 */
	@Shadow @Final ItemStackRenderState this$0;

	/**
	 * Replaces the layer's item submission only for a stack that uses the bloodied texture; any
	 * other stack is submitted unchanged.
	 */
	@Redirect(method = "submit", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitItem(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;IIILjava/util/List;Lnet/minecraft/client/renderer/rendertype/RenderType;)V"))
	private void ralteTix$submitBloodiedQuads(
		SubmitNodeCollector nodes,
		PoseStack poses,
		ItemDisplayContext display,
		int light,
		int overlay,
		int outline,
		List<BakedQuad> quads,
		RenderType renderType
	) {
		ItemStack stack = ((BloodItemRenderStateAccess) this.this$0).ralteTix$getBloodStack();
		if (!BloodiedTextureCache.shouldUseItemTexture(stack)) {
			nodes.submitItem(poses, display, light, overlay, outline, quads, renderType);
			return;
		}
		for (BakedQuad quad : quads) {
			TextureAtlasSprite sprite = quad.getSprite();
			// Each quad samples the bloodied copy of its own sprite's texture, so its atlas UVs are
			// remapped into that texture. Weapon-like items carry no tint, so quads are drawn white.
			RenderType bloodied = RenderTypes.entityTranslucent(BloodiedTextureCache.item(sprite.contents().name(), stack));
			nodes.submitCustomGeometry(poses, bloodied, (pose, buffer) ->
				new SpriteConsumer(buffer, sprite).putBulkData(pose, quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay));
		}
	}
}
