/*
 * Animates boats and minecarts at render time on the client by keeping a small spring state per
 * entity id, stepping it at most once per game tick and interpolating it with the partial tick
 * into PoseStack translations and rotations. A separate placement effect scales and bounces any
 * vehicle during its first 10 ticks of life. Entry points are apply for a vehicle's own model, the
 * capture/applyModern pairs that find the entity again from a render-state object, and
 * applyPassengerTranslation for riders. Ground turns of boats and fast minecarts also spawn
 * particles during the tick step.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.raltetix.RalteTixParticles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class VehiclePlacementAnimation {
    /**
     * Spring state per boat entity id, shared by the boat's own render and its passengers' renders
     * so both read the same values in a frame.
     */
    private static final Map<Integer, BoatMotion> BOATS = new HashMap<>();
    private static final Map<Integer, MinecartMotion> MINECARTS = new HashMap<>();
    /**
     * Weak keys let an entry vanish once its render-state object is no longer referenced
     * elsewhere; the synchronized wrapper serializes access to the map.
     */
    private static final Map<Object, Entity> MODERN_BOAT_STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, Entity> MODERN_MINECART_STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private VehiclePlacementAnimation() {
    }

    /**
     * Returns false without touching the stack when nothing would move; when it returns true it
     * has pushed exactly one pose and pops nothing, so the caller must pop it. Boat and minecart
     * states are stepped here even when their motion ends up too small to draw.
     */
    public static boolean apply(Entity entity, PoseStack poseStack, float partialTicks) {
        float age = entity.tickCount + partialTicks;
        // Runs from 0 to 1 over the first 10 ticks; for example tickCount 4 with partialTicks 0.5
        // gives age 4.5 and progress 0.45.
        float progress = Mth.clamp(age / 10.0F, 0.0F, 1.0F);
        BoatMotion boatMotion = RalteTixClientConfig.boatTilt() && (Object) entity instanceof AbstractBoat
                ? updateBoat(entity)
                : null;
        MinecartMotion minecartMotion = RalteTixClientConfig.minecartEffects()
                && (Object) entity instanceof AbstractMinecart minecart
                ? updateMinecart(minecart)
                : null;
        boolean placementActive = RalteTixClientConfig.vehiclePlacement() && progress < 1.0F;
        // Tiny residual spring values below these thresholds count as settled, so a resting
        // vehicle skips the push entirely.
        boolean boatMotionActive = boatMotion != null
                && (Math.abs(boatMotion.roll) > 0.01F
                || Math.abs(boatMotion.forward) > 0.001F
                || Math.abs(boatMotion.side) > 0.001F
                || Math.abs(boatMotion.landing) > 0.001F);
        boolean minecartMotionActive = minecartMotion != null
                && (Math.abs(minecartMotion.roll) > 0.01F || Math.abs(minecartMotion.pitch) > 0.01F);
        if (!placementActive && !boatMotionActive && !minecartMotionActive) {
            return false;
        }

        poseStack.pushPose();

        if (boatMotion != null) {
            float strength = RalteTixClientConfig.boatTiltStrength();
            // Each value is blended from the previous tick's value to the current one so motion
            // stays smooth between ticks; only roll, forward and side are scaled by the config
            // strength.
            float roll = Mth.lerp(partialTicks, boatMotion.previousRoll, boatMotion.roll) * strength;
            float forward = Mth.lerp(partialTicks, boatMotion.previousForward, boatMotion.forward) * strength;
            float side = Mth.lerp(partialTicks, boatMotion.previousSide, boatMotion.side) * strength;
            float waterWeight = Mth.lerp(partialTicks, boatMotion.previousWaterWeight, boatMotion.waterWeight);
            float airWeight = Mth.lerp(partialTicks, boatMotion.previousAirWeight, boatMotion.airWeight);
            // Surge and sway slide the model only as far as it is in water; for example side 1.0
            // with waterWeight 0.5 shifts X by 0.0275.
            poseStack.translate(side * 0.055F * waterWeight, 0.0F, forward * 0.045F * waterWeight);
            // A positive landing value sinks the model, so a landing value of 1.0 lowers it by
            // 0.055.
            poseStack.translate(0.0F, -Mth.lerp(partialTicks, boatMotion.previousLanding, boatMotion.landing) * 0.055F, 0.0F);
            float airborneExtra = airWeight * 16.0F;
            // Pitch per unit of forward grows while in the air; fully airborne with forward 0.5
            // and waterWeight 0 gives 0.5 × 16 = 8 degrees of nose tilt, negated below.
            float pitchDegrees = airborneExtra + waterWeight * 7.0F;
            applyBoatPitch(poseStack, entity.getYRot(), -forward * pitchDegrees);
            applyBoatRoll(poseStack, entity.getYRot(), roll);
        }
        if (minecartMotion != null) {
            float strength = RalteTixClientConfig.minecartEffectsStrength();
            float roll = Mth.lerp(partialTicks, minecartMotion.previousRoll, minecartMotion.roll) * strength;
            float pitch = Mth.lerp(partialTicks, minecartMotion.previousPitch, minecartMotion.pitch) * strength;
            // Minecart tilt is applied in the current pose frame without the yaw wrapping used for
            // boats.
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        }

        if (placementActive) {
            float eased = progress - 1.0F;
            // Ease-out-back curve with overshoot; progress 0 gives 0, so the scale starts at 0.48,
            // and progress 0.5 gives about 1.088, so the scale is about 1.036, briefly above full
            // size.
            float easeOutBack = 1.0F + 2.70158F * eased * eased * eased + 1.70158F * eased * eased;
            float maxScale = 1.0F;
            float startScale = 0.48F;
            float scale = startScale + (maxScale - startScale) * easeOutBack;
            // Sine hump damped by the remaining progress; at progress 0.5 this is 1 × 0.5 × 0.22 =
            // 0.11 blocks of downward offset.
            float bounce = (float) Math.sin(progress * Math.PI) * (1.0F - progress) * 0.22F;
            float strength = RalteTixClientConfig.vehiclePlacementStrength();
            // Strength blends toward no effect: strength 0 forces scale 1 and no bounce, strength
            // 0.5 halves the deviation from 1.
            scale = 1.0F + (scale - 1.0F) * strength;
            bounce *= strength;
            poseStack.translate(0.0F, -bounce, 0.0F);
            poseStack.scale(scale, scale, scale);
        }

        return true;
    }

    /**
     * Non-entity arguments and null render states are ignored, leaving the map unchanged.
     */
    public static void captureModernBoat(Object entity, Object renderState) {
        if (entity instanceof Entity boat && renderState != null) {
            MODERN_BOAT_STATES.put(renderState, boat);
        }
    }

    public static boolean applyModernBoat(Object renderState, PoseStack poseStack) {
        Entity boat = MODERN_BOAT_STATES.get(renderState);
        // Uses partialTicks 1, so interpolation yields the current tick's spring values and the
        // placement age is tickCount + 1.
        return boat != null && apply(boat, poseStack, 1F);
    }

    public static void captureModernMinecart(Object entity, Object renderState) {
        if (entity instanceof Entity minecart && renderState != null) {
            MODERN_MINECART_STATES.put(renderState, minecart);
        }
    }

    public static boolean applyModernMinecart(Object renderState, PoseStack poseStack) {
        Entity minecart = MODERN_MINECART_STATES.get(renderState);
        return minecart != null && apply(minecart, poseStack, 1F);
    }

    /**
     * Minecart riders get the same pitch and roll as the cart; boat riders get only the slide and
     * landing translations, not the boat's pitch or roll. A null vehicle fails both instanceof
     * checks and leaves the stack unchanged.
     */
    public static void applyPassengerTranslation(Entity passenger, PoseStack poseStack, float partialTicks) {
        Entity vehicle = passenger.getVehicle();
        if ((Object) vehicle instanceof AbstractMinecart minecart) {
            if (!RalteTixClientConfig.minecartEffects()) {
                return;
            }
            MinecartMotion state = updateMinecart(minecart);
            float strength = RalteTixClientConfig.minecartEffectsStrength();
            float roll = Mth.lerp(partialTicks, state.previousRoll, state.roll) * strength;
            float pitch = Mth.lerp(partialTicks, state.previousPitch, state.pitch) * strength;
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
            return;
        }
        if (!RalteTixClientConfig.boatTilt()) return;
        if (!((Object) vehicle instanceof AbstractBoat)) return;

        BoatMotion state = updateBoat(vehicle);
        float strength = RalteTixClientConfig.boatTiltStrength();
        float forward = Mth.lerp(partialTicks, state.previousForward, state.forward) * strength;
        float side = Mth.lerp(partialTicks, state.previousSide, state.side) * strength;
        float waterWeight = Mth.lerp(partialTicks, state.previousWaterWeight, state.waterWeight);
        poseStack.translate(side * 0.055F * waterWeight, 0.0F, forward * 0.045F * waterWeight);
        poseStack.translate(0.0F, -Mth.lerp(partialTicks, state.previousLanding, state.landing) * 0.055F, 0.0F);
    }

    private static BoatMotion updateBoat(Entity boat) {
        // A new state starts with lastTick one behind, so the first call always steps it.
        BoatMotion state = BOATS.computeIfAbsent(boat.getId(), ignored -> new BoatMotion(boat));
        // Renders can happen many times per tick; this guard keeps the spring integration tied to
        // game ticks.
        if (state.lastTick == boat.tickCount) {
            return state;
        }

        state.lastTick = boat.tickCount;
        state.previousRoll = state.roll;
        state.previousForward = state.forward;
        state.previousSide = state.side;
        state.previousLanding = state.landing;
        state.previousWaterWeight = state.waterWeight;
        state.previousAirWeight = state.airWeight;
        // Wrapped to [-180, 180) so crossing the 180/-180 seam reads as a small turn, not a near
        // full circle.
        float yawDelta = Mth.wrapDegrees(boat.getYRot() - state.lastYaw);
        Vec3 velocity = boat.getDeltaMovement();
        Vec3 acceleration = velocity.subtract(state.lastVelocity);
        double yaw = Math.toRadians(boat.getYRot());
        // Unit heading vectors from yaw: yaw 0 gives forward (0, 1) along +Z and right (1, 0)
        // along +X; dot products with them below split world motion into boat-local parts.
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);

        state.inWater = boat.isInWater() || boat.getFluidHeight(FluidTags.WATER) > 0.01D;
        state.airborne = !state.inWater && !boat.onGround();
        // Exponential approach of 32% per tick; going from land to water the weight reads 0.32,
        // then about 0.54, then about 0.69.
        state.waterWeight += ((state.inWater ? 1.0F : 0.0F) - state.waterWeight) * 0.32F;
        state.airWeight += ((state.airborne ? 1.0F : 0.0F) - state.airWeight) * 0.32F;
        double localForwardSpeed = velocity.x * forwardX + velocity.z * forwardZ;
        double localSideSpeed = velocity.x * rightX + velocity.z * rightZ;
        double localForwardAcceleration = acceleration.x * forwardX + acceleration.z * forwardZ;
        double localSideAcceleration = acceleration.x * rightX + acceleration.z * rightZ;
        float forwardImpulse;
        float sideImpulse;

        if (state.inWater) {
            // Forward speed pushes the bow one way while sudden acceleration pushes it back; speed
            // 0.3 with acceleration 0.02 gives 0.255 − 0.09 = 0.165.
            forwardImpulse = Mth.clamp((float) (localForwardSpeed * 0.85D - localForwardAcceleration * 4.5D), -0.7F, 0.7F);
            sideImpulse = Mth.clamp((float) (-localSideAcceleration) * 3.0F, -0.32F, 0.32F);
        } else if (state.airborne) {
            double longitudinal = velocity.x * forwardX + velocity.z * forwardZ;
            // Moving forward while falling drives a strong nose-down value; forward 0.4 and
            // vertical −0.3 give −1.12 − 0.66 = −1.78, clamped to −1.65.
            forwardImpulse = Mth.clamp((float) (-longitudinal * 2.8D + velocity.y * 2.2D), -1.65F, 1.65F);
            sideImpulse = 0.0F;
        } else {
            forwardImpulse = 0.0F;
            sideImpulse = 0.0F;
            // On ground there is no new impulse and the existing surge and sway are damped hard
            // each tick so they die out within a few ticks.
            state.forward *= 0.35F;
            state.forwardVelocity *= 0.25F;
            state.side *= 0.35F;
            state.sideVelocity *= 0.25F;
        }

        // Roll target and limit depend on whether the boat is in water,
        // airborne or sliding on land; water roll is kept small.
        float rollTarget;
        float rollLimit;
        if (state.inWater) {
            // Yaw changes under 0.18 degrees per tick are treated as no turn; a 5-degree turn at
            // forward speed 0.3 gives 5 × 0.3 × 1.8 = 2.7 degrees of roll.
            float angularVelocity = Math.abs(yawDelta) < 0.18F ? 0.0F : yawDelta;
            float turnRoll = Mth.clamp(angularVelocity * (float) Math.abs(localForwardSpeed) * 1.8F, -3.0F, 3.0F);
            float accelerationRoll = Mth.clamp(sideImpulse * 2.0F, -1.65F, 1.65F);
            rollTarget = Mth.clamp(turnRoll + accelerationRoll, -3.0F, 3.0F);
            rollLimit = 3.0F;
            state.rollVelocity *= 0.86F;
        } else if (state.airborne) {
            rollTarget = 0.0F;
            rollLimit = 5.0F;
        } else {
            // Steering keys on land lean the boat up to ±12 degrees, inside the 13-degree limit.
            rollTarget = landSteeringInput(boat) * 12.0F;
            rollLimit = 13.0F;
        }
        // Damped spring toward the target; from roll 0 and rest with target 3 the first step gives
        // velocity 3 × 0.22 × 0.72 ≈ 0.475.
        state.rollVelocity = (state.rollVelocity + (rollTarget - state.roll) * 0.22F) * 0.72F;
        state.roll = Mth.clamp(state.roll + state.rollVelocity, -rollLimit, rollLimit);
        state.forwardVelocity = (state.forwardVelocity + forwardImpulse - state.forward * 0.25F) * 0.68F;
        state.sideVelocity = (state.sideVelocity + sideImpulse - state.side * 0.25F) * 0.68F;
        state.forward = Mth.clamp(state.forward + state.forwardVelocity, -1.65F, 1.65F);
        state.side = Mth.clamp(state.side + state.sideVelocity, -1.2F, 1.2F);

        boolean supported = boat.onGround() || state.inWater;
        // Fires only on the tick support begins, using last tick's vertical speed; falling at −0.5
        // gives 0.85, and the 0.45 floor keeps even soft landings visible.
        if (!state.wasSupported && supported) {
            float impact = Mth.clamp((float) (-state.lastVelocity.y * 1.7D), 0.45F, 1.35F);
            state.landingVelocity += impact;
        }
        state.landingVelocity = (state.landingVelocity - state.landing * 0.38F) * 0.62F;
        // The spring can undershoot to −0.35, which briefly raises the model after a dip.
        state.landing = Mth.clamp(state.landing + state.landingVelocity, -0.35F, 1.0F);

        // Ground turns sharper than 4.5 degrees per tick spawn debris with chance |yawDelta| / 10,
        // so a 6-degree turn spawns on about 60% of ticks.
        if (!state.inWater && boat.onGround() && Math.abs(yawDelta) > 4.5F && boat.level().getRandom().nextFloat() < Math.min(1.0F, Math.abs(yawDelta) / 10.0F)) {
            spawnBoatTurnDebris(boat, yawDelta, rightX, rightZ);
        }

        state.wasGrounded = boat.onGround();
        state.wasSupported = supported;
        state.lastYaw = boat.getYRot();
        state.lastVelocity = velocity;

        // Pruning starts only past 256 entries. It drops states whose entity is no longer in this
        // boat's level.
        if (BOATS.size() > 256) {
            BOATS.entrySet().removeIf(entry -> boat.level().getEntity(entry.getKey()) == null);
        }

        return state;
    }

    private static float landSteeringInput(Entity boat) {
        if ((Object) boat instanceof AbstractBoat vanillaBoat
                && vanillaBoat.getControllingPassenger() instanceof LocalPlayer player) {
            // Pressing both or neither steering key gives no lean; left alone gives −1, right
            // alone +1.
            if (player.input.keyPresses.left() == player.input.keyPresses.right()) return 0.0F;
            return player.input.keyPresses.left() ? -1.0F : 1.0F;
        }
        return 0.0F;
    }

    /**
     * Undoes the boat's yaw, tilts about Z, then restores the yaw, so the tilt axis turns with the
     * boat's heading instead of staying fixed to world Z.
     */
    private static void applyBoatRoll(PoseStack poseStack, float boatYaw, float roll) {
        poseStack.mulPose(Axis.YP.rotationDegrees(-boatYaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        poseStack.mulPose(Axis.YP.rotationDegrees(boatYaw));
    }

    private static void applyBoatPitch(PoseStack poseStack, float boatYaw, float pitch) {
        poseStack.mulPose(Axis.YP.rotationDegrees(-boatYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.YP.rotationDegrees(boatYaw));
    }

    private static void spawnBoatTurnDebris(Entity boat, float yawDelta, double rightX, double rightZ) {
        // Debris comes from the side given by the sign of the turn, 0.72 blocks out along the
        // right vector, and nothing spawns if the block just below that point is air.
        double side = Math.signum(yawDelta);
        double offset = 0.72D;
        double x = boat.getX() + rightX * side * offset;
        double z = boat.getZ() + rightZ * side * offset;
        BlockPos pos = BlockPos.containing(x, boat.getY() - 0.12D, z);
        BlockState state = boat.level().getBlockState(pos);
        if (state.isAir()) return;

        boat.level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                x,
                boat.getY() + 0.04D,
                z,
                rightX * side * 0.09D,
                0.08D,
                rightZ * side * 0.09D);
    }

    /**
     * Heading from horizontal velocity using the same convention as the boat vectors: velocity (0,
     * 0, 1) gives 0 degrees and (−1, 0, 0) gives 90; below about 0.003 blocks per tick of
     * horizontal speed the entity's own yaw is used.
     */
    public static float minecartTrackYaw(AbstractMinecart minecart) {
        Vec3 velocity = minecart.getDeltaMovement();
        if (velocity.horizontalDistanceSqr() > 1.0E-5D) {
            return (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
        }
        return minecart.getYRot();
    }

    private static MinecartMotion updateMinecart(AbstractMinecart minecart) {
        MinecartMotion state = MINECARTS.computeIfAbsent(minecart.getId(), ignored -> new MinecartMotion(minecart));
        if (state.lastTick == minecart.tickCount) {
            return state;
        }
        state.lastTick = minecart.tickCount;
        state.previousRoll = state.roll;
        state.previousPitch = state.pitch;
        float trackYaw = minecartTrackYaw(minecart);
        float turn = Mth.wrapDegrees(trackYaw - state.lastTrackYaw);
        double speed = minecart.getDeltaMovement().horizontalDistance();
        double acceleration = speed - state.lastSpeed;
        // Roll grows with how fast the track heading changes at speed; a 10-degree turn at speed
        // 0.4 gives 12.8.
        float rollImpulse = Mth.clamp(turn * (float) speed * 3.2F, -20.0F, 20.0F);
        // Braking pitches forward and speeding up pitches back; losing 0.1 speed in a tick gives
        // an impulse of 5.5.
        float pitchImpulse = Mth.clamp((float) (-acceleration) * 55.0F, -10.0F, 10.0F);
        state.rollVelocity = (state.rollVelocity + rollImpulse - state.roll * 0.10F) * 0.82F;
        state.pitchVelocity = (state.pitchVelocity + pitchImpulse - state.pitch * 0.25F) * 0.68F;
        state.roll = Mth.clamp(state.roll + state.rollVelocity, -20.0F, 20.0F);
        state.pitch = Mth.clamp(state.pitch + state.pitchVelocity, -12.0F, 12.0F);
        state.lastTrackYaw = trackYaw;
        state.lastSpeed = speed;
        // The once-per-tick guard above limits spark spawning to one batch per tick, however often
        // this is called.
        if (speed > 0.38D && RalteTixClientConfig.minecartEffects()) {
            float strength = RalteTixClientConfig.minecartEffectsStrength();
            spawnMinecartSparks(minecart, trackYaw, speed, strength);
        }
        // Pruning follows the same size threshold and level lookup as the boat map.
        if (MINECARTS.size() > 256) {
            MINECARTS.entrySet().removeIf(entry -> minecart.level().getEntity(entry.getKey()) == null);
        }
        return state;
    }

    private static void spawnMinecartSparks(AbstractMinecart minecart, float trackYaw, double speed, float strength) {
        double yaw = Math.toRadians(trackYaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        // Three sparks per side, or four above speed 0.65, scaled by strength and never below one;
        // strength 0.5 at speed 0.5 rounds 1.5 to 2 per side.
        int countPerSide = Math.max(1, Math.round((speed > 0.65D ? 4 : 3) * strength));
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < countPerSide; i++) {
                double originSpread = (minecart.level().getRandom().nextDouble() - 0.5D) * 0.22D;
                // Sparks start about 0.48 blocks to each side of the cart, jittered by up to
                // ±0.11, and are thrown outward with a small upward speed.
                double x = minecart.getX() + rightX * side * (0.48D + originSpread);
                double z = minecart.getZ() + rightZ * side * (0.48D + originSpread);
                double outward = side * (0.06D + minecart.level().getRandom().nextDouble() * 0.16D);
                double randomX = (minecart.level().getRandom().nextDouble() - 0.5D) * 0.12D;
                double randomZ = (minecart.level().getRandom().nextDouble() - 0.5D) * 0.12D;
                minecart.level().addParticle(RalteTixParticles.MINECART_SPARK,
                        x,
                        minecart.getY() + 0.08D,
                        z,
                        rightX * outward + randomX,
                        0.07D + minecart.level().getRandom().nextDouble() * 0.09D,
                        rightZ * outward + randomZ);
            }
        }
    }

    /**
     * Per-boat spring state; each previous field holds last tick's value of its partner for render
     * interpolation.
     */
    private static final class BoatMotion {
        private int lastTick;
        private float lastYaw;
        private Vec3 lastVelocity;
        private float previousRoll;
        private float roll;
        private float rollVelocity;
        private float previousForward;
        private float forward;
        private float forwardVelocity;
        private float previousSide;
        private float side;
        private float sideVelocity;
        private float previousLanding;
        private float landing;
        private float landingVelocity;
        private float previousWaterWeight;
        private float waterWeight;
        private float previousAirWeight;
        private float airWeight;
        private boolean inWater;
        private boolean airborne;
        private boolean wasGrounded;
        private boolean wasSupported;

        private BoatMotion(Entity boat) {
            this.lastTick = boat.tickCount - 1;
            this.lastYaw = boat.getYRot();
            this.lastVelocity = boat.getDeltaMovement();
            this.inWater = boat.isInWater();
            this.wasGrounded = boat.onGround();
            this.wasSupported = inWater || wasGrounded;
            this.waterWeight = previousWaterWeight = inWater ? 1.0F : 0.0F;
            // Weights start at their target values so a boat first seen in water or in the air
            // does not fade in from zero.
            this.airWeight = previousAirWeight = wasSupported ? 0.0F : 1.0F;
        }
    }

    /**
     * Per-minecart spring state for track roll and acceleration pitch, plus the last heading and
     * speed used to compute the next tick's impulses.
     */
    private static final class MinecartMotion {
        private int lastTick;
        private float lastTrackYaw;
        private double lastSpeed;
        private float previousRoll;
        private float roll;
        private float rollVelocity;
        private float previousPitch;
        private float pitch;
        private float pitchVelocity;

        private MinecartMotion(AbstractMinecart minecart) {
            this.lastTick = minecart.tickCount - 1;
            this.lastTrackYaw = minecartTrackYaw(minecart);
            this.lastSpeed = minecart.getDeltaMovement().horizontalDistance();
        }
    }
}
