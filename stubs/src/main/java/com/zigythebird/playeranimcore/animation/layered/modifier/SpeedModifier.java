// Stand-in for the player animation library's speed modifier: the controller it sits on advances
// its play time by this factor each tick (0 holds the clip still); the pose passes through.
package com.zigythebird.playeranimcore.animation.layered.modifier;

public class SpeedModifier extends AbstractModifier {
    public float speed;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }
}
