package com.raltetix.fabric;

/** Delays the switch to air presentation for a few airborne ticks. */
public final class GroundAirTransition {
	private int airborneTicks;
	private boolean committed;

	/** Feeds one tick's state; returns whether the air transition is still being delayed. */
	public boolean delay(boolean airborne, double deltaMovementY, boolean collisionSupportsAir) {
		// Landing clears the commit, so the next airborne spell is delayed again.
		if (!airborne) {
			airborneTicks = 0;
			committed = false;
			return false;
		}
		// Commit at once on immediate air or upward motion, otherwise after five airborne ticks.
		if (collisionSupportsAir || deltaMovementY > 0.0 || airborneTicks >= 5) committed = true;
		// Counted after the check, so at most five airborne ticks are delayed. Once committed, it
		// stays so until grounded.
		airborneTicks++;
		return !committed;
	}
}
