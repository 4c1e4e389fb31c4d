/*
 * Adds a stack slot to ItemStackRenderState. The resolver mixin writes it and readers get it back
 * through BloodItemRenderStateAccess.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.BloodItemRenderStateAccess;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ItemStackRenderState.class)
abstract class BloodiedItemRenderStateMixin implements BloodItemRenderStateAccess {
	/**
	 * It starts as ItemStack.EMPTY, not null, so a read before any update gets an empty stack.
	 */
	@Unique private ItemStack ralteTix$bloodStack = ItemStack.EMPTY;

	@Override
	public void ralteTix$setBloodStack(ItemStack stack) {
		ralteTix$bloodStack = stack;
	}

	@Override
	public ItemStack ralteTix$getBloodStack() {
		return ralteTix$bloodStack;
	}
}
