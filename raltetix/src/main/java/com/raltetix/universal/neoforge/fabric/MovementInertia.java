/*
 * Pure float helpers for a movement inertia spring. targetWeight chooses how strongly movement
 * feeds the spring, and springVelocity advances a damped, clamped spring velocity.
 */
package com.raltetix.universal.neoforge.fabric;

/**
 * Movement-owned inertia model.
 */
public final class MovementInertia {
    public static final float MAX_HORIZONTAL_STEP = 0.65F;
    public static final float MAX_VERTICAL_STEP = 0.45F;

    private MovementInertia() {
    }

    public static float targetWeight(boolean motionInertiaEnabled,
                                     boolean sprintInertiaEnabled,
                                     float sprintInertiaStrength,
                                     float walkInertiaStrength,
                                     boolean sprinting,
                                     boolean locomotionActive,
                                     boolean airborne) {
        // Sprinting with motion inertia uses the sprint strength alone. Otherwise, with sprint
        // inertia enabled and moving or airborne, it uses sprint times walk strength, and it is 0
        // in every other case. Airborne multiplies by 2.5, and ground movement outside the sprint
        // case by 1.75. For example, strengths 0.8 and 0.5 while walking give 0.4 × 1.75 = 0.7.
        float enabledStrength = motionInertiaEnabled && sprinting
                ? sprintInertiaStrength
                : sprintInertiaEnabled && (locomotionActive || airborne)
                ? sprintInertiaStrength * walkInertiaStrength
                : 0.0F;
        return enabledStrength * (airborne
                ? 2.5F
                : locomotionActive && (!motionInertiaEnabled || !sprinting) ? 1.75F : 1.0F);
    }

    public static float springVelocity(float position,
                                       float velocity,
                                       float impulse,
                                       float stiffness,
                                       float damping,
                                       float maxDelta) {
        // Any non-finite input resets the velocity to 0. Stiffness, damping and maxDelta are not
        // checked.
        if (!Float.isFinite(position) || !Float.isFinite(velocity) || !Float.isFinite(impulse)) {
            return 0.0F;
        }
        // For example, position 1, velocity 0, impulse 0, stiffness 0.2 and damping 0.9 give
        // -0.18, which is then clamped to the range of plus or minus maxDelta.
        return Math.max(-maxDelta, Math.min(maxDelta, (velocity
                + impulse
                - position * stiffness) * damping));
    }
}
