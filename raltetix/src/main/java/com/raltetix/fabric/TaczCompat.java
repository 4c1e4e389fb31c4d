package com.raltetix.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Looks up TACZ's gun interface lazily, without initializing it.
 */
@Environment(EnvType.CLIENT)
final class TaczCompat {
    private static boolean resolved;
    private static Class<?> gunItem;

    private TaczCompat() { }

    /**
     * The lookup runs once. Passing false to forName loads the interface without running its
     * static initialisers. A missing or unlinkable class is remembered as absent.
     */
    static boolean isAvailable() {
        if (!resolved) {
            resolved = true;
            try {
                gunItem = Class.forName("com.tacz.guns.api.item.IGun", false,
                        TaczCompat.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError ignored) {
                // TACZ is not installed; gunItem stays null.
            }
        }
        return gunItem != null;
    }

    /**
     * isAvailable runs first, so gunItem is non-null when isInstance is called.
     */
    static boolean isGun(Object item) {
        return isAvailable() && gunItem.isInstance(item);
    }
}
