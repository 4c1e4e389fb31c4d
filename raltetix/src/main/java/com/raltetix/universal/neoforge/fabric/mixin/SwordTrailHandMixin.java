/*
 * Feeds the sword-trail renderer from the vanilla hand renderer. At the start of each arm draw it
 * records the first-person root from the pose stack, and each item render is bracketed by begin
 * and end calls. This lets the trail code know which entity, stack and display context are being
 * drawn.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.universal.neoforge.fabric.SwordTrailClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
abstract class SwordTrailHandMixin {
	/**
	 * Recorded before the arm transforms are applied, giving the trail its first-person base pose.
	 */
	@Inject(method = "submitArmWithItem", at = @At("HEAD"))
	private void ralteTix$firstPersonTrailRoot(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing, ItemStack stack, float equipProgress, PoseStack poses, SubmitNodeCollector nodes, int light, CallbackInfo ci) {
		SwordTrailClient.firstPersonRoot(player, poses, partialTick, light);
	}

	/**
	 * Begin and end must pair around each item render so trail state does not carry over to the
	 * next item.
	 */
	@Inject(method = "renderItem", at = @At("HEAD"))
	private void ralteTix$beginSword(LivingEntity entity, ItemStack stack, ItemDisplayContext display, PoseStack poses, SubmitNodeCollector nodes, int light, CallbackInfo ci) {
		SwordTrailClient.begin(entity, stack, display);
	}

	@Inject(method = "renderItem", at = @At("RETURN"))
	private void ralteTix$endSword(LivingEntity entity, ItemStack stack, ItemDisplayContext display, PoseStack poses, SubmitNodeCollector nodes, int light, CallbackInfo ci) {
		SwordTrailClient.end();
	}
}
