/*
 * Adds a stored ItemStack to ItemStackRenderState so the item model resolver hooks can attach the
 * stack being rendered.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.BloodItemRenderStateAccess;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ItemStackRenderState.class)
abstract class BloodiedItemRenderStateMixin implements BloodItemRenderStateAccess {
	/**
	 * Starts as ItemStack.EMPTY, so a state that has never been updated returns an empty stack
	 * instead of null.
	 */
	@Unique
	private ItemStack ralteTix$bloodStack = ItemStack.EMPTY;

	@Override
	public void ralteTix$setBloodStack(ItemStack stack) {
		this.ralteTix$bloodStack = stack;
	}

	@Override
	public ItemStack ralteTix$getBloodStack() {
		return this.ralteTix$bloodStack;
	}
}
