// Stand-in for the player animation library's bone: one named part of the player model and the
// transform an animation gives it (position in model pixels, rotation in radians, scale, bend).
package com.zigythebird.playeranimcore.bones;

import org.joml.Vector3f;

public class PlayerAnimBone {
    private final String name;
    public final Vector3f position = new Vector3f();
    public final Vector3f rotation = new Vector3f();
    public final Vector3f scale = new Vector3f(1.0F, 1.0F, 1.0F);
    public float bend;

    /** A bone at rest: no offset, no rotation, scale 1, no bend. */
    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
