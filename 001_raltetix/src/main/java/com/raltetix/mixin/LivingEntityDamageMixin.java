package com.raltetix.mixin;

import com.raltetix.combat.AttackContext;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
abstract class LivingEntityDamageMixin {
    /**
     * Replaces the first float argument on entry, so the method body only ever sees the scaled
     * amount for this entity's id.
     */
    @ModifyVariable(
        method = "method_5643",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private float ralteTix$scaleAttackDamage(float amount) {
        return AttackContext.scaleDamage(amount, ((class_1309) (Object) this).method_5628());
    }

    /**
     * The first double argument is scaled the same way before the method body runs.
     */
    @ModifyVariable(
        method = "method_6005",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private double ralteTix$scaleAttackKnockback(double strength) {
        return AttackContext.scaleKnockback(strength);
    }
}
