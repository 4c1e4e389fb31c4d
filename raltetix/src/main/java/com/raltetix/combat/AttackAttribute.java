package com.raltetix.combat;

import java.util.Locale;

/**
 * The dominant mechanical interaction of an attack. A weapon may provide a
 * default attribute while an individual attack can still override it.
 */
public enum AttackAttribute {
    /** Striking, battering or concussive contact. */
    BLUNT,
    /** Focused point contact. */
    PIERCE,
    /** Edged cutting contact. */
    SLASH;

    public String serializedName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
