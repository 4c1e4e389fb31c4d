/*
 * Mixin accessor interface that generates a getter and a setter for LivingEntity's private
 * attackStrengthTicker counter.
 */
package com.raltetix.universal.neoforge.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAttackTickerAccessor {
	/**
	 * Any LivingEntity cast to this interface reads or overwrites the live ticker field directly.
	 */
	@Accessor("attackStrengthTicker")
	int ralteTix$getAttackStrengthTicker();

	@Accessor("attackStrengthTicker")
	void ralteTix$setAttackStrengthTicker(int value);
}
