package com.raltetix.fabric;

import net.minecraft.util.Mth;

/**
 * Interpolation of the idle turn-in-place step that the movement pose modifier applies to the
 * legs: the step phase and direction between two ticks, and how far a leg is along its step.
 */
final class IdleTurnAnimation {
	private IdleTurnAnimation() {
	}

	/**
	 * The phase only grows while stepping, so it is interpolated straight between the two ticks.
	 */
	static double phase(double previousPhase, double phase, float partialTick) {
		return Mth.lerp((double) partialTick, previousPhase, phase);
	}

	/**
	 * Moves between -1 and 1 as the turn direction flips, passing through 0.
	 */
	static float direction(float previousDirection, float direction, float partialTick) {
		return Mth.lerp(partialTick, previousDirection, direction);
	}

	/**
	 * How far the leg is along its step: the step strength times the rise and fall of the half
	 * cycle. It is 0 with no turn direction.
	 */
	static float movement(double phase, float step, float direction) {
		return step * Math.abs(direction) * (float) Math.abs(Math.sin(phase));
	}
}
