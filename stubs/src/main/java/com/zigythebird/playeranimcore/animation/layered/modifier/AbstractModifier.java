// Stand-in for the player animation library's modifier: a layer that wraps another animation and
// changes its pose; by itself it passes the wrapped animation through.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public abstract class AbstractModifier implements IAnimation {
    /** The animation this modifier wraps; the controller sets it when its modifier list changes. */
    protected IAnimation anim;

    public void setAnim(IAnimation anim) {
        this.anim = anim;
    }

    @Override
    public boolean isActive() {
        return this.anim != null && this.anim.isActive();
    }

    /** A modifier's own per-tick state; this one has none. The controller ticks its playback. */
    @Override
    public void tick() {
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        if (this.anim != null && bone != null) {
            this.anim.get3DTransform(bone);
        }
    }
}
