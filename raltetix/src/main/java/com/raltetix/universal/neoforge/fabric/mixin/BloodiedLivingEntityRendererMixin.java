/*
 * Swaps the body texture of a living entity for a bloodied copy, based on the blood level stored
 * on its render state. Players and other entities follow separate client config toggles and
 * strengths.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.BloodRenderStateAccess;
import com.raltetix.universal.neoforge.fabric.BloodiedTextureCache;
import com.raltetix.universal.neoforge.fabric.RalteTixClientConfig;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntityRenderer.class)
abstract class BloodiedLivingEntityRendererMixin {
	/**
	 * Rewrites the first Identifier local stored in getRenderType, which is the texture. The other
	 * parameters only mirror the target's signature.
	 */
	@ModifyVariable(method = "getRenderType", at = @At("STORE"), ordinal = 0, require = 0)
	private Identifier ralteTix$bloodiedBodyTexture(Identifier texture, LivingEntityRenderState renderState, boolean translucent, boolean invisible, boolean glow) {
		if (!(renderState instanceof BloodRenderStateAccess access)) return texture;
		double blood = access.ralteTix$getBlood();
		// A blood value of zero or below keeps the original texture, so clean entities never reach
		// the cache.
		if (blood <= 0.0D) return texture;
		// The player flag picks the config pair: the body toggle and strength for players, the
		// entity toggle and strength for everything else.
		if (access.ralteTix$isPlayer()) {
			return RalteTixClientConfig.bodyBlood()
					? BloodiedTextureCache.body(texture, blood, RalteTixClientConfig.bodyBloodStrength())
					: texture;
		}
		return RalteTixClientConfig.entityBlood()
				? BloodiedTextureCache.body(texture, blood, RalteTixClientConfig.entityBloodStrength())
				: texture;
	}
}
