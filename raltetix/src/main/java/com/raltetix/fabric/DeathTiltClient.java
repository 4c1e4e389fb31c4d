/*
 * Tracks the horizontal direction each living entity was last knocked in and uses it to tip the
 * death pose that way. observe updates the state from the velocity change around a hurt or early
 * in death. rotation turns the stored world direction into a rotation in the body's own frame.
 * When the option is off or no direction is known, it falls back to the given axis.
 */
package com.raltetix.fabric;

import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class DeathTiltClient {
    /**
     * Weak keys let an entry drop once its entity is no longer referenced elsewhere; clear empties
     * the map outright.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    private static final double MIN_HORIZONTAL_SPEED_SQUARED = 1.0E-4D;

    public static void clear() {
        STATES.clear();
    }

    public static void observe(LivingEntity entity, Vec3 previousVelocity, boolean newHurt) {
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

        // A hurt stays recent for 3 ticks after it is flagged; the initial hurtTick of -1000 keeps
        // a fresh state from counting as recently hurt.
        boolean recentHurt = entity.tickCount - state.hurtTick <= 3;
        if (recentHurt || dying) {
            // Once the entity is dying, the impulse is read only during the first two ticks of
            // deathTime.
            boolean outwardAtomically = !dying || entity.deathTime <= 2;
            if (outwardAtomically) {
                Vec3 currentVelocity = entity.getDeltaMovement();
                // The impulse is the change in velocity since the previous observation, or the
                // whole current velocity when there is none.
                Vec3 impulse = previousVelocity == null ? currentVelocity : currentVelocity.subtract(previousVelocity);
                // Outside a fresh hurt, an impulse is taken only when it points along the current
                // motion (positive horizontal dot product), so braking does not replace the
                // direction.
                if (horizontal(impulse) != null && (newHurt
                        || impulse.x * currentVelocity.x + impulse.z * currentVelocity.z > 0.0D)) {
                    state.hitDirection = horizontal(impulse);
                    if (dying) {
                        state.deathDirection = state.hitDirection;
                    }
                }
            }
        }
        // Fallback order for the death direction: the recent hit direction, then the current
        // horizontal motion, then the direction pointing away from where the last damage came
        // from.
        if (dying && state.deathDirection == null) {
            state.deathDirection = recentHurt ? state.hitDirection : null;
            if (state.deathDirection == null) {
                state.deathDirection = horizontal(entity.getDeltaMovement());
            }
            if (state.deathDirection == null) {
                DamageSource source = entity.getLastDamageSource();
                Vec3 damageOrigin = source == null ? null : source.getSourcePosition();
                if (damageOrigin != null) {
                    state.deathDirection = horizontal(entity.position().subtract(damageOrigin));
                }
            }
        }
    }

    public static Quaternionf rotation(LivingEntity entity, float yBodyRot, float degrees, Axis fallbackAxis) {
        if (!RalteTixClientConfig.directionalDeathTilt() || entity == null || !entity.isDeadOrDying()) {
            return fallbackAxis.rotationDegrees(degrees);
        }
        State state = STATES.get(entity);
        if (state == null || state.deathDirection == null) {
            return fallbackAxis.rotationDegrees(degrees);
        }

        Vec3 world = state.deathDirection;
        double inverseYaw = Math.toRadians(180.0F - yBodyRot);
        // Rotates the world direction by 180 minus the body yaw to get the body's local X and Z.
        float localX = (float) (Math.cos(inverseYaw) * world.x - Math.sin(inverseYaw) * world.z);
        float localZ = (float) (Math.sin(inverseYaw) * world.x + Math.cos(inverseYaw) * world.z);
        // The axis (localZ, 0, -localX) is horizontal and perpendicular to the local direction, so
        // the tilt leans the body along that direction.
        return new Quaternionf().rotationAxis((float) Math.toRadians(degrees), localZ, 0.0F, -localX);
    }

    private static Vec3 horizontal(Vec3 velocity) {
        double horizontalSquared = velocity.x * velocity.x + velocity.z * velocity.z;
        // Returns the unit XZ direction, or null below 0.01 blocks per tick; (0.03, 0.5, 0.04) has
        // horizontal length 0.05 and becomes (0.6, 0, 0.8).
        return horizontalSquared < MIN_HORIZONTAL_SPEED_SQUARED ? null
                : new Vec3(velocity.x, 0.0D, velocity.z).scale(1.0D / Math.sqrt(horizontalSquared));
    }

    private DeathTiltClient() {
    }

    private static final class State {
        private int hurtTick = -1_000;
        private Vec3 hitDirection;
        private Vec3 deathDirection;
    }
}
