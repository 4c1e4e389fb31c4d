// Stand-in for the game's math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float sin(double value) {
        // Exact sine here; the game's Mth reads a precomputed table, so its values differ
        // slightly.
        return (float) Math.sin(value);
    }

    public static float cos(double value) {
        // Also exact, unlike the game's table lookup.
        return (float) Math.cos(value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    /** The angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Interpolates between two angles the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
