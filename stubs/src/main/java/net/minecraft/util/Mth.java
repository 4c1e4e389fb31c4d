// Stand-in for the game's math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float sin(double value) {
        return (float) Math.sin(value);
    }

    public static float cos(double value) {
        return (float) Math.cos(value);
    }
}
