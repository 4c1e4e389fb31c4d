/*
 * Plays the local spear hit effects. It picks a target and an impact point, drops repeated calls
 * within a short window, then starts hit feedback on the target and spawns an impact wave, a
 * projectile impact and a spear shake. The static fields carry the game tick, target id and level
 * of the last played effect from one call to the next.
 */
package com.raltetix.fabric;

import com.raltetix.combat.AttackType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpearHitFeedbackClient {
    private static long lastFeedbackTick = Long.MIN_VALUE;
    private static int lastTargetId = Integer.MIN_VALUE;
    private static Object lastLevel;

    private SpearHitFeedbackClient() {
    }

    public static void trigger(LocalPlayer player, Entity preferredTarget) {
        if (!holdingActiveSpear(player)) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null) {
            return;
        }

        // Entering a different level clears the throttle, so values from the previous level cannot
        // suppress the first hit in the new one.
        if (lastLevel != level) {
            lastLevel = level;
            lastFeedbackTick = Long.MIN_VALUE;
            lastTargetId = Integer.MIN_VALUE;
        }

        // Player movement gives the direction. When its squared length is under 1e-5, the look
        // vector is used instead, and the result is normalized either way.
        Vec3 direction = player.getDeltaMovement();
        if (direction.lengthSqr() < 1.0e-5) {
            direction = player.getLookAngle();
        }
        direction = direction.normalize();

        // Targets are tried in this order: the caller's target, then the crosshair entity hit,
        // then an 8-block view ray that ignores the player, non-pickable entities and spectators.
        Entity target = preferredTarget;
        Vec3 impact = null;
        if (target == null && client.hitResult instanceof EntityHitResult entityHit) {
            target = entityHit.getEntity();
            impact = entityHit.getLocation();
        }

        if (target == null) {
            HitResult hitResult = ProjectileUtil.getHitResultOnViewVector(
                    player,
                    candidate -> candidate != player && candidate.isPickable() && !candidate.isSpectator(),
                    8.0
            );
            if (hitResult instanceof EntityHitResult entityHit) {
                target = entityHit.getEntity();
                impact = entityHit.getLocation();
            }
        }

        // When there is a target but no hit point, an 8-block ray from the eyes is clipped against
        // the target's box grown by 0.08. If the ray misses, the box center is used.
        if (impact == null && target != null) {
            Vec3 start = player.getEyePosition();
            Vec3 end = start.add(direction.scale(8.0));
            impact = target.getBoundingBox().inflate(0.08).clip(start, end).orElse(target.getBoundingBox().getCenter());
        }
        // Without a target, the impact point sits 2.5 blocks ahead of the eyes.
        if (impact == null) {
            impact = player.getEyePosition().add(direction.scale(2.5));
        }

        long tick = level.getGameTime();
        int targetId = target == null ? -1 : target.getId();
        // A call is dropped when it comes within 2 game ticks of the last effect and either hits
        // the same target or finds no target. For example, after a hit on entity 5 at tick 100, a
        // call at tick 102 on entity 5 or on no target returns early, but a call on entity 6 at
        // tick 101 plays.
        if (lastFeedbackTick != Long.MIN_VALUE
                && tick - lastFeedbackTick <= 2L
                && (targetId == lastTargetId || targetId == -1)) {
            return;
        }

        lastFeedbackTick = tick;
        lastTargetId = targetId;

        if (target != null) {
            HitFeedbackClient.start(player.getId(), target.getId(), AttackType.THRUST);
        }
        ImpactWaveClient.spawn(impact, direction, 0.78F);
        HitFeedbackClient.spawnProjectileImpact(impact, direction);
        HitFeedbackClient.startSpearShake();
    }

    private static boolean holdingActiveSpear(LocalPlayer player) {
        if (player.isUsingItem() && isSpear(player.getUseItem())) {
            return true;
        }
        return isSpear(player.getMainHandItem()) || isSpear(player.getOffhandItem());
    }

    private static boolean isSpear(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Only items whose registry id is in the minecraft namespace and whose path ends in _spear
        // count as spears.
        return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
    }
}
