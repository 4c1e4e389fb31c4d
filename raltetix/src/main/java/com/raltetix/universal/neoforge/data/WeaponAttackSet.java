/*
 * The immutable result of one parsed weapon file: exactly one target, either an item id or a tag,
 * plus a required default attribute and the resolved attack for each type.
 */
package com.raltetix.universal.neoforge.data;

import com.raltetix.universal.neoforge.combat.AttackAttribute;
import com.raltetix.universal.neoforge.combat.AttackDefinition;
import com.raltetix.universal.neoforge.combat.AttackType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public record WeaponAttackSet(Identifier item,
                              Identifier tag,
                              AttackAttribute defaultAttackAttribute,
                              Map<AttackType, AttackDefinition> attacks) {
    public WeaponAttackSet {
        // Equal null-ness means both or neither were given; find relies on exactly one being set
        // to choose tag matching or item matching.
        if ((item == null) == (tag == null)) {
            throw new IllegalArgumentException("Exactly one of item or tag must be supplied");
        }
        // The map is copied so the record is detached from the caller's map; Map.copyOf also
        // rejects null keys or values.
        attacks = Map.copyOf(new EnumMap<>(attacks));
        Objects.requireNonNull(defaultAttackAttribute, "defaultAttackAttribute");
    }

    public AttackAttribute defaultAttackAttribute() {
        return defaultAttackAttribute;
    }
}
