/*
 * Stores the stack an item render state is built from in that state. Injections at the head of the
 * living, non-living and top-item update paths write it through BloodItemRenderStateAccess, which
 * BloodiedItemRenderStateMixin implements. Because the write happens at the head, the stack is
 * recorded before the resolver fills in the rest of the state.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.BloodItemRenderStateAccess;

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
	/**
	 * require = 0 lets the mixin load even if this target is missing. The instanceof check skips
	 * states that lack the accessor.
	 */
	@Inject(method = "updateForLiving", at = @At("HEAD"), require = 0)
	private void ralteTix$living(ItemStackRenderState state, ItemStack stack, ItemDisplayContext display, LivingEntity entity, CallbackInfo ci) {
		if (state instanceof BloodItemRenderStateAccess bloodState) {
			bloodState.ralteTix$setBloodStack(stack);
		}
	}

	/**
	 * This covers entities that aren't living. It records the stack the same way as the living
	 * path.
	 */
	@Inject(method = "updateForNonLiving", at = @At("HEAD"), require = 0)
	private void ralteTix$entity(ItemStackRenderState state, ItemStack stack, ItemDisplayContext display, Entity entity, CallbackInfo ci) {
		if (state instanceof BloodItemRenderStateAccess bloodState) {
			bloodState.ralteTix$setBloodStack(stack);
		}
	}

	/**
	 * This covers the top-item path, which carries a level, an owner and a seed. Only the stack is
	 * kept.
	 */
	@Inject(method = "updateForTopItem", at = @At("HEAD"), require = 0)
	private void ralteTix$top(ItemStackRenderState state, ItemStack stack, ItemDisplayContext display, Level level, ItemOwner owner, int seed, CallbackInfo ci) {
		if (state instanceof BloodItemRenderStateAccess bloodState) {
			bloodState.ralteTix$setBloodStack(stack);
		}
	}
}
