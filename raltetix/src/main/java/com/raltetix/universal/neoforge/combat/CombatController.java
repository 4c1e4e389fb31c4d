/*
 * Resolves charged weapon attacks on the server. beginCharge records a pending attack for a
 * player: the chosen definition, the start tick, the attack-strength ticker, and a strength
 * derived from the time since the last executed attack. attack consumes that record, or starts a
 * fresh one if it is absent or stale. It then filters the client-claimed targets by range, arc and
 * liveness, and hits each one through player.attack inside an AttackContext that carries the
 * computed damage. Per-player state lives in concurrent maps keyed by UUID. Each attack replaces
 * the landed-target and impact-wave snapshots that didLand and impactWaveMode read.
 */
package com.raltetix.universal.neoforge.combat;

import com.raltetix.universal.neoforge.RalteTix;
import com.raltetix.universal.neoforge.config.RalteTixServerConfig;
import com.raltetix.universal.neoforge.data.WeaponAttackManager;
import com.raltetix.universal.neoforge.data.WeaponAttackSet;
import com.raltetix.universal.neoforge.mixin.FoodDataAccessor;
import com.raltetix.universal.neoforge.mixin.LivingEntityAttackTickerAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CombatController {
    /**
     * attack returns null when called sooner than this after the previous executed attack: an
     * attack at tick 100 blocks a second one at tick 103 but allows one at 104.
     */
    private static final int MIN_ATTACK_INTERVAL_TICKS = 4;
    /**
     * Written by beginCharge and removed by attack, so each charge is consumed at most once.
     */
    private static final Map<UUID, PendingAttack> PENDING = new ConcurrentHashMap<>();
    /**
     * Game time of the last executed attack; it drives both the rate limit and the starting
     * strength computed in beginCharge.
     */
    private static final Map<UUID, Long> LAST_ATTACK = new ConcurrentHashMap<>();
    /**
     * Ids hit by each player's latest attack, replaced as a whole on every executed attack.
     */
    private static final Map<UUID, Set<Integer>> LAST_LANDED = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<Integer, Integer>> LAST_IMPACT_WAVES = new ConcurrentHashMap<>();

    private CombatController() {
    }

    /**
     * Returns null when special combat is off or the main-hand item has no attack set. If the
     * requested type is not in the set, the first entry the map iterates is used.
     */
    public static AttackDefinition beginCharge(ServerPlayer player, AttackType requestedType) {
        if (!RalteTixServerConfig.specialCombatEnabled()) return null;
        WeaponAttackSet set = WeaponAttackManager.INSTANCE.find(player.getMainHandItem()).orElse(null);
        if (set == null) return null;
        long now = player.level().getGameTime();
        AttackType type = requestedType;
        AttackDefinition attack = set.attacks().getOrDefault(type, set.attacks().values().iterator().next());
        int ticker = ((LivingEntityAttackTickerAccessor) player).ralteTix$getAttackStrengthTicker();
        Long previousAttack = LAST_ATTACK.get(player.getUUID());
        // Strength grows with the ticks since the last attack, divided by the item's cooldown
        // delay. With a delay of 12.5 and a last attack 6 ticks ago, it is (6 + 0.5) / 12.5 =
        // 0.52. With no recorded attack it is 1.0.
        float authoritativeStrength = previousAttack == null ? 1.0F : Math.clamp((now - previousAttack + 0.5F) / Math.max(1.0F, player.getCurrentItemAttackStrengthDelay()), 0.0F, 1.0F);
        // Overwrites any earlier pending charge, so only the latest begin counts.
        PENDING.put(player.getUUID(), new PendingAttack(attack, now, ticker, authoritativeStrength));
        RalteTix.LOGGER.debug("Begin {} attack for {}", type, player.getGameProfile().name());
        return attack;
    }

    /**
     * heldTicks and clientAttackStrength only feed the log line. Client penetration depths act as
     * a lower bound, and clientCritical counts only if the server-side checks below also pass.
     */
    public static AttackDefinition attack(ServerPlayer player, int heldTicks, int[] clientEntityIds, int[] clientPenetrationDepths, float clientAttackStrength, boolean clientCritical) {
        if (!RalteTixServerConfig.specialCombatEnabled()) {
            PENDING.remove(player.getUUID());
            return null;
        }
        long now = player.level().getGameTime();
        // Removed before the rate check, so a rejected call also discards the charge.
        PendingAttack pending = PENDING.remove(player.getUUID());
        Long lastAttack = LAST_ATTACK.get(player.getUUID());
        if (lastAttack != null && now - lastAttack < MIN_ATTACK_INTERVAL_TICKS) return null;
        AttackDefinition attack;
        int serverHeldTicks;
        int tickerAtStart;
        float strengthAtStart;
        // A charge is honoured only within 200 ticks of starting. Otherwise a fresh charge is
        // begun and removed at once, giving zero held ticks and the strength derived from
        // LAST_ATTACK.
        if (pending != null && now - pending.startedAt <= 200L) {
            attack = pending.definition;
            serverHeldTicks = Math.clamp((int) (now - pending.startedAt), 0, 200);
            tickerAtStart = pending.attackTickerAtStart;
            strengthAtStart = pending.attackStrengthAtStart;
        } else {
            attack = beginCharge(player, AttackSelector.select(player));
            PendingAttack fallback = PENDING.remove(player.getUUID());
            serverHeldTicks = 0;
            tickerAtStart = fallback == null ? 0 : fallback.attackTickerAtStart;
            strengthAtStart = fallback == null ? 0.0F : fallback.attackStrengthAtStart;
        }
        // Also covers a fallback beginCharge that returned null because combat was disabled or no
        // attack set matched.
        if (attack == null) return null;

        Set<Integer> landedTargets = new HashSet<>();
        Map<Integer, Integer> impactWaves = new HashMap<>();
        Map<Integer, Integer> penetrationDepths = new HashMap<>();
        LinkedHashSet<Entity> targets = new LinkedHashSet<>();
        // Reach is measured from the eye to the nearest point of the target's box, with 0.15
        // blocks of slack. Interaction range 3.0 with a range multiplier of 1.2 accepts targets up
        // to 3.75 blocks away.
        double allowedRange = player.entityInteractionRange() * attack.range();
        float allowedArc = CombatEnchantments.effectiveArc(player.getMainHandItem(), attack.arcDegrees());
        // Client order is kept by the LinkedHashSet, repeated ids collapse into one target, and
        // the scan stops once maxTargets entities are accepted.
        for (int clientIndex = 0; clientIndex < clientEntityIds.length; clientIndex++) {
            int entityId = clientEntityIds[clientIndex];
            Entity entity = player.level().getEntity(entityId);
            if (entity == null || entity == player || !entity.isAlive() || entity.isSpectator() || !entity.isPickable() || !(distanceToBoxSqr(player.getEyePosition(), entity.getBoundingBox()) <= (allowedRange + 0.15) * (allowedRange + 0.15)) || !withinAttackArc(player, entity, allowedArc)) continue;
            targets.add(entity);
            // Entries past the end of the depth array count as 0.
            int claimedDepth = clientIndex < clientPenetrationDepths.length ? clientPenetrationDepths[clientIndex] : 0;
            penetrationDepths.put(entityId, Math.max(claimedDepth, serverPenetrationDepth(player, entity)));
            if (targets.size() >= attack.maxTargets()) break;
        }

        int currentAttackTicker = ((LivingEntityAttackTickerAccessor) player).ralteTix$getAttackStrengthTicker();
        // Advances the ticker by the server-measured hold time, but never lowers it below its
        // current value.
        int restoredAttackTicker = Math.max(currentAttackTicker, tickerAtStart + Math.max(0, serverHeldTicks));
        ((LivingEntityAttackTickerAccessor) player).ralteTix$setAttackStrengthTicker(restoredAttackTicker);
        // Used only in the log line below.
        float serverAttackStrength = player.getAttackStrengthScale(0.5F);
        float effectiveAttackStrength = Math.clamp(strengthAtStart, 0.0F, 1.0F);
        int effectiveHeldTicks = Math.clamp(serverHeldTicks, 0, 200);
        // Quadratic cooldown penalty: strength 0.5 gives 0.2 + 0.25 * 0.8 = 0.4, and full strength
        // gives 1.0.
        float cooldownDamageScale = 0.2F + effectiveAttackStrength * effectiveAttackStrength * 0.8F;
        boolean fullyCharged = effectiveAttackStrength > 0.9F;
        // Requires the client's claim, near-full charge and falling-state conditions, all checked
        // on the server.
        boolean validCriticalIntent = clientCritical
                && fullyCharged
                && !player.onGround()
                && player.getDeltaMovement().y < 0.0
                && !player.onClimbable()
                && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger()
                && !player.isSprinting();
        boolean forcedCritical = validCriticalIntent
                && player.fallDistance <= 0.0;
        boolean heldMace = player.getMainHandItem().getItem() instanceof MaceItem;
        // && binds tighter than ||. A mace qualifies after more than 5 blocks of fall or when
        // MaceItem.canSmashAttack allows it. Any SMASH attack qualifies after more than 5 blocks
        // of fall.
        boolean highImpactAttack = heldMace && (player.fallDistance > 5.0 || MaceItem.canSmashAttack(player))
                || attack.type() == AttackType.SMASH && player.fallDistance > 5.0;
        int targetIndex = 0;
        for (Entity target : targets) {
            int penetrationDepth = penetrationDepths.getOrDefault(target.getId(), 0);
            // Damage halves per entity in front of the target: depth 2 gives 0.25.
            float penetrationScale = (float) Math.pow(0.5, penetrationDepth);
            // NaN makes the health comparison below false for non-living targets, which are
            // counted as landed anyway.
            float healthBefore = target instanceof LivingEntity living ? living.getHealth() : Float.NaN;
            int hurtTimeBefore = target instanceof LivingEntity living ? living.hurtTime : 0;
            ItemStack weaponBefore = player.getMainHandItem().copy();
            FoodDataAccessor foodAccessor = (FoodDataAccessor) player.getFoodData();
            float exhaustionBefore = foodAccessor.ralteTix$getExhaustionLevel();
            // The ticker is forced to fully cooled before each hit, so player.attack applies no
            // cooldown reduction of its own. The cooldown penalty comes only from
            // cooldownDamageScale.
            int fullyCooledTicker = Math.max(restoredAttackTicker, (int) Math.ceil(player.getCurrentItemAttackStrengthDelay()) + 1);
            ((LivingEntityAttackTickerAccessor) player).ralteTix$setAttackStrengthTicker(fullyCooledTicker);
            // Damage is the charge damage times the cooldown and penetration scales. The last
            // argument is 1 only when something stood between the player and the target. The
            // context closes right after the hit.
            try (AttackContext ignored = AttackContext.enter(
                    attack.damageForCharge(effectiveHeldTicks) * cooldownDamageScale * penetrationScale,
                    attack.knockbackMultiplier(),
                    true,
                    forcedCritical,
                    target.getId(),
                    penetrationDepth > 0 ? 1.0F : 0.0F
            )) {
                player.attack(target);
            }

            // A living target counts as landed only if it lost health or its hurtTime rose.
            boolean landed = !(target instanceof LivingEntity living)
                    || living.getHealth() < healthBefore || living.hurtTime > hurtTimeBefore;
            // For every target after the first, hunger exhaustion and weapon durability are rolled
            // back to their pre-hit values, so one swing costs them only once. If the main-hand
            // item changed, a damageable weapon copy is put back in the hand.
            if (targetIndex++ > 0) {
                foodAccessor.ralteTix$setExhaustionLevel(exhaustionBefore);
                ItemStack weaponAfter = player.getMainHandItem();
                if (ItemStack.isSameItem(weaponBefore, weaponAfter)) {
                    weaponAfter.setDamageValue(weaponBefore.getDamageValue());
                } else if (weaponBefore.isDamageableItem()) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, weaponBefore);
                }
            }
            if (landed) {
                landedTargets.add(target.getId());
            }
            boolean directionalThrust = attack.type() == AttackType.THRUST && !weaponBefore.isEmpty();
            if (landed && (directionalThrust || highImpactAttack)) {
                // Wave mode: 3 for a high-impact mace hit, 2 for other high-impact hits, 1 for a
                // thrust with a held item.
                impactWaves.put(target.getId(), highImpactAttack ? (heldMace ? 3 : 2) : 1);
            }
            if (landed && target instanceof LivingEntity living && attack.knockbackMultiplier() > 0.0F) {
                // Extra knockback along the player's facing yaw, converted from degrees to
                // radians.
                float yaw = player.getYRot() * ((float) Math.PI / 180.0F);
                living.knockback(
                        0.4F * attack.knockbackMultiplier(),
                        Mth.sin(yaw),
                        -Mth.cos(yaw),
                        player.damageSources().playerAttack(player),
                        attack.damageForCharge(effectiveHeldTicks) * cooldownDamageScale * penetrationScale
                );
            }
            if (landed && target instanceof LivingEntity living && attack.verticalKnockback() > 0.0F) {
                living.push(0.0, attack.verticalKnockback(), 0.0);
                // Setting hurtMarked makes vanilla send the new velocity to clients.
                living.hurtMarked = true;
            }
            if (forcedCritical) {
                // Crit particles are played per target. The sound below instead uses
                // validCriticalIntent.
                player.crit(target);
            }
        }
        // One sound per swing regardless of target count. The order of precedence is crit, then
        // sweep, then strong, then weak.
        if (!targets.isEmpty()) {
            boolean sweeping = fullyCharged
                    && player.onGround()
                    && !player.isSprinting()
                    && player.getMainHandItem().is(ItemTags.SWORDS);
            SoundEvent sound = validCriticalIntent ? SoundEvents.PLAYER_ATTACK_CRIT
                    : sweeping ? SoundEvents.PLAYER_ATTACK_SWEEP
                    : fullyCharged ? SoundEvents.PLAYER_ATTACK_STRONG
                    : SoundEvents.PLAYER_ATTACK_WEAK;
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // Reset once after all hits, so the next charge starts from zero.
        player.resetAttackStrengthTicker();
        // Snapshots are replaced even when nothing was hit, clearing the previous attack's
        // results.
        LAST_LANDED.put(player.getUUID(), Set.copyOf(landedTargets));
        LAST_IMPACT_WAVES.put(player.getUUID(), Map.copyOf(impactWaves));
        LAST_ATTACK.put(player.getUUID(), now);
        RalteTix.LOGGER.info(
                "Executed {} for {}: {} targets, hold={} server ticks (client {}), cooldown server={} start={} client={} effective={} full={}",
                attack.type(), player.getGameProfile().name(), targets.size(), effectiveHeldTicks,
                heldTicks, serverAttackStrength, strengthAtStart, clientAttackStrength,
                effectiveAttackStrength, fullyCharged);
        return attack;
    }

    /**
     * Reflects only the player's most recent executed attack.
     */
    public static boolean didLand(ServerPlayer player, int entityId) {
        return LAST_LANDED.getOrDefault(player.getUUID(), Set.of()).contains(entityId);
    }

    /**
     * Returns 0 when the entity produced no wave in the latest attack.
     */
    public static int impactWaveMode(ServerPlayer player, int entityId) {
        return LAST_IMPACT_WAVES.getOrDefault(player.getUUID(), Map.of()).getOrDefault(entityId, 0);
    }

    /**
     * Clamps the point onto the box to find the closest point. The result is 0 when the point is
     * inside the box.
     */
    private static double distanceToBoxSqr(Vec3 point, AABB box) {
        double x = Math.clamp(point.x, box.minX, box.maxX);
        double y = Math.clamp(point.y, box.minY, box.maxY);
        double z = Math.clamp(point.z, box.minZ, box.maxZ);
        return point.distanceToSqr(x, y, z);
    }

    /**
     * Compared in the horizontal plane only, against half the arc plus 3 degrees: a 90-degree arc
     * accepts targets up to 48 degrees off-axis. Degenerate vectors, such as a target straight
     * above, always pass.
     */
    private static boolean withinAttackArc(ServerPlayer player, Entity target, float arcDegrees) {
        if (arcDegrees >= 359.9F) return true;
        Vec3 forward = player.getLookAngle();
        forward = new Vec3(forward.x, 0.0, forward.z).normalize();
        Vec3 toTarget = target.getBoundingBox().getCenter().subtract(player.getEyePosition());
        toTarget = new Vec3(toTarget.x, 0.0, toTarget.z).normalize();
        if (forward.lengthSqr() < 1.0E-6 || toTarget.lengthSqr() < 1.0E-6) return true;
        double cosine = Math.clamp(forward.dot(toTarget), -1.0, 1.0);
        return Math.toDegrees(Math.acos(cosine)) <= arcDegrees * 0.5F + 3.0F;
    }

    private static Vec3 impactPoint(ServerPlayer player, Entity target, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(range + 0.5));
        return target.getBoundingBox().inflate(0.08).clip(start, end).orElse(target.getBoundingBox().getCenter());
    }

    /**
     * Counts other live, pickable entities whose box (grown by 0.3) the eye-to-target-centre
     * segment crosses before it reaches the target. The count is capped at 16.
     */
    private static int serverPenetrationDepth(ServerPlayer player, Entity target) {
        Vec3 start = player.getEyePosition();
        Vec3 end = target.getBoundingBox().getCenter();
        double targetDistance = target.getBoundingBox().inflate(0.3).clip(start, end)
                .map(start::distanceToSqr).orElse(start.distanceToSqr(end));
        AABB corridor = new AABB(start, end).inflate(0.4);
        int depth = 0;
        for (Entity entity : player.level().getEntities(player, corridor, candidate ->
                candidate != target && candidate.isAlive() && !candidate.isSpectator() && candidate.isPickable())) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.3).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) + 1.0E-4 < targetDistance) {
                depth++;
            }
        }
        return Math.min(depth, 16);
    }

    private record PendingAttack(AttackDefinition definition, long startedAt, int attackTickerAtStart,
            float attackStrengthAtStart) {
    }
}
