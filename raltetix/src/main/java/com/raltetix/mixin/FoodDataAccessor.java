/*
 * Exposes read and write access to the exhaustion level field held in food data, through accessor
 * methods that Mixin generates on FoodData.
 */
package com.raltetix.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FoodData.class)
public interface FoodDataAccessor {
    @Accessor("exhaustionLevel")
    float ralteTix$getExhaustionLevel();

    @Accessor("exhaustionLevel")
    void ralteTix$setExhaustionLevel(float exhaustionLevel);
}
