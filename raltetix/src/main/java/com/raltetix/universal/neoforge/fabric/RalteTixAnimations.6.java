/*
 * Drives the client-side player pose animations from per-player state kept in maps keyed by entity
 * id. Update helpers advance that state on each call: they smooth head yaw and pitch, settle idle
 * body and leg yaw, and ease the body along minecart rails. Render-time queries read it back with
 * partial-tick interpolation. Movement input is reduced to one of eight directions and mapped to
 * walk, jump or swim clip identifiers, and replaceMovement swaps the chosen clip into a
 * PlayerAnimationController, setting a pose blend duration on the shared state as it does so.
 * Further queries decide whether other layers or the inventory preview take over from these
 * animations.
 */
package com.raltetix.universal.neoforge.fabric;
import com.raltetix.universal.neoforge.RalteTix;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

public final class RalteTixAnimations {

    // Per-tick fraction of the remaining head rotation that the smoothed head catches up.
    private static final float HEAD_ROTATION_FOLLOW = 1.0F - (float) Math.exp(-0.5);
    /**
     * The idle variant catches up 1 - e^-0.25, about 22% of the remaining angle per update,
     * against about 39% for the normal one. With 20 degrees left, the head moves about 4.4 degrees
     * while idle and 7.9 otherwise.
     */
    private static final float IDLE_HEAD_ROTATION_FOLLOW = 1.0F - (float) Math.exp(-0.25);

    /**
     * Keyed by entity id. The mere presence of an entry counts as an upper-body animation in
     * hasUpperBodyAnimation.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Per-player movement state keyed by entity id. A player with no entry reads as inactive in
     * isAmbientIdleActive and as zero root yaw in movementRootYaw.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * replaceMovement falls back to this clip when asked for null, and hasUpperBodyAnimation does
     * not count an action animation equal to it.
     */
    private static Identifier NEUTRAL = id("neutral");

    /**
     * isAirAnimation matches the directional jump clips by the "jump_" prefix of their paths, so
     * new airborne clips must keep that prefix.
     */
    private static Identifier WALK = id("walk");
    private static Identifier WALK_BACK = id("walk_back");
    private static Identifier WALK_LEFT = id("walk_left");
    private static Identifier WALK_RIGHT = id("walk_right");
    private static Identifier RUN = id("run");
    private static Identifier RUN_2 = id("run2");
    private static Identifier IDLE = id("idle");
    private static Identifier JUMP = id("jump");
    private static Identifier JUMP_FRONT = id("jump_front");
    private static Identifier JUMP_LEFT = id("jump_left");
    private static Identifier JUMP_RIGHT = id("jump_right");
    private static Identifier JUMP_BACK = id("jump_back");
    private static Identifier JUMP_UP = id("jump_up");
    private static Identifier JUMP_DOWN = id("jump_down");
    private static Identifier JUMP_FRONT_DOWN = id("jump_front_down");
    private static Identifier JUMP_LEFT_DOWN = id("jump_left_down");
    private static Identifier JUMP_RIGHT_DOWN = id("jump_right_down");
    private static Identifier JUMP_BACK_DOWN = id("jump_back_down");
    private static Identifier EAT = id("eat");
    private static Identifier DRINK = id("drink");
    private static Identifier DRAW_SWORD = id("draw_sword");
    private static Identifier DRAW_SWORD_2 = id("draw_sword2");
    private static Identifier DRAW_TOOL = id("draw_tool");
    private static Identifier DRAW_TOOL_2 = id("draw_tool2");
    private static Identifier DRAW_BOW = id("draw_bow");
    private static Identifier DRAW_TRIDENT = id("draw_trident");
    private static Identifier SWIM_FORWARD = id("swin_forward");
    private static Identifier SWIM_BACK = id("swin_backward");
    private static Identifier SWIM_LEFT = id("swin_left");
    private static Identifier SWIM_RIGHT = id("swin_right");
    private static Identifier SWIM_SPRINT = id("sprint");
    private static Identifier FLOAT = id("float");
    private static Identifier FLOAT_UP = id("float_up");

    /**
     * Eight movement sectors plus NONE, which has no clip. Diagonals reuse a straight clip turned
     * by a root yaw in degrees, so FRONT_LEFT plays WALK rotated -45 and BACK_LEFT plays WALK_BACK
     * rotated +45.
     */
    private enum MovementDirection {
        NONE(null, 0.0F),
        FORWARD(RalteTixAnimations.WALK, 0.0F),
        FRONT_LEFT(RalteTixAnimations.WALK, -45.0F),
        LEFT(RalteTixAnimations.WALK_LEFT, 0.0F),
        BACK_LEFT(RalteTixAnimations.WALK_BACK, 45.0F),
        BACK(RalteTixAnimations.WALK_BACK, 0.0F),
        BACK_RIGHT(RalteTixAnimations.WALK_BACK, -45.0F),
        RIGHT(RalteTixAnimations.WALK_RIGHT, 0.0F),
        FRONT_RIGHT(RalteTixAnimations.WALK, 45.0F);

        private final Identifier animation;
        private final float rootYaw;

        MovementDirection(Identifier animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    /**
     * movementRootYaw returns zero whenever heldItemMask reports FULL.
     */
    private enum AnimationMask {
        NONE,
        HEAD_AND_HANDS,
        FULL
    }

    /**
     * The local player's target yaw comes from getYRot and other players' from yHeadRot. Each call
     * moves the smoothed yaw a fixed fraction along the shortest wrapped arc: from 170 toward -170
     * the difference wraps to +20, so the yaw goes to about 177.9 rather than swinging back
     * through zero.
     */
    private static void updateSmoothedHead(AbstractClientPlayer player, MovementState state) {
        float targetYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        float targetPitch = player.getXRot();
        // Raw samples more than 180 degrees apart count as a discontinuity; 179 followed by -179
        // differs by 358 and triggers a snap.
        boolean yawDiscontinuity = state.rawViewYawInitialized && Math.abs(targetYaw - state.lastRawViewYaw) > 180.0F;
        state.lastRawViewYaw = targetYaw;
        state.rawViewYawInitialized = true;
        if (state.smoothedHeadInitialized && !yawDiscontinuity) {
            // The previous values are saved before stepping so that renderers can interpolate
            // between the last two samples.
            state.previousSmoothedViewYaw = state.smoothedViewYaw;
            state.previousSmoothedViewPitch = state.smoothedViewPitch;
            float follow = IDLE.equals(state.animation) ? IDLE_HEAD_ROTATION_FOLLOW : HEAD_ROTATION_FOLLOW;
            state.smoothedViewYaw = Mth.wrapDegrees(state.smoothedViewYaw
                    + Mth.wrapDegrees(targetYaw - state.smoothedViewYaw) * follow);
            // Pitch is eased linearly without wrapping.
            state.smoothedViewPitch += (targetPitch - state.smoothedViewPitch) * follow;
            return;
        }
        // First sample or a jump in the raw yaw: snap instead of smoothing.
        state.smoothedViewYaw = targetYaw;
        state.previousSmoothedViewYaw = targetYaw;
        state.smoothedViewPitch = targetPitch;
        state.previousSmoothedViewPitch = targetPitch;
        state.smoothedHeadInitialized = true;
        // Clearing these flags makes updateStableRelativeHeadYaw, and whatever reads
        // headRotationInitialized, start over from the snapped head instead of easing from stale
        // angles.
        state.relativeHeadYawInitialized = false;
        state.headRotationInitialized = false;
    }

    /**
     * Head yaw relative to the body yaw from effectiveRendererBodyYaw at partial tick 1.0, limited
     * to plus or minus 85 degrees. The first call clamps the value and copies it into the previous
     * value so that interpolation has no jump.
     */
    private static void updateStableRelativeHeadYaw(AbstractClientPlayer player, MovementState state) {
        state.previousRelativeHeadYaw = state.relativeHeadYaw;
        float bodyYaw = effectiveRendererBodyYaw(player, 1.0F);
        float raw = Mth.wrapDegrees(state.smoothedViewYaw - bodyYaw);
        if (!state.relativeHeadYawInitialized) {
            state.relativeHeadYaw = Mth.clamp(raw, -85.0F, 85.0F);
            state.previousRelativeHeadYaw = state.relativeHeadYaw;
            state.relativeHeadYawInitialized = true;
            return;
        }
        float target;
        // Inside the limit the raw angle is used. Past it, a head already at 70 degrees or more
        // whose raw angle has changed sign is held at its own side's limit: relative 80 with raw
        // -170 stays at +85. Otherwise the angle is clamped on the raw angle's side.
        if (Math.abs(raw) <= 85.0F) {
            target = raw;
        } else if (Math.abs(state.relativeHeadYaw) >= 70.0F && Math.signum(raw) != Math.signum(state.relativeHeadYaw)) {
            // Keep the head on its current side instead of flipping across the back.
            target = Math.copySign(85.0F, state.relativeHeadYaw);
        } else {
            target = Math.copySign(85.0F, raw);
        }
        state.relativeHeadYaw = target;
    }

    /**
     * Because && binds tighter than ||, the null check guards only the action-animation term.
     */
    private static boolean hasUpperBodyAnimation(AbstractClientPlayer player, MovementState state) {
        return ACTIVE.containsKey(player.getId()) || state.crossbowHolding
                || state.actionAnimation != null && !NEUTRAL.equals(state.actionAnimation);
    }

    /**
     * True during the first 6 ticks after an item switch (itemSwitchTicks below 6) or while an
     * eat, drink or draw clip is the action animation.
     */
    private static boolean preservesIdleFacing(MovementState state) {
        return state.itemSwitchTicks < 6 || EAT.equals(state.actionAnimation) || DRINK.equals(state.actionAnimation)
                || isDrawAnimation(state.actionAnimation);
    }

    private static boolean isDrawAnimation(Identifier animation) {
        return DRAW_SWORD.equals(animation) || DRAW_SWORD_2.equals(animation) || DRAW_TOOL.equals(animation)
                || DRAW_TOOL_2.equals(animation) || DRAW_BOW.equals(animation) || DRAW_TRIDENT.equals(animation);
    }

    public static boolean isAmbientIdleActive(AbstractClientPlayer player) {
        MovementState state = MOVEMENT.get(player.getId());
        return state != null && state.ambientIdleActive;
    }

    /**
     * A ParCool animation wins outright. After that, any active layer with a priority above -9000
     * counts, and an IllegalArgumentException from getPlayerAnimManager is treated as having no
     * such layer.
     */
    public static boolean hasHigherPriorityAnimation(AbstractClientPlayer player) {
        if (ParCoolCompat.isAnimationActive(player)) {
            return true;
        }
        try {
            // Any active layer above priority -9000 takes precedence.
            for (Pair<Integer, IAnimation> layer : PlayerAnimationAccess.getPlayerAnimManager(player).getLayers()) {
                if (layer.left() > -9000 && layer.right().isActive()) {
                    return true;
                }
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The configured seconds become ticks at 20 per second. With a minimum of 10 and a maximum of
     * 30, the result is 200 + nextInt(401), giving 200 to 600 inclusive. A maximum below the
     * minimum is raised to it, which gives a fixed delay.
     */
    private static int randomAmbientDelay(AbstractClientPlayer player) {
        int minimum = RalteTixClientConfig.idleMinimumSeconds() * 20;
        int maximum = Math.max(minimum, RalteTixClientConfig.idleMaximumSeconds() * 20);
        return minimum + (maximum == minimum ? 0 : player.getRandom().nextInt(maximum - minimum + 1));
    }

    /**
     * The previous yaw is saved even when not riding. Leaving the minecart clears the initialized
     * flag so that the next boarding snaps instead of easing. Callers must pass minecartPassenger
     * as true only when the vehicle is an AbstractMinecart, because of the cast below.
     */
    private static void updateMinecartFacing(AbstractClientPlayer player, MovementState state,
            boolean minecartPassenger) {
        state.previousMinecartBodyYaw = state.minecartBodyYaw;
        if (!minecartPassenger) {
            state.minecartFacingInitialized = false;
            return;
        }
        float railYaw = VehiclePlacementAnimation.minecartTrackYaw((AbstractMinecart) player.getVehicle());
        float reverseYaw = Mth.wrapDegrees(railYaw + 180.0F);
        float view = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        // Face whichever rail direction is closer to the view direction.
        float desired = Math.abs(Mth.wrapDegrees(view - railYaw)) <= Math.abs(Mth.wrapDegrees(view - reverseYaw))
                ? railYaw : reverseYaw;
        // Rail 90 with view -100 compares wrapped differences of 170 and -10, so the body faces
        // -90. On a tie, the rail yaw is chosen.
        if (!state.minecartFacingInitialized) {
            state.minecartBodyYaw = desired;
            state.previousMinecartBodyYaw = desired;
            state.minecartFacingInitialized = true;
        } else {
            state.minecartBodyYaw = approachAngleLimited(state.minecartBodyYaw, desired, 0.24F, 5.0F);
        }
    }

    /**
     * The yaw followed is the raw view yaw while moving and the smoothed head yaw when idle, once
     * that has been initialized. The first call seeds the body and legs from yBodyRot. Previous
     * values are saved before any early return, so interpolation stays consistent while ambient
     * idle or movement skips the deadzone logic.
     */
    private static void updateIdleBodyFacing(AbstractClientPlayer player, MovementState state, boolean idle) {
        float viewYaw = !idle ? player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot
                : state.smoothedHeadInitialized ? state.smoothedViewYaw
                : player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        if (!state.idleFacingInitialized) {
            state.idleBodyYaw = player.yBodyRot;
            state.previousIdleBodyYaw = state.idleBodyYaw;
            state.idleLegYaw = player.yBodyRot;
            state.previousIdleLegYaw = state.idleLegYaw;
            state.idleFacingInitialized = true;
        } else {
            state.previousIdleBodyYaw = state.idleBodyYaw;
            state.previousIdleLegYaw = state.idleLegYaw;
            state.previousIdleStep = state.idleStep;
            state.previousIdleStepPhase = state.idleStepPhase;
            state.previousIdleStepDirection = state.idleStepDirection;
        }
        if (state.ambientIdleActive) {
            state.idleStep *= 0.45F;
            return;
        }
        if (!idle) {
            // While not idle, the body tracks the view and the legs track the body with wide
            // limits, and the step sway decays.
            state.idleBodyYaw = approachAngleLimited(state.idleBodyYaw, viewYaw, 1.0F, 75.0F);
            state.idleLegYaw = approachAngleLimited(state.idleLegYaw, state.idleBodyYaw, 1.0F, 70.0F);
            state.idleStep *= 0.45F;
            return;
        }
        // The body only turns once the head is more than 55 degrees off, the legs once the body is 12 degrees off.
        float headDelta = Mth.wrapDegrees(viewYaw - state.idleBodyYaw);
        // idleRetainedBodyYaw is held in radians and shifts the deadzone centre. With body 0, view
        // 70 and retained 0, headDelta is 70, which is past 55, so the body eases toward 15.
        headDelta = Mth.wrapDegrees(headDelta - (float) Math.toDegrees(state.idleRetainedBodyYaw));
        if (Math.abs(headDelta) > 55.0F) {
            float targetYaw = viewYaw - (float) Math.toDegrees(state.idleRetainedBodyYaw)
                    - Math.copySign(55.0F, headDelta);
            state.idleBodyYaw = approachAngleLimited(state.idleBodyYaw, targetYaw, 0.35F, 4.5F);
        }
        float bodyLegDelta = Mth.wrapDegrees(state.idleBodyYaw - state.idleLegYaw);
        if (Math.abs(bodyLegDelta) > 12.0F) {
            float targetLegYaw = state.idleBodyYaw - Math.copySign(12.0F, bodyLegDelta);
            state.idleLegYaw = approachAngleLimited(state.idleLegYaw, targetLegYaw, 0.22F, 3.5F);
        }
        // The body's turn per update drives a stepping cycle. At 3.5 degrees the phase advances by
        // 0.34 + 3.5 * 0.055 = 0.5325, and the step amplitude moves 45% of the way toward 1. Below
        // 0.05 degrees the amplitude decays by 0.72 per update.
        float turnVelocity = Math.abs(Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw));
        if (turnVelocity > 0.05F) {
            state.idleStepPhase += (double) (0.34F + turnVelocity * 0.055F);
            state.idleStep += (Math.min(1.0F, turnVelocity / 3.5F) - state.idleStep) * 0.45F;
            state.idleStepDirection = Math.signum(Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw));
        } else {
            state.idleStep *= 0.72F;
        }
    }

    /**
     * Input below 0.0015 in magnitude, or no movement, gives NONE.
     */
    private static MovementDirection direction8(boolean moving, double forward, double side) {
        if (moving && !(Math.hypot(forward, side) < 0.0015)) {
            // Round the movement angle to the nearest of eight 45-degree sectors.
            int octant = (int) Math.round(Math.atan2(side, forward) / 0.7853981633974483);
            if (octant < 0) {
                octant += 8;
            }
            return switch (octant & 7) {
                case 0 -> MovementDirection.FORWARD;
                case 1 -> MovementDirection.FRONT_LEFT;
                case 2 -> MovementDirection.LEFT;
                case 3 -> MovementDirection.BACK_LEFT;
                case 4 -> MovementDirection.BACK;
                case 5 -> MovementDirection.BACK_RIGHT;
                case 6 -> MovementDirection.RIGHT;
                default -> MovementDirection.FRONT_RIGHT;
            };
        }
        return MovementDirection.NONE;
    }

    /**
     * Diagonals fold into the front or back jump clips, and down selects the falling variant.
     */
    private static Identifier airborneAnimation(MovementDirection direction, boolean down) {
        return switch (direction) {
            case NONE -> down ? JUMP_DOWN : JUMP_UP;
            case FORWARD, FRONT_LEFT, FRONT_RIGHT -> down ? JUMP_FRONT_DOWN : JUMP_FRONT;
            case LEFT -> down ? JUMP_LEFT_DOWN : JUMP_LEFT;
            case BACK_LEFT, BACK, BACK_RIGHT -> down ? JUMP_BACK_DOWN : JUMP_BACK;
            case RIGHT -> down ? JUMP_RIGHT_DOWN : JUMP_RIGHT;
        };
    }

    private static boolean isForwardDirection(MovementDirection direction) {
        return direction == MovementDirection.FORWARD || direction == MovementDirection.FRONT_LEFT
                || direction == MovementDirection.FRONT_RIGHT;
    }

    /**
     * The RUN_2 clip is used only when the configured run style is STYLE_2.
     */
    private static Identifier selectedRunAnimation() {
        return RalteTixClientConfig.runStyle() == RalteTixClientConfig.RunStyle.STYLE_2 ? RUN_2 : RUN;
    }

    private static boolean isRunAnimation(Identifier animation) {
        return RUN.equals(animation) || RUN_2.equals(animation);
    }

    private static boolean isWalkAnimation(Identifier animation) {
        return WALK.equals(animation) || WALK_BACK.equals(animation) || WALK_LEFT.equals(animation)
                || WALK_RIGHT.equals(animation);
    }

    private static Identifier swimAnimation(MovementDirection direction) {
        return switch (direction) {
            case NONE -> FLOAT;
            case FORWARD, FRONT_LEFT, FRONT_RIGHT -> SWIM_FORWARD;
            case LEFT -> SWIM_LEFT;
            case BACK_LEFT, BACK, BACK_RIGHT -> SWIM_BACK;
            case RIGHT -> SWIM_RIGHT;
        };
    }

    /**
     * Returns false when either clip is null or IDLE. Two swim clips match, and a swim clip never
     * matches a non-swim one. Otherwise the clips match when both or neither are airborne, so WALK
     * and RUN match while WALK and JUMP_FRONT do not.
     */
    private static boolean sameAnimationFamily(Identifier current, Identifier next) {
        if (current != null && next != null && !IDLE.equals(current) && !IDLE.equals(next)) {
            boolean currentAir = isAirAnimation(current);
            boolean nextAir = isAirAnimation(next);
            boolean currentSwim = isSwimAnimation(current);
            boolean nextSwim = isSwimAnimation(next);
            if (!currentSwim && !nextSwim) {
                return currentAir == nextAir;
            }
            return currentSwim && nextSwim;
        }
        return false;
    }

    private static boolean isAirAnimation(Identifier animation) {
        return JUMP.equals(animation) || animation != null && animation.getPath().startsWith("jump_");
    }

    private static boolean isSwimAnimation(Identifier animation) {
        return FLOAT.equals(animation) || FLOAT_UP.equals(animation) || SWIM_SPRINT.equals(animation)
                || SWIM_FORWARD.equals(animation) || SWIM_BACK.equals(animation) || SWIM_LEFT.equals(animation)
                || SWIM_RIGHT.equals(animation);
    }

    /**
     * Returns -1 as a "no phase" marker when synchronization is off or the current clip is missing
     * or has no length. The double modulo keeps negative tick counts in range: -5 ticks of a
     * 20-tick clip gives 15, a phase of 0.75.
     */
    private static float normalizedMovementPhase(PlayerAnimationController controller, boolean synchronize) {
        if (!synchronize) {
            return -1.0F;
        }
        Animation current = controller.getCurrentAnimationInstance();
        if (current != null && !(current.length() <= 0.0F)) {
            float length = current.length();
            float ticks = controller.getAnimationTicks();
            float wrapped = (ticks % length + length) % length;
            return wrapped / length;
        }
        return -1.0F;
    }

    /**
     * A null request plays NEUTRAL. A missing clip is logged and returns before any state or
     * controller change. The displayed pose is captured before the switch so that the blend starts
     * from it.
     */
    private static void replaceMovement(PlayerAnimationController controller, Identifier wanted, float normalizedPhase) {
        Identifier next = wanted == null ? NEUTRAL : wanted;
        Animation target = PlayerAnimResources.getAnimation(next);
        if (target == null) {
            RalteTix.LOGGER.warn("PAL movement animation {} was not found", next);
            return;
        }
        MovementPoseBlendModifier blend = movementBlend(controller);
        if (blend != null) {
            blend.captureDisplayedPose(IDLE.equals(next));
        }
        MovementState state = blend == null ? null : MOVEMENT.get(blend.player.getId());
        if (state != null) {
            boolean currentAir = isAirAnimation(state.animation);
            boolean nextAir = isAirAnimation(next);
            boolean swimTransition = isSwimAnimation(state.animation) || isSwimAnimation(next);
            boolean optimizedRunJump = isRunAnimation(state.animation) && nextAir && state.runJumpTransitionPending;
            // Blend ticks are 15 around swimming, 7 for a pending run-to-jump, 8 when landing, 2
            // on take-off, 4 into idle and 6 otherwise. Leaving a run adds 1, so run to walk takes
            // 7 and a pending run-to-jump takes 8.
            state.poseBlendDurationTicks = swimTransition ? 15
                    : optimizedRunJump ? 7
                    : currentAir && !nextAir ? 8 : !currentAir && nextAir ? 2 : IDLE.equals(next) ? 4 : 6;
            if (isRunAnimation(state.animation) && !isRunAnimation(next)) {
                state.poseBlendDurationTicks++;
            }
            state.poseBlendTicks = 0;
            if (optimizedRunJump) {
                state.runJumpTransitionPending = false;
            }
        }
        // Existing fade modifiers are removed so that they do not stack on the pose blend. A
        // non-negative phase restarts the new clip at the same fraction of its own length.
        controller.removeModifierIf(modifier -> modifier instanceof AbstractFadeModifier);
        float startTick = normalizedPhase >= 0.0F && target.length() > 0.0F ? normalizedPhase * target.length() : 0.0F;
        controller.triggerAnimation(next, startTick);
    }

    /**
     * Returns the first matching modifier, or null when the controller has none.
     */
    private static MovementPoseBlendModifier movementBlend(PlayerAnimationController controller) {
        for (AbstractModifier modifier : controller.getModifiers()) {
            if (modifier instanceof MovementPoseBlendModifier blend) {
                return blend;
            }
        }
        return null;
    }

    /**
     * Same lookup as movementBlend, for the attack chain modifier.
     */
    private static AttackChainBlendModifier attackChainBlend(PlayerAnimationController controller) {
        for (AbstractModifier modifier : controller.getModifiers()) {
            if (modifier instanceof AttackChainBlendModifier blend) {
                return blend;
            }
        }
        return null;
    }

    /**
     * The nominal pace is 0.156 for run clips and 0.12 otherwise. Speeds within 12% of it play at
     * 1x, and beyond that the ratio is clamped to 0.35 to 2.5: a walk at 0.06 plays at 0.5x, and
     * one at 0.4 is capped at 2.5x. Idle, airborne and null clips always play at 1x.
     */
    private static float movementPlaybackSpeed(double horizontalSpeed, Identifier animation) {
        if (animation != null && !IDLE.equals(animation) && !isAirAnimation(animation)) {
            float normal = isRunAnimation(animation) ? 0.156F : 0.12F;
            float ratio = (float) horizontalSpeed / normal;
            // Speeds close to the nominal pace play at normal speed.
            if (ratio >= 0.88F && ratio <= 1.12F) {
                return 1.0F;
            }
            return Mth.clamp(ratio, 0.35F, 2.5F);
        }
        return 1.0F;
    }

    /**
     * Interpolates the stored root yaw by partial tick. It returns zero in the inventory preview,
     * under a FULL held-item mask, or for a player with no state.
     */
    public static float movementRootYaw(AbstractClientPlayer player, float partialTick) {
        if (!isInventoryPlayerPreview() && heldItemMask(player) != AnimationMask.FULL) {
            MovementState state = MOVEMENT.get(player.getId());
            if (state == null) {
                return 0.0F;
            }
            return Mth.lerp(partialTick, state.previousYaw, state.yaw);
        }
        return 0.0F;
    }

    /**
     * True only while the survival or creative inventory screen is open.
     */
    public static boolean isInventoryPlayerPreview() {
        Screen screen = Minecraft.getInstance().gui.screen();
        return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
    }
}
