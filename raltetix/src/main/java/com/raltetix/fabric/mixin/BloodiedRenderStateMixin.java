/*
 * Adds a blood level and a player flag to LivingEntityRenderState. The extraction mixin sets both
 * together and the renderer mixin reads them.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.BloodRenderStateAccess;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
abstract class BloodiedRenderStateMixin implements BloodRenderStateAccess {
	/**
	 * It defaults to 0, which the renderer treats as no blood, so a state that was never extracted
	 * keeps the vanilla texture.
	 */
	@Unique private double ralteTix$blood;
	@Unique private boolean ralteTix$player;

	@Override
	public void ralteTix$setBlood(double blood, boolean player) {
		ralteTix$blood = blood;
		ralteTix$player = player;
	}

	@Override
	public double ralteTix$getBlood() {
		return ralteTix$blood;
	}

	@Override
	public boolean ralteTix$isPlayer() {
		return ralteTix$player;
	}
}
