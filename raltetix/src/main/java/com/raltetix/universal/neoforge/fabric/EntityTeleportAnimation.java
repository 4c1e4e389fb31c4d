/*
 * Detects when a non-player living entity first appears or jumps at least 4 blocks between
 * observations. For five ticks it then stretches the entity upward and narrows it before easing
 * back, and it spawns an impact wave at the entity's middle. tick and apply run the same detection
 * against a per-id State map: tick runs from the client tick and apply from rendering, so a jump
 * first seen in a frame starts at once. The map is cleared when the level changes or the effect is
 * off, and ids missing from the level are pruned every 200 ticks.
 */
package com.raltetix.universal.neoforge.fabric;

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

/** Client-side teleport squash effect for non-player living entities. */
public final class EntityTeleportAnimation {
    public static final int DURATION_TICKS = 5;
    /**
     * Squared threshold: a move of 4 blocks or more between observations counts as a teleport.
     */
    private static final double TELEPORT_DISTANCE_SQR = 16.0D;
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static Object levelIdentity;
    private static long tick;

    private EntityTeleportAnimation() {}

    public static void tick(Minecraft client) {
        ++tick;
        if (client.level == null) {
            STATES.clear();
            levelIdentity = null;
            return;
        }
        // Compared by reference, so any new level object discards states keyed by the old level's
        // ids.
        if (levelIdentity != client.level) {
            STATES.clear();
            levelIdentity = client.level;
        }
        if (!effectsEnabled()) {
            STATES.clear();
            return;
        }

        // The set of present ids is built only every 200 ticks, so departed entities are pruned
        // without scanning on every tick.
        Set<Integer> present = tick % 200L == 0L ? new HashSet<>() : null;
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)
                    || living instanceof AbstractClientPlayer
                    || living.isRemoved()) {
                continue;
            }
            if (present != null) {
                present.add(living.getId());
            }
            State state = STATES.get(living.getId());
            boolean triggered = false;
            // A newly seen entity also plays the effect, and an id reused by a different entity
            // object starts with a fresh state.
            if (state == null || state.entityIdentity != living) {
                state = new State(living);
                STATES.put(living.getId(), state);
                start(living, state);
                triggered = true;
            } else {
                double dx = living.getX() - state.lastX;
                double dy = living.getY() - state.lastY;
                double dz = living.getZ() - state.lastZ;
                if (dx * dx + dy * dy + dz * dz >= TELEPORT_DISTANCE_SQR) {
                    start(living, state);
                    triggered = true;
                }
            }
            state.lastX = living.getX();
            state.lastY = living.getY();
            state.lastZ = living.getZ();
            // Skipping the decrement on the trigger tick keeps the full 5 ticks for the squash.
            if (!triggered && state.effectTicks > 0) {
                --state.effectTicks;
            }
        }
        if (present != null) {
            STATES.keySet().removeIf(id -> !present.contains(id));
        }
    }

    private static void start(LivingEntity entity, State state) {
        state.effectTicks = DURATION_TICKS;
        // The wave sits at half the entity's height and faces up; the first float is at least 1,
        // and the second is 0.16 scaled down by any strength below 1.
        ImpactWaveClient.spawn(
                new Vec3(
                        entity.getX(),
                        entity.getY() + entity.getBbHeight() * 0.5D,
                        entity.getZ()
                ),
                new Vec3(0.0D, 1.0D, 0.0D),
                Math.max(1.0F, RalteTixClientConfig.teleportEffectsStrength()),
                0.16F * Math.min(
                        1.0F,
                        RalteTixClientConfig.teleportEffectsStrength()
                )
        );
    }

    public static void apply(
            LivingEntity entity,
            PoseStack poses,
            float partialTick
    ) {
        if (entity instanceof AbstractClientPlayer || !effectsEnabled()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || entity.level() != client.level) {
            return;
        }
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
        return RalteTixClientConfig.mobTeleportEffects()
                && RalteTixClientConfig.teleportEffects()
                && RalteTixClientConfig.teleportEffectsStrength() > 0.0F;
    }

    public static void applySquash(
            PoseStack poses,
            int effectTicks,
            float partialTick
    ) {
        // Right after a trigger effectTicks is 5, so progress starts at 0 when partialTick is 0;
        // at effectTicks 1 and partialTick 1 it reaches 1.
        float progress = Mth.clamp(
                (DURATION_TICKS - effectTicks + partialTick) / DURATION_TICKS,
                0.0F,
                1.0F
        );
        // The first 20% holds the full stretch, and the rest returns to normal.
        float returnProgress =
                Mth.clamp((progress - 0.20F) / 0.80F, 0.0F, 1.0F);
        float remaining = 1.0F - returnProgress;
        // A cubic ease-out plus a wobble that fades with remaining; at progress 0.6,
        // returnProgress is 0.5 and curve is 0.875 − 0.06 = 0.815.
        float curve = 1.0F
                - remaining * remaining * remaining
                + (float) Math.sin(returnProgress * Math.PI * 3.0D)
                * remaining
                * 0.12F;
        float effectStrength = RalteTixClientConfig.teleportEffectsStrength();
        // At strength 1 the entity starts 0 wide and 2.8 tall and ends at 1 by 1; at curve 0.815
        // it is 0.815 wide and about 1.33 tall. Strength 0 keeps the scale at 1.
        float horizontal = Mth.lerp(
                effectStrength, 1.0F, Mth.lerp(curve, 0.0F, 1.0F)
        );
        float vertical = Mth.lerp(
                effectStrength, 1.0F, Mth.lerp(curve, 2.8F, 1.0F)
        );
        poses.scale(horizontal, vertical, horizontal);
    }

    private static final class State {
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
}
