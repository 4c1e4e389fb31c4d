/*
 * Holds one attack's tuning and clamps it in the compact constructor. Every instance therefore has
 * non-negative multipliers and vertical knockback, a range of at least 0.1, an arc of 1 to 360
 * degrees, 1 to 64 targets, non-negative tick counts and a charged multiplier of at least 1.
 */
package com.raltetix.combat;

/**
 * Immutable combat profile for one attack type.
 */
public record AttackDefinition(AttackType type, float damageMultiplier, float knockbackMultiplier,
        float verticalKnockback, AttackAttribute attackAttribute, float range, float arcDegrees,
        int maxTargets, int chargeFreezeTick, int chargeTicks, float chargedDamageMultiplier) {
    public AttackDefinition {
        damageMultiplier = Math.max(0.0F, damageMultiplier);
        knockbackMultiplier = Math.max(0.0F, knockbackMultiplier);
        verticalKnockback = Math.max(0.0F, verticalKnockback);
        range = Math.max(0.1F, range);
        arcDegrees = Math.clamp(arcDegrees, 1.0F, 360.0F);
        maxTargets = Math.clamp(maxTargets, 1, 64);
        chargeFreezeTick = Math.max(0, chargeFreezeTick);
        chargeTicks = Math.max(0, chargeTicks);
        chargedDamageMultiplier = Math.max(1.0F, chargedDamageMultiplier);
    }

    /**
     * Applies the hold-time damage multiplier at release. A zero charge time
     * leaves damage unchanged.
     */
    public float damageForCharge(int heldTicks) {
        // With damage 1.2, charged multiplier 1.5 and chargeTicks 20, a hold of 19 ticks gives 1.2
        // and a hold of 20 or more gives 1.8.
        return this.chargeTicks != 0 && heldTicks >= this.chargeTicks
                ? this.damageMultiplier * this.chargedDamageMultiplier
                : this.damageMultiplier;
    }

    /**
     * Keeps every number, swaps in the resolved type, and takes the weapon's attribute only when
     * this definition has none.
     */
    public AttackDefinition resolve(AttackType resolvedType, AttackAttribute weaponDefault) {
        return new AttackDefinition(resolvedType, this.damageMultiplier, this.knockbackMultiplier,
                this.verticalKnockback, this.attackAttribute == null ? weaponDefault : this.attackAttribute,
                this.range, this.arcDegrees, this.maxTargets, this.chargeFreezeTick, this.chargeTicks,
                this.chargedDamageMultiplier);
    }
}
