/*
 * Client-side combat controller that turns a left-click into either a server-backed attack or a
 * purely local animation, and mirrors other players' swings as animations. An attack flows from
 * beginConfiguredAttack through executeImmediateAttack, which sends a ChargeStartPayload, to
 * finishAttack, which traces targets, caches their hit points in LOCAL_ATTACK_HITS and sends an
 * AttackIntentPayload. Server replies arrive through the handle overloads: animation payloads
 * confirm or release the clip, and hit feedback payloads consume the cached hit points to place
 * impact waves. tick runs once per client tick; it drives the visual subsystems, resets all static
 * state when the player is gone, resends eye settings when they change and watches remote swing
 * flags. initialize must run first, because network and configKey are used later without null
 * checks.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTix;
import com.raltetix.universal.neoforge.combat.AttackType;
import com.raltetix.universal.neoforge.combat.CombatEnchantments;
import com.raltetix.universal.neoforge.data.RalteTixTags;
import com.raltetix.universal.neoforge.network.AttackAnimationPayload;
import com.raltetix.universal.neoforge.network.AttackIntentPayload;
import com.raltetix.universal.neoforge.network.ChargeStartPayload;
import com.raltetix.universal.neoforge.network.CombatConfigPayload;
import com.raltetix.universal.neoforge.network.EyeSettingsData;
import com.raltetix.universal.neoforge.network.EyeSettingsPayload;
import com.raltetix.universal.neoforge.network.EyeSettingsUpdatePayload;
import com.raltetix.universal.neoforge.network.HitFeedbackPayload;
import com.raltetix.universal.neoforge.network.ServerConfigUpdatePayload;
import com.zigythebird.playeranim.animation.PlayerAnimResources;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * All state is static, so it is shared by every caller on the client and lives until the next
 * reset in tick.
 */
public final class RalteTixClientCore {
    /**
     * Press length in ticks reported in the AttackIntentPayload; set back to 0 after each attack,
     * while a screen is open and when no player exists.
     */
    private static int heldAttackTicks;
    private static boolean wasAttackHeld;
    private static boolean reportedAnimations;
    /**
     * True only between the start of executeImmediateAttack and the end of finishAttack;
     * rawLeftReleased acts only while it is set.
     */
    private static boolean attackSequenceActive;
    /**
     * System.nanoTime value of the press; 0 means no press is recorded, and elapsedPressTicks then
     * returns 0.
     */
    private static long attackPressedAtNanos;
    /**
     * Flipped on every sweep chosen by chargeStart, so consecutive local sweeps alternate between
     * right and left.
     */
    private static boolean nextSweepRight;
    private static long nextAttackGameTick;
    /**
     * Last observed swinging flag per remote player entity id, used to detect the false-to-true
     * edge of a swing.
     */
    private static final Map<Integer, Boolean> REMOTE_SWINGING = new HashMap<>();
    /**
     * Per remote player sweep side; the first sweep goes right because the default false is
     * negated.
     */
    private static final Map<Integer, Boolean> REMOTE_SWEEP_RIGHT = new HashMap<>();
    /**
     * Player object last seen for each id, so a different entity reusing an id does not inherit
     * stale swing state.
     */
    private static final Map<Integer, Object> REMOTE_PLAYER_IDENTITIES = new HashMap<>();
    /**
     * Exact hit points from the latest local trace, keyed by target entity id; each entry is
     * removed when the matching hit feedback arrives.
     */
    private static final Map<Integer, Vec3> LOCAL_ATTACK_HITS = new HashMap<>();
    /**
     * Set only by CombatConfigPayload and cleared whenever no local player exists, so a new
     * connection starts with server combat off.
     */
    private static boolean specialCombatAvailable;
    private static boolean canEditServerConfig;
    private static KeyMapping configKey;
    private static boolean eyeEditorPromptedThisConnection;
    private static NetworkBridge network;
    /**
     * Connection object last seen by tick; a change in identity triggers an eye-settings reset.
     */
    private static Object eyeSettingsConnection;
    /**
     * Eye settings last sent to the server; null forces a resend on the next tick that can send.
     */
    private static EyeSettingsData sentEyeSettings;

    /**
     * Returns true whenever a level is loaded; no attack-strength timing is checked here.
     */
    private static boolean cooldownReady(Minecraft client) {
        return client.level != null;
    }

    /**
     * True whenever a local player exists; the held item is not examined.
     */
    private static boolean isAnimatedWeapon(Minecraft client) {
        return client.player != null;
    }

    /**
     * A stack is configured if it is in the range-weapon tag or matches one of the four rule
     * names; isSpear is not consulted, so a spear that matches none of them goes down the
     * client-only path.
     */
    private static boolean isConfiguredWeapon(ItemStack stack) {
        return stack.is(RalteTixTags.RANGE_WEAPONS)
                || AnimationRuleSet.matches("sword", stack)
                || AnimationRuleSet.matches("tool", stack)
                || AnimationRuleSet.matches("mace", stack)
                || AnimationRuleSet.matches("trident", stack);
    }

    /**
     * Chooses the attack type by precedence: a non-melee item is always THRUST, then falling in
     * the air gives SMASH, crouching gives UPPERCUT, sprinting while holding forward gives THRUST,
     * and otherwise a sweep. Example: with nextSweepRight false, the first sweep flips it to true
     * and yields SWEEP_RIGHT, and the next yields SWEEP_LEFT. Requires a non-null client.player.
     */
    private static ChargeStartPayload chargeStart(Minecraft client) {
        LocalPlayer player = client.player;
        boolean meleeWeapon = AnimationRuleSet.matches("sword", player.getMainHandItem())
                || AnimationRuleSet.matches("tool", player.getMainHandItem())
                || AnimationRuleSet.matches("mace", player.getMainHandItem())
                || AnimationRuleSet.matches("trident", player.getMainHandItem())
                || isSpear(player.getMainHandItem());
        AttackType type;
        if (!meleeWeapon) {
            type = AttackType.THRUST;
        } else if (!player.onGround() && player.getDeltaMovement().y < 0.0D) {
            type = AttackType.SMASH;
        } else if (player.isCrouching()) {
            type = AttackType.UPPERCUT;
        } else if (player.isSprinting() && client.options.keyUp.isDown()) {
            type = AttackType.THRUST;
        } else {
            // The toggle sits only in the sweep branch, so thrusts or smashes in between do not
            // break the left/right alternation.
            nextSweepRight = !nextSweepRight;
            type = nextSweepRight ? AttackType.SWEEP_RIGHT : AttackType.SWEEP_LEFT;
        }
        RalteTix.LOGGER.info("Selected client attack type {}", type);
        return new ChargeStartPayload(type);
    }

    /**
     * Only records the press; tick overwrites wasAttackHeld with the polled mouse state each tick.
     */
    public static void rawLeftPressed(Minecraft client) {
        wasAttackHeld = true;
    }

    public static void rawLeftReleased(Minecraft client) {
        if (attackSequenceActive) {
            finishAttack(client);
        }
    }

    /**
     * Returns true when the server-backed path took the input and false when nothing happened or
     * only a local animation played. The checks run in order: no player, an open screen or no
     * player for isAnimatedWeapon; a targeted block, which is left to mining; an unconfigured
     * weapon or a server without combat or channel, which plays local visuals only.
     */
    public static boolean beginConfiguredAttack(Minecraft client) {
        if (client.player == null || client.gui.screen() != null || !isAnimatedWeapon(client)) {
            return false;
        }
        if (MiningBlockFeedbackClient.isBlockHit(client.hitResult)) {
            return false;
        }
        if (!isConfiguredWeapon(client.player.getMainHandItem())) {
            playClientOnlyAttack(client);
            return false;
        }
        if (!specialCombatAvailable || !network.canSend(ChargeStartPayload.TYPE)) {
            playClientOnlyAttack(client);
            return false;
        }
        // Without a level the input is still reported as handled, but no attack is made.
        if (!cooldownReady(client)) {
            return true;
        }
        executeImmediateAttack(client);
        return true;
    }

    /**
     * The config is loaded before the animations are registered, and network is stored first
     * because every later send goes through it.
     */
    public static void initialize(NetworkBridge networkBridge, KeyMapping key) {
        network = networkBridge;
        RalteTixClientConfig.load();
        configKey = key;
        RalteTixAnimations.register();
    }

    /**
     * Phase 0 starts the clip with the server-chosen freeze tick, range, arc and target cap; any
     * other phase releases it.
     */
    public static void handle(AttackAnimationPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || !(client.level.getEntity(payload.playerId()) instanceof AbstractClientPlayer player)) {
            return;
        }
        if (payload.phase() == 0) {
            RalteTixAnimations.confirmStart(player, attackClip(player, payload.attackType()), payload.freezeTick(), payload.range(), payload.arcDegrees(), payload.maxTargets());
        } else {
            RalteTixAnimations.release(player);
            // Resetting the attack strength ticker when the server releases the local player's
            // attack makes the vanilla cooldown count from that moment.
            if (player == client.player) {
                client.player.resetAttackStrengthTicker();
            }
        }
    }

    /**
     * Hit feedback always starts; an impact wave is added only for a mode above 0. Mode 3 adds a
     * screen shake for the local attacker and a larger wave (scale 1.15 against 0.72), and modes 2
     * and 3 point the wave straight up.
     */
    public static void handle(HitFeedbackPayload payload) {
        HitFeedbackClient.start(payload.attackerId(), payload.targetId(), payload.attackType());
        if (payload.impactWaveMode() > 0) {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null) {
                return;
            }
            Entity attacker = client.level.getEntity(payload.attackerId());
            Entity target = client.level.getEntity(payload.targetId());
            if (payload.impactWaveMode() == 3 && attacker == client.player) {
                HitFeedbackClient.startMaceShake();
            }
            // For the local player's own hits, the point cached by finishAttack is used and
            // removed, so it cannot be reused by a later hit on the same target.
            Vec3 position = attacker == client.player
                    ? LOCAL_ATTACK_HITS.remove(payload.targetId())
                    : null;
            // Otherwise a ray of 8 blocks from the attacker's eyes along its look direction is
            // clipped against the target box inflated by 0.08; if it misses, or if the attacker is
            // unknown, the box center is used.
            if (position == null && target != null) {
                if (attacker != null) {
                    Vec3 start = attacker.getEyePosition();
                    position = target.getBoundingBox().inflate(0.08D)
                            .clip(start, start.add(attacker.getLookAngle().scale(8.0D)))
                            .orElse(target.getBoundingBox().getCenter());
                } else {
                    position = target.getBoundingBox().getCenter();
                }
            }
            // With no cached point and no known target there is nowhere to place the wave.
            if (position == null) {
                return;
            }
            // The wave normal falls back in order: up for modes 2 and above, then the attacker's
            // look, the local player's look, and finally +Z.
            Vec3 normal = payload.impactWaveMode() >= 2
                    ? new Vec3(0.0D, 1.0D, 0.0D)
                    : attacker != null ? attacker.getLookAngle()
                    : client.player != null ? client.player.getLookAngle()
                    : new Vec3(0.0D, 0.0D, 1.0D);
            ImpactWaveClient.spawn(position, normal, payload.impactWaveMode() == 3 ? 1.15F : 0.72F);
        }
    }

    public static void handle(CombatConfigPayload payload) {
        specialCombatAvailable = payload.enabled();
        canEditServerConfig = payload.canEdit();
    }

    public static boolean serverCombatEnabled() {
        return specialCombatAvailable;
    }

    public static boolean canEditServerConfig() {
        return canEditServerConfig;
    }

    /**
     * The request goes out only with server edit permission and a registered channel;
     * specialCombatAvailable itself changes only when a CombatConfigPayload arrives.
     */
    public static void updateServerCombat(boolean enabled) {
        if (canEditServerConfig && network.canSend(ServerConfigUpdatePayload.TYPE)) {
            network.send(new ServerConfigUpdatePayload(enabled));
        }
    }

    public static void handle(EyeSettingsPayload payload) {
        PlayerEyeSettingsClient.apply(payload);
    }

    public static void tick(Minecraft client) {
        SwordTrailClient.tick(client);
        FreeLookClient.tick();
        AnimationRuleSet.tick(client);
        ElytraFovClient.tick(client);
        // Each queued key click opens a new eye config screen, with the screen open at that moment
        // as its parent.
        while (configKey.consumeClick()) {
            client.gui.setScreen(new EyeConfigScreen(client.gui.screen()));
        }
        // With no player every session flag and per-player map is cleared; the eye reset is
        // guarded by eyeSettingsConnection, so it runs once per disconnect rather than every tick.
        if (client.player == null) {
            if (eyeSettingsConnection != null) {
                eyeSettingsConnection = null;
                sentEyeSettings = null;
                PlayerEyeSettingsClient.reset();
                PlayerEyeAnimation.reset();
            }
            specialCombatAvailable = false;
            eyeEditorPromptedThisConnection = false;
            canEditServerConfig = false;
            heldAttackTicks = 0;
            wasAttackHeld = false;
            attackSequenceActive = false;
            attackPressedAtNanos = 0L;
            LOCAL_ATTACK_HITS.clear();
            REMOTE_SWINGING.clear();
            REMOTE_SWEEP_RIGHT.clear();
            REMOTE_PLAYER_IDENTITIES.clear();
            BloodVisualState.clear();
            return;
        }
        // The connection is compared by identity; a new one clears sentEyeSettings so the current
        // settings are sent again below.
        Object connection = client.getConnection();
        if (connection != eyeSettingsConnection) {
            eyeSettingsConnection = connection;
            sentEyeSettings = null;
            PlayerEyeSettingsClient.reset();
            PlayerEyeAnimation.reset();
        }
        // The editor prompt opens at most once per connection, because the flag is cleared only in
        // the no-player branch.
        if (!eyeEditorPromptedThisConnection && client.level != null && client.gui.screen() == null
                && RalteTixClientConfig.shouldOpenEyeEditor()) {
            eyeEditorPromptedThisConnection = true;
            client.gui.setScreen(new EyeConfigScreen(null));
        }
        EyeSettingsData currentEyeSettings = PlayerEyeSettingsClient.localData();
        // While sentEyeSettings is null, equals is false and the data is sent. If the channel
        // cannot send, sentEyeSettings stays unchanged and the send is retried on every tick.
        if (!currentEyeSettings.equals(sentEyeSettings) && network.canSend(EyeSettingsUpdatePayload.TYPE)) {
            network.send(new EyeSettingsUpdatePayload(currentEyeSettings));
            sentEyeSettings = currentEyeSettings;
        }
        if (client.level != null) {
            RalteTixAnimations.tick(client.level.players());
            EntityTeleportAnimation.tick(client);
            SimulatedLegIkClient.tick(client.level.players());
            PlayerEyeAnimation.tick(client.level.players());
            BloodVisualState.tick(client);
            ImpactWaveClient.tick();
            observeVanillaRemoteSwings(client);
        }
        HitFeedbackClient.tick();
        MiningBlockFeedbackClient.tick(client);
        // An open screen cancels any pending press, and returning early skips the mouse poll so
        // clicks inside menus are not recorded.
        if (client.gui.screen() != null) {
            heldAttackTicks = 0;
            wasAttackHeld = false;
            attackSequenceActive = false;
            attackPressedAtNanos = 0L;
            return;
        }
        if (!reportedAnimations) {
            reportedAnimations = true;
            RalteTix.LOGGER.info("PAL registered Vivid Move animations: {}", PlayerAnimResources.getModAnimations("vivid_move").keySet());
        }
        // Polls the physical left button through GLFW, independent of key bindings.
        boolean held = GLFW.glfwGetMouseButton(client.getWindow().handle(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        wasAttackHeld = held;
    }

    /**
     * Detects the false-to-true edge of each remote player's swinging flag and turns it into an
     * attack, mining or placing gesture. Players that already have a local attack animation from
     * the server are skipped, so server-driven clips are not doubled.
     */
    private static void observeVanillaRemoteSwings(Minecraft client) {
        Set<Integer> present = new HashSet<>();
        for (AbstractClientPlayer raw : client.level.players()) {
            if (raw instanceof AbstractClientPlayer player && player != client.player) {
                int id = player.getId();
                present.add(id);
                // put returns the previous object; a different one means a new entity under this
                // id, so its old swing and sweep state is dropped before the edge check.
                if (REMOTE_PLAYER_IDENTITIES.put(id, player) != player) {
                    REMOTE_SWINGING.remove(id);
                    REMOTE_SWEEP_RIGHT.remove(id);
                }
                boolean swinging = player.swinging;
                boolean wasSwinging = REMOTE_SWINGING.getOrDefault(id, false);
                if (swinging && !wasSwinging && RalteTixAnimations.localAttack(player) == null) {
                    // A missing swingingArm is treated as the main hand.
                    InteractionHand hand = player.swingingArm == null
                            ? InteractionHand.MAIN_HAND
                            : player.swingingArm;
                    switch (classifyRemoteSwing(player, hand)) {
                        case ATTACK -> {
                            // Negating the stored side alternates sweeps per player, so each
                            // remote player has its own left/right rhythm.
                            boolean right = !REMOTE_SWEEP_RIGHT.getOrDefault(id, false);
                            REMOTE_SWEEP_RIGHT.put(id, right);
                            predictAnimation(player, selectVisualAttackType(player, right), true);
                        }
                        case MINE -> RalteTixAnimations.startMiningGesture(player);
                        case PLACE -> RalteTixAnimations.startPlaceGesture(player, hand);
                        case OTHER -> {
                        }
                    }
                }
                REMOTE_SWINGING.put(id, swinging);
            }
        }
        // Entries for players not seen this tick are pruned, so the maps only hold players
        // currently in the level.
        REMOTE_SWINGING.keySet().removeIf(playerId -> !present.contains(playerId));
        REMOTE_SWEEP_RIGHT.keySet().removeIf(playerId -> !present.contains(playerId));
        REMOTE_PLAYER_IDENTITIES.keySet().removeIf(playerId -> !present.contains(playerId));
    }

    private enum RemoteSwingKind {
        ATTACK,
        MINE,
        PLACE,
        OTHER
    }

    /**
     * Guesses the purpose of a remote swing from what the player is aiming at. Item use, blocking
     * items, projectile items and fishing rods count as OTHER. Otherwise the squared distance to
     * the nearest entity is compared with that to the block hit within 5 blocks. Example: an
     * entity 3 blocks away (9) in front of a block 4 away (16) gives ATTACK; a block alone gives
     * PLACE for a block item and MINE otherwise.
     */
    private static RemoteSwingKind classifyRemoteSwing(AbstractClientPlayer player, InteractionHand hand) {
        if (player.isUsingItem()) {
            return RemoteSwingKind.OTHER;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getUseAnimation() == ItemUseAnimation.BLOCK
                || stack.getItem() instanceof ProjectileItem
                || AnimationRuleSet.matches("fishing_rod", stack)) {
            return RemoteSwingKind.OTHER;
        }
        double reach = 5.0D;
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = start.add(look.scale(reach));
        HitResult blockHit = player.pick(reach, 1.0F, false);
        double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
                ? start.distanceToSqr(blockHit.getLocation())
                : Double.POSITIVE_INFINITY;
        double entityDistance = Double.POSITIVE_INFINITY;
        // The search box covers the whole 5-block ray plus a 1-block margin, and each candidate
        // box is inflated by 0.3 so near misses of the ray still count.
        AABB search = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0D);
        for (Entity candidate : player.level().getEntities(player, search, entity -> entity.isPickable() && !entity.isSpectator())) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.3D).clip(start, end);
            if (hit.isPresent()) {
                entityDistance = Math.min(entityDistance, start.distanceToSqr(hit.get()));
            }
        }
        // When neither a block nor an entity is hit, both distances are infinite and this test
        // passes, so a swing at empty air is an ATTACK.
        if (entityDistance <= blockDistance) {
            return RemoteSwingKind.ATTACK;
        }
        if (blockDistance < Double.POSITIVE_INFINITY) {
            return stack.getItem() instanceof BlockItem ? RemoteSwingKind.PLACE : RemoteSwingKind.MINE;
        }
        return RemoteSwingKind.ATTACK;
    }

    /**
     * Remote counterpart of chargeStart that uses measured motion instead of key state: SMASH
     * needs a fall faster than 0.08 per tick, and THRUST needs sprinting with a squared horizontal
     * speed above 0.0025, that is above 0.05 per tick.
     */
    private static AttackType selectVisualAttackType(AbstractClientPlayer player, boolean sweepRight) {
        if (!player.onGround() && player.getDeltaMovement().y < -0.08D) {
            return AttackType.SMASH;
        }
        if (player.isCrouching()) {
            return AttackType.UPPERCUT;
        }
        if (player.isSprinting() && player.getDeltaMovement().horizontalDistanceSqr() > 0.0025D) {
            return AttackType.THRUST;
        }
        return sweepRight ? AttackType.SWEEP_RIGHT : AttackType.SWEEP_LEFT;
    }

    /**
     * Traces targets with the range set by the active animation. Example: an interaction range of
     * 3.0 with a range factor of 1.2 gives 3.6; without an active animation the defaults are
     * factor 1.0, 110 degrees and 8 targets. It then sends the intent, plays local crit feedback,
     * releases the animation and swings. When the channel is unavailable it only clears the press
     * state.
     */
    private static void finishAttack(Minecraft client) {
        heldAttackTicks = Math.max(heldAttackTicks, elapsedPressTicks());
        if (client.player != null && network.canSend(AttackIntentPayload.TYPE)) {
            RalteTixAnimations.ActiveAttack active = RalteTixAnimations.localAttack(client.player);
            float rangeMultiplier = active == null ? 1.0F : active.range();
            float range = (float) client.player.entityInteractionRange() * rangeMultiplier;
            float arc = active == null ? 110.0F : active.arcDegrees();
            int maxTargets = active == null ? 8 : active.maxTargets();
            ClientAttackRaycaster.TraceResult trace = ClientAttackRaycaster.trace(client, range, arc, maxTargets);
            int[] targets = trace.entityIds();
            LOCAL_ATTACK_HITS.clear();
            // hitPositions holds x, y, z for each target in order; the loop stops early if the
            // array is shorter than three values per target. Example: index 2 reads entries 6 to 8
            // and needs a length of at least 9.
            for (int index = 0; index < targets.length; index++) {
                int coordinate = index * 3;
                if (coordinate + 2 >= trace.hitPositions().length) {
                    break;
                }
                LOCAL_ATTACK_HITS.put(targets[index], new Vec3(
                        trace.hitPositions()[coordinate],
                        trace.hitPositions()[coordinate + 1],
                        trace.hitPositions()[coordinate + 2]
                ));
            }
            RalteTix.LOGGER.info("Client attack rays selected {} targets", targets.length);
            // Attack strength is sampled at a half-tick offset; a critical needs more than 0.9 and
            // the airborne conditions of isCriticalAttack.
            float attackStrength = client.player.getAttackStrengthScale(0.5F);
            boolean critical = attackStrength > 0.9F && isCriticalAttack(client.player);
            network.send(new AttackIntentPayload(heldAttackTicks, targets, trace.penetrationDepths(), attackStrength, critical));
            // Stores the game time four ticks ahead, or 0 when there is no level.
            nextAttackGameTick = client.level == null ? 0L : client.level.getGameTime() + 4L;
            playVanillaClientHitFeedback(client, targets);
            RalteTixAnimations.release(client.player);
            PunchyCompat.recordAttack(InteractionHand.MAIN_HAND);
            client.player.swing(InteractionHand.MAIN_HAND);
            heldAttackTicks = 0;
            attackSequenceActive = false;
            attackPressedAtNanos = 0L;
            return;
        }
        attackSequenceActive = false;
        heldAttackTicks = 0;
        attackPressedAtNanos = 0L;
    }

    /**
     * Charge start and finish run in the same call, so the reported press length is always 0 ticks
     * and the attack resolves on the click itself.
     */
    private static void executeImmediateAttack(Minecraft client) {
        if (client.player == null || !cooldownReady(client)) {
            return;
        }
        heldAttackTicks = 0;
        attackPressedAtNanos = 0L;
        attackSequenceActive = true;
        sendPredictedChargeStart(client);
        finishAttack(client);
    }

    /**
     * Converts the press length to 50 ms ticks, rounding up and capping at 200 (10 seconds).
     * Example: 120 ms gives 2.4, which rounds up to 3; a clock step backwards is clamped to 0.
     */
    private static int elapsedPressTicks() {
        if (attackPressedAtNanos == 0L) {
            return 0;
        }
        long elapsed = Math.max(0L, System.nanoTime() - attackPressedAtNanos);
        return Math.min(200, (int) Math.ceil(elapsed / 50_000_000.0D));
    }

    /**
     * The animation starts before the packet is sent and is not released here; release comes from
     * finishAttack or the server's phase payload.
     */
    private static void sendPredictedChargeStart(Minecraft client) {
        ChargeStartPayload payload = chargeStart(client);
        predictAnimation(client.player, payload.attackType(), false);
        network.send(payload);
    }

    /**
     * Visual-only attack with no packets: the animation is started and released at once, and hit
     * effects play only when the crosshair is on an entity. A thrust or spear adds a small wave at
     * the hit point; a mace after a fall of more than 5 blocks, or when a smash attack is
     * possible, adds a large upward wave and a shake.
     */
    private static void playClientOnlyAttack(Minecraft client) {
        ChargeStartPayload payload = chargeStart(client);
        predictAnimation(client.player, payload.attackType(), true);
        if (client.hitResult instanceof EntityHitResult hit) {
            HitFeedbackClient.start(client.player.getId(), hit.getEntity().getId(), payload.attackType());
            if (payload.attackType() == AttackType.THRUST || isSpear(client.player.getMainHandItem())) {
                ImpactWaveClient.spawn(hit.getLocation(), client.player.getLookAngle(), 0.72F);
            }
            if (AnimationRuleSet.matches("mace", client.player.getMainHandItem())
                    && (client.player.fallDistance > 5.0D || MaceItem.canSmashAttack(client.player))) {
                ImpactWaveClient.spawn(hit.getLocation(), new Vec3(0.0D, 1.0D, 0.0D), 1.15F);
                HitFeedbackClient.startMaceShake();
            }
        }
    }

    /**
     * Builds the animation and hit shape from a base table per attack type, then overrides it by
     * item family, with mace first, then trident or spear, tool, sword and bare hand. Tools
     * replace only the arc, swords and bare hands keep the base numbers, and the hand always uses
     * the punch clip. Example: a trident SMASH ends with range 1.2, arc 28 and 3 targets.
     */
    private static void predictAnimation(AbstractClientPlayer player, AttackType type, boolean releaseImmediately) {
        boolean tool = AnimationRuleSet.matches("tool", player.getMainHandItem());
        boolean sword = AnimationRuleSet.matches("sword", player.getMainHandItem());
        boolean mace = AnimationRuleSet.matches("mace", player.getMainHandItem());
        boolean trident = AnimationRuleSet.matches("trident", player.getMainHandItem())
                || isSpear(player.getMainHandItem());
        Identifier animation;
        float range = 1.0F;
        float arc = 100.0F;
        int targets = 8;
        switch (type) {
            case THRUST -> {
                animation = id("thrust");
                range = 1.2F;
                arc = 38.0F;
                targets = 4;
            }
            case UPPERCUT -> {
                animation = id("upper");
                range = 1.0F;
                arc = 65.0F;
                targets = 6;
            }
            case SMASH -> {
                animation = id("smash");
                range = 1.0F;
                arc = 100.0F;
                targets = 10;
            }
            case SWEEP_RIGHT -> animation = id("slash_2");
            default -> animation = id("slash_1");
        }
        // The family flags are not exclusive, so the if-else order decides which override wins for
        // an item that matches several rules.
        if (mace) {
            animation = animationRule(attackKey("mace", type), animation);
            range = switch (type) {
                case THRUST -> 1.15F;
                default -> 1.0F;
            };
            arc = switch (type) {
                case THRUST -> 42.0F;
                case UPPERCUT -> 60.0F;
                case SMASH -> 85.0F;
                case SWEEP_RIGHT, SWEEP_LEFT -> 90.0F;
            };
            targets = type == AttackType.SMASH ? 8 : 6;
        } else if (trident) {
            animation = animationRule(attackKey("trident", type), animation);
            range = switch (type) {
                case THRUST -> 1.0F;
                case SMASH -> 1.2F;
                case SWEEP_RIGHT, SWEEP_LEFT -> 1.1F;
                default -> 1.0F;
            };
            arc = switch (type) {
                case THRUST -> 100.0F;
                case UPPERCUT -> 65.0F;
                case SMASH -> 28.0F;
                case SWEEP_RIGHT, SWEEP_LEFT -> 85.0F;
            };
            targets = switch (type) {
                case THRUST -> 8;
                case SMASH -> 3;
                default -> 7;
            };
        } else if (tool) {
            String key = switch (type) {
                case THRUST -> "attack_tool_thrust";
                case UPPERCUT -> "attack_tool_upper";
                case SMASH -> "attack_tool_smash";
                case SWEEP_RIGHT -> "attack_tool_slash_2";
                default -> "attack_tool_slash_1";
            };
            animation = animationRule(key, animation);
            arc = switch (type) {
                case THRUST -> 45.0F;
                case UPPERCUT -> 60.0F;
                case SMASH -> 90.0F;
                case SWEEP_RIGHT, SWEEP_LEFT -> 90.0F;
            };
        } else if (sword) {
            String key = switch (type) {
                case THRUST -> "attack_sword_thrust";
                case UPPERCUT -> "attack_sword_upper";
                case SMASH -> "attack_sword_smash";
                case SWEEP_RIGHT -> "attack_sword_slash_2";
                default -> "attack_sword_slash_1";
            };
            animation = animationRule(key, animation);
        } else {
            animation = animationRule("attack_hand", id("punch"));
        }
        // The enchantment adjustment comes after every family override, so it applies to the final
        // arc whichever branch ran.
        arc = CombatEnchantments.effectiveArc(player.getMainHandItem(), arc);
        RalteTixAnimations.start(player, animation, 1, range, arc, targets);
        if (releaseImmediately) {
            RalteTixAnimations.release(player);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("vivid_move", path);
    }

    /**
     * Looks up the configured clip for the key and falls back to the given identifier.
     */
    private static Identifier animationRule(String key, Identifier fallback) {
        return AnimationRuleSet.animation(key, fallback);
    }

    /**
     * A spear is recognized only by a vanilla-namespace registry path ending in "_spear"; null and
     * empty stacks are not spears.
     */
    private static boolean isSpear(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
    }

    /**
     * Picks the clip for a server-confirmed attack with the same family precedence as
     * predictAnimation. The rule key is family plus suffix, and a family-specific name is the
     * fallback. Example: a tool doing UPPERCUT looks up "attack_tool_upper", falling back to
     * vivid_move:axe_upper; an item in no family gets the punch clip.
     */
    private static Identifier attackClip(AbstractClientPlayer player, AttackType type) {
        ItemStack stack = player.getMainHandItem();
        boolean mace = AnimationRuleSet.matches("mace", stack);
        boolean trident = AnimationRuleSet.matches("trident", stack) || isSpear(stack);
        boolean tool = AnimationRuleSet.matches("tool", stack);
        boolean sword = AnimationRuleSet.matches("sword", stack);
        if (!mace && !trident && !tool && !sword) {
            return animationRule("attack_hand", id("punch"));
        }
        String family = mace ? "attack_mace_" : trident ? "attack_trident_" : tool ? "attack_tool_" : "attack_sword_";
        String name = switch (type) {
            case THRUST -> mace ? "mace_thrust" : trident ? "trident_thrust" : tool ? "axe_thrust" : "thrust";
            case UPPERCUT -> mace ? "mace_upper" : trident ? "trident_upper" : tool ? "axe_upper" : "upper";
            case SMASH -> mace ? "mace_smash" : trident ? "trident_samsh" : tool ? "axe_smash" : "smash";
            case SWEEP_RIGHT -> mace ? "mace_slash_2" : trident ? "trident_slash_2" : tool ? "axe_slash_2" : "slash_2";
            case SWEEP_LEFT -> mace ? "mace_slash_1" : trident ? "trident_slash_1" : tool ? "axe_slash_1" : "slash_1";
        };
        Identifier fallback = id(name);
        String suffix = switch (type) {
            case THRUST -> "thrust";
            case UPPERCUT -> "upper";
            case SMASH -> "smash";
            case SWEEP_RIGHT -> "slash_2";
            case SWEEP_LEFT -> "slash_1";
        };
        return animationRule(family + suffix, fallback);
    }

    /**
     * Example: ("mace", SMASH) gives "attack_mace_smash", which matches the keys attackClip builds
     * for the same family.
     */
    private static String attackKey(String family, AttackType type) {
        return "attack_" + family + "_" + switch (type) {
            case THRUST -> "thrust";
            case UPPERCUT -> "upper";
            case SMASH -> "smash";
            case SWEEP_RIGHT -> "slash_2";
            case SWEEP_LEFT -> "slash_1";
        };
    }

    /**
     * Plays local crit effects on each traced target that still exists in the level, using the
     * same strength and critical conditions as the intent sent in finishAttack.
     */
    private static void playVanillaClientHitFeedback(Minecraft client, int[] targets) {
        LocalPlayer player = client.player;
        if (player == null || client.level == null) {
            return;
        }
        boolean strong = player.getAttackStrengthScale(0.5F) > 0.9F;
        boolean critical = strong && isCriticalAttack(player);
        boolean sweeping = strong && player.onGround() && !player.isSprinting()
                && player.getMainHandItem().is(ItemTags.SWORDS);
        if (critical) {
            for (int id : targets) {
                Entity entity = client.level.getEntity(id);
                if (entity != null) {
                    player.crit(entity);
                }
            }
        } else if (sweeping && targets.length > 0) {
        }
    }

    /**
     * All seven conditions must hold: touching the ground or moving up rules out a critical, as do
     * climbing, water, blindness, riding and sprinting.
     */
    private static boolean isCriticalAttack(LocalPlayer player) {
        return !player.onGround()
                && player.getDeltaMovement().y < 0.0D
                && !player.onClimbable()
                && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger()
                && !player.isSprinting();
    }
}
