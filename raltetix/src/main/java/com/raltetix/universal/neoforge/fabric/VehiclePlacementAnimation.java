/*
 * Adds client-side render transforms to boats and minecarts: a short scale pop and dip during an
 * entity's first ten ticks, and spring-damped tilt, sway and landing bob driven by each vehicle's
 * velocity, turning and ground or water contact. Per-vehicle spring state lives in static maps
 * keyed by entity id. updateBoat or updateMinecart advances that state at most once per game tick,
 * and it is interpolated by partial tick when drawn. apply pushes a pose and writes the
 * transforms, the capture/applyModern pairs link render-state objects back to their entities, and
 * applyPassengerTranslation moves riders using the same state. Updates also spawn block debris for
 * boats turning on land and sparks for fast minecarts.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.raltetix.universal.neoforge.RalteTixParticles;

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
     * Keyed by entity id; entries are created on first update and pruned only inside updateBoat
     * once the map holds more than 256.
     */
    private static final Map<Integer, BoatMotion> BOATS = new HashMap<>();
    private static final Map<Integer, MinecartMotion> MINECARTS = new HashMap<>();
    /**
     * Weak keys let an entry disappear once its render-state object is no longer referenced, and
     * the synchronized wrapper guards each single map call.
     */
    private static final Map<Object, Entity> MODERN_BOAT_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, Entity> MODERN_MINECART_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VehiclePlacementAnimation() {
    }

    /**
     * Returns false without touching the pose stack when neither the spawn animation nor any
     * visible motion applies; a true result means it pushed one pose that it does not pop itself.
     * Each call also advances the vehicle's spring state for the current tick.
     */
    public static boolean apply(Entity entity, PoseStack poseStack, float partialTick) {
        // Spawn progress runs from 0 to 1 over the first ten ticks, e.g. tickCount 4 at partial
        // tick 0.5 gives 0.45.
        float progress = Mth.clamp((entity.tickCount + partialTick) / 10.0F, 0.0F, 1.0F);
        BoatMotion boat = RalteTixClientConfig.boatTilt() && entity instanceof AbstractBoat
                ? updateBoat(entity) : null;
        MinecartMotion minecart =
                RalteTixClientConfig.minecartEffects() && entity instanceof AbstractMinecart cart
                        ? updateMinecart(cart) : null;
        boolean placement = RalteTixClientConfig.vehiclePlacement() && progress < 1.0F;
        // These thresholds skip the pose push once the springs have settled near zero, so resting
        // vehicles render untouched.
        boolean motion = boat != null && (Math.abs(boat.roll) > 0.01F
                || Math.abs(boat.forward) > 0.001F || Math.abs(boat.side) > 0.001F
                || Math.abs(boat.landing) > 0.001F)
                || minecart != null && (Math.abs(minecart.roll) > 0.01F
                        || Math.abs(minecart.pitch) > 0.01F);
        if (!placement && !motion) return false;

        poseStack.pushPose();
        if (boat != null) {
            float strength = RalteTixClientConfig.boatTiltStrength();
            // Each spring value is blended between last tick and this tick so motion stays smooth
            // between game ticks.
            float roll = Mth.lerp(partialTick, boat.previousRoll, boat.roll) * strength;
            float forward = Mth.lerp(partialTick, boat.previousForward, boat.forward) * strength;
            float sideways = Mth.lerp(partialTick, boat.previousSide, boat.side) * strength;
            float water = Mth.lerp(partialTick, boat.previousWaterWeight, boat.waterWeight);
            float air = Mth.lerp(partialTick, boat.previousAirWeight, boat.airWeight);
            // Sway offsets are weighted by how much the boat is in water, so they fade out on
            // land.
            poseStack.translate(sideways * 0.055F * water, 0.0F, forward * 0.045F * water);
            poseStack.translate(0.0F,
                    -Mth.lerp(partialTick, boat.previousLanding, boat.landing) * 0.055F, 0.0F);
            // Air weight lets the same forward value pitch up to 16 degrees per unit in flight
            // versus 7 in water, e.g. fully airborne with forward 1.0 and strength 1 gives -16
            // degrees.
            float pitch = air * 16.0F + water * 7.0F;
            applyBoatPitch(poseStack, entity.getYRot(), -forward * pitch);
            applyBoatRoll(poseStack, entity.getYRot(), roll);
        }
        if (minecart != null) {
            float strength = RalteTixClientConfig.minecartEffectsStrength();
            float roll = Mth.lerp(partialTick, minecart.previousRoll, minecart.roll) * strength;
            float pitch = Mth.lerp(partialTick, minecart.previousPitch, minecart.pitch) * strength;
            // Minecart pitch is applied before roll, about the fixed X and Z axes of the current
            // pose.
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        }
        if (placement) {
            float x = progress - 1.0F;
            // Ease-out-back curve: at progress 0 pop is 0, so scale starts at 0.48. At 0.8 pop is
            // about 1.046, overshooting to a scale of about 1.024, and at 1 it settles to exactly
            // 1.
            float pop = 1.0F + 2.70158F * x * x * x + 1.70158F * x * x;
            float scale = 0.48F + 0.52F * pop;
            // The dip peaks mid-animation and is zero at both ends, e.g. progress 0.5 gives
            // sin(pi/2)*0.5*0.22 = 0.11 blocks down.
            float drop = (float) Math.sin(progress * Math.PI) * (1.0F - progress) * 0.22F;
            float strength = RalteTixClientConfig.vehiclePlacementStrength();
            // Strength scales only the deviation from 1, so strength 0 leaves the size unchanged
            // and 0.5 halves the shrink and overshoot.
            scale = 1.0F + (scale - 1.0F) * strength;
            poseStack.translate(0.0F, -drop * strength, 0.0F);
            poseStack.scale(scale, scale, scale);
        }
        return true;
    }

    /**
     * Non-entity inputs and null render states are ignored, and a later call with the same render
     * state replaces its entity.
     */
    public static void captureModernBoat(Object entity, Object renderState) {
        if (entity instanceof Entity boat && renderState != null)
            MODERN_BOAT_STATES.put(renderState, boat);
    }

    /**
     * Uses partial tick 1.0, so spring values are the current tick's with no interpolation and
     * spawn progress reads one tick ahead.
     */
    public static boolean applyModernBoat(Object renderState, PoseStack poseStack) {
        Entity boat = MODERN_BOAT_STATES.get(renderState);
        return boat != null && apply(boat, poseStack, 1.0F);
    }

    public static void captureModernMinecart(Object entity, Object renderState) {
        if (entity instanceof Entity minecart && renderState != null)
            MODERN_MINECART_STATES.put(renderState, minecart);
    }

    public static boolean applyModernMinecart(Object renderState, PoseStack poseStack) {
        Entity minecart = MODERN_MINECART_STATES.get(renderState);
        return minecart != null && apply(minecart, poseStack, 1.0F);
    }

    /**
     * Moves a rider with its vehicle: on a minecart it applies the same pitch and roll as apply,
     * while on a boat it applies only the sway and landing offsets without the tilt rotations.
     * Other vehicles or disabled settings leave the pose untouched, and no pose is pushed here.
     */
    public static void applyPassengerTranslation(Entity entity, PoseStack poseStack, float partialTick) {
        Entity vehicle = entity.getVehicle();
        if (vehicle instanceof AbstractMinecart minecart) {
            if (!RalteTixClientConfig.minecartEffects()) return;
            MinecartMotion motion = updateMinecart(minecart);
            float strength = RalteTixClientConfig.minecartEffectsStrength();
            float roll = Mth.lerp(partialTick, motion.previousRoll, motion.roll) * strength;
            float pitch = Mth.lerp(partialTick, motion.previousPitch, motion.pitch) * strength;
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
            return;
        }
        if (!RalteTixClientConfig.boatTilt() || !(vehicle instanceof AbstractBoat)) return;
        // This may be the boat's first update this tick; a repeat call within the same tick
        // returns the cached state.
        BoatMotion motion = updateBoat(vehicle);
        float strength = RalteTixClientConfig.boatTiltStrength();
        float forward = Mth.lerp(partialTick, motion.previousForward, motion.forward) * strength;
        float sideways = Mth.lerp(partialTick, motion.previousSide, motion.side) * strength;
        float water = Mth.lerp(partialTick, motion.previousWaterWeight, motion.waterWeight);
        poseStack.translate(sideways * 0.055F * water, 0.0F, forward * 0.045F * water);
        poseStack.translate(0.0F,
                -Mth.lerp(partialTick, motion.previousLanding, motion.landing) * 0.055F, 0.0F);
    }

    /**
     * Advances the boat's springs once per game tick. Previous values are saved first, then
     * targets are chosen by whether the boat is in water, airborne or grounded, and each spring
     * moves toward its target with velocity damping.
     */
    private static BoatMotion updateBoat(Entity entity) {
        BoatMotion motion = BOATS.computeIfAbsent(entity.getId(), ignored -> new BoatMotion(entity));
        if (motion.lastTick == entity.tickCount) return motion;

        motion.lastTick = entity.tickCount;
        motion.lastSeen = entity.level().getGameTime();
        // Saving the last values first is what lets apply interpolate between ticks.
        motion.previousRoll = motion.roll;
        motion.previousForward = motion.forward;
        motion.previousSide = motion.side;
        motion.previousLanding = motion.landing;
        motion.previousWaterWeight = motion.waterWeight;
        motion.previousAirWeight = motion.airWeight;
        // Wrapped into -180 to 180 so that crossing the 180-degree yaw seam reads as a small turn.
        float yawDelta = Mth.wrapDegrees(entity.getYRot() - motion.lastYaw);
        Vec3 velocity = entity.getDeltaMovement();
        Vec3 acceleration = velocity.subtract(motion.lastVelocity);
        double yaw = Math.toRadians(entity.getYRot());
        // Heading and sideways unit vectors for the yaw; dotting velocity with them gives speed
        // along and across the hull.
        double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
        double sideX = Math.cos(yaw), sideZ = Math.sin(yaw);

        motion.inWater = entity.isInWater() || entity.getFluidHeight(FluidTags.WATER) > 0.01D;
        motion.airborne = !motion.inWater && !entity.onGround();
        // Weights ease 32 percent of the way toward 1 or 0 each tick, e.g. entering water goes 0,
        // 0.32, 0.54.
        motion.waterWeight += ((motion.inWater ? 1.0F : 0.0F) - motion.waterWeight) * 0.32F;
        motion.airWeight += ((motion.airborne ? 1.0F : 0.0F) - motion.airWeight) * 0.32F;
        double localForward = velocity.x * forwardX + velocity.z * forwardZ;
        double localSide = velocity.x * sideX + velocity.z * sideZ;
        double localForwardAcceleration =
                acceleration.x * forwardX + acceleration.z * forwardZ;
        double localSideAcceleration = acceleration.x * sideX + acceleration.z * sideZ;
        float forwardPlane;
        float sidePlane;
        if (motion.inWater) {
            // In water the bow rises with speed and dips under acceleration, e.g. forward speed
            // 0.4 with acceleration 0.02 gives 0.34 - 0.09 = 0.25.
            forwardPlane = Mth.clamp((float) (localForward * 0.85D
                    - localForwardAcceleration * 4.5D), -0.70F, 0.70F);
            sidePlane = Mth.clamp((float) -localSideAcceleration * 3.0F, -0.32F, 0.32F);
        } else if (motion.airborne) {
            double airTravelDirection = velocity.x * forwardX + velocity.z * forwardZ;
            // In the air, forward travel tips the nose one way and upward speed tips it the other.
            forwardPlane = Mth.clamp((float) (-airTravelDirection * 2.8D
                    + velocity.y * 2.2D), -1.65F, 1.65F);
            sidePlane = 0.0F;
        } else {
            forwardPlane = 0.0F;
            sidePlane = 0.0F;
            // On ground the sway springs are damped directly rather than only given a zero target,
            // so they die out faster.
            motion.forward *= 0.35F; motion.forwardVelocity *= 0.25F;
            motion.side *= 0.35F; motion.sideVelocity *= 0.25F;
        }
        float roll;
        float limit;
        if (motion.inWater) {
            // Yaw changes under 0.18 degrees count as no turn, so tiny yaw jitter does not rock
            // the boat.
            float turn = Math.abs(yawDelta) < 0.18F ? 0.0F : yawDelta;
            // Turn roll grows with speed, e.g. a 5-degree turn at forward speed 0.3 gives 2.7
            // degrees.
            float turnRoll = Mth.clamp(turn * (float) Math.abs(localForward) * 1.80F, -3.0F, 3.0F);
            float planeRoll = Mth.clamp(sidePlane * 2.0F, -1.65F, 1.65F);
            roll = Mth.clamp(turnRoll + planeRoll, -3.0F, 3.0F);
            limit = 3.0F;
            motion.rollVelocity *= 0.86F;
        } else if (motion.airborne) {
            roll = 0.0F;
            limit = 5.0F;
        } else {
            // On land the roll target comes only from the local player's steering keys, reaching
            // 12 degrees within a 13-degree limit.
            roll = landSteeringInput(entity) * 12.0F;
            limit = 13.0F;
        }
        // Damped spring: from roll 0 toward target 12 with no velocity, velocity becomes
        // 12*0.22*0.72 = 1.90 and roll becomes 1.90 on the first tick.
        motion.rollVelocity = (motion.rollVelocity + (roll - motion.roll) * 0.22F) * 0.72F;
        motion.roll = Mth.clamp(motion.roll + motion.rollVelocity, -limit, limit);
        // Plane inputs are added as forces each tick, while a quarter of the current offset pulls
        // back toward zero.
        motion.forwardVelocity = (motion.forwardVelocity + forwardPlane
                - motion.forward * 0.25F) * 0.68F;
        motion.sideVelocity = (motion.sideVelocity + sidePlane
                - motion.side * 0.25F) * 0.68F;
        motion.forward = Mth.clamp(motion.forward + motion.forwardVelocity, -1.65F, 1.65F);
        motion.side = Mth.clamp(motion.side + motion.sideVelocity, -1.20F, 1.20F);

        boolean supported = entity.onGround() || motion.inWater;
        // A landing kick is added only on the tick the boat goes from unsupported to grounded or
        // wet. It is sized by the previous tick's fall speed, e.g. falling at 0.5 gives 0.85, and
        // stays between 0.45 and 1.35.
        if (!motion.wasSupported && supported) {
            float impact = Mth.clamp((float) (-motion.lastVelocity.y * 1.7D), 0.45F, 1.35F);
            motion.landingVelocity += impact;
        }
        // The bob then springs back toward zero; positive values lower the model in apply.
        motion.landingVelocity = (motion.landingVelocity - motion.landing * 0.38F) * 0.62F;
        motion.landing = Mth.clamp(motion.landing + motion.landingVelocity, -0.35F, 1.0F);

        // Debris chance scales with turn rate, e.g. a 6-degree turn spawns with 60 percent chance
        // and 10 degrees or more always spawns.
        if (!motion.inWater && entity.onGround() && Math.abs(yawDelta) > 4.5F
                && entity.level().getRandom().nextFloat()
                < Math.min(1.0F, Math.abs(yawDelta) / 10.0F)) {
            spawnBoatTurnDebris(entity, yawDelta, sideX, sideZ);
        }

        motion.wasGrounded = entity.onGround();
        motion.wasSupported = supported;
        motion.lastYaw = entity.getYRot();
        // Stored after every use above so the next tick compares against this tick's values.
        motion.lastVelocity = velocity;
        // Entries idle for more than 200 ticks of level game time are dropped.
        long now = entity.level().getGameTime();
        // Pruning runs only while the map holds more than 256 boats, so smaller maps keep stale
        // entries.
        if (BOATS.size() > 256) BOATS.entrySet()
                .removeIf(entry -> entry.getValue().lastSeen < now - 200);
        return motion;
    }

    /**
     * Returns -1 for left, 1 for right, and 0 when both or neither key is held or when the driver
     * is not the local player.
     */
    private static float landSteeringInput(Entity entity) {
        if (entity instanceof AbstractBoat vanillaBoat
                && vanillaBoat.getControllingPassenger() instanceof LocalPlayer player) {
            if (player.input.keyPresses.left() == player.input.keyPresses.right()) return 0.0F;
            return player.input.keyPresses.left() ? -1.0F : 1.0F;
        }
        return 0.0F;
    }

    /**
     * Turning by -yaw, rolling, then turning back puts the roll about an axis that follows the
     * boat's heading instead of the fixed Z axis.
     */
    private static void applyBoatRoll(PoseStack poseStack, float boatYaw, float roll) {
        poseStack.mulPose(Axis.YP.rotationDegrees(-boatYaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        poseStack.mulPose(Axis.YP.rotationDegrees(boatYaw));
    }

    /**
     * Same yaw sandwich as applyBoatRoll, with the tilt about X so pitch follows the heading.
     */
    private static void applyBoatPitch(PoseStack poseStack, float boatYaw, float pitch) {
        poseStack.mulPose(Axis.YP.rotationDegrees(-boatYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.YP.rotationDegrees(boatYaw));
    }

    /**
     * Spawns one block particle 0.72 blocks out on the side given by the turn's sign, taken from
     * the block just under the hull; air spawns nothing. yawDelta is never zero here because the
     * caller requires more than 4.5 degrees.
     */
    private static void spawnBoatTurnDebris(Entity boat, float yawDelta,
                                            double sideX, double sideZ) {
        double side = Math.signum(yawDelta);
        double x = boat.getX() + sideX * side * 0.72D;
        double z = boat.getZ() + sideZ * side * 0.72D;
        BlockPos below = BlockPos.containing(x, boat.getY() - 0.12D, z);
        BlockState state = boat.level().getBlockState(below);
        if (state.isAir()) return;
        boat.level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                x, boat.getY() + 0.04D, z,
                sideX * side * 0.09D, 0.08D, sideZ * side * 0.09D);
    }

    /**
     * Same once-per-tick scheme as updateBoat: changes in track direction push roll, and changes
     * in speed push pitch, both through damped springs.
     */
    private static MinecartMotion updateMinecart(AbstractMinecart minecart) {
        MinecartMotion motion = MINECARTS.computeIfAbsent(minecart.getId(),
                ignored -> new MinecartMotion(minecart));
        if (motion.lastTick == minecart.tickCount) return motion;

        motion.lastTick = minecart.tickCount;
        motion.lastSeen = minecart.level().getGameTime();
        motion.previousRoll = motion.roll; motion.previousPitch = motion.pitch;
        float trackYaw = minecartTrackYaw(minecart);
        float turn = Mth.wrapDegrees(trackYaw - motion.lastTrackYaw);
        double speed = minecart.getDeltaMovement().horizontalDistance();
        double acceleration = speed - motion.lastSpeed;
        // Turns saturate quickly, e.g. 90 degrees at speed 0.4 gives 115.2, clamped to 20; braking
        // from 0.4 to 0.3 gives a pitch impulse of 5.5.
        float rollImpulse = Mth.clamp(turn * (float) speed * 3.2F, -20.0F, 20.0F);
        float pitchImpulse = Mth.clamp((float) -acceleration * 55.0F, -10.0F, 10.0F);
        motion.rollVelocity = (motion.rollVelocity + rollImpulse - motion.roll * 0.10F) * 0.82F;
        motion.pitchVelocity = (motion.pitchVelocity + pitchImpulse - motion.pitch * 0.25F) * 0.68F;
        motion.roll = Mth.clamp(motion.roll + motion.rollVelocity, -20.0F, 20.0F);
        motion.pitch = Mth.clamp(motion.pitch + motion.pitchVelocity, -12.0F, 12.0F);
        motion.lastTrackYaw = trackYaw;
        motion.lastSpeed = speed;
        if (speed > 0.38D && RalteTixClientConfig.minecartEffects()) {
            spawnMinecartSparks(minecart, trackYaw, speed,
                    RalteTixClientConfig.minecartEffectsStrength());
        }
        long now = minecart.level().getGameTime();
        // Same pruning rule as for boats: only above 256 entries, dropping carts unseen for more
        // than 200 ticks.
        if (MINECARTS.size() > 256) MINECARTS.entrySet()
                .removeIf(entry -> entry.getValue().lastSeen < now - 200);
        return motion;
    }

    /**
     * Derives heading from horizontal velocity, using the same convention as the forward vector
     * (-sin yaw, cos yaw). Below a speed of about 0.003 it falls back to the entity's yaw, so a
     * stopped cart does not read as a sudden turn.
     */
    public static float minecartTrackYaw(AbstractMinecart minecart) {
        Vec3 velocity = minecart.getDeltaMovement();
        if (velocity.horizontalDistanceSqr() > 1.0E-5D) {
            return (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
        }
        return minecart.getYRot();
    }

    private static void spawnMinecartSparks(AbstractMinecart minecart, float yaw,
                                            double speed, float strength) {
        double radians = Math.toRadians(yaw);
        double forwardX = -Math.sin(radians), forwardZ = Math.cos(radians);
        double sideX = Math.cos(radians), sideZ = Math.sin(radians);
        // Count per side, e.g. base 3 at strength 0.5 rounds 1.5 to 2; at least one spark per side
        // always spawns.
        int base = speed > 0.65D ? 4 : 3;
        int count = Math.max(1, Math.round(base * strength));
        for (int side : new int[]{-1, 1}) {
            for (int index = 0; index < count; index++) {
                double backTrail = (minecart.level().getRandom().nextDouble() - 0.5D) * 0.22D;
                // Sparks start 0.37 to 0.59 blocks to each side of the centre, with jittered
                // sideways and upward velocity.
                double x = minecart.getX() + sideX * side * (0.48D + backTrail);
                double z = minecart.getZ() + sideZ * side * (0.48D + backTrail);
                double outward = side * (0.06D + minecart.level().getRandom().nextDouble() * 0.16D);
                double randomSplash = (minecart.level().getRandom().nextDouble() - 0.5D) * 0.12D;
                double randomTrail = (minecart.level().getRandom().nextDouble() - 0.5D) * 0.12D;
                minecart.level().addParticle(RalteTixParticles.MINECART_SPARK,
                        x, minecart.getY() + 0.08D, z,
                        sideX * outward + randomSplash,
                        0.07D + minecart.level().getRandom().nextDouble() * 0.09D,
                        sideZ * outward + randomTrail);
            }
        }
    }

    private static final class BoatMotion {
        /**
         * Tick of the last update; the constructor sets it one below tickCount so the first update
         * call runs.
         */
        private int lastTick;
        /**
         * Level game time of the last update, compared against now - 200 when pruning.
         */
        private long lastSeen;
        /**
         * Each spring keeps its value, its previous-tick value for interpolation, and a velocity.
         */
        private float lastYaw, previousRoll, roll, rollVelocity;
        private float previousForward, forward, forwardVelocity;
        private float previousSide, side, sideVelocity;
        private float previousLanding, landing, landingVelocity;
        private float previousWaterWeight, waterWeight;
        private float previousAirWeight, airWeight;
        private boolean inWater, airborne, wasGrounded, wasSupported;
        private Vec3 lastVelocity;
        private BoatMotion(Entity entity) {
            lastTick = entity.tickCount - 1; lastYaw = entity.getYRot();
            lastVelocity = entity.getDeltaMovement();
            inWater = entity.isInWater();
            wasGrounded = entity.onGround();
            wasSupported = inWater || wasGrounded;
            // Weights start at the current state, so a boat first seen in water or mid-air does
            // not ease in from zero.
            waterWeight = previousWaterWeight = inWater ? 1.0F : 0.0F;
            airWeight = previousAirWeight = wasSupported ? 0.0F : 1.0F;
        }
    }

    private static final class MinecartMotion {
        private int lastTick;
        private long lastSeen;
        private float lastTrackYaw, previousRoll, roll, rollVelocity;
        private float previousPitch, pitch, pitchVelocity;
        private double lastSpeed;
        private MinecartMotion(AbstractMinecart minecart) {
            lastTick = minecart.tickCount - 1;
            // Seeded from the current cart so the first update sees no turn and no acceleration.
            lastTrackYaw = minecartTrackYaw(minecart);
            lastSpeed = minecart.getDeltaMovement().horizontalDistance();
        }
    }
}
