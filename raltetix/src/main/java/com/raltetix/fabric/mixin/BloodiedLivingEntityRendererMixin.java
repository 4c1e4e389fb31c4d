/*
 * Swaps the body texture chosen in getRenderType for a bloodied one from BloodiedTextureCache when
 * the render state carries a positive blood level. Players follow the body-blood toggle and
 * strength. All other living entities follow the entity-blood toggle and strength.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.BloodRenderStateAccess;
import com.raltetix.fabric.BloodiedTextureCache;
import com.raltetix.fabric.RalteTixClientConfig;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntityRenderer.class)
abstract class BloodiedLivingEntityRendererMixin {

	/**
	 * STORE with ordinal 0 catches the first Identifier local assigned in getRenderType. The
	 * trailing parameters receive the method's own arguments.
	 */
	@ModifyVariable(method = "getRenderType", at = @At("STORE"), ordinal = 0, require = 0)
	private Identifier ralteTix$bloodiedBodyTexture(Identifier texture, LivingEntityRenderState state, boolean bodyVisible, boolean translucent, boolean glowing) {
		if (state instanceof BloodRenderStateAccess blood) {
			double level = blood.ralteTix$getBlood();
			// A blood level of zero or below returns the vanilla texture and never touches the
			// cache.
			if (level <= 0D) {
				return texture;
			}
			// With the toggle off, the original texture passes through unchanged.
			if (blood.ralteTix$isPlayer()) {
				return RalteTixClientConfig.bodyBlood()
					? BloodiedTextureCache.body(texture, level, RalteTixClientConfig.bodyBloodStrength())
					: texture;
			}
			return RalteTixClientConfig.entityBlood()
				? BloodiedTextureCache.body(texture, level, RalteTixClientConfig.entityBloodStrength())
				: texture;
		}
		return texture;
	}
}
