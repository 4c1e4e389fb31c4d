/*
 * Adds a blood amount and a player flag to LivingEntityRenderState.
 * BloodiedLivingEntityRendererMixin reads them to choose a bloodied texture.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.BloodRenderStateAccess;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
abstract class BloodiedRenderStateMixin implements BloodRenderStateAccess {
	/**
	 * Defaults to 0, which the renderer hook treats as no blood.
	 */
	@Unique
	private double ralteTix$blood;

	@Unique
	private boolean ralteTix$player;

	@Override
	public void ralteTix$setBlood(double blood, boolean player) {
		this.ralteTix$blood = blood;
		this.ralteTix$player = player;
	}

	@Override
	public double ralteTix$getBlood() {
		return this.ralteTix$blood;
	}

	@Override
	public boolean ralteTix$isPlayer() {
		return this.ralteTix$player;
	}
}
