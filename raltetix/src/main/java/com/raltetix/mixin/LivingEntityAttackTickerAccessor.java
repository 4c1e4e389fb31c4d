/*
 * Gives read and write access to a living entity's attack strength ticker field, through accessor
 * methods that Mixin generates on LivingEntity.
 */
package com.raltetix.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAttackTickerAccessor {
    @Accessor("attackStrengthTicker")
    int ralteTix$getAttackStrengthTicker();

    @Accessor("attackStrengthTicker")
    void ralteTix$setAttackStrengthTicker(int attackStrengthTicker);
}
