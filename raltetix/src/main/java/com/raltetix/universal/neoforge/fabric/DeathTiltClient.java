/*
 * Records, for each client-side living entity, the horizontal direction it was knocked in when
 * dying, and turns that into a tilt for the death pose. observe takes the entity's previous
 * velocity and whether a new hurt just happened, and updates a weakly held State. rotation later
 * reads that state, falling back to the vanilla axis when the option is off or no direction is
 * known.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Tracks the direction of the final impulse on the client without changing
 * vanilla's death timeline.
 */
public final class DeathTiltClient {
    /**
     * Weak keys let an entry go once its entity is no longer referenced elsewhere; clear empties
     * the map at once.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    /**
     * Horizontal speeds under 0.01 blocks per tick count as having no direction.
     */
    private static final double MIN_HORIZONTAL_SPEED_SQUARED = 1.0E-4D;

    private DeathTiltClient() {}

    public static void clear() {
        STATES.clear();
    }

    public static void observe(
            LivingEntity entity,
            Vec3 previousVelocity,
            boolean newHurt
    ) {
        // Turning the option off drops the entity's state, so a stale direction is not reused
        // after it is turned back on.
        if (!RalteTixClientConfig.directionalDeathTilt()) {
            STATES.remove(entity);
            return;
        }
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        boolean dying = entity.isDeadOrDying();
        if (!dying) {
            state.deathDirection = null;
        }
        if (newHurt) {
            state.hitDirection = null;
            state.hurtTick = entity.tickCount;
        }
        boolean recentHurt = entity.tickCount - state.hurtTick <= 3;
        // Impulses are read while alive within 3 ticks of a hurt, or during the first three death
        // ticks (deathTime 0 to 2).
        if ((recentHurt || dying) && (!dying || entity.deathTime <= 2)) {
            Vec3 velocity = entity.getDeltaMovement();
            Vec3 impulse = previousVelocity == null
                    ? velocity
                    : velocity.subtract(previousVelocity);
            // Outside a new hurt, only accept impulses that push along the
            // current velocity, so small opposing changes keep the hit direction.
            if (horizontal(impulse) != null
                    && (newHurt
                    || impulse.x * velocity.x + impulse.z * velocity.z > 0.0D)) {
                state.hitDirection = horizontal(impulse);
                if (dying) {
                    state.deathDirection = state.hitDirection;
                }
            }
        }

        if (dying && state.deathDirection == null) {
            // Fallback order: the recent hit direction, then the current horizontal motion, then
            // the direction pointing away from the damage source's position.
            state.deathDirection = recentHurt ? state.hitDirection : null;
            if (state.deathDirection == null) {
                state.deathDirection = horizontal(entity.getDeltaMovement());
            }
            if (state.deathDirection == null) {
                DamageSource source = entity.getLastDamageSource();
                Vec3 origin = source == null ? null : source.getSourcePosition();
                if (origin != null) {
                    state.deathDirection = horizontal(
                            entity.position().subtract(origin)
                    );
                }
            }
        }
    }

    /**
     * @return a rotation tilting toward the recorded death direction, or
     *         {@code vanillaAxis}'s rotation when none is known.
     */
    public static Quaternionf rotation(
            LivingEntity entity,
            float bodyYaw,
            float degrees,
            Axis vanillaAxis
    ) {
        if (!RalteTixClientConfig.directionalDeathTilt()
                || entity == null
                || !entity.isDeadOrDying()) {
            return vanillaAxis.rotationDegrees(degrees);
        }
        State state = STATES.get(entity);
        if (state == null || state.deathDirection == null) {
            return vanillaAxis.rotationDegrees(degrees);
        }

        Vec3 direction = state.deathDirection;
        // Turns the world direction into the body's frame. The axis (localZ, 0, -localX) is
        // horizontal and perpendicular to that direction, and it has unit length because
        // horizontal() normalizes, so the model tips in the plane of the death direction.
        double yaw = Math.toRadians(180.0F - bodyYaw);
        float localX = (float) (direction.x * Math.cos(yaw)
                - direction.z * Math.sin(yaw));
        float localZ = (float) (direction.x * Math.sin(yaw)
                + direction.z * Math.cos(yaw));
        return new Quaternionf().rotationAxis(
                (float) Math.toRadians(degrees),
                localZ,
                0.0F,
                -localX
        );
    }

    private static Vec3 horizontal(Vec3 vector) {
        // Example: (0.3, y, 0.4) has horizontal length 0.5 and becomes (0.6, 0, 0.8).
        double lengthSquared = vector.x * vector.x + vector.z * vector.z;
        return lengthSquared < MIN_HORIZONTAL_SPEED_SQUARED
                ? null
                : new Vec3(vector.x, 0.0D, vector.z)
                .scale(1.0D / Math.sqrt(lengthSquared));
    }

    private static final class State {
        /**
         * Starts far in the past, so an entity that was never hurt does not count as recently
         * hurt.
         */
        private int hurtTick = -1000;
        private Vec3 hitDirection;
        private Vec3 deathDirection;
    }
}
