/*
 * Describes one attack's shape and numbers as an immutable record whose constructor clamps every
 * input into a usable range. resolve fills in the attack type and, when the damage attribute is
 * unset, the weapon's default attribute. damageForCharge picks the damage multiplier from how long
 * the attack was held.
 */
package com.raltetix.universal.neoforge.combat;

/** Fully resolved parameters for one validated attack. */
public record AttackDefinition(
        AttackType type,
        float damageMultiplier,
        float knockbackMultiplier,
        float verticalKnockback,
        AttackAttribute attackAttribute,
        float range,
        float arcDegrees,
        int maxTargets,
        int chargeFreezeTick,
        int chargeTicks,
        float chargedDamageMultiplier
) {
    /**
     * Example: range 0 becomes 0.1, arc 720 becomes 360, maxTargets 0 becomes 1, and
     * chargedDamageMultiplier 0.5 becomes 1, so charging never lowers damage.
     */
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
     * With chargeTicks 20 and multipliers 1.2 and 2, holding for 19 ticks gives 1.2 and holding
     * for 20 or more gives 2.4; chargeTicks 0 turns the bonus off.
     */
    public float damageForCharge(int heldTicks) {
        if (chargeTicks == 0 || heldTicks < chargeTicks) {
            return damageMultiplier;
        }
        return damageMultiplier * chargedDamageMultiplier;
    }

    public AttackDefinition resolve(AttackType resolvedType, AttackAttribute weaponDefault) {
        return new AttackDefinition(resolvedType, damageMultiplier, knockbackMultiplier,
                verticalKnockback, attackAttribute == null ? weaponDefault : attackAttribute, range,
                arcDegrees, maxTargets, chargeFreezeTick, chargeTicks, chargedDamageMultiplier);
    }

    public AttackType type() {
        return this.type;
    }

    public AttackAttribute attackAttribute() {
        return this.attackAttribute;
    }
}
