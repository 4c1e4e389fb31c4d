package com.raltetix.universal.neoforge.fabric;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

public final class ProjectileRenderDelayClient {
    /**
     * Weak keys let entities that are no longer referenced drop out of the map.
     */
    private static final Map<Entity, Integer> FIRST_RENDER_TICKS = new WeakHashMap<>();

    private ProjectileRenderDelayClient() {}

    public static boolean shouldHide(Entity entity) {
        if (!RalteTixClientConfig.projectileRenderDelay() || !(entity instanceof Projectile)) return false;

        Integer firstTick = FIRST_RENDER_TICKS.get(entity);
        if (firstTick == null) {
            // Projectiles first seen when already older than one tick stay visible.
            if (entity.tickCount > 1) return false;
            // Only tickCount 0 or 1 reaches here. For example, first seen at 1, it is hidden while
            // tickCount is 1 and visible from 2 on.
            firstTick = entity.tickCount;
            FIRST_RENDER_TICKS.put(entity, firstTick);
        }
        // Hidden only during the tick in which it was first rendered.
        return entity.tickCount == firstTick;
    }
}
