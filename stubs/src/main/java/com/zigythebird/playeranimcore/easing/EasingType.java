// Stand-in for the player animation library's easing curves: map a progress of 0..1 to a weight
// of 0..1.
package com.zigythebird.playeranimcore.easing;

public enum EasingType {
    LINEAR,
    EASE_IN_OUT_SINE;

    /** Progress outside 0..1 is clamped first. */
    public float apply(float progress) {
        float t = Math.clamp(progress, 0.0F, 1.0F);
        return switch (this) {
            case LINEAR -> t;
            case EASE_IN_OUT_SINE -> (float) (1.0 - Math.cos(Math.PI * t)) / 2.0F;
        };
    }
}
