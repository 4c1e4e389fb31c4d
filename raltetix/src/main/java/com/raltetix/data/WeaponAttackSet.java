/*
 * An immutable attack set for a weapon, keyed by either one item id or one item tag. The compact
 * constructor rejects having both or neither and requires a default attribute. It stores an
 * unmodifiable copy of the attack map, so later changes to the caller's map do not reach the
 * record.
 */
package com.raltetix.data;

import com.raltetix.combat.AttackAttribute;
import com.raltetix.combat.AttackDefinition;
import com.raltetix.combat.AttackType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public record WeaponAttackSet(
    Identifier item,
    Identifier tag,
    AttackAttribute defaultAttackAttribute,
    Map<AttackType, AttackDefinition> attacks
) {
    public WeaponAttackSet {
        if ((item == null) == (tag == null)) throw new IllegalArgumentException("Exactly one of item or tag must be supplied");
        attacks = Map.copyOf(new EnumMap<>(attacks));
        Objects.requireNonNull(defaultAttackAttribute, "defaultAttackAttribute");
    }
}
