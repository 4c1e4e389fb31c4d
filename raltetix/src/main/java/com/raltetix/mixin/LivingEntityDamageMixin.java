/*
 * Passes living-entity damage and knockback strength through AttackContext at the start of
 * hurtServer and knockback, and the methods then use the returned values.
 */
package com.raltetix.mixin;

import com.raltetix.combat.AttackContext;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
abstract class LivingEntityDamageMixin {
    /**
     * argsOnly with ordinal 0 selects the first float parameter of hurtServer.
     */
    @ModifyVariable(
        method = "hurtServer",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private float ralteTix$scaleAttackDamage(float amount) {
        // Passes the damaged entity's id along with the amount.
        return AttackContext.scaleDamage(amount, ((LivingEntity) (Object) this).getId());
    }

    /**
     * Selects the first double parameter of knockback.
     */
    @ModifyVariable(
        method = "knockback",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private double ralteTix$scaleAttackKnockback(double strength) {
        return AttackContext.scaleKnockback(strength);
    }
}
