/*
 * At the end of living-entity render-state extraction, copies the entity's body blood amount and a
 * player flag into the state. The renderer mixin can then choose a texture from the state alone,
 * without the entity.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.BloodRenderStateAccess;
import com.raltetix.fabric.BloodVisualState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
abstract class BloodiedLivingEntityRenderStateMixin {

	/**
	 * TAIL runs after vanilla has filled the state. require = 0 means a missing target doesn't
	 * fail loading.
	 */
	@Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
	private void ralteTix$storeBlood(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
		if (state instanceof BloodRenderStateAccess blood) {
			// The player flag later decides whether the body-blood or the entity-blood settings
			// apply.
			blood.ralteTix$setBlood(BloodVisualState.bodyBlood(entity), entity instanceof Player);
		}
	}
}
