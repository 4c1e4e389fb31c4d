/*
 * Produces thrust hit feedback when the local player attacks while holding a vanilla spear. It
 * takes a direction from the player's motion or gaze and resolves a target and an impact point
 * through several fallbacks. It then drops repeats within a short window, starts the hit effect
 * for any target, and spawns the impact wave, the impact particles and the spear shake. The
 * suppression state resets whenever the client level object changes.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.combat.AttackType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client-side hit feedback for attacks made with a vanilla spear. */
public final class SpearHitFeedbackClient {
    /**
     * Shared debounce state; lastLevel detects a world change, so old game times and entity ids
     * are not compared against the new level.
     */
    private static long lastFeedbackTick = Long.MIN_VALUE;
    private static int lastTargetId = Integer.MIN_VALUE;
    private static Object lastLevel;

    private SpearHitFeedbackClient() {}

    public static void trigger(LocalPlayer player, Entity preferredTarget) {
        if (!holdingActiveSpear(player)) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        if (lastLevel != client.level) {
            lastLevel = client.level;
            lastFeedbackTick = Long.MIN_VALUE;
            lastTargetId = Integer.MIN_VALUE;
        }

        Vec3 direction = player.getDeltaMovement();
        // Below about 0.003 blocks per tick the motion counts as still, and the look vector is
        // used instead.
        if (direction.lengthSqr() < 1.0E-5) direction = player.getLookAngle();
        direction = direction.normalize();

        Entity target = preferredTarget;
        Vec3 impact = null;
        // Target order: the given entity, then the crosshair entity hit, then an 8-block ray along
        // the view that skips the player, unpickable entities and spectators.
        if (target == null && client.hitResult instanceof EntityHitResult crosshairHit) {
            target = crosshairHit.getEntity();
            impact = crosshairHit.getLocation();
        }
        if (target == null) {
            HitResult traced = ProjectileUtil.getHitResultOnViewVector(player,
                candidate -> candidate != player && candidate.isPickable() && !candidate.isSpectator(), 8.0);
            if (traced instanceof EntityHitResult entityHit) {
                target = entityHit.getEntity();
                impact = entityHit.getLocation();
            }
        }
        if (impact == null && target != null) {
            Vec3 start = player.getEyePosition();
            // A target without a known hit point gets the spot where the direction ray enters its
            // slightly enlarged box, or the box centre if the ray misses.
            impact = target.getBoundingBox().inflate(0.08)
                .clip(start, start.add(direction.scale(8.0))).orElse(target.getBoundingBox().getCenter());
        }
        // With no target at all, the effects appear 2.5 blocks ahead of the eyes.
        if (impact == null) impact = player.getEyePosition().add(direction.scale(2.5));

        long tick = client.level.getGameTime();
        int targetId = target == null ? -1 : target.getId();
        // Suppress repeated feedback for the same (or no) target within two ticks.
        if (lastFeedbackTick != Long.MIN_VALUE && tick - lastFeedbackTick <= 2L
            && (targetId == lastTargetId || targetId == -1)) return;
        // Suppressed calls leave these unchanged, so the window counts from the last feedback
        // shown: after a hit on id 5 at tick 100, a repeat at tick 102 is dropped and one at tick
        // 103 plays.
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
        if (player.isUsingItem() && isSpear(player.getUseItem())) return true;
        return isSpear(player.getMainHandItem()) || isSpear(player.getOffhandItem());
    }

    private static boolean isSpear(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Matches any item registered in the minecraft namespace whose path ends in _spear.
        return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
    }
}
