// Stand-in for the game's rotation axes: a rotation about an axis as a JOML quaternion.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotateAxis(radians, new Vector3f(1.0F, 0.0F, 0.0F));
    Axis XN = radians -> new Quaternionf().rotateAxis(radians, new Vector3f(-1.0F, 0.0F, 0.0F));
    Axis YP = radians -> new Quaternionf().rotateAxis(radians, new Vector3f(0.0F, 1.0F, 0.0F));
    Axis YN = radians -> new Quaternionf().rotateAxis(radians, new Vector3f(0.0F, -1.0F, 0.0F));
    Axis ZP = radians -> new Quaternionf().rotateAxis(radians, new Vector3f(0.0F, 0.0F, 1.0F));
    Axis ZN = radians -> new Quaternionf().rotateAxis(radians, new Vector3f(0.0F, 0.0F, -1.0F));

    /**
     * Unlike the game's Axis, this stub has no static of(Vector3f) for a rotation about any other
     * axis.
     */
    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
