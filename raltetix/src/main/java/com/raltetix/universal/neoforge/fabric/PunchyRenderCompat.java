/*
 * Wraps a per-thread counter: each begin adds one, each end subtracts one, and rendering counts as
 * active while the count stays above zero.
 */
package com.raltetix.universal.neoforge.fabric;

/**
 * Per-thread marker for whether first-person rendering is in progress,
 * counting nested begin/end calls.
 */
public final class PunchyRenderCompat {
    private static final ThreadLocal<Integer> FIRST_PERSON_DEPTH = ThreadLocal.withInitial(() -> 0);

    private PunchyRenderCompat() {}

    public static void beginFirstPersonRender() {
        FIRST_PERSON_DEPTH.set(FIRST_PERSON_DEPTH.get() + 1);
    }

    public static void endFirstPersonRender() {
        int depth = FIRST_PERSON_DEPTH.get() - 1;
        // Removing the value at zero or below returns the thread to the initial 0, so an unmatched
        // end cannot push the count negative.
        if (depth <= 0) FIRST_PERSON_DEPTH.remove();
        else FIRST_PERSON_DEPTH.set(depth);
    }

    public static boolean isFirstPersonRenderActive() {
        return FIRST_PERSON_DEPTH.get() > 0;
    }
}
