/*
 * Enumerates five combat actions: light attack, heavy attack, guard, dodge and lock-on.
 */
package com.raltetix.universal.neoforge.combat;

public enum CombatAction {
    LIGHT_ATTACK,
    HEAVY_ATTACK,
    GUARD,
    DODGE,
    LOCK_ON
}
