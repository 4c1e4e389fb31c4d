package com.raltetix.universal.neoforge.fabric;

/**
 * Optional TACZ bridge. RalteTix does not depend on TACZ, so the gun
 * interface is resolved reflectively on first use.
 */
final class TaczCompat {
    /**
     * Resolution is attempted once, and a failed lookup stays null without a retry.
     */
    private static boolean resolved;
    private static Class<?> gunItem;

    private TaczCompat() {
    }

    static boolean isAvailable() {
        if (!resolved) {
            resolved = true;
            try {
                // Passing false looks the class up without running its static initialization.
                // LinkageError covers a class that is present but can't be loaded.
                gunItem = Class.forName(
                        "com.tacz.guns.api.item.IGun", false, TaczCompat.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return gunItem != null;
    }

    /**
     * This is always false when the interface is absent.
     */
    static boolean isGun(Object item) {
        return isAvailable() && gunItem.isInstance(item);
    }
}
