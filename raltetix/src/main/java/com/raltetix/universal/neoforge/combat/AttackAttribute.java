package com.raltetix.universal.neoforge.combat;

import java.util.Locale;

/** Physical damage profile of an attack. */
public enum AttackAttribute {
    BLUNT,
    PIERCE,
    SLASH;

    /**
     * Lower-case constant name: SLASH becomes "slash". Renaming a constant changes the serialized
     * form.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
