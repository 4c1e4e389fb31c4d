/*
 * Pure helpers for pose motion: targetWeight picks how strongly movement drives the pose, and
 * springVelocity advances a damped spring pulling toward zero while clamping each step.
 */
package com.raltetix.fabric;

/**
 * Converts locomotion intent into a bounded, spring-damped pose velocity.
 */
public final class MovementInertia {
    public static final float MAX_HORIZONTAL_STEP = 0.65F;
    public static final float MAX_VERTICAL_STEP = 0.45F;

    private MovementInertia() {
    }

    public static float targetWeight(
            boolean runEnabled,
            boolean walkEnabled,
            float runStrength,
            float walkRelativeStrength,
            boolean runHeld,
            boolean walking,
            boolean waterborne) {
        // Held run with run enabled uses full strength; otherwise walking or swimming with walk
        // enabled scales it; otherwise 0. Water multiplies by 2.5, walking on land without run by
        // 1.75; runStrength 1, walkRelativeStrength 0.4, walking gives 0.4 * 1.75 = 0.7.
        float strength = runEnabled && runHeld ? runStrength
                : walkEnabled && (walking || waterborne) ? runStrength * walkRelativeStrength : 0.0F;
        float landWalking = walking && (!runEnabled || !runHeld) ? 1.75F : 1.0F;
        return strength * (waterborne ? 2.5F : landWalking);
    }

    public static float springVelocity(
            float value,
            float velocity,
            float impulse,
            float restoringForce,
            float damping,
            float maximumStep) {
        // Non-finite inputs reset the velocity to 0, so a NaN or infinity cannot carry into later
        // steps.
        if (!Float.isFinite(value) || !Float.isFinite(velocity) || !Float.isFinite(impulse)) {
            return 0.0F;
        }

        // value 1, velocity 0.2, impulse 0, restoringForce 0.3, damping 0.8 give (0.2 - 0.3) * 0.8
        // = -0.08, inside any step limit above 0.08.
        float next = (velocity + impulse - value * restoringForce) * damping;
        return Math.max(-maximumStep, Math.min(maximumStep, next));
    }
}
