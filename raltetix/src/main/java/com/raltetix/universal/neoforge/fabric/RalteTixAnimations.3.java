/*
 * Advances one player's procedural movement animation state by one client tick. tickMovement pulls
 * that player's MovementState from stateFor, works out motion and acceleration from position or
 * velocity, and smooths many values: elytra inertia and turn, air tilt, crouch weight, run
 * inertia, playback speed, body override and root yaw. It picks a single wanted animation by a
 * fixed priority: riding, swimming, elytra, held ground pose, run-jump, airborne, then ground. If
 * the pick changed, it swaps the clip on the player's movement controller and keeps the phase. The
 * countdown timers are decremented at the end, so every earlier step reads this tick's values.
 */
package com.raltetix.universal.neoforge.fabric;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static state and helpers, shared by every player handled on the client.
 */
public final class RalteTixAnimations {
    /**
     * Identifies the layer looked up on each player. Controller work happens only when that lookup
     * returns a PlayerAnimationController.
     */
    private static final Identifier MOVEMENT_CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "movement");
    /**
     * Clip identifiers built with id. Each tick tickMovement picks exactly one of these, or a
     * direction's clip, as the wanted animation.
     */
    private static Identifier IDLE = id("idle");
    private static Identifier JUMP = id("jump");
    private static Identifier JUMP_UP = id("jump_up");
    private static Identifier DRAW_SWORD = id("draw_sword");
    private static Identifier DRAW_SWORD_2 = id("draw_sword2");
    private static Identifier DRAW_TOOL = id("draw_tool");
    private static Identifier DRAW_TOOL_2 = id("draw_tool2");
    private static Identifier DRAW_BOW = id("draw_bow");
    private static Identifier DRAW_TRIDENT = id("draw_trident");
    private static Identifier SIT = id("sit");
    private static Identifier BOAT_SIT = id("boat");
    private static Identifier BOAT_ROLL = id("boat_roll");
    private static Identifier MINECART_SIT = id("minecart");
    private static Identifier RIDE = id("ride");
    private static Identifier SWIM_SPRINT = id("sprint");
    private static Identifier FLOAT = id("float");
    private static Identifier FLOAT_UP = id("float_up");
    private static Identifier ELEYTRA = id("eleytra");
    /**
     * Keyed by entity id. Here only membership is read: while a player's id is present, the
     * diagonal root-yaw offset is forced to zero.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Copied into each state's lastSeenTick whenever that player is ticked.
     */
    private static long clientTick;

    /**
     * Eight compass directions plus NONE, each pairing a clip with a root yaw offset. The
     * diagonals reuse the forward or back walk and turn the root by 45 degrees either way, so the
     * legs follow the travel direction. Pure left and right use their own strafe clips with no
     * turn. NONE carries a null clip, and the ground branches test for NONE before they read the
     * clip.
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

        private final Identifier animation;
        private final float rootYaw;

        MovementDirection(Identifier animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    /**
     * Must run once per client tick per player. Several values are compared against the previous
     * tick, so ticking a player twice would halve deltas and shorten every timer.
     */
    private static void tickMovement(AbstractClientPlayer player) {
        MovementState s = stateFor(player);
        s.lastSeenTick = clientTick;

        s.emotePlaying = EmotecraftCompat.isPlayingEmote(player);
        tickParCoolBlend(player, s);

        // Compares by reference, so any new level object counts as a change, even one for the same
        // dimension.
        boolean levelChanged = s.levelIdentity != player.level();
        boolean teleported = false;
        boolean passenger = player.isPassenger();
        // Requires an initialised position, so mounting on the very first tick is not treated as a
        // vehicle change.
        boolean vehicleChanged = s.positionInitialized && passenger != s.wasPassenger;
        // After a level change the stored last position belongs to the old world, so it is marked
        // stale and the teleport countdown is cleared.
        if (levelChanged) {
            s.levelIdentity = player.level();
            s.positionInitialized = false;
            s.teleportTicks = 0;
        } else if (s.positionInitialized) {
            double dx = player.getX() - s.lastX;
            double dy = player.getY() - s.lastY;
            double dz = player.getZ() - s.lastZ;
            // Moving four or more blocks in one tick counts as a teleport.
            teleported = dx * dx + dy * dy + dz * dz >= 16.0D;
            // The squared distance avoids a square root: dx=3, dz=3 gives 18, a teleport, while
            // dx=3, dz=2 gives 13. When the jump coincides with mounting or dismounting, the
            // effect plays only if the riding config allows it.
            if (teleported && (!vehicleChanged || RalteTixClientConfig.ridingTeleportEffects())) startTeleportEffect(player);
        }

        boolean localPlayer = player instanceof LocalPlayer;
        // Remote players have no key input here, so this is false for them.
        boolean localMoveInput = player instanceof LocalPlayer local
                && (local.input.keyPresses.forward() || local.input.keyPresses.backward() || local.input.keyPresses.left() || local.input.keyPresses.right());
        // Any discontinuity in position marks this tick's motion as unreliable, and the
        // acceleration below is then zeroed.
        boolean resetMotion = levelChanged || !s.positionInitialized || teleported || vehicleChanged;
        // True only on the one tick where local movement keys were held last tick and are released
        // now.
        boolean moveInputStopped = !resetMotion && localPlayer && s.hadLocalMovementInput && !localMoveInput;
        s.hadLocalMovementInput = localMoveInput;

        // Local players use their velocity. Remote players use the position change since last
        // tick.
        double dx = localPlayer ? player.getDeltaMovement().x : player.getX() - s.lastX;
        double dy = localPlayer ? player.getDeltaMovement().y : player.getY() - s.lastY;
        double dz = localPlayer ? player.getDeltaMovement().z : player.getZ() - s.lastZ;
        // With no valid last position, a position delta would be meaningless, so velocity is used
        // once and the position counts as initialised from then on.
        if (!s.positionInitialized) {
            dx = player.getDeltaMovement().x;
            dy = player.getDeltaMovement().y;
            dz = player.getDeltaMovement().z;
            s.positionInitialized = true;
        }

        // Stored only after the deltas above are taken. Storing earlier would make the remote
        // deltas zero.
        s.lastX = player.getX();
        s.lastY = player.getY();
        s.lastZ = player.getZ();
        s.wasPassenger = passenger;
        // The teleport countdown pauses on a teleport tick and otherwise runs down to zero.
        if (!teleported && s.teleportTicks > 0) s.teleportTicks--;
        // Keeps last tick's elytra values before they change this tick.
        s.previousElytraInertia = s.elytraInertia;
        s.previousElytraTurn = s.elytraTurn;
        double accelX = resetMotion ? 0.0D : dx - s.lastMotionX;
        double accelY = resetMotion ? 0.0D : dy - s.lastMotionY;
        double accelZ = resetMotion ? 0.0D : dz - s.lastMotionZ;
        double inertiaAccel = Math.hypot(accelX, accelZ);
        // Acceleration is scaled by 16 and clamped, and only while fall-flying: 0.03 gives 0.48,
        // and anything from 0.0625 up saturates at 1.
        float inertiaTarget = player.isFallFlying() ? Mth.clamp((float) inertiaAccel * 16.0F, 0.0F, 1.0F) : 0.0F;
        // Exponential smoothing moves 28% of the gap each tick, so from 0 toward 1 it reads 0.28,
        // then about 0.48.
        s.elytraInertia += (inertiaTarget - s.elytraInertia) * 0.28F;
        float bodyYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        // Seeds the last yaw on first sight so that the first turn delta is zero.
        if (!s.elytraYawInitialized) {
            s.lastElytraYaw = bodyYaw;
            s.elytraYawInitialized = true;
        }
        // wrapDegrees handles crossing ±180: turning from 175 to -175 is a 10-degree delta, giving
        // 1.0 after dividing by 10. Ten degrees or more per tick saturates.
        float yawDelta = player.isFallFlying() ? Mth.clamp(Mth.wrapDegrees(bodyYaw - s.lastElytraYaw) / 10.0F, -1.0F, 1.0F) : 0.0F;
        // A damped spring: velocity gathers the yaw delta, is pulled back by 0.2 of the current
        // turn and keeps 72% each tick. From rest, a delta of 1 gives a velocity and turn of 0.72.
        s.elytraTurnVelocity = (s.elytraTurnVelocity + yawDelta - s.elytraTurn * 0.20F) * 0.72F;
        s.elytraTurn = Mth.clamp(s.elytraTurn + s.elytraTurnVelocity, -1.25F, 1.25F);
        s.lastElytraYaw = bodyYaw;
        s.lastMotionX = dx;
        s.lastMotionY = dy;
        s.lastMotionZ = dz;
        updateMotionInertia(player, s, dx, dy, dz, accelX, accelY, accelZ, moveInputStopped);
        updateLeashPull(player, s);
        updateArmorEquip(player, s);
        ItemStack held = player.getMainHandItem();
        // Only local players expose a selected slot. Remote players always carry -1.
        int selectedSlot = localPlayer ? player.getInventory().getSelectedSlot() : -1;
        // The first tick records the held item without playing a draw animation.
        if (!s.heldItemInitialized) {
            s.lastHeldItem = held.copy();
            s.lastSelectedSlot = selectedSlot;
            s.heldItemInitialized = true;
        } else if (localPlayer && selectedSlot != s.lastSelectedSlot || !localPlayer && !ItemStack.isSameItem(s.lastHeldItem, held)) {
            s.lastHeldItem = held.copy();
            s.lastSelectedSlot = selectedSlot;
            s.itemSwitchTicks = 0;
            s.drawRevision++;
            int fallbackTicks = 0;
            // Checks run in order: trident or spear, sword, tool or mace, bow. Any other item
            // clears the draw animation.
            if (isTrident(held) || isSpear(held)) {
                s.drawAnimation = DRAW_TRIDENT;
                fallbackTicks = 15;
            } else if (isSword(held)) {
                // About 20% of sword draws use the second variant, which has a longer fallback of
                // 22 ticks against 17.
                s.drawAnimation = player.getRandom().nextFloat() < 0.20F ? DRAW_SWORD_2 : DRAW_SWORD;
                fallbackTicks = s.drawAnimation.equals(DRAW_SWORD_2) ? 22 : 17;
            } else if (isTool(held) || isMace(held)) {
                s.drawAnimation = player.getRandom().nextBoolean() ? DRAW_TOOL_2 : DRAW_TOOL;
                fallbackTicks = 12;
            } else if (isBow(held)) {
                s.drawAnimation = DRAW_BOW;
                fallbackTicks = 6;
            } else {
                s.drawAnimation = null;
            }
            // Draw length comes from the clip's fade start, or from the fallback. It is zero when
            // no draw clip applies.
            s.drawTicks = s.drawAnimation == null ? 0 : animationFadeStartTicks(s.drawAnimation, fallbackTicks);
        } else if (!ItemStack.isSameItem(s.lastHeldItem, held)) {
            s.lastHeldItem = held.copy();
        }
        // Counts up after a switch and stops at 6.
        if (s.itemSwitchTicks < 6) s.itemSwitchTicks++;
        updateSmoothedHead(player, s);

        double horizontal = Math.hypot(dx, dz);
        double animationSpeed = horizontal;
        // Remote players use the walk animation speed, floored at zero and scaled by 0.25, instead
        // of the raw delta.
        if (!localPlayer) animationSpeed = Math.max(0.0F, player.walkAnimation.speed()) * 0.25D;
        boolean moving = s.direction != MovementDirection.NONE;
        // Hysteresis for remote players: a speed of 0.003 keeps an already moving player moving
        // but will not start a stopped one.
        double threshold = moving ? 0.0015D : 0.0040D;
        boolean flying = player.isFallFlying();
        // Leaving fall-flying arms a 10-tick window in which a landing can begin.
        if (s.wasFallFlying && !flying) s.elytraLandingPendingTicks = 10;
        boolean elytraLanded = shouldStartElytraLanding(s.elytraLandingPendingTicks, flying, player.onGround(), player.isPassenger());
        // The window either closes because the landing started or counts down one tick.
        if (elytraLanded) s.elytraLandingPendingTicks = 0;
        else if (s.elytraLandingPendingTicks > 0) s.elytraLandingPendingTicks--;
        s.wasFallFlying = flying;
        tickElytraLanding(player, s, elytraLanded);
        boolean swimming = !player.isPassenger() && !flying && player.isUnderWater();
        WaterMovementState waterState = WaterMovementState.resolve(player);
        boolean manualSwim = waterState == WaterMovementState.SWIMMING;
        boolean surfaceAir = waterState == WaterMovementState.SURFACE_AIR;
        // Excludes riders and elytra flight, and excludes the vanilla swim pose unless the player
        // is also underwater.
        boolean terrestrialMotion = !player.isPassenger() && !flying && (!player.isSwimming() || swimming);
        boolean airborne = terrestrialMotion && !swimming && !player.onGround();
        // On the ground, local players move by held keys and remote players by the speed
        // threshold.
        boolean movingGround = terrestrialMotion && !manualSwim && player.onGround() && (localPlayer ? localMoveInput : horizontal > threshold);
        boolean movingAir = airborne && horizontal > 0.008D;
        boolean movingSwim = manualSwim && horizontal > 0.008D;
        // When true, ground clips are kept even though the player is technically airborne.
        boolean groundAir = s.groundAir.delay(airborne, dy, surfaceAir || player.getAbilities().flying);
        s.holdingGroundPose = groundAir;

        double forward = 0.0D;
        double strafe = 0.0D;
        double directionForward = 0.0D;
        double directionStrafe = 0.0D;
        // Projects the motion onto the facing. At yaw 0 the forward vector is (0, 1) and the right
        // vector is (1, 0), so +z motion counts as forward.
        if (movingGround || movingAir || movingSwim) {
            float yaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
            double yawRad = Math.toRadians(yaw);
            double forwardX = -Math.sin(yawRad);
            double forwardZ = Math.cos(yawRad);
            double rightX = Math.cos(yawRad);
            double rightZ = Math.sin(yawRad);
            forward = dx * forwardX + dz * forwardZ;
            strafe = dx * rightX + dz * rightZ;
            directionForward = forward;
            directionStrafe = strafe;
        }

        s.previousAirPitch = s.airPitch;
        s.previousAirRoll = s.airRoll;
        s.previousAirTiltWeight = s.airTiltWeight;
        // Evaluated before wasAirborne is updated, so it is true only on the takeoff tick of an
        // upward jump out of a forward run.
        boolean runJumpStarting = RalteTixClientConfig.runJumpOptimization() && !surfaceAir && !s.wasAirborne
                && airborne && dy > 0.02D && isRunAnimation(s.animation) && isForwardDirection(s.direction);
        boolean runJumpTiltActive = airborne && !surfaceAir && (s.runJumpTicksRemaining > 0 || runJumpStarting);
        float airTiltTarget = airborne && !groundAir ? 1.0F : 0.0F;
        float airTiltBlend = runJumpTiltActive ? 0.10F : 0.22F;
        // Eases 22% per tick, or 10% during a run-jump, and snaps to the target once within 0.005.
        s.airTiltWeight += (airTiltTarget - s.airTiltWeight) * airTiltBlend;
        if (Math.abs(airTiltTarget - s.airTiltWeight) < 0.005F) s.airTiltWeight = airTiltTarget;
        float airPitch = 0.0F;
        float airRoll = 0.0F;
        if (airborne) {
            double pitchHorizontal = Math.hypot(forward, strafe);
            if (pitchHorizontal > 0.004D) {
                double verticalSpeed = dy;
                // Takes the angle of the motion above the horizontal and weights it by the square
                // of speed relative to 0.14. Forward 0.14 with dy 0.14 gives 45 degrees at full
                // weight, clamped to 24. At half that speed the weight is 0.25.
                float pitchAngle = (float) Math.toDegrees(Math.atan2(Math.abs(verticalSpeed), pitchHorizontal));
                float speedWeightLinear = Mth.clamp((float) (pitchHorizontal / 0.14D), 0.0F, 1.0F);
                float speedWeight = speedWeightLinear * speedWeightLinear;
                float verticalPitch;
                // Creative flight at nearly level height gets a fixed forward lean instead of an
                // angle.
                if (player.getAbilities().flying && Math.abs(verticalSpeed) < 0.01D) {
                    verticalPitch = 14.0F * speedWeight;
                } else {
                    float verticalAngle = Mth.clamp(pitchAngle * speedWeight, 0.0F, 24.0F);
                    // Rising gives a positive angle and falling a negative one.
                    verticalPitch = verticalSpeed >= 0.0D ? verticalAngle : -verticalAngle;
                }
                // Shares the angle between pitch and roll by direction: pure forward motion gives
                // all pitch and pure strafe gives all roll.
                float forwardMotion = (float) (forward / pitchHorizontal);
                float lateralMotion = (float) (strafe / pitchHorizontal);
                airPitch = Mth.clamp(forwardMotion * verticalPitch, -24.0F, 24.0F);
                airRoll = Mth.clamp(lateralMotion * verticalPitch, -18.0F, 18.0F);
            }
        }

        // Scaled by the air tilt weight, so the tilt fades out when the player is grounded or
        // holding the ground pose.
        airPitch *= s.airTiltWeight;
        airRoll *= s.airTiltWeight;
        // A run-jump uses a gentler rate and step, 0.16 and 2, than the usual 0.30 and 5.
        s.airPitch = approachLimited(s.airPitch, airPitch, (runJumpTiltActive ? 0.16F : 0.30F), runJumpTiltActive ? 2.0F : 5.0F);
        s.airRoll = approachLimited(s.airRoll, airRoll, (runJumpTiltActive ? 0.16F : 0.30F), runJumpTiltActive ? 2.0F : 5.0F);

        // Relies on wasAirborne still holding last tick's value, since it is overwritten only
        // further down.
        boolean airStarted = !s.wasAirborne && airborne;
        boolean groundJumpStarted = airStarted && dy > 0.02D;
        // Holds JUMP for three airborne ticks after a real takeoff.
        if (groundJumpStarted) s.takeoffTicksRemaining = 3;
        // Disabling the option, or hanging at the water surface, cancels any run-jump in progress.
        if (RalteTixClientConfig.runJumpOptimization() && !surfaceAir) {
            if (groundJumpStarted && isRunAnimation(s.animation) && isForwardDirection(s.direction)) {
                int windowTicks = RalteTixClientConfig.runJumpWindowTicks();
                s.runJumpTicksRemaining = windowTicks;
                s.runJumpTransitionPending = true;
                if (groundJumpStarted) s.runJumpLegReboundTicks = 0;
            }
        } else {
            s.runJumpTicksRemaining = 0;
            s.runJumpTransitionPending = false;
        }
        boolean airLanded = s.wasAirborne && !airborne && player.onGround();
        if (airLanded) {
            s.runJumpTicksRemaining = 0;
            s.runJumpTransitionPending = false;
            // Impact is the rise in vertical speed at touchdown. A last airborne dy of -0.5
            // landing at 0 gives 0.5, and (0.5-0.06)×8 = 3.52, clamped to 3.4. Anything under 0.06
            // gives zero.
            double impact = Math.max(0.0D, dy - s.lastAirVerticalVelocity);
            s.landingAmplitude = Mth.clamp((float) ((impact - 0.06D) * 8.0D), 0.0F, 3.4F);
            s.landingTicks = 0;
        }
        // Written only while airborne, so at landing it still holds the final in-air value.
        if (airborne) s.lastAirVerticalVelocity = dy;
        s.wasAirborne = airborne;

        // Local players crouch as soon as shift is pressed, before isCrouching reports it, except
        // while flying, riding, swimming or gliding.
        boolean optimisticCrouch = player instanceof LocalPlayer local
                && local.input.keyPresses.shift()
                && !local.getAbilities().flying && !local.isPassenger()
                && !local.isSwimming() && !local.isFallFlying();
        float crouchTarget = player.isCrouching() || optimisticCrouch ? 1.0F : 0.0F;
        int crouchBlendDuration = RalteTixClientConfig.crouchTransitionTicks();
        // With the transition off, every crouch field snaps to the target and the blend counts as
        // finished.
        if (!RalteTixClientConfig.crouchTransition()) {
            s.previousCrouchWeight = crouchTarget;
            s.crouchWeight = crouchTarget;
            s.crouchFrom = crouchTarget;
            s.crouchTarget = crouchTarget;
            s.crouchBlendTicks = crouchBlendDuration;
        } else {
            s.previousCrouchWeight = s.crouchWeight;
            // A target change restarts the blend from the current weight, so reversing mid-blend
            // continues smoothly.
            if (crouchTarget != s.crouchTarget) {
                s.crouchFrom = s.crouchWeight;
                s.crouchTarget = crouchTarget;
                s.crouchBlendTicks = 0;
            }
            // A duration of zero skips this branch and snaps, so no division by zero occurs. With
            // a duration of 4, progress runs 0.25, 0.5, 0.75 and 1.
            if (s.crouchBlendTicks < crouchBlendDuration) {
                s.crouchBlendTicks++;
                float progress = (float) s.crouchBlendTicks / crouchBlendDuration;
                s.crouchWeight = Mth.lerp(backEaseOut(progress), s.crouchFrom, s.crouchTarget);
            } else {
                s.crouchWeight = s.crouchTarget;
            }
        }
        MovementDirection direction = direction8(
                movingGround || movingAir || movingSwim,
                directionForward,
                directionStrafe
        );
        // Hysteresis on descent: entering needs dy below -0.08 for two consecutive ticks, staying
        // needs dy below -0.045, and any rising or grounded tick clears it.
        if (!airborne) {
            s.airDown = false;
            s.airDownCandidateTicks = 0;
        } else if (dy >= 0.0D) {
            s.airDown = false;
            s.airDownCandidateTicks = 0;
        } else if (s.airDown) {
            s.airDown = dy < -0.045D;
            if (!s.airDown) s.airDownCandidateTicks = 0;
        } else if (dy < -0.080D) {
            s.airDownCandidateTicks++;
            if (s.airDownCandidateTicks >= 2) s.airDown = true;
        } else {
            s.airDownCandidateTicks = 0;
        }
        boolean descending = s.airDown;

        boolean runInAir = airborne && (s.runJumpTicksRemaining > 0);
        boolean sprint = player.isSprinting() && !player.isCrouching() && !player.isUsingItem();
        s.boatRowing = BoatRowingAnimation.isRowing(player);
        Identifier wanted;
        // Priority order: vehicle, manual swim, elytra, held ground pose, run-jump window,
        // airborne, ground.
        if (player.isPassenger()) {
            Entity vehicle = player.getVehicle();
            wanted = vehicle instanceof AbstractBoat
                    ? (s.boatRowing ? BOAT_ROLL : BOAT_SIT)
                    : vehicle instanceof AbstractMinecart ? MINECART_SIT : isHappyGhast(vehicle) ? SIT : RIDE;
        } else if (manualSwim) {
            // Below 0.008 horizontal speed the player floats, and rising faster than 0.015 while
            // floating selects the surfacing clip.
            boolean floating = horizontal <= 0.008D;
            boolean surfacing = floating && dy > 0.015D;
            wanted = surfacing ? FLOAT_UP : floating ? FLOAT : player.isSprinting() ? SWIM_SPRINT : swimAnimation(direction);
        } else if (flying) {
            wanted = ELEYTRA;
        } else if (groundAir) {
            wanted = direction == MovementDirection.NONE
                    ? IDLE
                    : sprint ? selectedRunAnimation() : direction.animation;
        } else if (runInAir) {
            wanted = selectedRunAnimation();
        } else if (airborne) {
            // Near-vertical jumps use JUMP_UP. A pending run-jump skips the JUMP takeoff clip and
            // goes straight to the airborne clip.
            boolean omniJumpUp = horizontal <= 0.008D;
            wanted = omniJumpUp
                    ? JUMP_UP
                    : (s.runJumpTransitionPending ? airborneAnimation(direction, descending)
                            : (s.takeoffTicksRemaining > 0 ? JUMP : airborneAnimation(direction, descending)));
        } else {
            wanted = direction == MovementDirection.NONE
                    ? IDLE
                    : sprint ? selectedRunAnimation() : direction.animation;
        }

        boolean idlePose = IDLE.equals(wanted)
                && (!hasUpperBodyAnimation(player, s) || s.ambientIdleActive || preservesIdleFacing(s));
        updateIdleBodyFacing(player, s, idlePose);

        // Swimming, or an entry in ACTIVE, removes the diagonal root yaw offset.
        float yawTarget = !ACTIVE.containsKey(player.getId()) && !manualSwim ? direction.rootYaw : 0.0F;
        // A change to either value restarts the six-tick yaw blend from the current yaw.
        if (direction != s.direction || yawTarget != s.yawTarget) {
            s.direction = direction;
            s.yawFrom = s.yaw;
            s.yawTarget = yawTarget;
            s.yawBlendTicks = 0;
        }

        // Only local players who are not rowing get a variable speed. When wanted is null, the
        // speed is based on the current clip.
        float rawTargetSpeed = localPlayer && !s.boatRowing
                ? (runInAir ? RalteTixClientConfig.runJumpPlaybackSpeed() : movementPlaybackSpeed(animationSpeed, wanted == null ? s.animation : wanted))
                : 1.0F;
        // With both inertia options off, the inertia weight and hold are zeroed.
        if (!RalteTixClientConfig.runInertia() && !RalteTixClientConfig.walkInertia()) {
            s.previousRunInertiaWeight = 0.0F;
            s.runInertiaWeight = 0.0F;
            s.runInertiaHoldTicks = 0;
        } else {
            s.previousRunInertiaWeight = s.runInertiaWeight;
            boolean runPose = isRunAnimation(wanted) || player.isSprinting();
            // Running refreshes an eight-tick hold, so inertia lingers briefly after the run ends.
            if (RalteTixClientConfig.runInertia() && runPose) s.runInertiaHoldTicks = 8;
            else if (s.runInertiaHoldTicks > 0) s.runInertiaHoldTicks--;
            float target = MovementInertia.targetWeight(
                    RalteTixClientConfig.runInertia(),
                    RalteTixClientConfig.walkInertia(),
                    RalteTixClientConfig.runInertiaStrength(),
                    RalteTixClientConfig.walkInertiaStrength(),
                    s.runInertiaHoldTicks > 0,
                    isWalkAnimation(wanted),
                    manualSwim || surfaceAir
            );
            // The weight rises quickly at 68% and falls slowly at 28%, and snaps once within 0.01.
            float blend = target > s.runInertiaWeight ? 0.68F : 0.28F;
            s.runInertiaWeight += (target - s.runInertiaWeight) * blend;
            if (Math.abs(target - s.runInertiaWeight) < 0.01F) s.runInertiaWeight = target;
        }
        // Eases 35% of the gap toward the target each tick. Otherwise the speed is fixed at 1.
        if (localPlayer && !s.boatRowing) s.playbackSpeed += (rawTargetSpeed - s.playbackSpeed) * 0.35F;
        else s.playbackSpeed = 1.0F;

        // Looked up every tick. If it is not a PlayerAnimationController, s.animation stays
        // unchanged, so the swap is retried on the next tick.
        IAnimation controller = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
        if (controller instanceof PlayerAnimationController movementController) {
            if (!s.controllerInitialized) {
                movementController.triggerAnimation(IDLE, 0.0F);
                s.controllerInitialized = true;
                s.animation = IDLE;
            }
            // On a change: unpause, take the phase (carried over within the same family), remove
            // the old speed modifier by identity, then attach a new one. Without a change, only
            // the speed is updated in place.
            if (!Objects.equals(wanted, s.animation)) {
                movementController.unpause();
                boolean sameFamily = sameAnimationFamily(s.animation, wanted);
                float phase = normalizedMovementPhase(movementController, sameFamily);
                if (s.speedModifier != null) movementController.removeModifierIf(modifier -> modifier == s.speedModifier);
                replaceMovement(movementController, wanted, phase);
                s.speedModifier = new SpeedModifier(s.playbackSpeed);
                movementController.addModifierLast(s.speedModifier);
                s.animation = wanted;
            } else if (s.speedModifier != null) {
                s.speedModifier.speed = s.playbackSpeed;
            }
        }

        boolean minecartCorrection = player.getVehicle() instanceof AbstractMinecart;
        updateMinecartFacing(player, s, minecartCorrection);
        // Full body override applies in a minecart, or when not riding and the water state does
        // not use the vanilla body yaw.
        float bodyTarget = minecartCorrection ? 1.0F : !player.isPassenger() && !waterState.usesVanillaBodyYaw(player.isSprinting()) ? 1.0F : 0.0F;
        if (bodyTarget != s.bodyOverrideTarget) {
            s.bodyOverrideFrom = s.bodyOverrideWeight;
            s.bodyOverrideTarget = bodyTarget;
            s.bodyOverrideBlendTicks = 0;
        }
        s.previousBodyOverrideWeight = s.bodyOverrideWeight;
        // A six-tick blend eased by sineEase. It restarts from the current weight whenever the
        // target changes.
        if (s.bodyOverrideBlendTicks < 6) {
            s.bodyOverrideBlendTicks++;
            float progress = s.bodyOverrideBlendTicks / 6.0F;
            s.bodyOverrideWeight = Mth.lerp(sineEase(progress), s.bodyOverrideFrom, s.bodyOverrideTarget);
        } else {
            s.bodyOverrideWeight = s.bodyOverrideTarget;
        }

        updateStableRelativeHeadYaw(player, s);
        s.previousYaw = s.yaw;
        if (s.yawBlendTicks < 6) {
            s.yawBlendTicks++;
            float progress = s.yawBlendTicks / 6.0F;
            float eased = sineEase(progress);
            // Blends along the shorter arc: from 170 toward -170 it moves 20 degrees through 180
            // instead of 340 back. From -45 to 45 it sits halfway at the third tick.
            s.yaw = Mth.wrapDegrees(s.yawFrom + Mth.wrapDegrees(s.yawTarget - s.yawFrom) * eased);
        } else {
            s.yaw = s.yawTarget;
        }

        // Timers advance last so that every step above saw this tick's values.
        if (s.poseBlendTicks < s.poseBlendDurationTicks) s.poseBlendTicks++;
        if (s.landingTicks < 10) s.landingTicks++;
        if (airborne && s.takeoffTicksRemaining > 0) s.takeoffTicksRemaining--;
        if (!airborne) s.takeoffTicksRemaining = 0;
        if (airborne && s.runJumpTicksRemaining > 0) s.runJumpTicksRemaining--;
        if (!airborne) s.runJumpTicksRemaining = 0;
        // -1 means inactive. A run-jump sets 0, which becomes 1 on that same tick, counts through
        // 5, and returns to -1 on the next tick.
        if (s.runJumpLegReboundTicks >= 0 && ++s.runJumpLegReboundTicks > 5) s.runJumpLegReboundTicks = -1;
    }

}
