/*
 * Five attack shapes; serializedName lowercases the constant, so SWEEP_LEFT becomes sweep_left.
 */
package com.raltetix.combat;

import java.util.Locale;

public enum AttackType {
    THRUST,
    UPPERCUT,
    SMASH,
    SWEEP_LEFT,
    SWEEP_RIGHT;

    public String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
