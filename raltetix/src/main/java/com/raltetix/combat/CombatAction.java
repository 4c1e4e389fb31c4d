/*
 * Lists five combat actions as plain constants with no fields or behavior.
 */
package com.raltetix.combat;

public enum CombatAction {
    LIGHT_ATTACK,
    HEAVY_ATTACK,
    GUARD,
    DODGE,
    LOCK_ON
}
