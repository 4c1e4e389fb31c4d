package com.raltetix.fabric;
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

public final class RalteTixAnimations {
    private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "movement");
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
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static long clientTick;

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

    private static void tickMovement(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        state.lastSeenTick = clientTick;
        state.emotePlaying = EmotecraftCompat.isPlayingEmote(player);
        tickParCoolBlend(player, state);
        boolean changedLevel = state.levelIdentity != player.level();
        boolean teleported = false;
        boolean passenger = player.isPassenger();
        boolean ridingTransition = state.positionInitialized && passenger != state.wasPassenger;
        if (changedLevel) {
            state.levelIdentity = player.level();
            state.positionInitialized = false;
            state.teleportTicks = 0;
        } else if (state.positionInitialized) {
            double positionDx = player.getX() - state.lastX;
            double positionDy = player.getY() - state.lastY;
            double positionDz = player.getZ() - state.lastZ;
            // A jump of four or more blocks in one tick counts as a teleport.
            teleported = positionDx * positionDx + positionDy * positionDy + positionDz * positionDz >= 16.0;
            // A teleport that coincides with mounting or dismounting shows the effect only if the
            // config allows it.
            if (teleported && (!ridingTransition || RalteTixClientConfig.ridingTeleportEffects()))
                startTeleportEffect(player);
        }
        boolean localPlayer = player instanceof LocalPlayer;
        boolean localGroundMovementInput = player instanceof LocalPlayer local
            && (local.input.keyPresses.forward() || local.input.keyPresses.backward()
            || local.input.keyPresses.left() || local.input.keyPresses.right());
        // Any discontinuity restarts the motion history, so acceleration below is forced to zero
        // instead of reading a teleport or mount change as a huge impulse.
        boolean resetMotionSample = changedLevel || !state.positionInitialized || teleported || ridingTransition;
        boolean suddenInputStop = !resetMotionSample && localPlayer && state.hadLocalMovementInput
            && !localGroundMovementInput;
        state.hadLocalMovementInput = localGroundMovementInput;
        // The local player uses its own velocity, while other players use the position difference
        // since the last tick.
        double motionX = localPlayer ? player.getDeltaMovement().x : player.getX() - state.lastX;
        double motionY = localPlayer ? player.getDeltaMovement().y : player.getY() - state.lastY;
        double motionZ = localPlayer ? player.getDeltaMovement().z : player.getZ() - state.lastZ;
        // The first sample after start or a level change has no valid last position, so it falls
        // back to delta movement.
        if (!state.positionInitialized) {
            motionX = player.getDeltaMovement().x;
            motionY = player.getDeltaMovement().y;
            motionZ = player.getDeltaMovement().z;
            state.positionInitialized = true;
        }
        // The last position is overwritten only after the teleport test and the motion deltas
        // above have read it.
        state.lastX = player.getX();
        state.lastY = player.getY();
        state.lastZ = player.getZ();
        state.wasPassenger = passenger;
        // The teleport effect countdown is not decremented on the tick a new teleport is seen.
        if (!teleported && state.teleportTicks > 0) state.teleportTicks--;
        state.previousElytraInertia = state.elytraInertia;
        state.previousElytraTurn = state.elytraTurn;
        double accelerationX = resetMotionSample ? 0.0 : motionX - state.lastMotionX;
        double accelerationY = resetMotionSample ? 0.0 : motionY - state.lastMotionY;
        double accelerationZ = resetMotionSample ? 0.0 : motionZ - state.lastMotionZ;
        double lateralAcceleration = Math.hypot(accelerationX, accelerationZ);
        // Lateral acceleration is scaled by 16, so 0.05 gives 0.8 and anything from 0.0625 up
        // saturates at 1.
        float inertiaTarget = player.isFallFlying()
            ? Mth.clamp((float) lateralAcceleration * 16.0F, 0.0F, 1.0F) : 0.0F;
        state.elytraInertia += (inertiaTarget - state.elytraInertia) * 0.28F;
        float elytraYaw = player instanceof LocalPlayer
            ? player.getYRot() : player.yHeadRot;
        // Seeding the last yaw on first use keeps the first tick from producing a turn impulse.
        if (!state.elytraYawInitialized) {
            state.lastElytraYaw = elytraYaw;
            state.elytraYawInitialized = true;
        }
        // A 10 degree yaw change per tick gives a full impulse; wrapDegrees makes 359 to 1 count
        // as +2, not -358.
        float turnImpulse = player.isFallFlying()
            ? Mth.clamp(Mth.wrapDegrees(elytraYaw - state.lastElytraYaw) / 10.0F, -1.0F, 1.0F) : 0.0F;
        // Damped spring: the yaw impulse pushes, 0.20 of the current turn pulls back toward zero,
        // and 0.72 damps each tick.
        state.elytraTurnVelocity = (state.elytraTurnVelocity + turnImpulse - state.elytraTurn * 0.20F) * 0.72F;
        state.elytraTurn = Mth.clamp(state.elytraTurn + state.elytraTurnVelocity, -1.25F, 1.25F);
        state.lastElytraYaw = elytraYaw;
        state.lastMotionX = motionX;
        state.lastMotionY = motionY;
        state.lastMotionZ = motionZ;
        updateMotionInertia(player, state, motionX, motionY, motionZ,
            accelerationX, accelerationY, accelerationZ, suddenInputStop);
        updateLeashPull(player, state);
        updateArmorEquip(player, state);
        ItemStack heldItem = player.getMainHandItem();
        int selectedSlot = localPlayer
            ? player.getInventory().getSelectedSlot() : -1;
        if (!state.heldItemInitialized) {
            state.lastHeldItem = heldItem.copy();
            state.lastSelectedSlot = selectedSlot;
            state.heldItemInitialized = true;
        } else if ((localPlayer && selectedSlot != state.lastSelectedSlot)
            || (!localPlayer && !ItemStack.isSameItem(state.lastHeldItem, heldItem))) {
            state.lastHeldItem = heldItem.copy();
            state.lastSelectedSlot = selectedSlot;
            state.itemSwitchTicks = 0;
            state.drawRevision++;
            int drawFallbackTicks = 0;
            if (isTrident(heldItem) || isSpear(heldItem)) {
                state.drawAnimation = DRAW_TRIDENT;
                drawFallbackTicks = 15;
            } else if (isSword(heldItem)) {
                // The alternate sword draw is picked with 20 percent probability and has a longer
                // fallback length, 22 against 17 ticks.
                state.drawAnimation = player.getRandom().nextFloat() < 0.20F
                    ? DRAW_SWORD_2 : DRAW_SWORD;
                drawFallbackTicks =
                    state.drawAnimation.equals(DRAW_SWORD_2) ? 22 : 17;
            } else if (isTool(heldItem) || isMace(heldItem)) {
                state.drawAnimation = player.getRandom().nextBoolean()
                    ? DRAW_TOOL_2 : DRAW_TOOL;
                drawFallbackTicks = 12;
            } else if (isBow(heldItem)) {
                state.drawAnimation = DRAW_BOW;
                drawFallbackTicks = 6;
            } else {
                state.drawAnimation = null;
            }
            state.drawTicks = state.drawAnimation == null ? 0 :
                animationFadeStartTicks(state.drawAnimation, drawFallbackTicks);
        } else if (!ItemStack.isSameItem(state.lastHeldItem, heldItem))
            state.lastHeldItem = heldItem.copy();

        if (state.itemSwitchTicks < 6) state.itemSwitchTicks++;
        updateSmoothedHead(player, state);

        double speed = Math.hypot(motionX, motionZ);
        double playbackMotionSpeed = speed;
        if (!localPlayer) {
            // Other players' playback speed comes from their limb swing speed scaled by 0.25.
            playbackMotionSpeed = Math.max(0.0F, player.walkAnimation.speed()) * 0.25;
        }
        boolean wasMoving = state.direction != MovementDirection.NONE;
        // Hysteresis: movement starts above 0.0040 blocks per tick but only stops below 0.0015, so
        // speeds near the threshold don't flicker.
        double movementThreshold = wasMoving ? 0.0015 : 0.0040;
        boolean fallFlying = player.isFallFlying();
        // After elytra flight ends, a landing may still start within the next 10 ticks.
        if (state.wasFallFlying && !fallFlying)
            state.elytraLandingPendingTicks = 10;
        boolean endedElytraFlightOnGround = shouldStartElytraLanding(
            state.elytraLandingPendingTicks, fallFlying,
            player.onGround(), player.isPassenger());
        if (endedElytraFlightOnGround) state.elytraLandingPendingTicks = 0;
        else if (state.elytraLandingPendingTicks > 0)
            state.elytraLandingPendingTicks--;
        state.wasFallFlying = fallFlying;
        tickElytraLanding(player, state, endedElytraFlightOnGround);
        boolean underwater = !player.isPassenger() && !fallFlying && player.isUnderWater();
        WaterMovementState waterState = WaterMovementState.resolve(player);
        boolean waterborne = waterState == WaterMovementState.SWIMMING;
        boolean surfaceAir = waterState == WaterMovementState.SURFACE_AIR;
        // A swimming pose counts as a normal body state only while underwater.
        boolean validBodyState = !player.isPassenger() && !fallFlying && (!player.isSwimming() || underwater);
        boolean airborne = validBodyState && !underwater && !player.onGround();
        boolean groundedMovement = validBodyState && !waterborne && player.onGround()
            && (localPlayer ? localGroundMovementInput : speed > movementThreshold);
        boolean airborneMovement = airborne && speed > 0.008;
        boolean swimmingMovement = waterborne && speed > 0.008;
        boolean delayAirAnimation = state.groundAir.delay(airborne, motionY, surfaceAir || player.getAbilities().flying);
        state.holdingGroundPose = delayAirAnimation;
        double forward = 0.0;
        double side = 0.0;
        double directionForward = 0.0;
        double directionSide = 0.0;
        if (groundedMovement || airborneMovement || swimmingMovement) {
            float viewYaw = player instanceof LocalPlayer
                ? player.getYRot() : player.yHeadRot;
            double radians = Math.toRadians(viewYaw);
            // Motion is projected onto the view axes; at yaw 90 the forward axis is (-1, 0), so
            // motion (-0.1, 0) gives forward 0.1.
            double forwardX = -Math.sin(radians);
            double forwardZ = Math.cos(radians);
            double rightX = Math.cos(radians);
            double rightZ = Math.sin(radians);
            forward = motionX * forwardX + motionZ * forwardZ;
            side = motionX * rightX + motionZ * rightZ;
            directionForward = forward;
            directionSide = side;
        }
        state.previousAirPitch = state.airPitch;
        state.previousAirRoll = state.airRoll;
        state.previousAirTiltWeight = state.airTiltWeight;
        // Checked before runJumpTicksRemaining is set below, so the slower run-jump tilt already
        // applies on the takeoff tick.
        boolean startingRunJump = RalteTixClientConfig.runJumpOptimization() && !surfaceAir
            && !state.wasAirborne && airborne && motionY > 0.020
            && isRunAnimation(state.animation)
            && isForwardDirection(state.direction);
        boolean runJumpTilt = airborne && !surfaceAir && (state.runJumpTicksRemaining > 0 || startingRunJump);
        float airTiltWeightTarget = airborne && !delayAirAnimation ? 1.0F : 0.0F;
        float airTiltBlend = runJumpTilt ? 0.10F : 0.22F;
        state.airTiltWeight += (airTiltWeightTarget - state.airTiltWeight) * airTiltBlend;
        // The weight snaps to its target within 0.005, so the blend ends exactly.
        if (Math.abs(airTiltWeightTarget - state.airTiltWeight) < 0.005F)
            state.airTiltWeight = airTiltWeightTarget;
        float targetAirPitch = 0.0F;
        float targetAirRoll = 0.0F;
        if (airborne) {
            double horizontal = Math.hypot(forward, side);
            if (horizontal > 0.004) {
                double vertical = motionY;
                // Angle of motion above or below horizontal; with 0.14 horizontal and 0.14
                // vertical it is 45 degrees, which is then clamped to 24.
                float vectorAngle = (float) Math.toDegrees(Math.atan2(
                    Math.abs(vertical), horizontal));
                float linearMotionWeight = Mth.clamp(
                    (float) (horizontal / 0.14), 0.0F, 1.0F);
                float motionWeight = linearMotionWeight * linearMotionWeight;
                float signedMagnitude;
                if (player.getAbilities().flying && Math.abs(vertical) < 0.010) {
                    // Horizontal flight has no useful vertical component,
                    // so use a fixed cruise pitch.
                    signedMagnitude = 14.0F * motionWeight;
                } else {
                    signedMagnitude = Mth.clamp(vectorAngle * motionWeight, 0.0F, 24.0F)
                        * (vertical >= 0.0 ? 1.0F : -1.0F);
                }
                // Unit components split the signed tilt into pitch along the view and roll across
                // it.
                float directionForwardUnit = (float) (forward / horizontal);
                float directionSideUnit = (float) (side / horizontal);
                targetAirPitch = Mth.clamp(
                    directionForwardUnit * signedMagnitude, -24.0F, 24.0F);
                targetAirRoll = Mth.clamp(
                    directionSideUnit * signedMagnitude, -18.0F, 18.0F);
            }
        }
        targetAirPitch *= state.airTiltWeight;
        targetAirRoll *= state.airTiltWeight;
        state.airPitch = approachLimited(state.airPitch, targetAirPitch,
            runJumpTilt ? 0.16F : 0.30F, runJumpTilt ? 2.0F : 5.0F);
        state.airRoll = approachLimited(state.airRoll, targetAirRoll,
            runJumpTilt ? 0.16F : 0.30F, runJumpTilt ? 2.0F : 5.0F);
        boolean leftGroundThisTick = !state.wasAirborne && airborne;
        boolean tookOffThisTick =
            leftGroundThisTick && motionY > 0.020;
        if (tookOffThisTick) state.takeoffTicksRemaining = 3;
        if (RalteTixClientConfig.runJumpOptimization() && !surfaceAir) {
            if (tookOffThisTick && isRunAnimation(state.animation)
                && isForwardDirection(state.direction)) {
                int holdTicks = RalteTixClientConfig.runJumpWindowTicks();
                state.runJumpTicksRemaining = holdTicks;
                state.runJumpTransitionPending = true;
                if (tookOffThisTick) state.runJumpLegReboundTicks = 0;
            }
        } else {
            state.runJumpTicksRemaining = 0;
            state.runJumpTransitionPending = false;
        }
        boolean landedThisTick = state.wasAirborne && !airborne && player.onGround();
        if (landedThisTick) {
            state.runJumpTicksRemaining = 0;
            state.runJumpTransitionPending = false;
            // Landing strength comes from the jump in vertical velocity: last air speed -0.5 and
            // landing speed 0 give (0.5 - 0.06) * 8 = 3.52, clamped to 3.4.
            double verticalLoss = Math.max(0.0, motionY - state.lastAirVerticalVelocity);
            state.landingAmplitude = Mth.clamp((float) ((verticalLoss - 0.06) * 8.0), 0.0F, 3.4F);
            state.landingTicks = 0;
        }
        if (airborne) state.lastAirVerticalVelocity = motionY;
        state.wasAirborne = airborne;
        // The sneak key is read directly for the local player, so the crouch blend can start
        // before isCrouching reports it.
        boolean immediateLocalCrouch = player instanceof LocalPlayer local
            && local.input.keyPresses.shift() && !local.getAbilities().flying
            && !local.isPassenger() && !local.isSwimming() && !local.isFallFlying();
        float crouchTarget = player.isCrouching() || immediateLocalCrouch ? 1.0F : 0.0F;
        int crouchTransitionTicks = RalteTixClientConfig.crouchTransitionTicks();
        // With transitions off every crouch field snaps, so re-enabling starts from a settled
        // state.
        if (!RalteTixClientConfig.crouchTransition()) {
            state.previousCrouchWeight = crouchTarget;
            state.crouchWeight = crouchTarget;
            state.crouchFrom = crouchTarget;
            state.crouchTarget = crouchTarget;
            state.crouchBlendTicks = crouchTransitionTicks;
        } else {
            state.previousCrouchWeight = state.crouchWeight;
            // Retargeting mid-blend starts from the current weight, so reversing a crouch never
            // jumps.
            if (crouchTarget != state.crouchTarget) {
                state.crouchFrom = state.crouchWeight;
                state.crouchTarget = crouchTarget;
                state.crouchBlendTicks = 0;
            }
            // A transition length of zero skips the division, and the weight snaps to the target.
            if (state.crouchBlendTicks < crouchTransitionTicks) {
                state.crouchBlendTicks++;
                float progress = (float) state.crouchBlendTicks / crouchTransitionTicks;
                state.crouchWeight = Mth.lerp(backEaseOut(progress), state.crouchFrom, state.crouchTarget);
            } else state.crouchWeight = state.crouchTarget;
        }

        MovementDirection direction = direction8(groundedMovement || airborneMovement || swimmingMovement, directionForward, directionSide);
        // Descending needs two consecutive ticks below -0.080 to start and stays on while below
        // -0.045, so brief dips don't flip the pose.
        if (!airborne) {
            state.airDown = false;
            state.airDownCandidateTicks = 0;
        } else if (motionY >= 0.0) {
            state.airDown = false;
            state.airDownCandidateTicks = 0;
        } else if (state.airDown) {
            state.airDown = motionY < -0.045;
            if (!state.airDown) state.airDownCandidateTicks = 0;
        } else if (motionY < -0.080) {
            state.airDownCandidateTicks++;
            if (state.airDownCandidateTicks >= 2) state.airDown = true;
        } else state.airDownCandidateTicks = 0;
        boolean descending = state.airDown;
        boolean holdRunInAir = airborne && state.runJumpTicksRemaining > 0;
        boolean canRun = player.isSprinting()
            && !player.isCrouching() && !player.isUsingItem();
        state.boatRowing = BoatRowingAnimation.isRowing(player);
        Identifier wanted;
        // Priority: vehicle, swimming, elytra, delayed ground pose, held run jump, airborne, then
        // ground.
        if (player.isPassenger()) {
            Entity vehicle = player.getVehicle();
            wanted = vehicle instanceof AbstractBoat
                ? (state.boatRowing ? BOAT_ROLL : BOAT_SIT)
                : vehicle instanceof AbstractMinecart ? MINECART_SIT
                : isHappyGhast(vehicle) ? SIT : RIDE;
        }
        else if (waterborne) {
            // Rising with almost no horizontal motion picks the upward float.
            boolean verticalOnlyUp = speed <= 0.008 && motionY > 0.015;
            wanted = verticalOnlyUp ? FLOAT_UP
                : speed <= 0.008 ? FLOAT
                : player.isSprinting() ? SWIM_SPRINT
                : swimAnimation(direction);
        }
        else if (fallFlying) wanted = ELEYTRA;
        else if (delayAirAnimation)
            wanted = direction == MovementDirection.NONE ? IDLE :
                (canRun ? selectedRunAnimation() : direction.animation);
        else if (holdRunInAir) wanted = selectedRunAnimation();
        else if (airborne) {
            boolean noHorizontalMotion = speed <= 0.008;
            wanted = noHorizontalMotion ? JUMP_UP
                : state.runJumpTransitionPending ? airborneAnimation(direction, descending)
                : state.takeoffTicksRemaining > 0 ? JUMP
                : airborneAnimation(direction, descending);
        } else
            wanted = direction == MovementDirection.NONE ? IDLE :
                (canRun ? selectedRunAnimation() : direction.animation);
        boolean retainIdleFacing = state.ambientIdleActive
            || preservesIdleFacing(state);
        updateIdleBodyFacing(player, state,
            IDLE.equals(wanted) && (!hasUpperBodyAnimation(player, state)
                || retainIdleFacing));
        // Root yaw is held at zero while an attack is active for this entity or while swimming.
        float wantedRootYaw = ACTIVE.containsKey(player.getId()) || waterborne
            ? 0.0F : direction.rootYaw;
        // The yaw blend restarts whenever the direction or its target yaw changes.
        if (direction != state.direction || wantedRootYaw != state.yawTarget) {
            state.direction = direction;
            state.yawFrom = state.yaw;
            state.yawTarget = wantedRootYaw;
            state.yawBlendTicks = 0;
        }

        float targetPlaybackSpeed = localPlayer && !state.boatRowing
            ? (holdRunInAir ? RalteTixClientConfig.runJumpPlaybackSpeed()
                : movementPlaybackSpeed(playbackMotionSpeed,
                wanted == null ? state.animation : wanted)) : 1.0F;
        if (!RalteTixClientConfig.runInertia()
            && !RalteTixClientConfig.walkInertia()) {
            state.previousRunInertiaWeight = 0.0F;
            state.runInertiaWeight = 0.0F;
            state.runInertiaHoldTicks = 0;
        } else {
            state.previousRunInertiaWeight = state.runInertiaWeight;
            boolean running = isRunAnimation(wanted) || player.isSprinting();
            if (RalteTixClientConfig.runInertia() && running)
                state.runInertiaHoldTicks = 8;
            else if (state.runInertiaHoldTicks > 0)
                state.runInertiaHoldTicks--;
            float runInertiaTarget = MovementInertia.targetWeight(
                RalteTixClientConfig.runInertia(),
                RalteTixClientConfig.walkInertia(),
                RalteTixClientConfig.runInertiaStrength(),
                RalteTixClientConfig.walkInertiaStrength(),
                state.runInertiaHoldTicks > 0, isWalkAnimation(wanted),
                waterborne || surfaceAir);
            // Inertia builds quickly, at 0.68 per tick, and fades slowly, at 0.28.
            float response = runInertiaTarget > state.runInertiaWeight
                ? 0.68F : 0.28F;
            state.runInertiaWeight += (runInertiaTarget
                - state.runInertiaWeight) * response;
            if (Math.abs(runInertiaTarget - state.runInertiaWeight) < 0.01F) {
                state.runInertiaWeight = runInertiaTarget;
            }
        }
        if (localPlayer && !state.boatRowing) {
            // Local playback speed eases 35 percent per tick toward its target; other players and
            // rowing stay at 1.
            state.playbackSpeed += (targetPlaybackSpeed - state.playbackSpeed) * 0.35F;
        } else
            state.playbackSpeed = 1.0F;
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
        if (layer instanceof PlayerAnimationController controller) {
            // The first time the controller is seen it starts idle with no fade, so the comparison
            // below has a known current animation.
            if (!state.controllerInitialized) {
                controller.triggerAnimation(IDLE, 0.0F);
                state.controllerInitialized = true;
                state.animation = IDLE;
            }
            // On a switch the phase carries over only within one animation family, and the old
            // speed modifier is removed before a new one is added, so one stays attached.
            if (!Objects.equals(wanted, state.animation)) {
                controller.unpause();
                boolean synchronizePhase = sameAnimationFamily(state.animation, wanted);
                float normalizedPhase = normalizedMovementPhase(controller, synchronizePhase);
                if (state.speedModifier != null)
                    controller.removeModifierIf(modifier -> modifier == state.speedModifier);
                replaceMovement(controller, wanted, normalizedPhase);
                state.speedModifier = new SpeedModifier(state.playbackSpeed);
                controller.addModifierLast(state.speedModifier);
                state.animation = wanted;
            } else if (state.speedModifier != null)
                state.speedModifier.speed = state.playbackSpeed;
        }

        boolean minecartPassenger = player.getVehicle() instanceof AbstractMinecart;
        updateMinecartFacing(player, state, minecartPassenger);
        // Body yaw is overridden fully for minecart passengers, or when not riding and the water
        // state does not use vanilla body yaw.
        float bodyOverrideTarget = minecartPassenger ? 1.0F :
            !player.isPassenger() && !waterState.usesVanillaBodyYaw(player.isSprinting()) ? 1.0F : 0.0F;
        if (bodyOverrideTarget != state.bodyOverrideTarget) {
            state.bodyOverrideFrom = state.bodyOverrideWeight;
            state.bodyOverrideTarget = bodyOverrideTarget;
            state.bodyOverrideBlendTicks = 0;
        }
        state.previousBodyOverrideWeight = state.bodyOverrideWeight;
        // Body override and root yaw both blend over 6 ticks with a sine ease.
        if (state.bodyOverrideBlendTicks < 6) {
            state.bodyOverrideBlendTicks++;
            float progress = state.bodyOverrideBlendTicks / 6.0F;
            state.bodyOverrideWeight = Mth.lerp(sineEase(progress),
                state.bodyOverrideFrom, state.bodyOverrideTarget);
        } else state.bodyOverrideWeight = state.bodyOverrideTarget;
        updateStableRelativeHeadYaw(player, state);
        state.previousYaw = state.yaw;
        if (state.yawBlendTicks < 6) {
            state.yawBlendTicks++;
            float progress = state.yawBlendTicks / 6.0F;
            // Wrapping the difference takes the short way round: blending from 170 to -170 moves
            // 20 degrees through 180, not 340.
            state.yaw = Mth.wrapDegrees(state.yawFrom + Mth.wrapDegrees(state.yawTarget - state.yawFrom) * sineEase(progress));
        } else state.yaw = state.yawTarget;
        if (state.poseBlendTicks < state.poseBlendDurationTicks) state.poseBlendTicks++;
        if (state.landingTicks < 10) state.landingTicks++;
        if (airborne && state.takeoffTicksRemaining > 0) state.takeoffTicksRemaining--;
        if (!airborne) state.takeoffTicksRemaining = 0;
        if (airborne && state.runJumpTicksRemaining > 0)
            state.runJumpTicksRemaining--;
        if (!airborne) state.runJumpTicksRemaining = 0;
        // -1 marks the leg rebound as inactive; after takeoff it counts 0 to 5 and then turns off.
        if (state.runJumpLegReboundTicks >= 0
            && ++state.runJumpLegReboundTicks > 5)
            state.runJumpLegReboundTicks = -1;
    }
}
