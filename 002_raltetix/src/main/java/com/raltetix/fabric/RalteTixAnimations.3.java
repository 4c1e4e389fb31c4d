/*
 * Client-side per-tick driver that turns each player's position, velocity, input and riding state
 * into one movement animation plus a set of smoothed blend weights held in a MovementState
 * obtained through stateFor. tickMovement samples the player, derives deltas and acceleration, and
 * updates the elytra, air-tilt, crouch, inertia, body-override and root-yaw blends. It then picks
 * one animation id through a nested conditional and pushes it into the "vivid_move"/"movement"
 * controller layer, swapping in a fresh SpeedModifier whenever the animation changes. Many state
 * fields are read back on the next tick as "last" or "previous" values, so the order of steps
 * inside the method matters.
 */
package com.raltetix.fabric;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
    /**
     * Layer id looked up through PlayerAnimationAccess on every tick; every animation switch and
     * speed change goes through the controller found under it.
     */
    private static final class_2960 MOVEMENT_CONTROLLER = class_2960.method_60655("vivid_move", "movement");
    /**
     * Built through id(...); IDLE is also triggered the first time a controller is seen and is the
     * grounded fallback when no direction is active.
     */
    private static class_2960 IDLE = id("idle");
    private static class_2960 JUMP = id("jump");
    private static class_2960 JUMP_UP = id("jump_up");
    private static class_2960 DRAW_SWORD = id("draw_sword");
    private static class_2960 DRAW_SWORD_2 = id("draw_sword2");
    private static class_2960 DRAW_TOOL = id("draw_tool");
    private static class_2960 DRAW_TOOL_2 = id("draw_tool2");
    private static class_2960 DRAW_BOW = id("draw_bow");
    private static class_2960 DRAW_TRIDENT = id("draw_trident");
    private static class_2960 SIT = id("sit");
    private static class_2960 BOAT_SIT = id("boat");
    private static class_2960 BOAT_ROLL = id("boat_roll");
    private static class_2960 MINECART_SIT = id("minecart");
    private static class_2960 RIDE = id("ride");
    private static class_2960 SWIM_SPRINT = id("sprint");
    private static class_2960 FLOAT = id("float");
    private static class_2960 FLOAT_UP = id("float_up");
    private static class_2960 ELEYTRA = id("eleytra");
    /**
     * Keyed by the entity id from method_5628; while a player has an entry, configuredRootYaw is
     * forced to 0 so the diagonal root rotation is not applied.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Stamped into state.lastSeenTick at the start of each tickMovement call.
     */
    private static long clientTick;

    @Environment(EnvType.CLIENT)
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

        /**
         * Null only for NONE; the animation selection checks for NONE before reading this field.
         */
        private final class_2960 animation;
        // Extra root rotation applied so diagonal movement reuses the straight animations.
        private final float rootYaw;

        MovementDirection(class_2960 animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    /**
     * Runs once per tick per player; most steps compare this tick's sample with the value stored
     * last tick and then overwrite it, so moving a step after its store would compare a value with
     * itself.
     */
    private static void tickMovement(class_742 client) {
        MovementState state = stateFor(client);
        state.lastSeenTick = clientTick;
        state.emotePlaying = EmotecraftCompat.isPlayingEmote(client);
        tickParCoolBlend(client, state);
        boolean teleported = false;
        // Identity comparison on the level object; a new level clears positionInitialized so no
        // delta is measured across the change.
        boolean levelChanged = state.levelIdentity != client.method_37908();
        boolean passenger = client.method_5765();
        // Only meaningful once a previous sample exists, so the very first tick never reports a
        // mount or dismount.
        boolean vehicleChanged = state.positionInitialized && passenger != state.wasPassenger;
        double actualXDelta = 0.0;
        double actualZDelta = 0.0;
        if (levelChanged) {
            state.levelIdentity = client.method_37908();
            state.positionInitialized = false;
            state.teleportTicks = 0;
        } else if (state.positionInitialized) {
            double dx = client.method_23317() - state.lastX;
            double dy = client.method_23318() - state.lastY;
            double dz = client.method_23321() - state.lastZ;
            actualXDelta = dx;
            actualZDelta = dz;
            // A jump of at least 4 blocks in one tick counts as a teleport.
            teleported = dx * dx + dy * dy + dz * dz >= 16.0;
            // A jump caused by mounting or dismounting only plays the teleport effect when
            // ridingTeleportEffects is enabled.
            if (teleported && (!vehicleChanged || RalteTixClientConfig.ridingTeleportEffects())) {
                startTeleportEffect(client);
            }
        }
        boolean controlledClient = client instanceof class_746;
        // Only class_746 instances have these four input flags; for every other player this stays
        // false.
        boolean groundMovementInput = client instanceof class_746 player && (player.field_3913.field_3910 || player.field_3913.field_3909 || player.field_3913.field_3908 || player.field_3913.field_3906);
        boolean crouchingInput = client.method_18276() || client instanceof class_746 player && player.field_3913.field_3903;
        double actualSpeed = Math.hypot(actualXDelta, actualZDelta);
        // Decided from measured XZ position change rather than reported velocity, together with
        // the movement and crouch input.
        boolean activeGroundMovement = RalteTixAnimations.localGroundMovementActive(groundMovementInput, crouchingInput, actualSpeed);
        // Any of these makes last tick's motion incomparable, so acceleration is forced to 0 below
        // instead of producing a large spike.
        boolean motionSampleReset = levelChanged || !state.positionInitialized || teleported || vehicleChanged;
        // Movement input was held last tick and released now, on a valid sample; passed to the
        // inertia update.
        boolean abruptMovementStop = !motionSampleReset && controlledClient && state.hadLocalMovementInput && !groundMovementInput;
        state.hadLocalMovementInput = groundMovementInput;
        // class_746 instances use reported velocity; other players use the position difference
        // since the stored last position.
        double dx = controlledClient ? client.method_18798().field_1352 : client.method_23317() - state.lastX;
        double dy = controlledClient ? client.method_18798().field_1351 : client.method_23318() - state.lastY;
        double dz = controlledClient ? client.method_18798().field_1350 : client.method_23321() - state.lastZ;
        // With no stored position there is nothing to subtract, so every player type falls back to
        // reported velocity; after a level change this re-seeds the sample.
        if (!state.positionInitialized) {
            dx = client.method_18798().field_1352;
            dy = client.method_18798().field_1351;
            dz = client.method_18798().field_1350;
            state.positionInitialized = true;
        }
        state.lastX = client.method_23317();
        state.lastY = client.method_23318();
        state.lastZ = client.method_23321();
        state.wasPassenger = passenger;
        // The teleport counter only counts down on ticks that did not just teleport.
        if (!teleported && state.teleportTicks > 0) {
            --state.teleportTicks;
        }
        // Saved before the updates below so readers have both the old and the new value.
        state.previousElytraInertia = state.elytraInertia;
        state.previousElytraTurn = state.elytraTurn;
        double accelerationX = motionSampleReset ? 0.0 : dx - state.lastMotionX;
        double accelerationY = motionSampleReset ? 0.0 : dy - state.lastMotionY;
        double accelerationZ = motionSampleReset ? 0.0 : dz - state.lastMotionZ;
        double accelerationMagnitude = Math.hypot(accelerationX, accelerationZ);
        // Horizontal acceleration times 16, clamped to [0,1], only while flying; e.g. acceleration
        // 0.03 gives 0.48, and the next line moves inertia 28% of the way, from 0 to about 0.134.
        float rawGlideInertia = client.method_6128() ? class_3532.method_15363((float)accelerationMagnitude * 16.0f, 0.0f, 1.0f) : 0.0f;
        state.elytraInertia += (rawGlideInertia - state.elytraInertia) * 0.28f;
        float currentYaw = client instanceof class_746 ? client.method_36454() : client.field_6241;
        // The first sample seeds lastElytraYaw so the first turn measured is 0 rather than the
        // full yaw.
        if (!state.elytraYawInitialized) {
            state.lastElytraYaw = currentYaw;
            state.elytraYawInitialized = true;
        }
        // The yaw change is passed through method_15393, divided by 10 and clamped to [-1,1]; a 5
        // degree change gives 0.5, and 30 degrees gives 1.
        float desiredTurn = client.method_6128() ? class_3532.method_15363(class_3532.method_15393(currentYaw - state.lastElytraYaw) / 10.0f, -1.0f, 1.0f) : 0.0f;
        // Damped spring: velocity gains the desired turn, is pulled back by 0.2 of the current
        // turn, then scaled by 0.72. From rest with desiredTurn 1, turn becomes 0.72, then 0.72 +
        // (0.72 + 1 - 0.144) * 0.72 ≈ 1.855, clamped to 1.25.
        state.elytraTurnVelocity = (state.elytraTurnVelocity + desiredTurn - state.elytraTurn * 0.2f) * 0.72f;
        state.elytraTurn = class_3532.method_15363(state.elytraTurn + state.elytraTurnVelocity, -1.25f, 1.25f);
        state.lastElytraYaw = currentYaw;
        state.lastMotionX = dx;
        state.lastMotionY = dy;
        state.lastMotionZ = dz;
        RalteTixAnimations.updateMotionInertia(client, state, dx, dy, dz, accelerationX, accelerationY, accelerationZ, abruptMovementStop);
        RalteTixAnimations.updateLeashPull(client, state);
        RalteTixAnimations.updateArmorEquip(client, state);
        class_1799 heldItem = client.method_6047();
        // Non-controlled players report -1, so for them a switch is detected by comparing item
        // stacks instead of slot indices.
        int selectedSlot = controlledClient ? client.method_31548().field_7545 : -1;
        if (!state.heldItemInitialized) {
            state.lastHeldItem = heldItem.method_7972();
            state.lastSelectedSlot = selectedSlot;
            state.heldItemInitialized = true;
        } else if (controlledClient && selectedSlot != state.lastSelectedSlot || !controlledClient && !class_1799.method_7984(state.lastHeldItem, heldItem)) {
            state.lastHeldItem = heldItem.method_7972();
            state.lastSelectedSlot = selectedSlot;
            state.itemSwitchTicks = 0;
            // drawRevision increases on every switch, including switches to items with no draw
            // animation.
            ++state.drawRevision;
            int drawFallback;
            if (RalteTixAnimations.isTrident(heldItem) || RalteTixAnimations.isSpear(heldItem)) {
                state.drawAnimation = DRAW_TRIDENT;
                drawFallback = 15;
            } else if (RalteTixAnimations.isSword(heldItem)) {
                // DRAW_SWORD_2 is picked when method_43057 returns below 0.2; each variant has its
                // own fallback length, 22 or 17.
                state.drawAnimation = client.method_59922().method_43057() < 0.2f ? DRAW_SWORD_2 : DRAW_SWORD;
                drawFallback = state.drawAnimation.equals(DRAW_SWORD_2) ? 22 : 17;
            } else if (RalteTixAnimations.isTool(heldItem) || RalteTixAnimations.isMace(heldItem)) {
                state.drawAnimation = client.method_59922().method_43056() ? DRAW_TOOL_2 : DRAW_TOOL;
                drawFallback = 12;
            } else if (RalteTixAnimations.isBow(heldItem)) {
                state.drawAnimation = DRAW_BOW;
                drawFallback = 6;
            } else {
                state.drawAnimation = null;
                drawFallback = 0;
            }
            // Draw length comes from animationFadeStartTicks with the per-item fallback; items
            // outside the listed kinds get no animation and 0 ticks.
            state.drawTicks = state.drawAnimation == null ? 0 : RalteTixAnimations.animationFadeStartTicks(state.drawAnimation, drawFallback);
        } else if (!class_1799.method_7984(state.lastHeldItem, heldItem)) {
            state.lastHeldItem = heldItem.method_7972();
        }
        // Saturates at 6, so the counter stays small while no switch happens.
        if (state.itemSwitchTicks < 6) {
            ++state.itemSwitchTicks;
        }
        RalteTixAnimations.updateSmoothedHead(client, state);
        double horizontalSpeed = Math.hypot(dx, dz);
        double animationSpeed = horizontalSpeed;
        if (!controlledClient) {
            // Players without their own velocity take a speed from field_42108.method_48566,
            // floored at 0 and scaled by 0.25.
            animationSpeed = Math.max(0.0f, client.field_42108.method_48566()) * 0.25;
        }
        boolean directionWasActive = state.direction != MovementDirection.NONE;
        // Hysteresis: 0.004 is needed to start a direction and 0.0015 to keep one, so slow
        // drifting does not flicker between NONE and walking.
        double directionThreshold = directionWasActive ? 0.0015 : 0.004;
        boolean flying = client.method_6128();
        // Leaving flight arms a 10-tick window in which touching the ground starts the elytra
        // landing.
        if (state.wasFallFlying && !flying) {
            state.elytraLandingPendingTicks = 10;
        }
        boolean groundedAfterGlide = RalteTixAnimations.shouldStartElytraLanding(state.elytraLandingPendingTicks, flying, client.method_24828(), client.method_5765());
        if (groundedAfterGlide) {
            state.elytraLandingPendingTicks = 0;
        } else if (state.elytraLandingPendingTicks > 0) {
            --state.elytraLandingPendingTicks;
        }
        state.wasFallFlying = flying;
        RalteTixAnimations.tickElytraLanding(client, state, groundedAfterGlide);
        boolean underwater = !client.method_5765() && !flying && client.method_5869();
        WaterMovementState waterState = WaterMovementState.resolve(client);
        boolean swimming = waterState == WaterMovementState.SWIMMING;
        boolean buoyantSurfaceFloat = waterState == WaterMovementState.SURFACE_AIR;
        boolean canUseAirborneAnimation = !client.method_5765() && !flying && (!client.method_5681() || underwater);
        boolean airborne = canUseAirborneAnimation && !underwater && !client.method_24828();
        // Controlled players count as grounded-moving from input plus measured speed; others only
        // from horizontal speed above the threshold.
        boolean grounded = canUseAirborneAnimation && !swimming && client.method_24828() && (controlledClient ? activeGroundMovement : horizontalSpeed > directionThreshold);
        boolean airMoving = airborne && horizontalSpeed > 0.008;
        boolean underwaterMoving = swimming && horizontalSpeed > 0.008;
        // groundAir.delay may keep the ground pose briefly after leaving the ground; surface
        // floating or field_7479 are passed as the third argument.
        boolean holdingGroundPose = state.groundAir.delay(airborne, dy, buoyantSurfaceFloat || client.method_31549().field_7479);
        state.passiveGroundAirTransition = airborne && !holdingGroundPose && state.groundAir.passiveDescent();
        state.holdingGroundPose = holdingGroundPose;
        double rawSideMotion = 0.0;
        double rawForwardMotion = 0.0;
        double deadZonedSideMotion = 0.0;
        double deadZonedForwardMotion = 0.0;
        // Projects horizontal velocity onto facing axes. At yaw 0 forward is (0,1), so positive dz
        // is forward; at yaw 90, fx = -1, so dx = -0.1 gives forward motion 0.1.
        if (grounded || airMoving || underwaterMoving) {
            float animationYaw = client instanceof class_746 ? client.method_36454() : client.field_6241;
            double radians = Math.toRadians(animationYaw);
            double fx = -Math.sin(radians);
            double fz = Math.cos(radians);
            double rx = Math.cos(radians);
            double rz = Math.sin(radians);
            rawForwardMotion = dx * fx + dz * fz;
            rawSideMotion = dx * rx + dz * rz;
            deadZonedForwardMotion = rawForwardMotion;
            deadZonedSideMotion = rawSideMotion;
        }
        state.previousAirPitch = state.airPitch;
        state.previousAirRoll = state.airRoll;
        state.previousAirTiltWeight = state.airTiltWeight;
        // True only on the first airborne tick of an upward (dy > 0.02) launch from a forward run
        // animation with the config option on.
        boolean airborneTransitionThisTick = RalteTixClientConfig.runJumpOptimization()
                && !buoyantSurfaceFloat
                && !state.wasAirborne
                && airborne
                && dy > 0.02
                && RalteTixAnimations.isRunAnimation(state.animation)
                && RalteTixAnimations.isForwardDirection(state.direction);
        boolean withinRunJumpAirWindow = airborne && !buoyantSurfaceFloat && (state.runJumpTicksRemaining > 0 || airborneTransitionThisTick);
        float airTiltWeightTarget = airborne && !holdingGroundPose ? 1.0f : 0.0f;
        // Inside the run-jump window the tilt weight blends in more slowly, 10% per tick instead
        // of 22%.
        float airTiltWeightSpeed = withinRunJumpAirWindow ? 0.1f : 0.22f;
        state.airTiltWeight += (airTiltWeightTarget - state.airTiltWeight) * airTiltWeightSpeed;
        // Snaps to the target within 0.005 so the exponential blend actually reaches it.
        if (Math.abs(airTiltWeightTarget - state.airTiltWeight) < 0.005f) {
            state.airTiltWeight = airTiltWeightTarget;
        }
        float airPitchTarget = 0.0f;
        float airRollTarget = 0.0f;
        if (airborne) {
            double airHorizontalSpeed = Math.hypot(deadZonedSideMotion, deadZonedForwardMotion);
            if (airHorizontalSpeed > 0.004) {
                // Climb angle from the vertical and horizontal speed. Speed 0.14 with dy 0.14
                // gives 45 degrees and motionScale 1, clamped to 24; pure forward motion then
                // gives pitch 24 and roll 0. At speed 0.07 the scale is 0.5² = 0.25.
                float verticalAngle = (float)Math.toDegrees(Math.atan2(Math.abs(dy), airHorizontalSpeed));
                float motionScale = class_3532.method_15363((float)(airHorizontalSpeed / 0.14), 0.0f, 1.0f);
                motionScale *= motionScale;
                // With field_7479 and almost no vertical motion, a fixed 14 degrees scaled by
                // motion is used instead of the angle.
                float verticalAmount = client.method_31549().field_7479 && Math.abs(dy) < 0.01 ? 14.0f * motionScale : class_3532.method_15363(verticalAngle * motionScale, 0.0f, 24.0f) * (float)(dy >= 0.0 ? 1 : -1);
                float nx = (float)(deadZonedSideMotion / airHorizontalSpeed);
                float nz = (float)(deadZonedForwardMotion / airHorizontalSpeed);
                airPitchTarget = class_3532.method_15363(nz * verticalAmount, -24.0f, 24.0f);
                airRollTarget = class_3532.method_15363(nx * verticalAmount, -18.0f, 18.0f);
            }
        }
        // Scaling by the tilt weight makes the tilt 0 while the ground pose is held.
        airPitchTarget *= state.airTiltWeight;
        airRollTarget *= state.airTiltWeight;
        // approachLimited gets 0.16 and 2 inside the run-jump window and 0.3 and 5 otherwise, so
        // run jumps tilt more gently.
        state.airPitch = approachLimited(state.airPitch, airPitchTarget, withinRunJumpAirWindow ? 0.16f : 0.3f, withinRunJumpAirWindow ? 2.0f : 5.0f);
        state.airRoll = approachLimited(state.airRoll, airRollTarget, withinRunJumpAirWindow ? 0.16f : 0.3f, withinRunJumpAirWindow ? 2.0f : 5.0f);
        boolean launchedThisTick = !state.wasAirborne && airborne;
        boolean launchHasUpwardMotion = launchedThisTick && dy > 0.02;
        // An upward launch gives three ticks in which JUMP is selected and cancels any landing
        // spring still playing.
        if (launchHasUpwardMotion) {
            state.takeoffTicksRemaining = 3;
            RalteTixAnimations.cancelLandingSpring(state);
        }
        // A run-jump window opens only on an upward launch from a forward run; disabling the
        // option or surface floating clears it.
        if (RalteTixClientConfig.runJumpOptimization() && !buoyantSurfaceFloat) {
            if (launchHasUpwardMotion && RalteTixAnimations.isRunAnimation(state.animation) && RalteTixAnimations.isForwardDirection(state.direction)) {
                int runJumpTicks = RalteTixClientConfig.runJumpWindowTicks();
                state.runJumpTicksRemaining = runJumpTicks;
                state.runJumpTransitionPending = true;
                if (launchHasUpwardMotion) {
                    state.runJumpLegReboundTicks = 0;
                }
            }
        } else {
            state.runJumpTicksRemaining = 0;
            state.runJumpTransitionPending = false;
        }
        // Impact is dy minus the last airborne vertical speed. Landing with dy 0 after -0.5 gives
        // (0.5 - 0.06) * 8 = 3.52, clamped to 3.4; after -0.2 it gives 1.12, and below 0.06 it
        // gives 0.
        boolean landedThisTick = state.wasAirborne && !airborne && client.method_24828();
        if (landedThisTick) {
            state.runJumpTicksRemaining = 0;
            state.runJumpTransitionPending = false;
            double verticalImpactSpeed = Math.max(0.0, dy - state.lastAirVerticalVelocity);
            state.landingAmplitude = class_3532.method_15363((float)((verticalImpactSpeed - 0.06) * 8.0), 0.0f, 3.4f);
            state.landingTicks = 0;
        }
        if (airborne) {
            state.lastAirVerticalVelocity = dy;
        }
        state.wasAirborne = airborne;
        // Crouch input on a class_746 that is not flying, riding or in water counts as crouching
        // even while method_18276 is false.
        boolean groundedClientStartedCrouching = client instanceof class_746 player
                && player.field_3913.field_3903
                && !player.method_31549().field_7479
                && !player.method_5765()
                && !player.method_5681()
                && !player.method_6128();
        float crouchTarget = client.method_18276() || groundedClientStartedCrouching ? 1.0f : 0.0f;
        int crouchTransitionTicks = RalteTixClientConfig.crouchTransitionTicks();
        // With transitions off, every crouch field snaps to the target and the blend counts as
        // finished.
        if (!RalteTixClientConfig.crouchTransition()) {
            state.previousCrouchWeight = crouchTarget;
            state.crouchWeight = crouchTarget;
            state.crouchFrom = crouchTarget;
            state.crouchTarget = crouchTarget;
            state.crouchBlendTicks = crouchTransitionTicks;
        } else {
            state.previousCrouchWeight = state.crouchWeight;
            // A target change restarts the blend from the current weight, so reversing mid-blend
            // continues from where the pose is.
            if (crouchTarget != state.crouchTarget) {
                state.crouchFrom = state.crouchWeight;
                state.crouchTarget = crouchTarget;
                state.crouchBlendTicks = 0;
            }
            if (state.crouchBlendTicks < crouchTransitionTicks) {
                ++state.crouchBlendTicks;
                // With 4 transition ticks, tick 2 gives amount 0.5 before sine easing.
                float amount = (float)state.crouchBlendTicks / (float)crouchTransitionTicks;
                float eased = RalteTixAnimations.sineEase(amount);
                state.crouchWeight = class_3532.method_16439(eased, state.crouchFrom, state.crouchTarget);
            } else {
                state.crouchWeight = state.crouchTarget;
            }
        }
        // direction8 only sees the projected motion while one of the moving conditions holds;
        // otherwise it receives zeros.
        MovementDirection direction = RalteTixAnimations.direction8(grounded || airMoving || underwaterMoving, deadZonedForwardMotion, deadZonedSideMotion);
        // Falling only counts as "air down" after two ticks of clear descent, with hysteresis to leave it.
        if (!airborne) {
            state.airDown = false;
            state.airDownCandidateTicks = 0;
        } else if (dy >= 0.0) {
            state.airDown = false;
            state.airDownCandidateTicks = 0;
        } else if (state.airDown) {
            state.airDown = dy < -0.045;
            if (!state.airDown) {
                state.airDownCandidateTicks = 0;
            }
        } else if (dy < -0.08) {
            if (++state.airDownCandidateTicks >= 2) {
                state.airDown = true;
            }
        } else {
            state.airDownCandidateTicks = 0;
        }
        boolean useAirDown = state.airDown;
        boolean keepRunJumpAnimation = airborne && state.runJumpTicksRemaining > 0;
        state.previousRunJumpVerticalSpeed = state.runJumpVerticalSpeed;
        if (airborne) {
            state.runJumpVerticalSpeed = dy;
        }
        state.previousRunJumpLegSpread = state.runJumpLegSpread;
        // Spread jumps straight to 1 in the run-jump window and decays by 0.25 per tick, reaching
        // 0 four ticks after it closes.
        state.runJumpLegSpread = keepRunJumpAnimation ? Math.min(1.0f, state.runJumpLegSpread + 1.0f) : Math.max(0.0f, state.runJumpLegSpread - 0.25f);
        boolean allowRun = client.method_5624() && !client.method_18276() && !client.method_6115();
        state.boatRowing = BoatRowingAnimation.isRowing(client);
        // Priority: riding (boat roll or sit, minecart, SIT for isHappyGhast, else RIDE), then
        // swimming (float up, float, sprint, directional), flying, held ground pose, run-jump
        // window, airborne (JUMP_UP when still, JUMP during takeoff ticks unless a run-jump is
        // pending), then grounded direction or IDLE.
        class_2960 animation = client.method_5765() ? ((client.method_5854() instanceof class_1690) ? (state.boatRowing ? BOAT_ROLL : BOAT_SIT) : (client.method_5854() instanceof class_1688) ? MINECART_SIT : (RalteTixAnimations.isHappyGhast(client.method_5854()) ? SIT : RIDE)) : (swimming ? (horizontalSpeed <= 0.008 && dy > 0.015 ? FLOAT_UP : (horizontalSpeed <= 0.008 ? FLOAT : (client.method_5624() ? SWIM_SPRINT : RalteTixAnimations.swimAnimation(direction)))) : (flying ? ELEYTRA : (holdingGroundPose ? (direction != MovementDirection.NONE ? (allowRun ? RalteTixAnimations.selectedRunAnimation() : direction.animation) : IDLE) : (keepRunJumpAnimation ? RalteTixAnimations.selectedRunAnimation() : (airborne ? (horizontalSpeed <= 0.008 ? JUMP_UP : (state.runJumpTransitionPending ? RalteTixAnimations.airborneAnimation(direction, useAirDown) : (state.takeoffTicksRemaining > 0 ? JUMP : RalteTixAnimations.airborneAnimation(direction, useAirDown)))) : (direction != MovementDirection.NONE ? (allowRun ? RalteTixAnimations.selectedRunAnimation() : direction.animation) : IDLE))))));
        RalteTixAnimations.updateRunningTurnTilt(client, state, animation, motionSampleReset);
        // Idle body facing is updated on IDLE when no upper-body animation plays, or when ambient
        // idle or preserved facing keeps the sway deterministic.
        boolean deterministicIdleSway = state.ambientIdleActive || RalteTixAnimations.preservesIdleFacing(state);
        RalteTixAnimations.updateIdleBodyFacing(client, state, IDLE.equals(animation) && (!RalteTixAnimations.hasUpperBodyAnimation(client, state) || deterministicIdleSway));
        // Swimming also zeroes root yaw, so diagonal swimming uses no extra rotation.
        float configuredRootYaw = ACTIVE.containsKey(client.method_5628()) || swimming ? 0.0f : direction.rootYaw;
        // A new direction or yaw target restarts the 6-tick yaw blend from the current yaw.
        if (direction != state.direction || configuredRootYaw != state.yawTarget) {
            state.direction = direction;
            state.yawFrom = state.yaw;
            state.yawTarget = configuredRootYaw;
            state.yawBlendTicks = 0;
        }
        // If the selection gives null, the previous animation drives the playback speed and ice
        // check.
        class_2960 targetAnimation = animation == null ? state.animation : animation;
        boolean iceWalking = controlledClient && RalteTixAnimations.isWalkAnimation(targetAnimation) && client.method_24828() && !client.method_5765() && !client.method_5799() && !client.method_5771() && !flying && !client.method_31549().field_7479 && client.method_37908().method_8320(client.method_23312()).method_26164(class_3481.field_15467);
        // Non-controlled players and boat rowing always play at 1.0; the run-jump window uses the
        // configured speed.
        float desiredPlaybackSpeed = controlledClient && !state.boatRowing ? (keepRunJumpAnimation ? RalteTixClientConfig.runJumpPlaybackSpeed() : RalteTixAnimations.movementPlaybackSpeed(animationSpeed, targetAnimation, iceWalking)) : 1.0f;
        if (!RalteTixClientConfig.runInertia() && !RalteTixClientConfig.walkInertia()) {
            state.previousRunInertiaWeight = 0.0f;
            state.runInertiaWeight = 0.0f;
            state.runInertiaHoldTicks = 0;
        } else {
            state.previousRunInertiaWeight = state.runInertiaWeight;
            boolean usingSwimInertia = (swimming || buoyantSurfaceFloat) && !flying && !client.method_31549().field_7479;
            boolean canUseMovementInertia = RalteTixAnimations.movementInertiaAllowed(flying, client.method_31549().field_7479, client.method_24828(), swimming, buoyantSurfaceFloat);
            boolean runInertiaAnimation = canUseMovementInertia && (RalteTixAnimations.isRunAnimation(animation) || usingSwimInertia && client.method_5624());
            // Running keeps the hold at 8, so run inertia persists 8 ticks after the run animation
            // stops.
            if (RalteTixClientConfig.runInertia() && runInertiaAnimation) {
                state.runInertiaHoldTicks = 8;
            } else if (!canUseMovementInertia) {
                state.runInertiaHoldTicks = 0;
            } else if (state.runInertiaHoldTicks > 0) {
                --state.runInertiaHoldTicks;
            }
            float targetMovementInertia = MovementInertia.targetWeight(RalteTixClientConfig.runInertia(), RalteTixClientConfig.walkInertia(), RalteTixClientConfig.runInertiaStrength(), RalteTixClientConfig.walkInertiaStrength(), canUseMovementInertia && state.runInertiaHoldTicks > 0, canUseMovementInertia && RalteTixAnimations.isWalkAnimation(animation), usingSwimInertia);
            // Inertia rises quickly (68% per tick) and falls slowly (28%), snapping to the target
            // within 0.01.
            float smoothing = targetMovementInertia > state.runInertiaWeight ? 0.68f : 0.28f;
            state.runInertiaWeight += (targetMovementInertia - state.runInertiaWeight) * smoothing;
            if (Math.abs(targetMovementInertia - state.runInertiaWeight) < 0.01f) {
                state.runInertiaWeight = targetMovementInertia;
            }
        }
        if (controlledClient && !state.boatRowing) {
            // Speed moves 35% toward the target each tick, e.g. 1.0 toward 1.4 gives 1.14; inside
            // the run-jump window it is set directly.
            state.playbackSpeed = keepRunJumpAnimation ? desiredPlaybackSpeed : state.playbackSpeed + (desiredPlaybackSpeed - state.playbackSpeed) * 0.35f;
        } else {
            state.playbackSpeed = 1.0f;
        }
        IAnimation rawController = PlayerAnimationAccess.getPlayerAnimationLayer(client, MOVEMENT_CONTROLLER);
        if (rawController instanceof PlayerAnimationController) {
            PlayerAnimationController controller = (PlayerAnimationController)rawController;
            // The first time a controller is found, IDLE is started so state.animation has a known
            // value to compare against.
            if (!state.controllerInitialized) {
                controller.triggerAnimation(IDLE, 0.0f);
                state.controllerInitialized = true;
                state.animation = IDLE;
            }
            // On a switch the phase is taken from the controller (kept when both belong to the
            // same family), the old SpeedModifier is removed by identity, and a new one is
            // appended after replaceMovement; without a switch only its speed is updated.
            if (!Objects.equals(animation, state.animation)) {
                controller.unpause();
                boolean preservePhase = RalteTixAnimations.sameAnimationFamily(state.animation, animation);
                float progress = RalteTixAnimations.normalizedMovementPhase(controller, preservePhase);
                if (state.speedModifier != null) {
                    controller.removeModifierIf(existing -> existing == state.speedModifier);
                }
                RalteTixAnimations.replaceMovement(controller, animation, progress);
                state.speedModifier = new SpeedModifier(state.playbackSpeed);
                controller.addModifierLast(state.speedModifier);
                state.animation = animation;
            } else if (state.speedModifier != null) {
                state.speedModifier.speed = state.playbackSpeed;
            }
            RalteTixAnimations.updateRunJumpAdvance(controller, state, airborneTransitionThisTick, keepRunJumpAnimation && RalteTixAnimations.isRunAnimation(state.animation));
        }
        boolean rideMinecart = client.method_5854() instanceof class_1688;
        RalteTixAnimations.updateMinecartFacing(client, state, rideMinecart);
        // Full override while in a minecart, or off a vehicle when the water state does not use
        // vanilla body yaw; other riding uses 0.
        float bodyWeightTarget = rideMinecart ? 1.0f : (!client.method_5765() && !waterState.usesVanillaBodyYaw(client.method_5624()) ? 1.0f : 0.0f);
        if (bodyWeightTarget != state.bodyOverrideTarget) {
            state.bodyOverrideFrom = state.bodyOverrideWeight;
            state.bodyOverrideTarget = bodyWeightTarget;
            state.bodyOverrideBlendTicks = 0;
        }
        state.previousBodyOverrideWeight = state.bodyOverrideWeight;
        // Six-tick sine blend from the weight at the moment the target changed, as with crouching.
        if (state.bodyOverrideBlendTicks < 6) {
            ++state.bodyOverrideBlendTicks;
            float s = (float)state.bodyOverrideBlendTicks / 6.0f;
            state.bodyOverrideWeight = class_3532.method_16439(RalteTixAnimations.sineEase(s), state.bodyOverrideFrom, state.bodyOverrideTarget);
        } else {
            state.bodyOverrideWeight = state.bodyOverrideTarget;
        }
        RalteTixAnimations.updateStableRelativeHeadYaw(client, state);
        state.previousYaw = state.yaw;
        if (state.yawBlendTicks < 6) {
            ++state.yawBlendTicks;
            float s = (float)state.yawBlendTicks / 6.0f;
            // The target difference goes through method_15393 before easing, as does the sum; from
            // 0 to 45 at tick 3 of 6 the yaw is 45 times sineEase(0.5).
            state.yaw = class_3532.method_15393(state.yawFrom + class_3532.method_15393(state.yawTarget - state.yawFrom) * RalteTixAnimations.sineEase(s));
        } else {
            state.yaw = state.yawTarget;
        }
        if (state.poseBlendTicks < state.poseBlendDurationTicks) {
            ++state.poseBlendTicks;
        }
        // Stops counting at 11, so the counter stays bounded between landings.
        if (state.landingTicks <= 10) {
            ++state.landingTicks;
        }
        // Takeoff and run-jump countdowns only run while airborne and are cleared on the ground.
        if (airborne && state.takeoffTicksRemaining > 0) {
            --state.takeoffTicksRemaining;
        }
        if (!airborne) {
            state.takeoffTicksRemaining = 0;
        }
        if (airborne && state.runJumpTicksRemaining > 0) {
            --state.runJumpTicksRemaining;
        }
        if (!airborne) {
            state.runJumpTicksRemaining = 0;
        }
        // Set to 0 on a run-jump launch, it counts 1 to 5 and then becomes -1, where it stays
        // until the next launch.
        if (state.runJumpLegReboundTicks >= 0 && ++state.runJumpLegReboundTicks > 5) {
            state.runJumpLegReboundTicks = -1;
        }
    }

}
