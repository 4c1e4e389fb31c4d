/*
 * Lists the five attack shapes the selector returns; serializedName gives each constant's name in
 * lowercase.
 */
package com.raltetix.universal.neoforge.combat;

import java.util.Locale;

/** Mutually exclusive attack shapes. */
public enum AttackType {
    THRUST,
    UPPERCUT,
    SMASH,
    SWEEP_LEFT,
    SWEEP_RIGHT;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
