package com.raltetix.universal.neoforge.fabric;

/** Delays the switch to airborne for a few ticks unless the player is clearly leaving the ground. */
public final class GroundAirTransition {
    private int airborneTicks;
    private boolean committed;

    /// Returns true while the airborne state should still be held back. Rising, `immediateAir` or
    /// five airborne ticks commit to the air state until the player is grounded again.
    public boolean delay(boolean reportedAirborne, double deltaY, boolean immediateAir) {
        if (!reportedAirborne) {
            airborneTicks = 0;
            committed = false;
            return false;
        }
        // Checked before the increment: without rising, five airborne calls are held back and the
        // sixth commits. Once committed, the state stays committed until grounded.
        if (immediateAir || deltaY > 0.0 || airborneTicks >= 5) committed = true;
        airborneTicks += 1;
        return !committed;
    }
}
