/*
 * Mixin accessor interface that generates a getter and a setter for FoodData's private
 * exhaustionLevel field.
 */
package com.raltetix.universal.neoforge.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FoodData.class)
public interface FoodDataAccessor {
	/**
	 * Both methods target the same field, so a value written with the setter is what the getter
	 * returns next.
	 */
	@Accessor("exhaustionLevel")
	float ralteTix$getExhaustionLevel();

	@Accessor("exhaustionLevel")
	void ralteTix$setExhaustionLevel(float value);
}
