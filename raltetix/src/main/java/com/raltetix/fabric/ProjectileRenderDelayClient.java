/*
 * Decides whether a projectile should be hidden for the tick in which it is first seen, but only
 * while the projectile render delay option is on.
 */
package com.raltetix.fabric;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

public final class ProjectileRenderDelayClient {
    private static final Map<Entity, Integer> FIRST_RENDER_TICKS = new WeakHashMap<>();

    private ProjectileRenderDelayClient() {
    }

    public static boolean shouldHide(Entity entity) {
        if (!RalteTixClientConfig.projectileRenderDelay() || !(entity instanceof Projectile)) {
            return false;
        }

        // A projectile first seen at tickCount 0 or 1 is recorded and hidden until its tickCount
        // moves on. One first seen later is never recorded and is always shown. For example, first
        // seen at tick 1 means hidden during tick 1 and shown from tick 2.
        Integer firstRenderTick = FIRST_RENDER_TICKS.get(entity);
        if (firstRenderTick == null) {
            if (entity.tickCount > 1) {
                return false;
            }

            firstRenderTick = entity.tickCount;
            FIRST_RENDER_TICKS.put(entity, firstRenderTick);
        }

        return entity.tickCount == firstRenderTick;
    }
}
