/*
 * Phases a combatant can be in, free through guarding to staggered.
 */
package com.raltetix.universal.neoforge.combat;

public enum CombatState {
    FREE,
    WINDUP,
    ACTIVE,
    RECOVERY,
    GUARDING,
    DODGING,
    STAGGERED
}
