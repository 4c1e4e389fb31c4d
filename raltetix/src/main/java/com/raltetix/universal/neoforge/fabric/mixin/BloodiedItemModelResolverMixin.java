/*
 * Records on each item render state which ItemStack is being resolved for it, so later rendering
 * can read that stack back through BloodItemRenderStateAccess. Three hooks run at the head of the
 * living, non-living and top-item update paths, and each stores the stack before vanilla fills the
 * state. With require = 0, a hook that finds no matching target is skipped instead of failing to
 * load.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.BloodItemRenderStateAccess;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemModelResolver.class)
abstract class BloodiedItemModelResolverMixin {
	@Inject(method = "updateForLiving", at = @At("HEAD"), require = 0)
	private void ralteTix$living(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext context, LivingEntity entity, CallbackInfo ci) {
		// The check passes when BloodiedItemRenderStateMixin has added the accessor to
		// ItemStackRenderState. Otherwise nothing is recorded.
		if (renderState instanceof BloodItemRenderStateAccess access) {
			access.ralteTix$setBloodStack(stack);
		}
	}

	@Inject(method = "updateForNonLiving", at = @At("HEAD"), require = 0)
	private void ralteTix$entity(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext context, Entity entity, CallbackInfo ci) {
		if (renderState instanceof BloodItemRenderStateAccess access) {
			access.ralteTix$setBloodStack(stack);
		}
	}

	@Inject(method = "updateForTopItem", at = @At("HEAD"), require = 0)
	private void ralteTix$top(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext context, Level level, ItemOwner owner, int seed, CallbackInfo ci) {
		if (renderState instanceof BloodItemRenderStateAccess access) {
			access.ralteTix$setBloodStack(stack);
		}
	}
}
