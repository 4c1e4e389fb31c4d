// Stand-in for the player animation library's mirror modifier: while enabled, each bone takes the
// pose of its left/right counterpart mirrored across the body's middle plane (X offset, Y and Z
// rotation negated); middle bones are mirrored in place.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public class MirrorModifier extends AbstractModifier {
    public boolean enabled = true;

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        if (!this.enabled || bone == null) {
            super.get3DTransform(bone);
            return;
        }
        // The wrapped animation is asked for the counterpart bone, starting from the incoming
        // values seen from the other side, and its answer is mirrored back onto this bone.
        String counterpart = counterpart(bone.getName());
        PlayerAnimBone source = bone instanceof AdvancedPlayerAnimBone
                ? new AdvancedPlayerAnimBone(counterpart) : new PlayerAnimBone(counterpart);
        copyMirrored(bone, source);
        super.get3DTransform(source);
        copyMirrored(source, bone);
    }

    private static String counterpart(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        return name;
    }

    private static void copyMirrored(PlayerAnimBone from, PlayerAnimBone to) {
        to.position.set(-from.position.x, from.position.y, from.position.z);
        to.rotation.set(from.rotation.x, -from.rotation.y, -from.rotation.z);
        to.scale.set(from.scale);
        to.bend = from.bend;
        if (from instanceof AdvancedPlayerAnimBone advancedFrom && to instanceof AdvancedPlayerAnimBone advancedTo) {
            advancedTo.setEnabled(advancedFrom.isEnabled());
            advancedTo.setPositionEnabled(advancedFrom.isPositionEnabled());
            advancedTo.setRotEnabled(advancedFrom.isRotEnabled());
        }
    }
}
