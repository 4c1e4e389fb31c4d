/*
 * Drives client-side player movement animation through the player-animation library. It picks
 * movement, swim, jump and idle clips, triggers them on a PlayerAnimationController with a
 * phase-matched start tick and a per-transition pose-blend duration, and scales playback speed to
 * horizontal speed. Per-player state lives in two static maps keyed by entity id; the public
 * render queries read MOVEMENT and fall back to zero or vanilla values when a player has no entry.
 * prepareRenderFrame stores the partial tick that playerAnimationLayerWeight later interpolates
 * with, so it has to run first in a frame.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTix;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class RalteTixAnimations {
    /**
     * Clip ids resolved through PlayerAnimResources. The family checks below compare clips to
     * these fields with equals, so a clip only counts as run, walk or swim if it is listed here.
     */
    private static ResourceLocation NEUTRAL = id("neutral");
    private static ResourceLocation WALK = id("walk");
    private static ResourceLocation WALK_BACK = id("walk_back");
    private static ResourceLocation WALK_LEFT = id("walk_left");
    private static ResourceLocation WALK_RIGHT = id("walk_right");
    private static ResourceLocation RUN = id("run");
    private static ResourceLocation RUN_2 = id("run2");
    private static ResourceLocation IDLE = id("idle");
    private static ResourceLocation JUMP = id("jump");
    private static ResourceLocation SWIM_FORWARD = id("swin_forward");
    private static ResourceLocation SWIM_BACK = id("swin_backward");
    private static ResourceLocation SWIM_LEFT = id("swin_left");
    private static ResourceLocation SWIM_RIGHT = id("swin_right");
    private static ResourceLocation SWIM_SPRINT = id("sprint");
    private static ResourceLocation FLOAT = id("float");
    private static ResourceLocation FLOAT_UP = id("float_up");

    /**
     * Only its keys are read here: any entry makes the body-rotation override weight 1.0 for that
     * player.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Per-player movement state keyed by entity id; most queries below return a neutral value when
     * a player has no entry.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Eight movement directions plus NONE. Diagonals reuse the forward or back clip and add a ±45
     * degree root yaw, so FRONT_LEFT plays WALK turned by -45. NONE carries a null clip, which
     * replaceMovement maps to NEUTRAL.
     */
    private enum MovementDirection {
        NONE(null, 0.0F),
        FORWARD(WALK, 0.0F),
        FRONT_LEFT(WALK, -45.0F),
        LEFT(WALK_LEFT, 0.0F),
        BACK_LEFT(WALK_BACK, 45.0F),
        BACK(WALK_BACK, 0.0F),
        BACK_RIGHT(WALK_BACK, -45.0F),
        RIGHT(WALK_RIGHT, 0.0F),
        FRONT_RIGHT(WALK, 45.0F);

        private final ResourceLocation animation;
        private final float rootYaw;

        MovementDirection(ResourceLocation animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    /**
     * heldItemMask yields one of these. FULL turns off root yaw, landing compression,
     * body-rotation override and playerAnimationsEnabled.
     */
    private enum AnimationMask { NONE, HEAD_AND_HANDS, FULL }

    /**
     * RUN_2 is picked only for the STYLE_2 run style; any other style plays RUN.
     */
    private static ResourceLocation selectedRunAnimation() {
        return RalteTixClientConfig.runStyle() == RalteTixClientConfig.RunStyle.STYLE_2
                ? RUN_2 : RUN;
    }

    private static boolean isRunAnimation(ResourceLocation animation) {
        return RUN.equals(animation) || RUN_2.equals(animation);
    }

    private static boolean isWalkAnimation(ResourceLocation animation) {
        return WALK.equals(animation) || WALK_BACK.equals(animation)
                || WALK_LEFT.equals(animation) || WALK_RIGHT.equals(animation);
    }

    /**
     * Movement input is required. While sneaking, the player must also really move faster than
     * 0.0015 per tick, so sneaking input with a speed of 0.001 does not count as ground movement.
     */
    static boolean localGroundMovementActive(
            boolean movementInput,
            boolean sneaking,
            double actualHorizontalSpeed
    ) {
        return movementInput
                && (!sneaking
                || actualHorizontalSpeed > 0.0015D);
    }

    /**
     * There are no diagonal swim clips, so diagonals fall back to the forward or back swim clip,
     * and NONE floats.
     */
    private static ResourceLocation swimAnimation(MovementDirection direction) {
        return switch (direction) {
            case NONE -> FLOAT;
            case FORWARD, FRONT_LEFT, FRONT_RIGHT -> SWIM_FORWARD;
            case LEFT -> SWIM_LEFT;
            case BACK_LEFT, BACK, BACK_RIGHT -> SWIM_BACK;
            case RIGHT -> SWIM_RIGHT;
        };
    }

    /**
     * Null or IDLE on either side never counts as the same family. Swim clips match only swim
     * clips, and the rest match when both are air or both are ground. For example WALK to RUN
     * gives true, RUN to JUMP gives false, FLOAT to JUMP gives false.
     */
    private static boolean sameAnimationFamily(ResourceLocation current, ResourceLocation next) {
        if (current == null || next == null || IDLE.equals(current) || IDLE.equals(next)) {
            return false;
        }

        boolean currentAir = isAirAnimation(current);
        boolean nextAir = isAirAnimation(next);
        boolean currentSwim = isSwimAnimation(current);
        boolean nextSwim = isSwimAnimation(next);
        if (currentSwim || nextSwim) {
            return currentSwim && nextSwim;
        }
        return currentAir == nextAir;
    }

    /**
     * JUMP, or any clip whose path begins with "jump_", counts as airborne.
     */
    private static boolean isAirAnimation(ResourceLocation animation) {
        return JUMP.equals(animation)
                || (animation != null && animation.getPath().startsWith("jump_"));
    }

    private static boolean isSwimAnimation(ResourceLocation animation) {
        return FLOAT.equals(animation) || FLOAT_UP.equals(animation)
                || SWIM_SPRINT.equals(animation) || SWIM_FORWARD.equals(animation)
                || SWIM_BACK.equals(animation) || SWIM_LEFT.equals(animation)
                || SWIM_RIGHT.equals(animation);
    }

    /**
     * Wraps the tick into [0, length) and moves it forward to the next of two fixed phase points,
     * 5.8 or 11.6. With length 20: tick 23 wraps to 3 and becomes 5.8, tick 27 wraps to 7 and
     * becomes 11.6, tick 33 wraps to 13 and stays 13. A non-positive length returns the input,
     * which avoids a modulo by zero.
     */
    static float runJumpStartTick(float animationTicks, float length) {
        if (length <= 0.0F) {
            return animationTicks;
        }

        float wrapped = animationTicks % length;
        if (wrapped < 0.0F) {
            wrapped += length;
        }
        if (wrapped < 5.8F) {
            return 5.8F;
        }
        if (wrapped < 11.6F) {
            return 11.6F;
        }
        return wrapped;
    }

    /**
     * While more than 0.0001 ticks remain, the speed is the remainder capped at 1.5: 4.2 remaining
     * gives 1.5, 0.8 gives 0.8. After that the given airborne speed is used.
     */
    static float runJumpAdvanceSpeed(float remainingTicks, float airborneSpeed) {
        return remainingTicks > 0.0001F
                ? Math.min(1.5F, remainingTicks)
                : airborneSpeed;
    }

    /**
     * Fast-forwards a held run clip to the next phase point when a jump starts. Not holding run,
     * or having no clip with a positive length, clears the remainder and leaves the speed
     * unchanged.
     */
    private static void updateRunJumpAdvance(
            PlayerAnimationController controller,
            MovementState state,
            boolean starting,
            boolean holdingRun
    ) {
        Animation current = controller.getCurrentAnimationInstance();
        if (!holdingRun || current == null || current.length() <= 0.0F) {
            state.runJumpAdvanceRemaining = 0.0F;
            return;
        }

        float length = current.length();
        float phaseTick = controller.getAnimationTicks() % length;
        if (phaseTick < 0.0F) {
            phaseTick += length;
        }

        // On the starting call the remainder is the gap to the phase point: phase 3 gives 5.8 - 3
        // = 2.8 ticks.
        if (starting) {
            state.runJumpAdvanceRemaining = Math.max(
                    0.0F,
                    runJumpStartTick(phaseTick, length) - phaseTick
            );
        } else if (state.runJumpAdvanceRemaining > 0.0F) {
            // Ticks played since the previous call. A wrap past the clip end makes this negative,
            // so one length is added back: length 20, previous 18, now 1 gives -17 + 20 = 3.
            float elapsed = phaseTick - state.runJumpAdvancePreviousTick;
            if (elapsed < 0.0F) {
                elapsed += length;
            }
            state.runJumpAdvanceRemaining = Math.max(0.0F, state.runJumpAdvanceRemaining - elapsed);
        }
        state.runJumpAdvancePreviousTick = phaseTick;

        // Once the remainder reaches zero, the current playbackSpeed is passed in as the airborne
        // speed, so the last value stays.
        state.playbackSpeed = runJumpAdvanceSpeed(
                state.runJumpAdvanceRemaining,
                state.playbackSpeed
        );
        if (state.speedModifier != null) {
            state.speedModifier.speed = state.playbackSpeed;
        }
    }

    /**
     * Returns the current clip's phase as a fraction in [0, 1), or -1 when syncing is off or there
     * is no clip with a positive length. replaceMovement reads -1 as "start at tick 0". The double
     * modulo also maps negative ticks: -5 with length 20 gives 15, so 0.75.
     */
    private static float normalizedMovementPhase(
            PlayerAnimationController controller,
            boolean synchronize
    ) {
        if (!synchronize) {
            return -1.0F;
        }

        Animation current = controller.getCurrentAnimationInstance();
        if (current == null || current.length() <= 0.0F) {
            return -1.0F;
        }

        float length = current.length();
        float ticks = controller.getAnimationTicks();
        float wrapped = ((ticks % length) + length) % length;
        return wrapped / length;
    }

    /**
     * Switches the movement clip. A clip that cannot be found is logged and the controller is left
     * as it was. Otherwise the displayed pose is captured first, so the blend can start from what
     * was on screen rather than from the new clip.
     */
    private static void replaceMovement(
            PlayerAnimationController controller,
            ResourceLocation wanted,
            float normalizedPhase
    ) {
        ResourceLocation next = wanted == null ? NEUTRAL : wanted;
        Animation target = PlayerAnimResources.getAnimation(next);
        if (target == null) {
            RalteTix.LOGGER.warn("PAL movement animation {} was not found", next);
            return;
        }

        MovementPoseBlendModifier blend = movementBlend(controller);
        if (blend != null) {
            blend.captureDisplayedPose(IDLE.equals(next));
        }

        // Blend timing is stored only when a pose-blend modifier exists and its player has
        // movement state.
        MovementState state = blend == null
                ? null
                : MOVEMENT.get(blend.player.getId());
        if (state != null) {
            boolean currentAir = isAirAnimation(state.animation);
            boolean nextAir = isAirAnimation(next);
            boolean swimTransition = isSwimAnimation(state.animation)
                    || isSwimAnimation(next);
            boolean optimizedRunJump = isRunAnimation(state.animation)
                    && nextAir
                    && state.runJumpTransitionPending;
            // Durations in ticks: any swim change 15, a pending run-to-jump 7, landing 8, take-off
            // 2 (6 when passive), otherwise 4 into IDLE and 6 elsewhere. Leaving a run adds 1 and
            // every switch adds 1. RUN to JUMP with a jump pending gives 7 + 1 + 1 = 9; without
            // one it gives 2 + 1 + 1 = 4; WALK to IDLE gives 4 + 1 = 5.
            if (swimTransition) {
                state.poseBlendDurationTicks = 15;
            } else if (optimizedRunJump) {
                state.poseBlendDurationTicks = 7;
            } else if (currentAir && !nextAir) {
                state.poseBlendDurationTicks = 8;
            } else if (!currentAir && nextAir) {
                state.poseBlendDurationTicks = state.passiveGroundAirTransition ? 6 : 2;
            } else {
                state.poseBlendDurationTicks = IDLE.equals(next) ? 4 : 6;
            }
            if (isRunAnimation(state.animation) && !isRunAnimation(next)) {
                state.poseBlendDurationTicks += 1;
            }
            ++state.poseBlendDurationTicks;
            state.poseBlendTicks = 0;
            // The pending flag is used up by one optimized jump, so later air switches use the
            // normal durations.
            if (optimizedRunJump) {
                state.runJumpTransitionPending = false;
            }
        }
        // Removes any fade modifiers still on the controller before the trigger, so an earlier
        // fade does not carry into the new clip.
        controller.removeModifierIf(modifier -> modifier instanceof AbstractFadeModifier);
        // Maps the saved phase onto the new clip: phase 0.75 on a 16-tick clip starts at tick 12.
        float startTick = normalizedPhase >= 0.0F && target.length() > 0.0F
                ? normalizedPhase * target.length()
                : 0.0F;
        controller.triggerAnimation(next, startTick);
    }

    /**
     * Returns the first MovementPoseBlendModifier on the controller, or null when none is
     * attached.
     */
    private static MovementPoseBlendModifier movementBlend(
            PlayerAnimationController controller
    ) {
        for (AbstractModifier modifier : controller.getModifiers()) {
            if (modifier instanceof MovementPoseBlendModifier blend) {
                return blend;
            }
        }
        return null;
    }

    /**
     * Returns the first AttackChainBlendModifier on the controller, or null when none is attached.
     */
    private static AttackChainBlendModifier attackChainBlend(
            PlayerAnimationController controller
    ) {
        for (AbstractModifier modifier : controller.getModifiers()) {
            if (modifier instanceof AttackChainBlendModifier blend) {
                return blend;
            }
        }
        return null;
    }

    /**
     * The reference speed is 0.156 per tick for run clips and 0.12 for others. Within ±12% of it
     * the clip plays at 1.0; otherwise the ratio is clamped to 0.35 at the low end. Walk at 0.06
     * gives 0.5, run at 0.5 gives 3.2 clamped to 2.5, walk on ice at 0.2 gives 1.67 capped at 1.0.
     * Null, IDLE and air clips always play at 1.0.
     */
    private static float movementPlaybackSpeed(
            double horizontalSpeed,
            ResourceLocation animation,
            boolean walkingOnIce
    ) {
        if (animation == null || IDLE.equals(animation) || isAirAnimation(animation)) {
            return 1.0F;
        }

        float normal = isRunAnimation(animation) ? 0.156F : 0.12F;
        float ratio = (float)horizontalSpeed / normal;
        if (ratio >= 0.88F && ratio <= 1.12F) {
            return 1.0F;
        }

        float maximum = walkingOnIce && isWalkAnimation(animation)
                ? 1.0F
                : 2.5F;
        return Mth.clamp(ratio, 0.35F, maximum);
    }

    /**
     * Interpolates the stored movement yaw between ticks. It is zero in the inventory preview,
     * under a FULL mask, or without state, so the model then keeps its plain facing.
     */
    public static float movementRootYaw(AbstractClientPlayer player, float partialTick) {
        if (isInventoryPlayerPreview()
                || heldItemMask(player) == AnimationMask.FULL) {
            return 0.0F;
        }

        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) {
            return 0.0F;
        }

        return Mth.lerp(partialTick, state.previousYaw, state.yaw);
    }

    /**
     * True while the survival or creative inventory screen is open.
     */
    public static boolean isInventoryPlayerPreview() {
        Screen screen = Minecraft.getInstance().screen;
        return screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen;
    }

    /**
     * Uses the cached emote flag when state exists and asks the emote compat directly otherwise.
     * Other players are animated only when the config allows it.
     */
    public static boolean playerAnimationsEnabled(AbstractClientPlayer player) {
        MovementState state = MOVEMENT.get(player.getId());
        boolean emotePlaying = state != null
                ? state.emotePlaying
                : EmotecraftCompat.isPlayingEmote(player);
        return !emotePlaying
                && heldItemMask(player) != AnimationMask.FULL
                && !BetterCombatCompat.isAnimationActive(player)
                && !TakeASeatCompat.isSitting(player)
                && !ParCoolCompat.isAnimationActive(player)
                && (player instanceof LocalPlayer
                || RalteTixClientConfig.animateOtherPlayers());
    }

    /**
     * The first call snaps the weight to its target with no fade. Later calls keep the previous
     * value so rendering can interpolate between ticks.
     */
    private static void tickParCoolBlend(AbstractClientPlayer player, MovementState state) {
        boolean active = ParCoolCompat.isAnimationActive(player);
        if (!state.parCoolBlendInitialized) {
            state.parCoolBlendWeight = active ? 0.0F : 1.0F;
            state.previousParCoolBlendWeight = state.parCoolBlendWeight;
            state.parCoolBlendInitialized = true;
            return;
        }

        state.previousParCoolBlendWeight = state.parCoolBlendWeight;
        state.parCoolBlendWeight = parCoolBlendWeightStep(state.parCoolBlendWeight, active);
    }

    /**
     * Moves toward 0 over 8 ticks while ParCool is active and toward 1 over 6 ticks otherwise:
     * from 1.0 while active the next value is 0.875. It never overshoots the target.
     */
    static float parCoolBlendWeightStep(float current, boolean parCoolActive) {
        float target = parCoolActive ? 0.0F : 1.0F;
        float step = 1.0F / (parCoolActive ? 8 : 6);
        if (current < target) {
            return Math.min(target, current + step);
        }
        if (current > target) {
            return Math.max(target, current - step);
        }
        return target;
    }

    /**
     * Zero while an emote, a BetterCombat animation or sitting takes over, or for other players
     * when they are not animated. Otherwise the ParCool weight is interpolated with the partial
     * tick stored by prepareRenderFrame and eased, falling back to a hard 0 or 1 before that
     * weight exists.
     */
    private static float playerAnimationLayerWeight(AbstractClientPlayer player) {
        MovementState state = MOVEMENT.get(player.getId());
        boolean emotePlaying = state != null
                ? state.emotePlaying
                : EmotecraftCompat.isPlayingEmote(player);
        if (emotePlaying
                || BetterCombatCompat.isAnimationActive(player)
                || TakeASeatCompat.isSitting(player)
                || (!(player instanceof LocalPlayer)
                && !RalteTixClientConfig.animateOtherPlayers())) {
            return 0.0F;
        }

        if (state != null && state.parCoolBlendInitialized) {
            float weight = Mth.lerp(
                    state.renderPartialTick,
                    state.previousParCoolBlendWeight,
                    state.parCoolBlendWeight
            );
            return sineEase(Mth.clamp(weight, 0.0F, 1.0F));
        }
        return ParCoolCompat.isAnimationActive(player) ? 0.0F : 1.0F;
    }

    /**
     * Stores this frame's partial tick for the layer weight; without state there is nothing to
     * store.
     */
    public static void prepareRenderFrame(AbstractClientPlayer player, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state != null) {
            state.renderPartialTick = partialTick;
        }
    }

    /**
     * Compression is amplitude times the configured spring strength times the envelope. It is zero
     * under a FULL mask, without state, with a non-positive amplitude, or after 10 landing ticks.
     */
    public static float landingCompressionPixels(
            AbstractClientPlayer player,
            float partialTick
    ) {
        if (heldItemMask(player) == AnimationMask.FULL) {
            return 0.0F;
        }
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null || state.landingAmplitude <= 0.0F || state.landingTicks > 10) {
            return 0.0F;
        }
        return state.landingAmplitude
                * RalteTixClientConfig.landingSpringStrength()
                * landingSpringEnvelope(state.landingTicks, partialTick);
    }

    /**
     * Half a sine wave over landing ticks 1 to 10, smoothed with the partial tick. Tick 5 at
     * partial 0.5 gives progress 0.45 and about 0.988. The curve is 0 at tick 1, partial 0, and
     * back near 0 at tick 10, partial 1.
     */
    static float landingSpringEnvelope(int landingTicks, float partialTick) {
        if (landingTicks < 1 || landingTicks > 10) {
            return 0.0F;
        }

        float progress = Mth.clamp((landingTicks - 1.0F + partialTick) / 10.0F, 0.0F, 1.0F);
        return (float)Math.sin(Math.PI * progress);
    }

    /**
     * True while an attack entry exists or the movement override weight is above 0.001, unless a
     * FULL mask is active.
     */
    public static boolean overridesVanillaBodyRotation(AbstractClientPlayer player) {
        if (heldItemMask(player) == AnimationMask.FULL) {
            return false;
        }

        MovementState movement = MOVEMENT.get(player.getId());
        return ACTIVE.containsKey(player.getId())
                || (movement != null && movement.bodyOverrideWeight > 0.001F);
    }

    /**
     * An active attack forces full override. Otherwise the movement weight is interpolated between
     * ticks and clamped to [0, 1].
     */
    public static float bodyRotationOverrideWeight(
            AbstractClientPlayer player,
            float partialTick
    ) {
        if (heldItemMask(player) == AnimationMask.FULL) {
            return 0.0F;
        }
        if (ACTIVE.containsKey(player.getId())) {
            return 1.0F;
        }

        MovementState movement = MOVEMENT.get(player.getId());
        if (movement == null) {
            return 0.0F;
        }

        return Mth.clamp(
                Mth.lerp(
                        partialTick,
                        movement.previousBodyOverrideWeight,
                        movement.bodyOverrideWeight
                ),
                0.0F,
                1.0F
        );
    }

    /**
     * The complement of the override weight, so vanilla walk posing and the override always add up
     * to 1.
     */
    public static float vanillaWalkPoseWeight(
            AbstractClientPlayer player,
            float partialTick
    ) {
        return 1.0F - bodyRotationOverrideWeight(player, partialTick);
    }

    /**
     * The local player follows its own yaw and other players follow head yaw. rotLerp takes the
     * short way across ±180.
     */
    public static float viewYaw(AbstractClientPlayer player, float partialTick) {
        return player instanceof LocalPlayer
                ? Mth.rotLerp(partialTick, player.yRotO, player.getYRot())
                : Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
    }

    /**
     * Uses the stored relative head yaw when it exists. Otherwise it takes the smoothed view yaw,
     * or the raw view yaw, minus the renderer body yaw, wrapped and clamped to ±85. wrapDegrees
     * makes a smoothed move from 170 to -170 go 20 degrees rather than 340.
     */
    public static float viewFacingHeadYaw(AbstractClientPlayer player, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state != null && state.relativeHeadYawInitialized) {
            return Mth.lerp(
                    partialTick,
                    state.previousRelativeHeadYaw,
                    state.relativeHeadYaw
            );
        }

        float delayedViewYaw = state != null && state.smoothedHeadInitialized
                ? state.previousSmoothedViewYaw + Mth.wrapDegrees(
                state.smoothedViewYaw - state.previousSmoothedViewYaw
        ) * partialTick
                : viewYaw(player, partialTick);
        return Mth.clamp(
                Mth.wrapDegrees(delayedViewYaw - effectiveRendererBodyYaw(player, partialTick)),
                -85.0F,
                85.0F
        );
    }

    /**
     * Smoothed pitch when smoothing has started, otherwise the player's interpolated pitch.
     */
    public static float viewFacingHeadPitch(
            AbstractClientPlayer player,
            float partialTick
    ) {
        MovementState state = MOVEMENT.get(player.getId());
        return state != null && state.smoothedHeadInitialized
                ? Mth.lerp(
                partialTick,
                state.previousSmoothedViewPitch,
                state.smoothedViewPitch
        )
                : Mth.lerp(partialTick, player.xRotO, player.getXRot());
    }

    /**
     * Adds a small view-following tilt to the body, arms and, unless head compatibility is on, the
     * head. The yaw part is zero during IDLE. The rotations are added to what the parts already
     * hold, so this has to run after the pose is written. Offsets under 0.01 degrees are skipped.
     */
    public static void applyUpperBodyViewFollow(
            AbstractClientPlayer player,
            ModelPart body,
            ModelPart head,
            ModelPart leftArm,
            ModelPart rightArm,
            float partialTick
    ) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) {
            return;
        }

        float pitchDegrees = upperBodyPitchDegrees(
                viewFacingHeadPitch(player, partialTick)
        );
        float yawDegrees = IDLE.equals(state.animation)
                ? 0.0F
                : upperBodyYawDegrees(
                viewFacingHeadYaw(player, partialTick),
                0.0F,
                Mth.lerp(partialTick, state.previousUpperBodyTurnYaw, state.upperBodyTurnYaw)
        );
        if (Math.abs(pitchDegrees) < 0.01F && Math.abs(yawDegrees) < 0.01F) {
            return;
        }

        float pitch = (float)Math.toRadians(pitchDegrees);
        float yaw = (float)Math.toRadians(yawDegrees);
        applyUpperBodyRotation(body, pitch, yaw);
        if (!RalteTixClientConfig.palHeadCompatibility()) {
            applyUpperBodyRotation(head, pitch, yaw);
        }
        applyUpperBodyRotation(leftArm, pitch, yaw);
        applyUpperBodyRotation(rightArm, pitch, yaw);
    }

    /**
     * 12% of view pitch, clamped to [-6, 8]: looking at 90 gives 10.8, so 8; looking at -30 gives
     * -3.6.
     */
    static float upperBodyPitchDegrees(float viewPitchDegrees) {
        return Mth.clamp(viewPitchDegrees * 0.12F, -6.0F, 8.0F);
    }

    /**
     * 12% of the relative view yaw, clamped to ±10, plus the idle and turn yaw, with the total
     * clamped to ±45. Relative 85 gives 10.2, so 10; adding a turn of 40 gives 50, so 45.
     */
    static float upperBodyYawDegrees(
            float relativeViewYawDegrees,
            float idleYawDegrees,
            float turnYawDegrees
    ) {
        float viewFollow = Mth.clamp(
                relativeViewYawDegrees * 0.12F,
                -10.0F,
                10.0F
        );
        return Mth.clamp(
                idleYawDegrees + viewFollow + turnYawDegrees,
                -45.0F,
                45.0F
        );
    }

    /**
     * Angles are in radians and are added to the part's current rotation rather than replacing it.
     */
    private static void applyUpperBodyRotation(
            ModelPart part,
            float pitch,
            float yaw
    ) {
        part.xRot += pitch;
        part.yRot += yaw;
    }
}
