/*
 * Tracks, per thread, how deeply first-person rendering calls are nested, so
 * isFirstPersonRenderActive is true between matching begin and end calls.
 */
package com.raltetix.fabric;

public final class PunchyRenderCompat {
    private static final ThreadLocal<Integer> FIRST_PERSON_DEPTH = ThreadLocal.withInitial(() -> 0);

    private PunchyRenderCompat() {
    }

    public static void beginFirstPersonRender() {
        FIRST_PERSON_DEPTH.set(FIRST_PERSON_DEPTH.get() + 1);
    }

    public static void endFirstPersonRender() {
        int depth = FIRST_PERSON_DEPTH.get() - 1;
        // At zero or below, the value is removed, so an unmatched end call falls back to the
        // initial 0 rather than going negative.
        if (depth <= 0) {
            FIRST_PERSON_DEPTH.remove();
        } else {
            FIRST_PERSON_DEPTH.set(depth);
        }
    }

    public static boolean isFirstPersonRenderActive() {
        return FIRST_PERSON_DEPTH.get() > 0;
    }
}
