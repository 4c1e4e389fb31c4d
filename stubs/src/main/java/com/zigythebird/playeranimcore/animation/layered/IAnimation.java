// Stand-in for the player animation library's animation layer: something that plays, advances
// one game tick at a time and writes its pose into the bones asked for.
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public interface IAnimation {
    boolean isActive();

    /** Advances this animation's own state by one game tick. */
    void tick();

    /** Writes this animation's pose for the bone into it, on top of the values it comes with. */
    void get3DTransform(PlayerAnimBone bone);
}
