/*
 * Drives client-side procedural player animation, keeping one MovementState per player in a static
 * map keyed by entity id. The private update methods advance that state once per tick: they copy
 * each current value into its previous field before computing the new one, easing angles toward
 * targets and snapping small residues to zero. The public apply methods run at render time, blend
 * previous and current values by partialTick, and push the result into a PoseStack or add it to
 * ModelPart rotations. Every apply method does nothing when the player has no MovementState yet.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.AbstractMinecart;

public final class RalteTixAnimations {
    /**
     * Per-tick blend factor for head smoothing, about 0.393, so each tick closes roughly 39% of
     * the remaining gap to the view direction.
     */
    private static final float HEAD_ROTATION_FOLLOW = 1.0f - (float)Math.exp(-0.5);
    /**
     * Slower blend of about 0.221, used only while the movement animation is IDLE, so the head
     * drifts more lazily when standing still.
     */
    private static final float IDLE_HEAD_ROTATION_FOLLOW = 1.0f - (float)Math.exp(-0.25);

    private static ResourceLocation NEUTRAL = id("neutral");

    private static ResourceLocation IDLE = id("idle");

    /**
     * Ten airborne variants: one rising and one falling clip for each of front, left, right, back
     * and straight up or down, picked by airborneAnimation.
     */
    private static ResourceLocation JUMP_FRONT = id("jump_front");
    private static ResourceLocation JUMP_LEFT = id("jump_left");
    private static ResourceLocation JUMP_RIGHT = id("jump_right");
    private static ResourceLocation JUMP_BACK = id("jump_back");
    private static ResourceLocation JUMP_UP = id("jump_up");
    private static ResourceLocation JUMP_DOWN = id("jump_down");
    private static ResourceLocation JUMP_FRONT_DOWN = id("jump_front_down");
    private static ResourceLocation JUMP_LEFT_DOWN = id("jump_left_down");
    private static ResourceLocation JUMP_RIGHT_DOWN = id("jump_right_down");
    private static ResourceLocation JUMP_BACK_DOWN = id("jump_back_down");

    /**
     * EAT, DRINK and the draw clips are action animations; preservesIdleFacing treats them all
     * alike, and isDrawAnimation groups the six draw ids.
     */
    private static ResourceLocation EAT = id("eat");
    private static ResourceLocation DRINK = id("drink");
    private static ResourceLocation DRAW_SWORD = id("draw_sword");
    private static ResourceLocation DRAW_SWORD_2 = id("draw_sword2");
    private static ResourceLocation DRAW_TOOL = id("draw_tool");
    private static ResourceLocation DRAW_TOOL_2 = id("draw_tool2");
    private static ResourceLocation DRAW_BOW = id("draw_bow");
    private static ResourceLocation DRAW_TRIDENT = id("draw_trident");

    /**
     * Holds attacks by player entity id; a player with an entry here counts as having an
     * upper-body animation.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();

    /**
     * Per-player tick state shared by every update and apply method, looked up by player.getId().
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Eight movement sectors plus NONE. Diagonals reuse a straight walk clip and add a ±45 degree
     * root yaw offset, while NONE carries no animation.
     */
    private enum MovementDirection {
        NONE(null, 0.0f),
        FORWARD(RalteTixAnimations.WALK, 0.0f),
        FRONT_LEFT(RalteTixAnimations.WALK, -45.0f),
        LEFT(RalteTixAnimations.WALK_LEFT, 0.0f),
        BACK_LEFT(RalteTixAnimations.WALK_BACK, 45.0f),
        BACK(RalteTixAnimations.WALK_BACK, 0.0f),
        BACK_RIGHT(RalteTixAnimations.WALK_BACK, -45.0f),
        RIGHT(RalteTixAnimations.WALK_RIGHT, 0.0f),
        FRONT_RIGHT(RalteTixAnimations.WALK, 45.0f);

        private final ResourceLocation animation;
        private final float rootYaw;

        MovementDirection(ResourceLocation animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    /**
     * Bends the whole pose and the limbs toward the leash pull. A pull below 0.002 in combined
     * magnitude is skipped so that a resting leash adds no jitter. The right-side parts get larger
     * factors than the left, which gives an asymmetric stance. For example, forward = 1 and side =
     * 0 tilts the pose by -3.5 degrees about X, lowers body.xRot by 2 degrees and raises
     * rightArm.xRot by 4 degrees (converted to radians).
     */
    public static void applyLeashPull(AbstractClientPlayer player, PoseStack poses,
                                      ModelPart body, ModelPart leftArm,
                                      ModelPart rightArm, ModelPart leftLeg,
                                      ModelPart rightLeg, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) {
            return;
        }
        float forward = Mth.lerp(partialTick, state.previousLeashForward, state.leashForward);
        float side = Mth.lerp(partialTick, state.previousLeashSide, state.leashSide);
        float amount = (float)Math.hypot(forward, side);
        if (amount < 0.002f) {
            return;
        }
        // Translation and rotation apply to the whole stack before the per-part offsets, so the
        // limb angles add on top of an already leaning body.
        poses.translate(-side * 0.025f, 0.0f, forward * 0.018f);
        poses.mulPose(Axis.XP.rotationDegrees(-forward * 3.5f));
        poses.mulPose(Axis.ZP.rotationDegrees(side * 4.0f));
        body.xRot -= (float)Math.toRadians(forward * 2.0f);
        body.zRot += (float)Math.toRadians(side * 2.4f);
        leftArm.xRot += (float)Math.toRadians(forward * 3.0f);
        rightArm.xRot += (float)Math.toRadians(forward * 4.0f);
        leftArm.zRot -= (float)Math.toRadians(side * 3.2f);
        rightArm.zRot -= (float)Math.toRadians(side * 4.1f);
        leftLeg.xRot += (float)Math.toRadians(forward * 1.8f);
        rightLeg.xRot += (float)Math.toRadians(forward * 2.5f);
        leftLeg.zRot -= (float)Math.toRadians(side * 1.5f);
        rightLeg.zRot -= (float)Math.toRadians(side * 2.1f);
    }

    /**
     * The teleport squash takes priority and runs even when motion stretch is turned off in the
     * config.
     */
    public static void applyMotionStretch(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) {
            return;
        }
        if (state.teleportTicks > 0) {
            EntityTeleportAnimation.applySquash(poses, state.teleportTicks, partialTick);
            return;
        }
        if (!RalteTixClientConfig.motionStretch()) {
            return;
        }
        // Negative interpolated stretch is floored at zero before the strength multiplier, so this
        // method never squashes.
        float stretch = Math.max(0.0f, Mth.lerp(partialTick, state.previousStretch, state.stretch))
                * RalteTixClientConfig.motionStretchStrength();
        if (stretch < 0.002f) {
            return;
        }
        // Thinner and taller while stretched, keeping the look of conserved volume
        float thin = 1.0f - stretch * 0.085f;
        // At stretch 1, thin = 0.915 and tall = 1.16, applied to X and Z and to Y respectively.
        float tall = 1.0f + stretch * 0.16f;
        poses.scale(thin, tall, thin);
    }

    /**
     * The root moves only while at least one inertia option is on. Every offset is scaled by the
     * interpolated run weight, so a zero weight cancels the whole effect.
     */
    public static void applyMotionInertiaRoot(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null || !(RalteTixClientConfig.runInertia() || RalteTixClientConfig.walkInertia())) {
            return;
        }
        float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
        if (runWeight < 0.002f) {
            return;
        }
        float forward = Mth.lerp(partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
        float side = Mth.lerp(partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
        float vertical = Mth.lerp(partialTick, state.previousInertiaVertical, state.inertiaVertical) * runWeight;
        // Forward inertia pushes the root along Z and pitches it by -8.5 degrees per unit. Side
        // inertia shifts X the other way and rolls by 7 degrees per unit.
        poses.translate(-side * 0.038f, vertical * 0.016f, forward * 0.052f);
        poses.mulPose(Axis.XP.rotationDegrees(-forward * 8.5f));
        poses.mulPose(Axis.ZP.rotationDegrees(side * 7.0f));
    }

    /**
     * Runs once per tick and computes two smoothed values from the change in view yaw since the
     * last sample: a small upper-body twist, and a ground-running lean. resetSample reuses the
     * current yaw as the baseline, so that tick sees zero delta.
     */
    private static void updateRunningTurnTilt(AbstractClientPlayer player, MovementState state,
                                              ResourceLocation wanted, boolean resetSample) {
        state.previousRunningTurnTilt = state.runningTurnTilt;
        // The local player uses its own yaw and other players use their head yaw. The same choice
        // appears in the other facing updates.
        float viewYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        if (!state.runningTurnYawInitialized || resetSample) {
            state.lastRunningTurnYaw = viewYaw;
            state.runningTurnYawInitialized = true;
        }
        float yawDelta = Mth.wrapDegrees(viewYaw - state.lastRunningTurnYaw);
        state.lastRunningTurnYaw = viewYaw;

        state.previousUpperBodyTurnYaw = state.upperBodyTurnYaw;
        // Large jumps in yaw are treated as snaps, not turns
        float upperBodyTurnTarget = Math.abs(yawDelta) < 90.0f ? Mth.clamp(yawDelta * 0.45f, -6.0f, 6.0f) : 0.0f;
        // The twist eases in at 0.55 per tick while there is a target and relaxes at 0.3
        // otherwise. With a yaw delta of 10, the target is 4.5 and the twist goes from 0 to 2.475
        // in one tick.
        float upperBodyTurnResponse = Math.abs(upperBodyTurnTarget) > 0.01f ? 0.55f : 0.3f;
        state.upperBodyTurnYaw += (upperBodyTurnTarget - state.upperBodyTurnYaw) * upperBodyTurnResponse;
        if (Math.abs(state.upperBodyTurnYaw) < 0.01f && upperBodyTurnTarget == 0.0f) {
            state.upperBodyTurnYaw = 0.0f;
        }

        boolean runningOnGround = player.onGround() && !player.isPassenger() && isRunAnimation(wanted);
        float maximum = RalteTixClientConfig.runningTiltMaxDegrees();
        // A full lean needs 15 degrees of turn per tick. With maximum = 10 and a delta of 7.5, the
        // target is 5, and the first tick moves the tilt from 0 to 3.25.
        float target = RalteTixClientConfig.runningTilt() && runningOnGround && Math.abs(yawDelta) < 90.0f
                ? Mth.clamp(yawDelta / 15.0f, -1.0f, 1.0f) * maximum
                : 0.0f;
        // Lean in faster than it recovers
        float response = Math.abs(target) > Math.abs(state.runningTurnTilt) ? 0.65f : 0.28f;
        state.runningTurnTilt += (target - state.runningTurnTilt) * response;
        // The clamp keeps overshoot within the configured maximum, and the zero snap below stops a
        // tiny lean from lingering forever.
        state.runningTurnTilt = Mth.clamp(state.runningTurnTilt, -maximum, maximum);
        if (Math.abs(state.runningTurnTilt) < 0.02f && target == 0.0f) {
            state.runningTurnTilt = 0.0f;
        }
    }

    /**
     * Rolls the pose by the negated interpolated tilt. Tilts under 0.02 degrees are skipped,
     * matching the snap threshold in the update.
     */
    public static void applyRunningTurnTilt(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        if (!RalteTixClientConfig.runningTilt()) {
            return;
        }
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) {
            return;
        }
        float tilt = Mth.lerp(partialTick, state.previousRunningTurnTilt, state.runningTurnTilt);
        if (Math.abs(tilt) < 0.02f) {
            return;
        }
        poses.mulPose(Axis.ZP.rotationDegrees(-tilt));
    }

    /**
     * Eases view yaw and pitch toward the raw values each tick. The first call seeds every field
     * directly, and so does a reset.
     */
    private static void updateSmoothedHead(AbstractClientPlayer player, MovementState state) {
        float targetYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        float targetPitch = player.getXRot();
        // A raw jump of more than half a turn means the yaw was reset, so smoothing restarts
        boolean yawDiscontinuity = state.rawViewYawInitialized && Math.abs(targetYaw - state.lastRawViewYaw) > 180.0f;
        state.lastRawViewYaw = targetYaw;
        state.rawViewYawInitialized = true;
        if (state.smoothedHeadInitialized && !yawDiscontinuity) {
            state.previousSmoothedViewYaw = state.smoothedViewYaw;
            state.previousSmoothedViewPitch = state.smoothedViewPitch;
            float follow = IDLE.equals(state.animation) ? IDLE_HEAD_ROTATION_FOLLOW : HEAD_ROTATION_FOLLOW;
            // Both the delta and the result are wrapped, so the smoothing takes the short way
            // around. From 0 toward 100 at the 0.393 rate, the yaw lands at about 39.3.
            state.smoothedViewYaw = Mth.wrapDegrees(state.smoothedViewYaw
                    + Mth.wrapDegrees(targetYaw - state.smoothedViewYaw) * follow);
            state.smoothedViewPitch += (targetPitch - state.smoothedViewPitch) * follow;
            return;
        }
        state.smoothedViewYaw = targetYaw;
        state.previousSmoothedViewYaw = targetYaw;
        state.smoothedViewPitch = targetPitch;
        state.previousSmoothedViewPitch = targetPitch;
        state.smoothedHeadInitialized = true;
        // Clearing these flags makes the dependent head yaw values re-seed from the new smoothed
        // yaw instead of easing from stale ones.
        state.relativeHeadYawInitialized = false;
        state.headRotationInitialized = false;
    }

    /**
     * Derives head yaw relative to the body from the smoothed view, held within ±85 degrees. The
     * value is assigned directly each tick, so it does no easing of its own.
     */
    private static void updateStableRelativeHeadYaw(AbstractClientPlayer player, MovementState state) {
        state.previousRelativeHeadYaw = state.relativeHeadYaw;
        // Reads the renderer body yaw at a partial tick of 1.0, the end-of-tick value, to match
        // the per-tick update.
        float bodyYaw = effectiveRendererBodyYaw(player, 1.0f);
        float raw = Mth.wrapDegrees(state.smoothedViewYaw - bodyYaw);
        if (!state.relativeHeadYawInitialized) {
            state.relativeHeadYaw = Mth.clamp(raw, -85.0f, 85.0f);
            state.previousRelativeHeadYaw = state.relativeHeadYaw;
            state.relativeHeadYawInitialized = true;
            return;
        }
        float target;
        if (Math.abs(raw) <= 85.0f) {
            target = raw;
        } else if (Math.abs(state.relativeHeadYaw) >= 70.0f && Math.signum(raw) != Math.signum(state.relativeHeadYaw)) {
            // Stay on the current side instead of flipping the head across the back
            target = Math.copySign(85.0f, state.relativeHeadYaw);
        } else {
            target = Math.copySign(85.0f, raw);
        }
        state.relativeHeadYaw = target;
    }

    /**
     * && binds tighter than ||, so a non-null action animation counts only when it is not NEUTRAL.
     * An attack entry or crossbow holding counts on its own.
     */
    private static boolean hasUpperBodyAnimation(AbstractClientPlayer player, MovementState state) {
        return ACTIVE.containsKey(player.getId()) || state.crossbowHolding
                || state.actionAnimation != null && !NEUTRAL.equals(state.actionAnimation);
    }

    private static boolean preservesIdleFacing(MovementState state) {
        // True for the first five item-switch ticks, and while eating, drinking or playing a draw
        // animation.
        return state.itemSwitchTicks < 6 || EAT.equals(state.actionAnimation) || DRINK.equals(state.actionAnimation)
                || isDrawAnimation(state.actionAnimation);
    }

    private static boolean isDrawAnimation(ResourceLocation animation) {
        return DRAW_SWORD.equals(animation) || DRAW_SWORD_2.equals(animation) || DRAW_TOOL.equals(animation)
                || DRAW_TOOL_2.equals(animation) || DRAW_BOW.equals(animation) || DRAW_TRIDENT.equals(animation);
    }

    /**
     * Players without state report no ambient idle.
     */
    public static boolean isAmbientIdleActive(AbstractClientPlayer player) {
        MovementState state = MOVEMENT.get(player.getId());
        return state != null && state.ambientIdleActive;
    }

    /**
     * Unlike isAmbientIdleActive, this defaults to true when the state or its animation is
     * missing.
     */
    public static boolean isIdleMovement(AbstractClientPlayer player) {
        MovementState state = MOVEMENT.get(player.getId());
        return state == null || state.animation == null || IDLE.equals(state.animation);
    }

    /**
     * Compatibility animations win first. After that, any active animation-manager layer counts,
     * except the head tracker and layers with priority -9000 or lower. An IllegalArgumentException
     * while reading the layers is treated as no higher-priority animation.
     */
    public static boolean hasHigherPriorityAnimation(AbstractClientPlayer player) {
        if (BetterCombatCompat.isAnimationActive(player) || ParCoolCompat.isAnimationActive(player)) {
            return true;
        }
        try {
            // Any active layer other than the head tracker and the lowest-priority layers counts
            for (Pair<Integer, IAnimation> layer : PlayerAnimationAccess.getPlayerAnimManager(player).getLayers()) {
                if (layer.right() instanceof PalHeadAnimation || layer.left() <= -9000
                        || !layer.right().isActive()) {
                    continue;
                }
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Converts the configured seconds into ticks at 20 per second. The maximum is raised to the
     * minimum when configured lower, and the bound is inclusive: with 5 and 10 seconds, the result
     * falls between 100 and 200 ticks.
     */
    private static int randomAmbientDelay(AbstractClientPlayer player) {
        int minimum = RalteTixClientConfig.idleMinimumSeconds() * 20;
        int maximum = Math.max(minimum, RalteTixClientConfig.idleMaximumSeconds() * 20);
        return minimum + (maximum == minimum ? 0 : player.getRandom().nextInt(maximum - minimum + 1));
    }

    /**
     * Chooses which way along the rail the body should face. When minecartPassenger is true, the
     * vehicle must be an AbstractMinecart, because of the cast below.
     */
    private static void updateMinecartFacing(AbstractClientPlayer player, MovementState state,
                                             boolean minecartPassenger) {
        state.previousMinecartBodyYaw = state.minecartBodyYaw;
        if (!minecartPassenger) {
            // Leaving the cart clears the flag, so the next ride snaps straight to the rail
            // direction instead of easing from an old yaw.
            state.minecartFacingInitialized = false;
            return;
        }
        float railYaw = VehiclePlacementAnimation.minecartTrackYaw((AbstractMinecart) player.getVehicle());
        float reverseYaw = Mth.wrapDegrees(railYaw + 180.0f);
        float view = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        // Face along the rail in whichever direction is closer to the view
        float desired = Math.abs(Mth.wrapDegrees(view - railYaw)) <= Math.abs(Mth.wrapDegrees(view - reverseYaw))
                ? railYaw
                : reverseYaw;
        if (!state.minecartFacingInitialized) {
            state.minecartBodyYaw = desired;
            state.previousMinecartBodyYaw = desired;
            state.minecartFacingInitialized = true;
        } else {
            // After the first tick, the yaw goes through approachAngleLimited instead of jumping,
            // so a reversal across the rail is animated.
            state.minecartBodyYaw = approachAngleLimited(state.minecartBodyYaw, desired, 0.24f, 5.0f);
        }
    }

    /**
     * Turns the idle body and legs in stages behind the view and tracks a stepping value driven by
     * how fast the body turns. The first call seeds body and legs from yBodyRot.
     */
    private static void updateIdleBodyFacing(AbstractClientPlayer player, MovementState state, boolean idle) {
        float viewYaw;
        if (idle && state.smoothedHeadInitialized) {
            viewYaw = state.smoothedViewYaw;
        } else {
            viewYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        }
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
        // During an ambient idle only the step decays; body and leg yaw stay where they are.
        if (state.ambientIdleActive) {
            state.idleStep *= 0.45f;
            return;
        }
        // While moving, the body follows the view and the legs follow the body with wide step
        // arguments, and stepping fades.
        if (!idle) {
            state.idleBodyYaw = approachAngleLimited(state.idleBodyYaw, viewYaw, 1.0f, 75.0f);
            state.idleLegYaw = approachAngleLimited(state.idleLegYaw, state.idleBodyYaw, 1.0f, 70.0f);
            state.idleStep *= 0.45f;
            return;
        }
        // The body only turns once the head passes 55 degrees; the legs trail the body by 12
        float headDelta = Mth.wrapDegrees(viewYaw - state.idleBodyYaw);
        headDelta = Mth.wrapDegrees(headDelta - (float)Math.toDegrees(state.idleRetainedBodyYaw));
        if (Math.abs(headDelta) > 55.0f) {
            float targetYaw = viewYaw - (float)Math.toDegrees(state.idleRetainedBodyYaw)
                    - Math.copySign(55.0f, headDelta);
            state.idleBodyYaw = approachAngleLimited(state.idleBodyYaw, targetYaw, 0.35f, 4.5f);
        }
        float bodyLegDelta = Mth.wrapDegrees(state.idleBodyYaw - state.idleLegYaw);
        if (Math.abs(bodyLegDelta) > 12.0f) {
            float targetLegYaw = state.idleBodyYaw - Math.copySign(12.0f, bodyLegDelta);
            state.idleLegYaw = approachAngleLimited(state.idleLegYaw, targetLegYaw, 0.22f, 3.5f);
        }
        // Turn velocity is in degrees per tick. At 3.5 or more the step target reaches 1, and the
        // phase advances by 0.34 + 0.055 × velocity.
        float turnVelocity = Math.abs(Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw));
        if (turnVelocity > 0.05f) {
            state.idleStepPhase += (double)(0.34f + turnVelocity * 0.055f);
            state.idleStep += (Math.min(1.0f, turnVelocity / 3.5f) - state.idleStep) * 0.45f;
            state.idleStepDirection = Math.signum(Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw));
        } else {
            // A still body lets the step fade by 28% per tick.
            state.idleStep *= 0.72f;
        }
    }

    /**
     * Returns NONE when there is no movement or the input vector is shorter than 0.0015. A
     * positive side value maps to the left sectors.
     */
    private static MovementDirection direction8(boolean moving, double forward, double side) {
        if (!moving || Math.hypot(forward, side) < 0.0015) {
            return MovementDirection.NONE;
        }
        // Snap the movement angle to one of eight 45 degree sectors
        int octant = (int)Math.round(Math.atan2(side, forward) / (Math.PI / 4.0));
        // atan2 rounds to a value from -4 to 4. Adding 8 to negative values and masking with 7
        // folds both ±4 into BACK and keeps every index within 0 to 7, with 7 handled by the
        // default branch.
        if (octant < 0) {
            octant += 8;
        }
        switch (octant & 7) {
            case 0:
                return MovementDirection.FORWARD;
            case 1:
                return MovementDirection.FRONT_LEFT;
            case 2:
                return MovementDirection.LEFT;
            case 3:
                return MovementDirection.BACK_LEFT;
            case 4:
                return MovementDirection.BACK;
            case 5:
                return MovementDirection.BACK_RIGHT;
            case 6:
                return MovementDirection.RIGHT;
            default:
                return MovementDirection.FRONT_RIGHT;
        }
    }

    /**
     * Diagonal sectors share the front or back jump clip. down selects the falling variant.
     */
    private static ResourceLocation airborneAnimation(MovementDirection direction, boolean down) {
        return switch (direction) {
            case NONE -> down ? JUMP_DOWN : JUMP_UP;
            case FORWARD, FRONT_LEFT, FRONT_RIGHT -> down ? JUMP_FRONT_DOWN : JUMP_FRONT;
            case LEFT -> down ? JUMP_LEFT_DOWN : JUMP_LEFT;
            case BACK_LEFT, BACK, BACK_RIGHT -> down ? JUMP_BACK_DOWN : JUMP_BACK;
            case RIGHT -> down ? JUMP_RIGHT_DOWN : JUMP_RIGHT;
        };
    }

    /**
     * Counts FORWARD and both front diagonals as forward.
     */
    private static boolean isForwardDirection(MovementDirection direction) {
        return direction == MovementDirection.FORWARD || direction == MovementDirection.FRONT_LEFT
                || direction == MovementDirection.FRONT_RIGHT;
    }
}
