// Stand-in for the player animation library's fade modifier: over its length in game ticks it
// blends from the pose that was showing when it began (the earlier animation, held at the tick it
// had reached, or the bone as it came in when nothing played) to the pose of the animations it
// wraps, weighted by its easing.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import java.util.Locale;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.easing.EasingType;

public abstract class AbstractFadeModifier extends AbstractModifier {
    private final int length;
    private final EasingType easing;
    private int elapsed;
    private IAnimation beginAnimation;

    protected AbstractFadeModifier(int length, EasingType easing) {
        this.length = length;
        this.easing = easing;
    }

    /** A fade of the given number of ticks into the new animation. */
    public static AbstractFadeModifier standardFadeIn(int length, EasingType easing) {
        return new AbstractFadeModifier(length, easing) {
        };
    }

    /** The pose to fade from; null fades from the bone as it comes in. Set by the controller. */
    public void setBeginAnimation(IAnimation beginAnimation) {
        this.beginAnimation = beginAnimation;
    }

    @Override
    public void tick() {
        if (this.elapsed < this.length) {
            this.elapsed++;
        }
    }

    /** The new animation's weight now: 0 when the fade begins, 1 once its ticks have passed. */
    private float weight() {
        return this.length <= 0 ? 1.0F : this.easing.apply((float) this.elapsed / this.length);
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        float weight = weight();
        if (bone == null || weight >= 1.0F) {
            super.get3DTransform(bone);
            return;
        }
        PlayerAnimBone from = new PlayerAnimBone(bone.getName());
        from.position.set(bone.position);
        from.rotation.set(bone.rotation);
        from.scale.set(bone.scale);
        from.bend = bone.bend;
        if (this.beginAnimation != null) {
            this.beginAnimation.get3DTransform(from);
        }
        super.get3DTransform(bone);
        from.position.lerp(bone.position, weight, bone.position);
        from.rotation.lerp(bone.rotation, weight, bone.rotation);
        from.scale.lerp(bone.scale, weight, bone.scale);
        bone.bend = from.bend + (bone.bend - from.bend) * weight;
    }

    @Override
    public String toString() {
        return "fade " + this.elapsed + "/" + this.length + " " + this.easing.name().toLowerCase(Locale.ROOT);
    }
}
