// Stand-in for the player animation library's controller: one layer of a player's animation. It
// plays one animation at a time (looked up by id in PlayerAnimResources) from a start tick, runs
// its modifiers over the pose in order, and keeps the player's bones by name.
package com.zigythebird.playeranim.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/**
 * Modifiers apply in list order: the first works right on the animation's pose, each later one
 * wraps the ones before it, so the last one applies last. addModifierBefore puts a modifier first,
 * addModifierLast puts it last.
 */
public class PlayerAnimationController implements IAnimation {
    /**
     * Asked every tick, before playback advances, what the controller should do: it may start an
     * animation through setter (an id that is not already playing starts at tick 0), and STOP
     * stops the controller; CONTINUE or null leaves it as it is.
     */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, AbstractClientPlayer player, Consumer<Identifier> setter);
    }

    public enum PlayState {
        CONTINUE,
        STOP
    }

    private final AbstractClientPlayer player;
    private final AnimationStateHandler handler;
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private final Map<String, AdvancedPlayerAnimBone> bones = new LinkedHashMap<>();
    private Animation currentAnimation;
    private boolean playing;
    /** Play time since the current animation started, in animation ticks (speed applied). */
    protected float tick;
    /** The animation tick the current animation started from. */
    protected float startAnimFrom;

    /** The current animation at the controller's play time, under the modifiers. */
    private final IAnimation playback = new IAnimation() {
        @Override
        public boolean isActive() {
            return PlayerAnimationController.this.isActive();
        }

        @Override
        public void tick() {
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            if (currentAnimation != null && bone != null) {
                currentAnimation.apply(bone, getAnimationTicks());
            }
        }
    };

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler handler) {
        this.player = player;
        this.handler = handler;
        for (String name : new String[] {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            this.bones.put(name, new AdvancedPlayerAnimBone(name));
        }
    }

    /** Adds a bone of that name with no parent bone, if the controller has none yet. */
    public void registerTopPlayerAnimBone(String name) {
        this.bones.putIfAbsent(name, new AdvancedPlayerAnimBone(name));
    }

    /** The controller's bone of that name set back to its rest pose, or null if it has none. */
    public AdvancedPlayerAnimBone getBone(String name) {
        AdvancedPlayerAnimBone bone = this.bones.get(name);
        if (bone != null) {
            bone.position.zero();
            bone.rotation.zero();
            bone.scale.set(1.0F, 1.0F, 1.0F);
            bone.bend = 0.0F;
            bone.setEnabled(true);
            bone.setPositionEnabled(true);
            bone.setRotEnabled(true);
        }
        return bone;
    }

    public void addModifierBefore(AbstractModifier modifier) {
        this.modifiers.addFirst(modifier);
        linkModifiers();
    }

    public void addModifierLast(AbstractModifier modifier) {
        this.modifiers.addLast(modifier);
        linkModifiers();
    }

    public void removeModifierIf(Predicate<? super AbstractModifier> filter) {
        this.modifiers.removeIf(filter);
        linkModifiers();
    }

    public List<AbstractModifier> getModifiers() {
        return Collections.unmodifiableList(this.modifiers);
    }

    private void linkModifiers() {
        IAnimation inner = this.playback;
        for (AbstractModifier modifier : this.modifiers) {
            modifier.setAnim(inner);
            inner = modifier;
        }
    }

    /** Nothing in this stand-in pauses a controller, so there is nothing to resume. */
    public void unpause() {
    }

    /**
     * Plays the animation from the given animation tick, at once (no fade). False, and nothing
     * changes, when no pack has that animation.
     */
    public boolean triggerAnimation(Identifier id, float startTick) {
        Animation animation = PlayerAnimResources.getAnimation(id);
        if (animation == null) {
            return false;
        }
        this.currentAnimation = animation;
        this.playing = true;
        this.tick = 0.0F;
        this.startAnimFrom = startTick;
        return true;
    }

    /**
     * Plays the animation from tick 0 with the fade: the fade replaces any fade modifier already
     * on the controller, goes first in the modifier list and starts from the pose playing now
     * (held at the tick it had reached), or from the bone as it comes in if nothing plays. False,
     * and nothing changes, when no pack has that animation.
     */
    public boolean replaceAnimationWithFade(AbstractFadeModifier fade, Identifier id) {
        Animation next = PlayerAnimResources.getAnimation(id);
        if (next == null) {
            return false;
        }
        if (isActive()) {
            Animation shown = this.currentAnimation;
            float shownTick = getAnimationTicks();
            fade.setBeginAnimation(new IAnimation() {
                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public void tick() {
                }

                @Override
                public void get3DTransform(PlayerAnimBone bone) {
                    shown.apply(bone, shownTick);
                }
            });
        } else {
            fade.setBeginAnimation(null);
        }
        this.modifiers.removeIf(AbstractFadeModifier.class::isInstance);
        this.modifiers.addFirst(fade);
        linkModifiers();
        return triggerAnimation(id, 0.0F);
    }

    /** The animation tick playing now: the start tick plus the play time, not wrapped. */
    public float getAnimationTicks() {
        return this.startAnimFrom + this.tick;
    }

    public Animation getCurrentAnimationInstance() {
        return this.currentAnimation;
    }

    @Override
    public boolean isActive() {
        return this.playing && this.currentAnimation != null;
    }

    public void stop() {
        this.playing = false;
        this.currentAnimation = null;
    }

    /** The product of the speeds of the speed modifiers on this controller. */
    private float speed() {
        float speed = 1.0F;
        for (AbstractModifier modifier : this.modifiers) {
            if (modifier instanceof SpeedModifier speedModifier) {
                speed *= speedModifier.speed;
            }
        }
        return speed;
    }

    /**
     * One game tick: asks the handler, ticks the modifiers (fades count game ticks), then
     * advances the play time by the speed. A clip that does not loop stops once the play time
     * reaches its length.
     */
    @Override
    public void tick() {
        if (this.handler != null) {
            PlayState state = this.handler.handle(this, this.player, id -> {
                if (!isActive() || !id.toString().equals(this.currentAnimation.name())) {
                    triggerAnimation(id, 0.0F);
                }
            });
            if (state == PlayState.STOP) {
                stop();
            }
        }
        for (AbstractModifier modifier : List.copyOf(this.modifiers)) {
            modifier.tick();
        }
        if (isActive()) {
            this.tick += speed();
            if (!this.currentAnimation.loop() && getAnimationTicks() >= this.currentAnimation.length()) {
                stop();
            }
        }
    }

    /** Writes the pose of this layer (animation, then the modifiers in order); nothing when stopped. */
    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        if (!isActive() || bone == null) {
            return;
        }
        (this.modifiers.isEmpty() ? this.playback : this.modifiers.getLast()).get3DTransform(bone);
    }
}
