/*
 * Drives the client-side movement animation for one player per tick. tickMovement samples
 * position, velocity, input, vehicle, water and elytra state into the per-player MovementState and
 * advances that state's smoothed weights and countdowns. It then picks one movement clip and a
 * playback speed and pushes them into the player's PlayerAnimationController on the
 * "vivid_move:movement" layer. Most derived values are computed from the previous tick's stored
 * samples before those samples are overwritten, so the order of steps inside tickMovement matters.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder for the movement clip ids, the shared attack map and the tick counter used by
 * tickMovement.
 */
public final class RalteTixAnimations {
    /**
     * Layer key looked up on each player; clips are triggered only when the layer found under it
     * is a PlayerAnimationController.
     */
    private static final ResourceLocation MOVEMENT_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "movement");
    /**
     * Clip ids are compared with equals against state.animation, so each id must stay distinct for
     * clip changes to be detected.
     */
    private static ResourceLocation IDLE = id("idle");
    private static ResourceLocation JUMP = id("jump");
    private static ResourceLocation JUMP_UP = id("jump_up");
    private static ResourceLocation DRAW_SWORD = id("draw_sword");
    private static ResourceLocation DRAW_SWORD_2 = id("draw_sword2");
    private static ResourceLocation DRAW_TOOL = id("draw_tool");
    private static ResourceLocation DRAW_TOOL_2 = id("draw_tool2");
    private static ResourceLocation DRAW_BOW = id("draw_bow");
    private static ResourceLocation DRAW_TRIDENT = id("draw_trident");
    private static ResourceLocation SIT = id("sit");
    private static ResourceLocation BOAT_SIT = id("boat");
    private static ResourceLocation BOAT_ROLL = id("boat_roll");
    private static ResourceLocation MINECART_SIT = id("minecart");
    private static ResourceLocation RIDE = id("ride");
    private static ResourceLocation SWIM_SPRINT = id("sprint");
    private static ResourceLocation FLOAT = id("float");
    private static ResourceLocation FLOAT_UP = id("float_up");
    private static ResourceLocation ELEYTRA = id("eleytra");

    /**
     * Keyed by entity id. Here only membership is read: a player with an entry gets a root yaw of
     * 0 instead of the direction's diagonal offset.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Copied into state.lastSeenTick at the start of every tickMovement call.
     */
    private static long clientTick;

    /**
     * Eight movement sectors plus NONE. Diagonals reuse a straight clip and rotate the body root,
     * so FRONT_LEFT plays the WALK clip turned by -45 degrees. NONE carries a null clip, and the
     * ground and delayed-air branches choose IDLE instead of reading it.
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
     * Must run once per client tick per player, because every delta, acceleration and countdown
     * below assumes exactly one tick between calls.
     */
    private static void tickMovement(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        state.lastSeenTick = clientTick;
        state.emotePlaying = EmotecraftCompat.isPlayingEmote(player);
        tickParCoolBlend(player, state);
        // Level objects are compared by identity, so any new level instance discards the old
        // position sample and teleport countdown.
        boolean changedLevel = state.levelIdentity != player.level();
        boolean teleported = false;
        boolean passenger = player.isPassenger();
        // Only counts after a first sample exists, so the first tick never reads as mounting or
        // dismounting.
        boolean ridingTransition = state.positionInitialized && passenger != state.wasPassenger;
        double positionDx = 0.0;
        double positionDz = 0.0;
        if (changedLevel) {
            state.levelIdentity = player.level();
            state.positionInitialized = false;
            state.teleportTicks = 0;
        } else if (state.positionInitialized) {
            positionDx = player.getX() - state.lastX;
            double positionDy = player.getY() - state.lastY;
            positionDz = player.getZ() - state.lastZ;
            // A squared step of 16 or more is treated as a teleport, which means moving at least 4
            // blocks in one tick: dx 3, dy 0, dz 3 gives 18 and counts.
            teleported = positionDx * positionDx + positionDy * positionDy + positionDz * positionDz >= 16.0;
            // A jump that coincides with mounting or dismounting plays the effect only when
            // ridingTeleportEffects is enabled.
            if (teleported && (!ridingTransition || RalteTixClientConfig.ridingTeleportEffects())) {
                startTeleportEffect(player);
            }
        }
        boolean localPlayer = player instanceof LocalPlayer;
        // Key state exists only for the local player, so remote players always get false for input
        // and for key-driven sneaking.
        boolean localGroundMovementInput = player instanceof LocalPlayer local && (local.input.up || local.input.down || local.input.left || local.input.right);
        boolean localSneaking = player.isCrouching() || player instanceof LocalPlayer local && local.input.shiftKeyDown;
        double actualHorizontalSpeed = Math.hypot(positionDx, positionDz);
        boolean activeLocalGroundMovement = localGroundMovementActive(localGroundMovementInput, localSneaking, actualHorizontalSpeed);
        // Any discontinuity (new level, first sample, teleport, riding change) zeroes the
        // acceleration sample and suppresses the sudden-stop signal, so a jump in position is not
        // read as a huge acceleration.
        boolean resetMotionSample = changedLevel || !state.positionInitialized || teleported || ridingTransition;
        // True only on the first tick after the local player releases all movement keys that were
        // held the tick before.
        boolean suddenInputStop = !resetMotionSample && localPlayer && state.hadLocalMovementInput && !localGroundMovementInput;
        state.hadLocalMovementInput = localGroundMovementInput;
        // The local player uses its own velocity, while remote players use the position change
        // since the last tick.
        double motionX = localPlayer ? player.getDeltaMovement().x : player.getX() - state.lastX;
        double motionY = localPlayer ? player.getDeltaMovement().y : player.getY() - state.lastY;
        double motionZ = localPlayer ? player.getDeltaMovement().z : player.getZ() - state.lastZ;
        // Without a previous sample the position difference would be meaningless, so velocity is
        // used for this one tick.
        if (!state.positionInitialized) {
            motionX = player.getDeltaMovement().x;
            motionY = player.getDeltaMovement().y;
            motionZ = player.getDeltaMovement().z;
            state.positionInitialized = true;
        }
        // Stored only after every delta above has been computed; storing earlier would make all
        // deltas zero.
        state.lastX = player.getX();
        state.lastY = player.getY();
        state.lastZ = player.getZ();
        state.wasPassenger = passenger;
        // The teleport countdown does not decrease on a tick that detected a new teleport.
        if (!teleported && state.teleportTicks > 0) {
            state.teleportTicks--;
        }
        // Old values are kept next to the new ones, so both the previous and current value of this
        // tick stay available in state.
        state.previousElytraInertia = state.elytraInertia;
        state.previousElytraTurn = state.elytraTurn;
        double accelerationX = resetMotionSample ? 0.0 : motionX - state.lastMotionX;
        double accelerationY = resetMotionSample ? 0.0 : motionY - state.lastMotionY;
        double accelerationZ = resetMotionSample ? 0.0 : motionZ - state.lastMotionZ;
        double lateralAcceleration = Math.hypot(accelerationX, accelerationZ);
        // Lateral acceleration is scaled by 16 and clamped to 0..1, and it applies only while fall
        // flying. For example, a change of 0.03 gives a target of 0.48.
        float inertiaTarget = player.isFallFlying() ? Mth.clamp((float) lateralAcceleration * 16.0F, 0.0F, 1.0F) : 0.0F;
        // Moves 28% of the remaining gap each tick, so going from 0 toward 0.48 gives 0.1344 after
        // one tick.
        state.elytraInertia += (inertiaTarget - state.elytraInertia) * 0.28F;
        float elytraYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        // The first sample seeds the previous yaw so that the first turn impulse is zero.
        if (!state.elytraYawInitialized) { state.lastElytraYaw = elytraYaw; state.elytraYawInitialized = true; }
        // The wrapped yaw change is divided by 10 and clamped to plus or minus 1. Turning 350 to
        // 10 counts as +20, which gives an impulse of 1.
        float turnImpulse = player.isFallFlying()
            ? Mth.clamp(Mth.wrapDegrees(elytraYaw - state.lastElytraYaw) / 10.0F, -1.0F, 1.0F)
            : 0.0F;
        // Damped spring: the impulse is added, 20% of the current turn pulls back toward center,
        // and the result is damped by 0.72. From rest with an impulse of 1, velocity and turn both
        // become 0.72.
        state.elytraTurnVelocity = (state.elytraTurnVelocity + turnImpulse - state.elytraTurn * 0.20F) * 0.72F;
        state.elytraTurn = Mth.clamp(state.elytraTurn + state.elytraTurnVelocity, -1.25F, 1.25F);
        state.lastElytraYaw = elytraYaw;
        // Becomes next tick's baseline for the acceleration terms.
        state.lastMotionX = motionX; state.lastMotionY = motionY; state.lastMotionZ = motionZ;
        updateMotionInertia(player, state, motionX, motionY, motionZ, accelerationX, accelerationY, accelerationZ, suddenInputStop);
        updateLeashPull(player, state);
        updateArmorEquip(player, state);
        ItemStack heldItem = player.getMainHandItem();
        // Remote players get -1, so the slot test never fires for them and their draw trigger
        // compares item types instead.
        int selectedSlot = localPlayer ? player.getInventory().selected : -1;
        // The first sample only records the held item and triggers no draw clip.
        if (!state.heldItemInitialized) {
            state.lastHeldItem = heldItem.copy(); state.lastSelectedSlot = selectedSlot; state.heldItemInitialized = true;
        } else if ((localPlayer && selectedSlot != state.lastSelectedSlot)
            || (!localPlayer && !ItemStack.isSameItem(state.lastHeldItem, heldItem))) {
            // Local players draw on any hotbar slot change, even to the same item type. Remote
            // players draw when the item type changes.
            state.lastHeldItem = heldItem.copy(); state.lastSelectedSlot = selectedSlot; state.itemSwitchTicks = 0;
            // The revision increases on every switch. The fallback tick count is passed to
            // animationFadeStartTicks together with the chosen clip.
            state.drawRevision++; int drawFallbackTicks = 0;
            // Checks run in order (trident or spear, sword, tool or mace, bow). Swords pick
            // DRAW_SWORD_2 with 20% probability (fallback 22 ticks), otherwise DRAW_SWORD (17).
            // Tools pick either tool clip at 50/50.
            if (isTrident(heldItem) || isSpear(heldItem)) { state.drawAnimation = DRAW_TRIDENT; drawFallbackTicks = 15; }
            else if (isSword(heldItem)) { state.drawAnimation = player.getRandom().nextFloat() < 0.2F ? DRAW_SWORD_2 : DRAW_SWORD; drawFallbackTicks = state.drawAnimation.equals(DRAW_SWORD_2) ? 22 : 17; }
            else if (isTool(heldItem) || isMace(heldItem)) { state.drawAnimation = player.getRandom().nextBoolean() ? DRAW_TOOL_2 : DRAW_TOOL; drawFallbackTicks = 12; }
            else if (isBow(heldItem)) { state.drawAnimation = DRAW_BOW; drawFallbackTicks = 6; }
            else state.drawAnimation = null;
            // Items with no draw clip leave drawTicks at 0.
            state.drawTicks = state.drawAnimation == null ? 0 : animationFadeStartTicks(state.drawAnimation, drawFallbackTicks);
        } else if (!ItemStack.isSameItem(state.lastHeldItem, heldItem)) {
            // Same slot but different item for the local player: the stored copy is refreshed
            // without starting a draw.
            state.lastHeldItem = heldItem.copy();
        }
        // Counts up from the last switch and stops at 6.
        if (state.itemSwitchTicks < 6) state.itemSwitchTicks++;
        updateSmoothedHead(player, state);

        double speed = Math.hypot(motionX, motionZ);
        double playbackMotionSpeed = speed;
        if (!localPlayer) {
            // Remote playback speed comes from the limb-swing speed, floored at 0 and scaled by
            // 0.25.
            playbackMotionSpeed = Math.max(0.0F, player.walkAnimation.speed()) * 0.25;
        }
        boolean wasMoving = state.direction != MovementDirection.NONE;
        // Hysteresis: movement starts above 0.004 but continues down to 0.0015, so a speed of
        // 0.003 keeps whatever state it already had.
        double movementThreshold = wasMoving ? 0.0015 : 0.004;
        boolean fallFlying = player.isFallFlying();
        // Ending fall flight opens a 10-tick window in which a ground landing can still start the
        // elytra landing.
        if (state.wasFallFlying && !fallFlying) {
            state.elytraLandingPendingTicks = 10;
        }
        boolean endedElytraFlightOnGround = shouldStartElytraLanding(
            state.elytraLandingPendingTicks, fallFlying, player.onGround(), player.isPassenger()
        );
        // A started landing closes the window. Otherwise the window counts down to 0.
        if (endedElytraFlightOnGround) {
            state.elytraLandingPendingTicks = 0;
        } else if (state.elytraLandingPendingTicks > 0) {
            state.elytraLandingPendingTicks--;
        }
        state.wasFallFlying = fallFlying;
        tickElytraLanding(player, state, endedElytraFlightOnGround);
        boolean underwater = !player.isPassenger() && !fallFlying && player.isUnderWater();
        WaterMovementState waterState = WaterMovementState.resolve(player);
        boolean waterborne = waterState == WaterMovementState.SWIMMING;
        boolean surfaceAir = waterState == WaterMovementState.SURFACE_AIR;
        // Riding, fall flying and the swimming pose outside water all disable the normal body
        // states.
        boolean validBodyState = !player.isPassenger() && !fallFlying && (!player.isSwimming() || underwater);
        boolean airborne = validBodyState && !underwater && !player.onGround();
        // Local ground movement follows key input, while remote players use the speed with
        // hysteresis.
        boolean groundedMovement = validBodyState && !waterborne && player.onGround()
            && (localPlayer ? activeLocalGroundMovement : speed > movementThreshold);
        boolean airborneMovement = airborne && speed > 0.008;
        boolean swimmingMovement = waterborne && speed > 0.008;

        // When this returns true, selection keeps the ground idle, walk or run clip instead of an
        // air clip, and holdingGroundPose records it.
        boolean delayAirAnimation = state.groundAir.delay(
            airborne, motionY, surfaceAir || player.getAbilities().flying
        );
        state.passiveGroundAirTransition = airborne && !delayAirAnimation
            && state.groundAir.passiveDescent();
        state.holdingGroundPose = delayAirAnimation;

        double forward = 0.0;
        double side = 0.0;
        double directionForward = 0.0;
        double directionSide = 0.0;
        if (groundedMovement || airborneMovement || swimmingMovement) {
            // forward is horizontal motion projected on (-sin yaw, cos yaw), and side is motion
            // projected on (cos yaw, sin yaw). At yaw 0 with motion (0, 0.2) this gives forward
            // 0.2 and side 0.
            float viewYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
            double radians = Math.toRadians(viewYaw);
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
        // A run jump starts only when leaving the ground upward while a run clip plays in a
        // forward direction and the optimization is enabled.
        boolean startingRunJump = RalteTixClientConfig.runJumpOptimization() && !surfaceAir
            && !state.wasAirborne && airborne
            && motionY > 0.02 && isRunAnimation(state.animation) && isForwardDirection(state.direction);
        boolean runJumpTilt = airborne && !surfaceAir && (state.runJumpTicksRemaining > 0 || startingRunJump);
        float airTiltWeightTarget = airborne && !delayAirAnimation ? 1.0F : 0.0F;
        // During a run jump the tilt weight blends in more slowly, 10% per tick instead of 22%.
        float airTiltBlend = runJumpTilt ? 0.10F : 0.22F;
        state.airTiltWeight += (airTiltWeightTarget - state.airTiltWeight) * airTiltBlend;
        // Snaps once within 0.005, because exponential blending alone never reaches the target
        // exactly.
        if (Math.abs(airTiltWeightTarget - state.airTiltWeight) < 0.005F) {
            state.airTiltWeight = airTiltWeightTarget;
        }
        float targetAirPitch = 0.0F;
        float targetAirRoll = 0.0F;
        if (airborne) {
            double horizontal = Math.hypot(forward, side);
            if (horizontal > 0.004) {
                double vertical = motionY;
                // This is the elevation angle of the velocity. Horizontal 0.14 with vertical 0.14
                // gives 45 degrees, which is clamped to 24 below.
                float vectorAngle = (float) Math.toDegrees(Math.atan2(Math.abs(vertical), horizontal));
                // Reaches 1 at 0.14 horizontal speed and is squared, so 0.07 gives 0.5, then 0.25,
                // and slow drifting barely tilts the body.
                float linearMotionWeight = Mth.clamp((float) (horizontal / 0.14), 0.0F, 1.0F);
                float motionWeight = linearMotionWeight * linearMotionWeight;
                // In level creative flight the magnitude is a fixed 14 times the weight. Otherwise
                // it takes the sign of vertical motion, so falling tilts the opposite way.
                float signedMagnitude = player.getAbilities().flying && Math.abs(vertical) < 0.01
                    ? 14.0F * motionWeight
                    : Mth.clamp(vectorAngle * motionWeight, 0.0F, 24.0F)
                        * (vertical >= 0.0 ? 1.0F : -1.0F);
                // Unit components split the magnitude into pitch and roll. Purely forward motion
                // puts it all into pitch, which is clamped to 24, while roll is clamped to 18.
                float directionForwardUnit = (float) (forward / horizontal);
                float directionSideUnit = (float) (side / horizontal);
                targetAirPitch = Mth.clamp(directionForwardUnit * signedMagnitude, -24.0F, 24.0F);
                targetAirRoll = Mth.clamp(directionSideUnit * signedMagnitude, -18.0F, 18.0F);
            }
        }
        targetAirPitch *= state.airTiltWeight;
        targetAirRoll *= state.airTiltWeight;
        // Run jumps pass the smaller pair of arguments (0.16 and 2.0) instead of 0.30 and 5.0.
        state.airPitch = approachLimited(state.airPitch, targetAirPitch,
            runJumpTilt ? 0.16F : 0.30F, runJumpTilt ? 2.0F : 5.0F);
        state.airRoll = approachLimited(state.airRoll, targetAirRoll,
            runJumpTilt ? 0.16F : 0.30F, runJumpTilt ? 2.0F : 5.0F);
        // Takeoff: left the ground this tick while moving upward.
        boolean leftGroundThisTick = !state.wasAirborne && airborne;
        // Requiring upward motion above 0.02 keeps walking off a ledge from counting as a takeoff.
        boolean tookOffThisTick = leftGroundThisTick && motionY > 0.02;
        // The JUMP clip is chosen while these three takeoff ticks remain.
        if (tookOffThisTick) { state.takeoffTicksRemaining = 3; cancelLandingSpring(state); }
        // With the optimization disabled or at the water surface, all run-jump state is cleared.
        if (!RalteTixClientConfig.runJumpOptimization() || surfaceAir) {
            state.runJumpTicksRemaining = 0;
            state.runJumpTransitionPending = false;
        } else if (tookOffThisTick && isRunAnimation(state.animation) && isForwardDirection(state.direction)) {
            int holdTicks = RalteTixClientConfig.runJumpWindowTicks();
            state.runJumpTicksRemaining = holdTicks;
            state.runJumpTransitionPending = true;
            if (tookOffThisTick) state.runJumpLegReboundTicks = 0;
        }
        // A landing needs onGround, so leaving the air by entering water does not count.
        boolean landedThisTick = state.wasAirborne && !airborne && player.onGround();
        if (landedThisTick) {
            state.runJumpTicksRemaining = 0;
            state.runJumpTransitionPending = false;
            // The rise in vertical speed since the last airborne tick drives amplitude. From -0.5
            // to 0, loss 0.5 gives (0.5-0.06)*8 = 3.52, which is clamped to 3.4. A loss of 0.1
            // gives 0.32.
            double verticalLoss = Math.max(0.0, motionY - state.lastAirVerticalVelocity);
            state.landingAmplitude = Mth.clamp((float) ((verticalLoss - 0.06) * 8.0), 0.0F, 3.4F);
            state.landingTicks = 0;
        }
        // Only airborne ticks are stored, so the landing sees the last fall speed.
        if (airborne) state.lastAirVerticalVelocity = motionY;
        state.wasAirborne = airborne;
        // The local shift key raises the crouch target directly, except while flying, riding,
        // swimming or fall flying.
        boolean immediateLocalCrouch = player instanceof LocalPlayer local
            && (local.input.shiftKeyDown && !local.getAbilities().flying && !local.isPassenger()
                && !local.isSwimming() && !local.isFallFlying());
        float crouchTarget = player.isCrouching() || immediateLocalCrouch ? 1.0F : 0.0F;
        int crouchTransitionTicks = RalteTixClientConfig.crouchTransitionTicks();
        // With transitions disabled, every crouch value snaps to the target.
        if (!RalteTixClientConfig.crouchTransition()) {
            state.previousCrouchWeight = crouchTarget;
            state.crouchWeight = crouchTarget;
            state.crouchFrom = crouchTarget;
            state.crouchTarget = crouchTarget;
            state.crouchBlendTicks = crouchTransitionTicks;
        } else {
            state.previousCrouchWeight = state.crouchWeight;
            // A new target restarts the blend from the current weight, so reversing mid-blend
            // continues smoothly from where it was.
            if (crouchTarget != state.crouchTarget) {
                state.crouchFrom = state.crouchWeight;
                state.crouchTarget = crouchTarget;
                state.crouchBlendTicks = 0;
            }
            if (state.crouchBlendTicks < crouchTransitionTicks) {
                state.crouchBlendTicks++;
                // With 4 configured ticks, progress runs 0.25, 0.5, 0.75, 1. With 0 ticks this
                // branch is skipped and the weight snaps.
                float progress = (float) state.crouchBlendTicks / crouchTransitionTicks;
                state.crouchWeight = Mth.lerp(sineEase(progress), state.crouchFrom, state.crouchTarget);
            } else {
                state.crouchWeight = state.crouchTarget;
            }
        }
        // Yields NONE whenever none of the three movement flags is set.
        MovementDirection direction = direction8(groundedMovement || airborneMovement || swimmingMovement, directionForward, directionSide);
        // Require two consecutive falling samples before switching to the descending
        // pose, so a one-tick collision response cannot visually trigger a fall animation.
        if (!airborne) {
            state.airDown = false;
            state.airDownCandidateTicks = 0;
        } else if (motionY >= 0.0) {
            state.airDown = false;
            state.airDownCandidateTicks = 0;
        } else if (state.airDown) {
            // Once descending, the pose holds until falling slows past -0.045, which is looser
            // than the -0.08 needed to enter it.
            state.airDown = motionY < -0.045;
            if (!state.airDown) state.airDownCandidateTicks = 0;
        } else if (motionY < -0.08) {
            state.airDownCandidateTicks++;
            if (state.airDownCandidateTicks >= 2) state.airDown = true;
        } else state.airDownCandidateTicks = 0;
        boolean descending = state.airDown;
        boolean holdRunInAir = airborne && state.runJumpTicksRemaining > 0;
        state.previousRunJumpVerticalSpeed = state.runJumpVerticalSpeed;
        if (airborne) state.runJumpVerticalSpeed = motionY;
        state.previousRunJumpLegSpread = state.runJumpLegSpread;
        // Spread jumps straight to 1 while the run is held in the air, then decays by 0.25 per
        // tick, reaching 0 after 4 ticks.
        state.runJumpLegSpread = holdRunInAir
            ? Math.min(1.0F, state.runJumpLegSpread + 1.0F)
            : Math.max(0.0F, state.runJumpLegSpread - 0.25F);
        boolean canRun = player.isSprinting() && !player.isCrouching() && !player.isUsingItem();
        state.boatRowing = BoatRowingAnimation.isRowing(player);
        ResourceLocation wanted;
        // Priority: vehicle, then water, elytra, delayed ground pose, held run, air, and finally
        // ground.
        if (player.isPassenger()) {
            Entity vehicle = player.getVehicle();
            // Boats choose between rowing and sitting, minecarts have their own clip, happy ghasts
            // use SIT, and any other vehicle uses RIDE.
            wanted = vehicle instanceof Boat
                ? (state.boatRowing ? BOAT_ROLL : BOAT_SIT)
                : vehicle instanceof AbstractMinecart ? MINECART_SIT
                : isHappyGhast(vehicle) ? SIT : RIDE;
        } else if (waterborne) {
            // Vertical-only buoyancy gets a dedicated pose.
            boolean verticalOnlyUp = speed <= 0.008 && motionY > 0.015;
            // At or below 0.008 horizontal speed, rising faster than 0.015 picks FLOAT_UP,
            // otherwise FLOAT. Moving while sprinting picks SWIM_SPRINT.
            wanted = verticalOnlyUp ? FLOAT_UP : speed <= 0.008 ? FLOAT
                : player.isSprinting() ? SWIM_SPRINT
                : swimAnimation(direction);
        } else if (fallFlying) wanted = ELEYTRA;
        else if (delayAirAnimation) wanted = direction == MovementDirection.NONE
            ? IDLE
            : (canRun ? selectedRunAnimation() : direction.animation);
        else if (holdRunInAir) wanted = selectedRunAnimation();
        else if (airborne) {
            boolean noHorizontalMotion = speed <= 0.008;
            // During a pending run-jump transition the JUMP clip is skipped and the air clip plays
            // at once.
            wanted = noHorizontalMotion ? JUMP_UP
                : state.runJumpTransitionPending ? airborneAnimation(direction, descending)
                : state.takeoffTicksRemaining > 0 ? JUMP : airborneAnimation(direction, descending);
        } else wanted = direction == MovementDirection.NONE ? IDLE : (canRun ? selectedRunAnimation() : direction.animation);
        updateRunningTurnTilt(player, state, wanted, resetMotionSample);
        boolean retainIdleFacing = state.ambientIdleActive || preservesIdleFacing(state);
        updateIdleBodyFacing(player, state,
            IDLE.equals(wanted) && (!hasUpperBodyAnimation(player, state) || retainIdleFacing));

        // An entry in ACTIVE or being waterborne cancels the diagonal root yaw.
        float wantedRootYaw = ACTIVE.containsKey(player.getId()) || waterborne ? 0.0F : direction.rootYaw;
        // Any change restarts the 6-tick yaw blend from the yaw currently shown.
        if (direction != state.direction || wantedRootYaw != state.yawTarget) {
            state.direction = direction;
            state.yawFrom = state.yaw;
            state.yawTarget = wantedRootYaw;
            state.yawBlendTicks = 0;
        }

        // A null choice falls back to the clip already playing.
        ResourceLocation playbackAnimation = wanted == null ? state.animation : wanted;
        boolean walkingOnIce = localPlayer && isWalkAnimation(playbackAnimation)
            && player.onGround() && !player.isPassenger() && !player.isInWater()
            && !player.isInLava() && !fallFlying && !player.getAbilities().flying
            && player.level().getBlockState(player.getOnPos()).is(BlockTags.ICE);
        // Remote players and rowing always play at speed 1.
        float targetPlaybackSpeed = localPlayer && !state.boatRowing
            ? holdRunInAir
                ? RalteTixClientConfig.runJumpPlaybackSpeed()
                : movementPlaybackSpeed(playbackMotionSpeed, playbackAnimation, walkingOnIce)
            : 1.0F;
        if (!RalteTixClientConfig.runInertia() && !RalteTixClientConfig.walkInertia()) {
            state.previousRunInertiaWeight = 0.0F;
            state.runInertiaWeight = 0.0F;
            state.runInertiaHoldTicks = 0;
        } else {
            state.previousRunInertiaWeight = state.runInertiaWeight;
            boolean waterInertia = (waterborne || surfaceAir) && !fallFlying
                && !player.getAbilities().flying;
            boolean inertiaAllowed = movementInertiaAllowed(fallFlying,
                player.getAbilities().flying, player.onGround(), waterborne,
                surfaceAir);
            boolean running = inertiaAllowed
                && (isRunAnimation(wanted) || (waterInertia && player.isSprinting()));
            // Running keeps the run inertia held for 8 ticks after running stops. Leaving allowed
            // states clears the hold at once.
            if (RalteTixClientConfig.runInertia() && running) {
                state.runInertiaHoldTicks = 8;
            } else if (!inertiaAllowed) {
                state.runInertiaHoldTicks = 0;
            } else if (state.runInertiaHoldTicks > 0) {
                state.runInertiaHoldTicks--;
            }
            float runInertiaTarget = MovementInertia.targetWeight(
                RalteTixClientConfig.runInertia(), RalteTixClientConfig.walkInertia(),
                RalteTixClientConfig.runInertiaStrength(),
                RalteTixClientConfig.walkInertiaStrength(),
                inertiaAllowed && state.runInertiaHoldTicks > 0,
                inertiaAllowed && isWalkAnimation(wanted), waterInertia);
            // The weight rises fast (68% of the gap per tick) and falls slowly (28%), then snaps
            // within 0.01.
            float response = runInertiaTarget > state.runInertiaWeight ? 0.68F : 0.28F;
            state.runInertiaWeight += (runInertiaTarget - state.runInertiaWeight) * response;
            if (Math.abs(runInertiaTarget - state.runInertiaWeight) < 0.01F) {
                state.runInertiaWeight = runInertiaTarget;
            }
        }
        if (localPlayer && !state.boatRowing) {
            // A held run jump uses the target speed directly. Otherwise speed moves 35% toward the
            // target each tick.
            state.playbackSpeed = holdRunInAir
                ? targetPlaybackSpeed
                : state.playbackSpeed + (targetPlaybackSpeed - state.playbackSpeed) * 0.35F;
        } else {
            state.playbackSpeed = 1.0F;
        }
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
        if (layer instanceof PlayerAnimationController controller) {
            // The first time the controller is found, IDLE starts at time 0 so that
            // state.animation matches what is playing.
            if (!state.controllerInitialized) { controller.triggerAnimation(IDLE, 0.0F); state.controllerInitialized = true; state.animation = IDLE; }
            if (!Objects.equals(wanted, state.animation)) {
                controller.unpause();
                // Whether both clips share a family decides which phase is read from the
                // controller and handed to replaceMovement.
                boolean synchronizePhase = sameAnimationFamily(state.animation, wanted);
                float normalizedPhase = normalizedMovementPhase(controller, synchronizePhase);
                // Only this state's own modifier is removed, matched by reference. A fresh one
                // with the current speed is then appended after the clip is replaced.
                if (state.speedModifier != null) controller.removeModifierIf(modifier -> modifier == state.speedModifier);
                replaceMovement(controller, wanted, normalizedPhase);
                state.speedModifier = new SpeedModifier(state.playbackSpeed);
                controller.addModifierLast(state.speedModifier);
                state.animation = wanted;
            } else if (state.speedModifier != null) {
                // For an unchanged clip the existing modifier's speed is updated in place.
                state.speedModifier.speed = state.playbackSpeed;
            }
            updateRunJumpAdvance(controller, state, startingRunJump,
                holdRunInAir && isRunAnimation(state.animation));
        }
        boolean minecartPassenger = player.getVehicle() instanceof AbstractMinecart;
        updateMinecartFacing(player, state, minecartPassenger);
        // Minecart riders get full override. Other riders, and water states that use vanilla body
        // yaw, get none.
        float bodyOverrideTarget = minecartPassenger ? 1.0F
            : player.isPassenger() || waterState.usesVanillaBodyYaw(player.isSprinting()) ? 0.0F : 1.0F;
        if (bodyOverrideTarget != state.bodyOverrideTarget) {
            state.bodyOverrideFrom = state.bodyOverrideWeight; state.bodyOverrideTarget = bodyOverrideTarget; state.bodyOverrideBlendTicks = 0;
        }
        state.previousBodyOverrideWeight = state.bodyOverrideWeight;
        // A 6-tick sine-eased blend from the weight at the moment the target changed.
        if (state.bodyOverrideBlendTicks < 6) {
            state.bodyOverrideBlendTicks++;
            float progress = state.bodyOverrideBlendTicks / 6.0F;
            state.bodyOverrideWeight = Mth.lerp(sineEase(progress), state.bodyOverrideFrom, state.bodyOverrideTarget);
        } else state.bodyOverrideWeight = state.bodyOverrideTarget;
        updateStableRelativeHeadYaw(player, state);

        state.previousYaw = state.yaw;
        if (state.yawBlendTicks < 6) {
            state.yawBlendTicks++;
            float progress = state.yawBlendTicks / 6.0F;
            // Wrapped, so blending from 170 to -170 degrees passes through 180 (+20) instead of
            // turning back through 0.
            state.yaw = Mth.wrapDegrees(state.yawFrom + Mth.wrapDegrees(state.yawTarget - state.yawFrom) * sineEase(progress));
        } else state.yaw = state.yawTarget;
        // The remaining counters: the landing counter stops at 11, and the takeoff and run-jump
        // countdowns run only while airborne and are cleared on the ground.
        if (state.poseBlendTicks < state.poseBlendDurationTicks) state.poseBlendTicks++;
        if (state.landingTicks <= 10) state.landingTicks++;
        if (airborne && state.takeoffTicksRemaining > 0) state.takeoffTicksRemaining--;
        if (!airborne) state.takeoffTicksRemaining = 0;
        if (airborne && state.runJumpTicksRemaining > 0) state.runJumpTicksRemaining--;
        if (!airborne) state.runJumpTicksRemaining = 0;
        // The counter is parked at -1 when idle. After a run jump resets it to 0, it runs up to 5
        // and parks again on the sixth increment.
        if (state.runJumpLegReboundTicks >= 0 && ++state.runJumpLegReboundTicks > 5) {
            state.runJumpLegReboundTicks = -1;
        }
    }

}
