/*
 * Client-side combat control for the local player and observed remote players. A left click is
 * routed through beginConfiguredAttack: it either runs a server-backed attack or plays a purely
 * local gesture. A server-backed attack sends a charge start, predicts the animation, raycasts
 * targets and sends an attack intent. Incoming payloads drive animation start and release, hit
 * feedback with impact waves, combat permissions and eye settings. The per-tick pass advances
 * other client systems, wipes all static session state when no player exists, resends eye settings
 * when they change, and infers remote players' gestures from their vanilla swing flag. initialize
 * must run first, because network and configKey are used without null checks.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTix;
import com.raltetix.combat.AttackType;
import com.raltetix.combat.CombatEnchantments;
import com.raltetix.data.RalteTixTags;
import com.raltetix.network.AttackAnimationPayload;
import com.raltetix.network.AttackIntentPayload;
import com.raltetix.network.ChargeStartPayload;
import com.raltetix.network.CombatConfigPayload;
import com.raltetix.network.EyeSettingsData;
import com.raltetix.network.EyeSettingsPayload;
import com.raltetix.network.EyeSettingsUpdatePayload;
import com.raltetix.network.HitFeedbackPayload;
import com.raltetix.network.ServerConfigUpdatePayload;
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
 * All state lives in static fields shared by every method here; the per-session fields are zeroed
 * by tick whenever no local player exists.
 */
public final class RalteTixClientCore {
	/**
	 * Press length in 50 ms ticks, sent in the attack intent; finishAttack raises it to
	 * elapsedPressTicks and zeroes it afterward.
	 */
	private static int heldAttackTicks;
	private static boolean wasAttackHeld;
	private static boolean reportedAnimations;
	/**
	 * Set by executeImmediateAttack and cleared by finishAttack; rawLeftReleased only finishes an
	 * attack while it is set.
	 */
	private static boolean attackSequenceActive;
	/**
	 * System.nanoTime of the press, where zero means no press is recorded and elapsedPressTicks
	 * returns 0.
	 */
	private static long attackPressedAtNanos;
	private static boolean nextSweepRight;
	private static long nextAttackGameTick;
	/**
	 * Keyed by entity id, this holds each remote player's last seen vanilla swinging flag, so only
	 * the false-to-true edge starts a gesture.
	 */
	private static final Map<Integer, Boolean> REMOTE_SWINGING = new HashMap<>();
	/**
	 * Per remote player sweep side, flipped on each detected attack swing.
	 */
	private static final Map<Integer, Boolean> REMOTE_SWEEP_RIGHT = new HashMap<>();
	/**
	 * Last player object seen for each id; a different object under the same id clears that id's
	 * swing and sweep entries.
	 */
	private static final Map<Integer, Object> REMOTE_PLAYER_IDENTITIES = new HashMap<>();
	/**
	 * Exact ray hit points from the last local attack, keyed by target id, read once by the hit
	 * feedback handler to place the impact wave.
	 */
	private static final Map<Integer, Vec3> LOCAL_ATTACK_HITS = new HashMap<>();
	/**
	 * Comes from the server's combat config payload; false until that arrives and again whenever
	 * the player is gone.
	 */
	private static boolean specialCombatAvailable;
	private static boolean canEditServerConfig;
	private static KeyMapping configKey;
	private static boolean eyeEditorPromptedThisConnection;
	private static NetworkBridge network;
	/**
	 * The connection the current eye state belongs to; a different connection object resets eye
	 * state and forces a resend.
	 */
	private static Object eyeSettingsConnection;
	/**
	 * Null means nothing has been sent on this connection yet, so the next tick sends.
	 */
	private static EyeSettingsData sentEyeSettings;

	/**
	 * Returns true whenever a level is loaded.
	 */
	private static boolean cooldownReady(Minecraft client) {
		return client.level != null;
	}

	/**
	 * Returns true whenever a local player exists, regardless of the held item.
	 */
	private static boolean isAnimatedWeapon(Minecraft client) {
		LocalPlayer player = client.player;
		return player != null;
	}

	/**
	 * Spears are not tested here, so a spear outside these tags and rules takes the local-only
	 * path in beginConfiguredAttack.
	 */
	private static boolean isConfiguredWeapon(ItemStack stack) {
		return stack.is(RalteTixTags.RANGE_WEAPONS)
			|| AnimationRuleSet.matches("sword", stack)
			|| AnimationRuleSet.matches("tool", stack)
			|| AnimationRuleSet.matches("mace", stack)
			|| AnimationRuleSet.matches("trident", stack);
	}

	/**
	 * Melee items get SMASH when airborne and falling, UPPERCUT when crouching, THRUST when
	 * sprinting with forward held, and otherwise an alternating sweep; other items always thrust.
	 * Example: a sword while airborne with vertical speed -0.2 gives SMASH even when crouching,
	 * since the fall test runs first. client.player must be non-null.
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
		} else {
			type = !player.onGround() && player.getDeltaMovement().y < 0.0
				? AttackType.SMASH
				: player.isCrouching()
					? AttackType.UPPERCUT
					: player.isSprinting() && client.options.keyUp.isDown()
						? AttackType.THRUST
						: switchBoolean();
		}
		RalteTix.LOGGER.info("Selected client attack type {}", type);
		return new ChargeStartPayload(type);
	}

	public static void rawLeftPressed(Minecraft client) {
		wasAttackHeld = true;
	}

	public static void rawLeftReleased(Minecraft client) {
		if (attackSequenceActive) {
			finishAttack(client);
		}
	}

	/**
	 * Returns true only on the server-backed path, meaning the click was handled. Blocks under the
	 * crosshair return false so mining goes on; unconfigured items, and servers without the
	 * feature, get a local-only animation and also return false.
	 */
	public static boolean beginConfiguredAttack(Minecraft client) {
		if (client.player != null && client.gui.screen() == null && isAnimatedWeapon(client)) {
			if (MiningBlockFeedbackClient.isBlockHit(client.hitResult)) {
				return false;
			} else if (!isConfiguredWeapon(client.player.getMainHandItem())) {
				playClientOnlyAttack(client);
				return false;
			} else if (specialCombatAvailable && network.canSend(ChargeStartPayload.TYPE)) {
				if (!cooldownReady(client)) {
					return true;
				} else {
					executeImmediateAttack(client);
					return true;
				}
			} else {
				playClientOnlyAttack(client);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Call this before tick or any attack method, since they use network and configKey directly.
	 */
	public static void initialize(NetworkBridge networkBridge, KeyMapping key) {
		network = networkBridge;
		RalteTixClientConfig.load();
		configKey = key;
		RalteTixAnimations.register();
	}

	/**
	 * START confirms the animation with a clip chosen from the attacker's held item, plus the
	 * server's freeze tick, range, arc and target cap. Any other phase releases it, and for the
	 * local player also restarts the vanilla attack strength ticker. Ids that are not client
	 * players are ignored.
	 */
	public static void handle(AttackAnimationPayload payload) {
		Minecraft client = Minecraft.getInstance();
		if (client.level != null && client.level.getEntity(payload.playerId()) instanceof AbstractClientPlayer player) {
			if (payload.phase() == AttackAnimationPayload.START) {
				RalteTixAnimations.confirmStart(
					player,
					attackClip(player, payload.attackType()),
					payload.freezeTick(),
					payload.range(),
					payload.arcDegrees(),
					payload.maxTargets()
				);
			} else {
				RalteTixAnimations.release(player);
				if (player == client.player) {
					client.player.resetAttackStrengthTicker();
				}
			}
		}
	}

	/**
	 * Hit feedback always starts; the wave only appears for a positive mode. Mode 3 adds a shake
	 * when the local player attacked and uses size 1.15 instead of 0.72.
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
			// A stored local ray hit is removed as it is read, so each is used at most once.
			Vec3 position = attacker == client.player ? LOCAL_ATTACK_HITS.remove(payload.targetId()) : null;
			if (position == null && target != null) {
				if (attacker != null) {
					Vec3 start = attacker.getEyePosition();
					// Without a stored hit, the wave sits where the attacker's 8 block look ray
					// enters the target box grown by 0.08, or at the box centre if the ray misses.
					position = target.getBoundingBox()
						.inflate(0.08)
						.clip(start, start.add(attacker.getLookAngle().scale(8.0)))
						.orElse(target.getBoundingBox().getCenter());
				} else {
					position = target.getBoundingBox().getCenter();
				}
			}
			// Position stays null only when the target entity is unknown to this level.
			if (position == null) {
				return;
			}
			// Modes 2 and above face the wave straight up; mode 1 uses the attacker's look, then
			// the local player's, then +Z.
			Vec3 normal = payload.impactWaveMode() >= 2
				? new Vec3(0.0, 1.0, 0.0)
				: attacker != null ? attacker.getLookAngle() : client.player != null ? client.player.getLookAngle() : new Vec3(0.0, 0.0, 1.0);
			ImpactWaveClient.spawn(position, normal, payload.impactWaveMode() == 3 ? 1.15F : 0.72F);
		}
	}

	/**
	 * Each config payload replaces both flags.
	 */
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
	 * The request goes out only if the server allowed editing and the channel accepts the update
	 * payload; otherwise nothing is sent.
	 */
	public static void updateServerCombat(boolean enabled) {
		if (canEditServerConfig && network.canSend(ServerConfigUpdatePayload.TYPE)) {
			network.send(new ServerConfigUpdatePayload(enabled));
		}
	}

	public static void handle(EyeSettingsPayload payload) {
		PlayerEyeSettingsClient.apply(payload);
	}

	/**
	 * Runs each client tick. The subsystems and config key handling run first. With no player, all
	 * session state is reset and the method returns before using the connection or network.
	 */
	public static void tick(Minecraft client) {
		SwordTrailClient.tick(client);
		FreeLookClient.tick();
		AnimationRuleSet.tick(client);
		ElytraFovClient.tick(client);
		// Drains every queued key press; each opens a new editor whose parent is the current
		// screen.
		while (configKey.consumeClick()) {
			client.gui.setScreen(new EyeConfigScreen(client.gui.screen()));
		}
		if (client.player == null) {
			// Eye state is reset only on the first tick without a player, because the connection
			// field is cleared here.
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
		Object connection = client.getConnection();
		// Compared by identity: a new connection object clears the sent settings and eye animation
		// state.
		if (connection != eyeSettingsConnection) {
			eyeSettingsConnection = connection;
			sentEyeSettings = null;
			PlayerEyeSettingsClient.reset();
			PlayerEyeAnimation.reset();
		}
		// The editor auto-opens at most once per connection and only while no screen is shown; the
		// flag clears only when the player is gone.
		if (!eyeEditorPromptedThisConnection && client.level != null && client.gui.screen() == null && RalteTixClientConfig.shouldOpenEyeEditor()) {
			eyeEditorPromptedThisConnection = true;
			client.gui.setScreen(new EyeConfigScreen(null));
		}
		EyeSettingsData currentEyeSettings = PlayerEyeSettingsClient.localData();
		// The settings are sent whenever they differ from the last sent value, which includes the
		// first tick after a reset. If the channel can't send yet, the next tick retries.
		if (!currentEyeSettings.equals(sentEyeSettings) && network.canSend(EyeSettingsUpdatePayload.TYPE)) {
			network.send(new EyeSettingsUpdatePayload(currentEyeSettings));
			sentEyeSettings = currentEyeSettings;
		}
		// Only systems that need a world tick while a level is loaded.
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
		// With any screen open, press tracking is zeroed; otherwise the raw mouse button is
		// polled.
		if (client.gui.screen() != null) {
			heldAttackTicks = 0;
			wasAttackHeld = false;
			attackSequenceActive = false;
			attackPressedAtNanos = 0L;
		} else {
			// The animation list is logged once per game run, since this flag is never reset.
			if (!reportedAnimations) {
				reportedAnimations = true;
				RalteTix.LOGGER.info("PAL registered Vivid Move animations: {}", PlayerAnimResources.getModAnimations("vivid_move").keySet());
			}
			// Polls GLFW mouse button 0 directly, independent of the attack key binding.
			boolean held = GLFW.glfwGetMouseButton(client.getWindow().handle(), 0) == GLFW.GLFW_PRESS;
			wasAttackHeld = held;
		}
	}

	// Plays attack/mining/placing gestures for other players from their vanilla swing state.
	private static void observeVanillaRemoteSwings(Minecraft client) {
		// Ids seen this tick, used at the end to prune players who are gone.
		Set<Integer> present = new HashSet<>();
		for (AbstractClientPlayer raw : client.level.players()) {
			// The local player is skipped, since its animations come from the attack path.
			if (raw instanceof AbstractClientPlayer player && player != client.player) {
				int id = player.getId();
				present.add(id);
				// put returns the previous object, which is compared by reference.
				if (REMOTE_PLAYER_IDENTITIES.put(id, player) != player) {
					REMOTE_SWINGING.remove(id);
					REMOTE_SWEEP_RIGHT.remove(id);
				}
				boolean swinging = player.swinging;
				boolean wasSwinging = REMOTE_SWINGING.getOrDefault(id, false);
				// A gesture starts only on the rising edge, and only when no attack animation is
				// already running for that player.
				if (swinging && !wasSwinging && RalteTixAnimations.localAttack(player) == null) {
					// A null swinging arm is treated as the main hand.
					InteractionHand hand = player.swingingArm == null ? InteractionHand.MAIN_HAND : player.swingingArm;
					switch (classifyRemoteSwing(player, hand)) {
						case ATTACK -> {
							// The stored side is flipped before use, so a player's first detected
							// attack sweeps right.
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
				// The flag is stored every tick, swinging or not, so the next rising edge can be
				// seen.
				REMOTE_SWINGING.put(id, swinging);
			}
		}
		REMOTE_SWINGING.keySet().removeIf(id -> !present.contains(id));
		REMOTE_SWEEP_RIGHT.keySet().removeIf(id -> !present.contains(id));
		REMOTE_PLAYER_IDENTITIES.keySet().removeIf(id -> !present.contains(id));
	}

	/**
	 * Guesses a remote swing's purpose from what the player faces within 5 blocks: whichever of
	 * the nearest entity hit and block hit is closer wins. It returns OTHER while an item is in
	 * use, or for items with BLOCK use animation, projectile items and fishing rods.
	 */
	private static RemoteSwingKind classifyRemoteSwing(AbstractClientPlayer player, InteractionHand hand) {
		if (player.isUsingItem()) {
			return RemoteSwingKind.OTHER;
		}
		ItemStack stack = player.getItemInHand(hand);
		if (stack.getUseAnimation() == ItemUseAnimation.BLOCK || stack.getItem() instanceof ProjectileItem || AnimationRuleSet.matches("fishing_rod", stack)) {
			return RemoteSwingKind.OTHER;
		}
		double reach = 5.0;
		Vec3 start = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		Vec3 end = start.add(look.scale(reach));
		// false excludes fluids; partial tick 1.0 uses the current pose.
		HitResult blockHit = player.pick(reach, 1.0F, false);
		// Both sides are squared distances, so comparing them keeps the true order without square
		// roots.
		double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
			? start.distanceToSqr(blockHit.getLocation())
			: Double.POSITIVE_INFINITY;
		double entityDistance = Double.POSITIVE_INFINITY;
		// The player box is swept 5 blocks along the look and grown by 1, so entities beside the
		// ray are candidates.
		AABB search = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
		for (Entity candidate : player.level().getEntities(player, search, entity -> entity.isPickable() && !entity.isSpectator())) {
			// Each candidate box is grown by 0.3 before clipping the ray.
			Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.3).clip(start, end);
			if (hit.isPresent()) {
				entityDistance = Math.min(entityDistance, start.distanceToSqr(hit.get()));
			}
		}
		// Ties count as attacks, including the case with neither an entity nor a block in reach,
		// where both distances are infinite. Example: an entity at 9 and a block at 16 gives
		// ATTACK.
		if (entityDistance <= blockDistance) {
			return RemoteSwingKind.ATTACK;
		}
		// A closer block means placing for block items and mining otherwise.
		if (blockDistance < Double.POSITIVE_INFINITY) {
			return stack.getItem() instanceof BlockItem ? RemoteSwingKind.PLACE : RemoteSwingKind.MINE;
		}
		return RemoteSwingKind.ATTACK;
	}

	private enum RemoteSwingKind {
		ATTACK,
		MINE,
		PLACE,
		OTHER
	}

	/**
	 * Remote version of the type choice, using only visible motion. Falling faster than 0.08 per
	 * tick gives SMASH and crouching gives UPPERCUT. Sprinting above 0.05 horizontal speed (0.0025
	 * squared) gives THRUST; anything else uses the given sweep side.
	 */
	private static AttackType selectVisualAttackType(AbstractClientPlayer player, boolean sweepRight) {
		if (!player.onGround() && player.getDeltaMovement().y < -0.08) {
			return AttackType.SMASH;
		}
		if (player.isCrouching()) {
			return AttackType.UPPERCUT;
		}
		if (player.isSprinting() && player.getDeltaMovement().horizontalDistanceSqr() > 0.0025) {
			return AttackType.THRUST;
		}
		return sweepRight ? AttackType.SWEEP_RIGHT : AttackType.SWEEP_LEFT;
	}

	// Alternates the sweep direction on each call.
	private static AttackType switchBoolean() {
		nextSweepRight = !nextSweepRight;
		return nextSweepRight ? AttackType.SWEEP_RIGHT : AttackType.SWEEP_LEFT;
	}

	/**
	 * Traces targets using the running animation's range multiplier, arc and target cap,
	 * defaulting to 1.0, 110 degrees and 8 when none is running. It then records hit points, sends
	 * the intent, shows crit feedback, releases the animation and swings the main hand. Both
	 * branches clear the press state.
	 */
	private static void finishAttack(Minecraft client) {
		heldAttackTicks = Math.max(heldAttackTicks, elapsedPressTicks());
		if (client.player != null && network.canSend(AttackIntentPayload.TYPE)) {
			RalteTixAnimations.ActiveAttack active = RalteTixAnimations.localAttack(client.player);
			float rangeMultiplier = active == null ? 1.0F : active.range();
			// Example: a 3.0 interaction range with a 1.2 thrust multiplier traces 3.6 blocks.
			float range = (float) client.player.entityInteractionRange() * rangeMultiplier;
			float arc = active == null ? 110.0F : active.arcDegrees();
			int maxTargets = active == null ? 8 : active.maxTargets();
			ClientAttackRaycaster.TraceResult trace = ClientAttackRaycaster.trace(client, range, arc, maxTargets);
			int[] targets = trace.entityIds();
			// Cleared first so points from an earlier attack can't meet new feedback.
			LOCAL_ATTACK_HITS.clear();
			for (int index = 0; index < targets.length; index++) {
				// hitPositions is flat x,y,z triples, and the loop stops at the first target
				// without a full triple. Example: 2 targets with 5 values store only the first.
				int coordinate = index * 3;
				if (coordinate + 2 >= trace.hitPositions().length) {
					break;
				}
				LOCAL_ATTACK_HITS.put(
					targets[index],
					new Vec3(trace.hitPositions()[coordinate], trace.hitPositions()[coordinate + 1], trace.hitPositions()[coordinate + 2])
				);
			}
			RalteTix.LOGGER.info("Client attack rays selected {} targets", targets.length);
			// Attack strength is sampled at partial tick 0.5; a critical needs above 0.9 plus the
			// falling conditions.
			float attackStrength = client.player.getAttackStrengthScale(0.5F);
			boolean critical = attackStrength > 0.9F && isCriticalAttack(client.player);
			network.send(new AttackIntentPayload(heldAttackTicks, targets, trace.penetrationDepths(), attackStrength, critical));
			nextAttackGameTick = client.level == null ? 0L : client.level.getGameTime() + 4L;
			playVanillaClientHitFeedback(client, targets);
			RalteTixAnimations.release(client.player);
			PunchyCompat.recordAttack(InteractionHand.MAIN_HAND);
			client.player.swing(InteractionHand.MAIN_HAND);
			heldAttackTicks = 0;
			attackSequenceActive = false;
			attackPressedAtNanos = 0L;
		} else {
			attackSequenceActive = false;
			heldAttackTicks = 0;
			attackPressedAtNanos = 0L;
		}
	}

	/**
	 * Starts and ends an attack in one call with zero held ticks; the charge payload is sent
	 * before the intent.
	 */
	private static void executeImmediateAttack(Minecraft client) {
		if (client.player != null && cooldownReady(client)) {
			heldAttackTicks = 0;
			attackPressedAtNanos = 0L;
			attackSequenceActive = true;
			sendPredictedChargeStart(client);
			finishAttack(client);
		}
	}

	/**
	 * Converts press time to 50 ms ticks, rounding up and capping at 200. Example: 120 ms gives
	 * ceil(2.4) = 3. A negative difference gives 0.
	 */
	private static int elapsedPressTicks() {
		if (attackPressedAtNanos == 0L) {
			return 0;
		}
		long elapsed = Math.max(0L, System.nanoTime() - attackPressedAtNanos);
		return Math.min(200, (int) Math.ceil(elapsed / 50_000_000.0));
	}

	/**
	 * The animation is left running so finishAttack can read its range, arc and target cap before
	 * releasing it.
	 */
	private static void sendPredictedChargeStart(Minecraft client) {
		ChargeStartPayload payload = chargeStart(client);
		predictAnimation(client.player, payload.attackType(), false);
		network.send(payload);
	}

	/**
	 * Nothing is sent here. With an entity under the crosshair, this shows hit feedback and a
	 * forward wave for thrusts or spears. A mace adds an upward wave and shake after a fall above
	 * 5 blocks or when the vanilla smash check passes.
	 */
	private static void playClientOnlyAttack(Minecraft client) {
		ChargeStartPayload payload = chargeStart(client);
		predictAnimation(client.player, payload.attackType(), true);
		if (client.hitResult instanceof EntityHitResult hit) {
			HitFeedbackClient.start(client.player.getId(), hit.getEntity().getId(), payload.attackType());
			if (payload.attackType() == AttackType.THRUST || isSpear(client.player.getMainHandItem())) {
				ImpactWaveClient.spawn(hit.getLocation(), client.player.getLookAngle(), 0.72F);
			}
			if (AnimationRuleSet.matches("mace", client.player.getMainHandItem()) && (client.player.fallDistance > 5.0 || MaceItem.canSmashAttack(client.player))) {
				ImpactWaveClient.spawn(hit.getLocation(), new Vec3(0.0, 1.0, 0.0), 1.15F);
				HitFeedbackClient.startMaceShake();
			}
		}
	}

	/**
	 * Base range, arc and targets come from the type. The first matching family then overrides
	 * them, in order mace, trident or spear, tool, sword, else punch. Tools change only clip and
	 * arc, and swords only the clip. Example: a trident SMASH gives range 1.2, arc 28 and 3
	 * targets. The arc then goes through the enchantment adjustment.
	 */
	private static void predictAnimation(AbstractClientPlayer player, AttackType type, boolean releaseImmediately) {
		boolean tool = AnimationRuleSet.matches("tool", player.getMainHandItem());
		boolean sword = AnimationRuleSet.matches("sword", player.getMainHandItem());
		boolean mace = AnimationRuleSet.matches("mace", player.getMainHandItem());
		boolean trident = AnimationRuleSet.matches("trident", player.getMainHandItem()) || isSpear(player.getMainHandItem());
		Identifier animation = id(switch (type) {
			case THRUST -> "thrust";
			case UPPERCUT -> "upper";
			case SMASH -> "smash";
			case SWEEP_RIGHT -> "slash_2";
			case SWEEP_LEFT -> "slash_1";
		});
		float range = switch (type) {
			case THRUST -> 1.2F;
			default -> 1.0F;
		};
		float arc = switch (type) {
			case THRUST -> 38.0F;
			case UPPERCUT -> 65.0F;
			default -> 100.0F;
		};
		int targets = switch (type) {
			case THRUST -> 4;
			case UPPERCUT -> 6;
			case SMASH -> 10;
			default -> 8;
		};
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
			animation = animationRule(switch (type) {
				case THRUST -> "attack_tool_thrust";
				case UPPERCUT -> "attack_tool_upper";
				case SMASH -> "attack_tool_smash";
				case SWEEP_RIGHT -> "attack_tool_slash_2";
				default -> "attack_tool_slash_1";
			}, animation);
			arc = switch (type) {
				case THRUST -> 45.0F;
				case UPPERCUT -> 60.0F;
				case SMASH -> 90.0F;
				case SWEEP_RIGHT, SWEEP_LEFT -> 90.0F;
			};
		} else if (sword) {
			animation = animationRule(switch (type) {
				case THRUST -> "attack_sword_thrust";
				case UPPERCUT -> "attack_sword_upper";
				case SMASH -> "attack_sword_smash";
				case SWEEP_RIGHT -> "attack_sword_slash_2";
				default -> "attack_sword_slash_1";
			}, animation);
		} else {
			// Unmatched items get the hand clip whatever the type, though range, arc and targets
			// still follow the type.
			animation = animationRule("attack_hand", id("punch"));
		}
		arc = CombatEnchantments.effectiveArc(player.getMainHandItem(), arc);
		RalteTixAnimations.start(player, animation, 1, range, arc, targets);
		// Local-only swings release at once; server-backed ones wait for finishAttack.
		if (releaseImmediately) {
			RalteTixAnimations.release(player);
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("vivid_move", path);
	}

	private static Identifier animationRule(String key, Identifier fallback) {
		return AnimationRuleSet.animation(key, fallback);
	}

	/**
	 * Only minecraft-namespace items whose path ends in _spear count; null and empty stacks never
	 * do.
	 */
	private static boolean isSpear(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
	}

	/**
	 * Family order is mace, trident or spear, tool, sword, as in predictAnimation. With no family
	 * match, the punch clip is used.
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
		// Sword is the only case left here, since at least one family matched.
		String family = mace ? "attack_mace_" : trident ? "attack_trident_" : tool ? "attack_tool_" : "attack_sword_";
		String clipName = switch (type) {
			case THRUST -> mace ? "mace_thrust" : trident ? "trident_thrust" : tool ? "axe_thrust" : "thrust";
			case UPPERCUT -> mace ? "mace_upper" : trident ? "trident_upper" : tool ? "axe_upper" : "upper";
			case SMASH -> mace ? "mace_smash" : trident ? "trident_samsh" : tool ? "axe_smash" : "smash";
			case SWEEP_RIGHT -> mace ? "mace_slash_2" : trident ? "trident_slash_2" : tool ? "axe_slash_2" : "slash_2";
			case SWEEP_LEFT -> mace ? "mace_slash_1" : trident ? "trident_slash_1" : tool ? "axe_slash_1" : "slash_1";
		};
		// Fallback names carry a family prefix, except swords, which use the bare type name.
		// Example: a tool UPPERCUT looks up attack_tool_upper with fallback axe_upper.
		Identifier fallback = id(clipName);
		String clipSuffix = switch (type) {
			case THRUST -> "thrust";
			case UPPERCUT -> "upper";
			case SMASH -> "smash";
			case SWEEP_RIGHT -> "slash_2";
			case SWEEP_LEFT -> "slash_1";
		};
		return animationRule(family + clipSuffix, fallback);
	}

	/**
	 * Example: mace with SWEEP_LEFT gives attack_mace_slash_1.
	 */
	private static String attackKey(String family, AttackType type) {
		String suffix = switch (type) {
			case THRUST -> "thrust";
			case UPPERCUT -> "upper";
			case SMASH -> "smash";
			case SWEEP_RIGHT -> "slash_2";
			case SWEEP_LEFT -> "slash_1";
		};
		return "attack_" + family + "_" + suffix;
	}

	/**
	 * When the attack is strong and critical, crit particles play on each target this level knows;
	 * unknown ids are skipped.
	 */
	private static void playVanillaClientHitFeedback(Minecraft client, int[] targets) {
		LocalPlayer player = client.player;
		if (player == null || client.level == null) {
			return;
		}

		boolean strong = player.getAttackStrengthScale(0.5F) > 0.9F;
		boolean critical = strong && isCriticalAttack(player);
		boolean sweeping = strong && player.onGround() && !player.isSprinting() && player.getMainHandItem().is(ItemTags.SWORDS);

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
	 * True only when airborne and falling, and not climbing, in water, blind, riding or sprinting.
	 */
	private static boolean isCriticalAttack(LocalPlayer player) {
		return !player.onGround()
			&& player.getDeltaMovement().y < 0.0
			&& !player.onClimbable()
			&& !player.isInWater()
			&& !player.hasEffect(MobEffects.BLINDNESS)
			&& !player.isPassenger()
			&& !player.isSprinting();
	}

	/**
	 * Sending link passed to initialize; every send here sits on a path that checked canSend for
	 * that payload type.
	 */
	public interface NetworkBridge {
		boolean canSend(CustomPacketPayload.Type<?> type);

		void send(CustomPacketPayload payload);
	}
}
