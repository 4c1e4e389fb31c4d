package com.raltetix.combat;

/**
 * Seven combat states as plain constants; no transitions are defined here.
 */
public enum CombatState {
    FREE,
    WINDUP,
    ACTIVE,
    RECOVERY,
    GUARDING,
    DODGING,
    STAGGERED
}
