/*
 * Plays a squash-and-stretch effect and an impact wave on non-player living mobs when they first
 * appear or jump at least four blocks at once. tick walks the rendered entities each client tick,
 * detects new or jumped mobs, counts active effects down and prunes stale entries. apply does the
 * same detection at render time and scales the pose. States are keyed by entity id and are
 * discarded whenever the level object changes or the effects are turned off.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class EntityTeleportAnimation {
    public static final int DURATION_TICKS = 5;

    /**
     * This is a squared distance: a move of 4 blocks or more between two observations counts as a
     * teleport.
     */
    private static final double TELEPORT_DISTANCE_SQR = 16.0D;
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Compared by reference, so switching to a different level object discards all states.
     */
    private static Object levelIdentity;
    private static long tick;

    public static void tick(Minecraft client) {
        tick++;
        if (client.level == null) {
            STATES.clear();
            levelIdentity = null;
            return;
        }
        if (levelIdentity != client.level) {
            STATES.clear();
            levelIdentity = client.level;
        }
        if (!effectsEnabled()) {
            STATES.clear();
            return;
        }

        // Every 200 ticks the ids seen during this tick are collected, so that states for mobs no
        // longer rendered can be removed afterwards.
        Set<Integer> present = tick % 200 == 0 ? new HashSet<>() : null;
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || living instanceof AbstractClientPlayer || living.isRemoved()) {
                continue;
            }
            if (present != null) {
                present.add(living.getId());
            }

            State state = STATES.get(living.getId());
            boolean teleported = false;
            // A missing state, or one made for a different object under the same id, starts the
            // effect, so newly seen mobs play it too.
            if (state == null || state.entityIdentity != living) {
                state = new State(living);
                STATES.put(living.getId(), state);
                start(living, state);
                teleported = true;
            } else {
                double dx = living.getX() - state.lastX;
                double dy = living.getY() - state.lastY;
                double dz = living.getZ() - state.lastZ;
                if (dx * dx + dy * dy + dz * dz >= TELEPORT_DISTANCE_SQR) {
                    start(living, state);
                    teleported = true;
                }
            }
            state.lastX = living.getX();
            state.lastY = living.getY();
            state.lastZ = living.getZ();
            // The tick that started the effect keeps the full count; each later tick counts it
            // down to 0.
            if (!teleported && state.effectTicks > 0) {
                state.effectTicks--;
            }
        }
        if (present != null) {
            STATES.keySet().removeIf(id -> !present.contains(id));
        }
    }

    private static void start(LivingEntity entity, State state) {
        state.effectTicks = DURATION_TICKS;
        // The wave is centred at half the mob's height with an upward normal; the first amount
        // never drops below 1, and the second is 0.16 times the strength capped at 1.
        ImpactWaveClient.spawn(
                new Vec3(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ()),
                new Vec3(0.0D, 1.0D, 0.0D),
                Math.max(1.0F, RalteTixClientConfig.teleportEffectsStrength()),
                0.16F * Math.min(1.0F, RalteTixClientConfig.teleportEffectsStrength()));
    }

    // Also detects teleports at render time, then applies the squash while an effect is active.
    public static void apply(LivingEntity entity, PoseStack poses, float partialTick) {
        if (entity instanceof AbstractClientPlayer || !effectsEnabled()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || entity.level() != client.level) {
            return;
        }
        // Render can run before the next tick notices a level change, so the same reset is done
        // here.
        if (levelIdentity != client.level) {
            STATES.clear();
            levelIdentity = client.level;
        }
        State state = STATES.get(entity.getId());
        if (state == null || state.entityIdentity != entity) {
            state = new State(entity);
            STATES.put(entity.getId(), state);
            start(entity, state);
        } else {
            double dx = entity.getX() - state.lastX;
            double dy = entity.getY() - state.lastY;
            double dz = entity.getZ() - state.lastZ;
            if (dx * dx + dy * dy + dz * dz >= TELEPORT_DISTANCE_SQR) {
                start(entity, state);
            }
            // Updating the last position here as well means a jump is reported once, by whichever
            // of tick or render sees it first.
            state.lastX = entity.getX();
            state.lastY = entity.getY();
            state.lastZ = entity.getZ();
        }
        if (state.effectTicks <= 0) {
            return;
        }

        applySquash(poses, state.effectTicks, partialTick);
    }

    private static boolean effectsEnabled() {
        return RalteTixClientConfig.mobTeleportEffects() && RalteTixClientConfig.teleportEffects()
                && RalteTixClientConfig.teleportEffectsStrength() > 0.0F;
    }

    public static void applySquash(PoseStack poses, int effectTicks, float partialTick) {
        // Progress runs from 0 when effectTicks equals DURATION_TICKS up to 1; effectTicks 1 at
        // partial tick 1 gives (4+1)/5 = 1.
        float progress = Mth.clamp((DURATION_TICKS - effectTicks + partialTick) / (float) DURATION_TICKS, 0.0F, 1.0F);
        // The first 20% of progress holds the full stretch, and landing then runs from 0 to 1 over
        // the rest.
        float landing = Mth.clamp((progress - 0.20F) / 0.80F, 0.0F, 1.0F);
        float inverse = 1.0F - landing;
        float squash = 1.0F - inverse * inverse * inverse;
        // Adds a decaying wobble of three half-waves; at landing 0.5, squash is 0.875 - 0.06 =
        // 0.815.
        squash += (float) Math.sin(landing * Math.PI * 3.0D) * inverse * 0.12F;
        float intensity = RalteTixClientConfig.teleportEffectsStrength();
        // At strength 1 the mob starts 0 wide and 2.8 tall, and at squash 0.815 it is 0.815 wide
        // and about 1.33 tall; strength 0 leaves the scale at 1.
        float horizontal = Mth.lerp(intensity, 1.0F, Mth.lerp(squash, 0.0F, 1.0F));
        float vertical = Mth.lerp(intensity, 1.0F, Mth.lerp(squash, 2.80F, 1.0F));
        poses.scale(horizontal, vertical, horizontal);
    }

    private static final class State {
        /**
         * The entity object this state was made for, used to tell a reused id apart from the same
         * mob.
         */
        private final Object entityIdentity;
        private double lastX;
        private double lastY;
        private double lastZ;
        private int effectTicks;

        private State(LivingEntity entity) {
            entityIdentity = entity;
            lastX = entity.getX();
            lastY = entity.getY();
            lastZ = entity.getZ();
        }
    }

    private EntityTeleportAnimation() {
    }
}
