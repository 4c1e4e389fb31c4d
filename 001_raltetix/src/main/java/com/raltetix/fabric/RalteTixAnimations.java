package com.raltetix.fabric;
import com.zigythebird.playeranimcore.easing.EasingType;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Drives player animation selection, timing constants and per-player movement
 * state tracking.
 */
public final class RalteTixAnimations {
	private static final int ATTACK_FADE_IN_TICKS = 2;
	private static final int CHAIN_ATTACK_FADE_IN_TICKS = 2;
	private static final int CHAIN_ATTACK_FADE_OUT_TICKS = 1;
	private static final int ATTACK_FADE_OUT_TICKS = 8;
	private static final float ATTACK_FADE_SOURCE_LEAD_TICKS = 1.5F;
	private static final float TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS = 2.5F;
	private static final int BOW_RELEASE_FADE_OUT_TICKS = 6;
	private static final int BOW_RELEASE_HOLD_TICKS = 2;
	private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
	private static final int MOVEMENT_FADE_TICKS = 6;
	private static final int ITEM_RUN_FADE_TICKS = 12;
	private static final int SPRINT_FADE_OUT_EXTRA_TICKS = 1;
	private static final int MOVEMENT_STOP_FADE_TICKS = 4;
	private static final int CROUCH_TRANSITION_TICKS = 5;
	private static final int RUN_INERTIA_HOLD_TICKS = 8;
	private static final int GROUND_AIR_FADE_TICKS = 2;
	private static final int RUN_AIR_FADE_TICKS = 7;
	private static final int RUN_JUMP_LEG_REBOUND_TICKS = 5;
	private static final float RUN_JUMP_LEG_DROP_PIXELS = 1.35F;
	private static final int AIR_GROUND_FADE_TICKS = 8;
	private static final int SWIM_FADE_TICKS = 15;
	private static final int AMBIENT_IDLE_FADE_OUT_TICKS = 8;
	private static final int TAKEOFF_SOURCE_TICKS = 3;
	/**
	 * The start threshold is above the stop threshold. Keep that order.
	 */
	private static final double GROUND_MOVEMENT_START_SPEED = 0.004D;
	private static final double GROUND_MOVEMENT_STOP_SPEED = 0.0015D;
	private static final double MOVEMENT_STOP_SPEED = 0.008D;
	/**
	 * The enter threshold is more negative than the exit threshold. Keep that order.
	 */
	private static final double AIR_DOWN_ENTER_SPEED = -0.08D;
	private static final double AIR_DOWN_EXIT_SPEED = -0.045D;
	private static final int AIR_DOWN_DELAY_TICKS = 2;
	private static final float IDLE_HEAD_TURN_LIMIT = 55.0F;
	private static final float IDLE_BODY_FOLLOW = 0.35F;
	private static final float MOVING_BODY_FOLLOW = 0.5F;
	private static final float HEAD_ROTATION_DELAY_SECONDS = 0.1F;
	/**
	 * The exponent is the tick length over the delay: 0.05 s / 0.1 s = 0.5, giving about 0.393 of
	 * the remaining gap per step. Change HEAD_ROTATION_DELAY_SECONDS and this together.
	 */
	private static final float HEAD_ROTATION_FOLLOW = 1.0F
			- (float) Math.exp(-0.5D);
	private static final float IDLE_HEAD_ROTATION_DELAY_SECONDS = 0.2F;
	/**
	 * 0.05 s / 0.2 s = 0.25, giving about 0.221 per step. Keep this in step with
	 * IDLE_HEAD_ROTATION_DELAY_SECONDS.
	 */
	private static final float IDLE_HEAD_ROTATION_FOLLOW = 1.0F
			- (float) Math.exp(-0.25D);
	private static final float MAX_HEAD_FORWARD_DEGREES = 65.0F;
	private static final float MAX_HEAD_BACKWARD_DEGREES = -55.0F;
	private static final float HEAD_EYE_DOWN_START_DEGREES = 38.0F;
	private static final float HEAD_EYE_UP_START_DEGREES = -32.0F;
	private static final float AIM_HEAD_FORWARD_DEGREES = 32.0F;
	private static final float AIM_HEAD_BACKWARD_DEGREES = -32.0F;
	private static final float AIM_HEAD_ROLL_DEGREES = 8.0F;
	private static final float BODY_YAW_MAX_SPEED = 4.5F;
	private static final float LEG_YAW_MAX_SPEED = 3.5F;
	private static final float MAX_AIR_PITCH_DEGREES = 24.0F;
	private static final float MAX_AIR_ROLL_DEGREES = 18.0F;
	private static final float MAX_AIR_TILT_CHANGE_PER_TICK = 5.0F;
	private static final float AIR_TILT_SMOOTHING = 0.3F;
	private static final int LANDING_EFFECT_TICKS = 10;
	private static final int ELYTRA_LANDING_FADE_OUT_TICKS = 4;
	private static final int ITEM_SWITCH_TICKS = 6;
	private static final int PARCOOL_FADE_OUT_TICKS = 8;
	private static final int PARCOOL_FADE_IN_TICKS = 6;
	/**
	 * This is a squared distance: 16 corresponds to 4 blocks.
	 */
	private static final double TELEPORT_DISTANCE_SQR = 16.0D;
	private static final float MAX_LANDING_COMPRESSION_PIXELS = 3.4F;
	private static final float NORMAL_WALK_SPEED = 0.12F;
	private static final float NORMAL_RUN_SPEED = 0.156F;
	private static final Identifier CONTROLLER = Identifier.fromNamespaceAndPath(
			"vivid_move", "combat");
	private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath(
			"vivid_move", "movement");
	private static final Identifier ELYTRA_LANDING_CONTROLLER = Identifier.fromNamespaceAndPath(
			"vivid_move", "elytra_landing");
	private static final Identifier ACTION_CONTROLLER = Identifier.fromNamespaceAndPath(
			"vivid_move", "action_overlay");
	private static final Identifier CROSSBOW_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath(
			"vivid_move", "crossbow_hold_overlay");
	private static final Identifier TORCH_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath(
			"vivid_move", "torch_hold_overlay");
	private static final Identifier TORCH_RUN_CONTROLLER = Identifier.fromNamespaceAndPath(
			"vivid_move", "torch_run_overlay");
	/**
	 * Layer priorities, lowest first: movement, elytra landing, torch hold, torch run, crossbow
	 * hold, action, combat. Keep this order when adding a layer.
	 */
	private static final int MOVEMENT_PRIORITY = -10000;
	private static final int ELYTRA_LANDING_PRIORITY = -9850;
	private static final int TORCH_HOLD_PRIORITY = -9750;
	private static final int TORCH_RUN_PRIORITY = -9725;
	private static final int CROSSBOW_HOLD_PRIORITY = -9700;
	private static final int ACTION_PRIORITY = -9500;
	private static final int COMBAT_PRIORITY = -9000;
	/**
	 * These fields are not final because applyAnimationMappings may replace them. SIMPLE_ATTACK is
	 * final and cannot be remapped.
	 */
	private static Identifier NEUTRAL = id("neutral");
	private static final Identifier SIMPLE_ATTACK = id("simple_attack");
	private static Identifier WALK = id("walk");
	private static Identifier WALK_BACK = id("walk_back");
	private static Identifier WALK_LEFT = id("walk_left");
	private static Identifier WALK_RIGHT = id("walk_right");
	private static Identifier RUN = id("run");
	private static Identifier RUN_2 = id("run2");
	private static Identifier IDLE = id("idle");
	private static Identifier JUMP = id("jump");
	private static Identifier JUMP_FRONT = id("jump_front");
	private static Identifier JUMP_LEFT = id("jump_left");
	private static Identifier JUMP_RIGHT = id("jump_right");
	private static Identifier JUMP_BACK = id("jump_back");
	private static Identifier JUMP_UP = id("jump_up");
	private static Identifier JUMP_DOWN = id("jump_down");
	private static Identifier JUMP_FRONT_DOWN = id("jump_front_down");
	private static Identifier JUMP_LEFT_DOWN = id("jump_left_down");
	private static Identifier JUMP_RIGHT_DOWN = id("jump_right_down");
	private static Identifier JUMP_BACK_DOWN = id("jump_back_down");
	private static Identifier BOW = id("bow");
	private static Identifier BOW_RELEASE = id("bow_relase");
	private static Identifier CROSS_BOW = id("cross_bow");
	private static Identifier CROSSBOW_HOLD = id("crossbow_hold");
	private static Identifier CROSSBOW_SHOOT = id("crossbow_shoot");
	private static Identifier SCOPE = id("scope");
	private static Identifier HORN = id("horn");
	private static Identifier FISHING_USE = id("fishingrod_use");
	private static Identifier FISHING_STAY = id("fishingrod_stay");
	private static Identifier FISHING_PULL = id("fishingrod_pull");
	private static Identifier SHIELD = id("shield");
	private static Identifier THROW = id("throw");
	private static Identifier TRIDENT_HOLD = id("trident_hold");
	private static Identifier TRIDENT_THROW = id("trident_throw");
	private static Identifier SPEAR = id("spear");
	private static Identifier SPEAR_ELEYTRA = id("spear_eleytra");
	private static Identifier EAT = id("eat");
	private static Identifier DRINK = id("drink");
	private static Identifier DRAW_SWORD = id("draw_sword");
	private static Identifier DRAW_SWORD_2 = id("draw_sword2");
	private static Identifier DRAW_TOOL = id("draw_tool");
	private static Identifier DRAW_TOOL_2 = id("draw_tool2");
	private static Identifier DRAW_BOW = id("draw_bow");
	private static Identifier DRAW_TRIDENT = id("draw_trident");
	private static Identifier WEAR = id("wear");
	private static Identifier DROP = id("drop");
	private static Identifier SIT = id("sit");
	private static Identifier BOAT_SIT = id("boat");
	private static Identifier BOAT_ROLL = id("boat_roll");
	private static Identifier MINECART_SIT = id("minecart");
	private static Identifier RIDE = id("ride");
	private static Identifier SPRINT_TOOLS = id("sword_and_tools");
	private static Identifier SPRINT_CROSSBOW = id("crossbow");
	private static Identifier SPRINT_TORCH = id("torch");
	private static Identifier SPRINT_TORCH_LEFT = id("torch_left");
	private static Identifier TORCH_HOLD = id("torch_hold");
	private static Identifier SWIM_FORWARD = id("swin_forward");
	private static Identifier SWIM_BACK = id("swin_backward");
	private static Identifier SWIM_LEFT = id("swin_left");
	private static Identifier SWIM_RIGHT = id("swin_right");
	private static Identifier SWIM_SPRINT = id("sprint");
	private static Identifier FLOAT = id("float");
	private static Identifier FLOAT_UP = id("float_up");
	private static Identifier ELEYTRA = id("eleytra");
	private static Identifier ELYTRA_LANDING = id("landing");
	private static Identifier MINE = id("mine");
	private static Identifier HAND_MINE = id("hand");
	private static Identifier PLACE = id("place");
	private static Identifier IDLE_HAND = id("idle_hand");
	private static Identifier IDLE_ITEM = id("idle_item");
	private static Identifier IDLE_SWORD_TOOLS = id(
			"idle_sword_and_tools");
	/**
	 * Unlike COMBAT_POSE_BONES, this list has no "head".
	 */
	private static final String[] MOVEMENT_POSE_BONES = {
			"body",
			"right_arm",
			"left_arm",
			"right_leg",
			"left_leg",
			"item"
	};
	private static final String[] COMBAT_POSE_BONES = {
			"body",
			"head",
			"right_arm",
			"left_arm",
			"right_leg",
			"left_leg",
			"item"
	};
	/**
	 * Both maps are keyed by entity id, not by player instance.
	 */
	private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
	private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();
	private static long clientTick;

	private RalteTixAnimations() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("vivid_move", path);
	}

	private static int attackFadeInTicks(final Identifier animation, final boolean chained) {
		// Paths ending in "upper" start from 4 ticks instead of 2. Chained attacks ignore both the
		// base and the configured extra. With an extra of 3: 5 ticks normally, 7 for "upper", 2
		// chained.
		final int baseTicks = animation.getPath().endsWith("upper") ? 4 : ATTACK_FADE_IN_TICKS;
		return chained
				? CHAIN_ATTACK_FADE_IN_TICKS
				: baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
	}

	static float chainedAttackOutgoingWeight(final float elapsedTicks) {
		// Elapsed time is normalised by the fade length and clamped to 0..1 before easing. The
		// outgoing fade is 1 tick and the incoming fade is 2 ticks, so the old attack is gone
		// before the new one reaches full weight.
		return 1.0F - sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_OUT_TICKS, 0.0F, 1.0F));
	}

	static float chainedAttackIncomingWeight(final float elapsedTicks) {
		return sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_IN_TICKS, 0.0F, 1.0F));
	}

	/**
	 * A null animation gets the default lead of 1.5 ticks. Only paths starting with "axe_" get
	 * 2.5.
	 */
	static float attackFadeSourceLeadTicks(final Identifier animation) {
		return animation != null && animation.getPath().startsWith("axe_")
				? TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS
				: ATTACK_FADE_SOURCE_LEAD_TICKS;
	}

	private static int actionFadeOutTicks(final int baseTicks) {
		return baseTicks + RalteTixClientConfig.animationFadeOutExtraTicks();
	}

	private static int actionFadeInTicks(final int baseTicks) {
		return baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
	}

	/**
	 * A null vehicle gives false. The check matches the registry key's namespace and path strings.
	 */
	private static boolean isHappyGhast(final Entity vehicle) {
		if (vehicle == null) {
			return false;
		}
		final Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
		return type != null && "minecraft".equals(type.getNamespace())
				&& "happy_ghast".equals(type.getPath());
	}

	/**
	 * A key that is absent keeps the current value rather than the default. Repeated calls
	 * therefore layer, and a key dropped later does not restore the original name. Config keys
	 * differ from asset paths, for example "walk_forward" sets WALK, whose default path is "walk".
	 */
	static void applyAnimationMappings(
			final Map<String, Identifier> names) {
		NEUTRAL = names.getOrDefault("neutral", NEUTRAL);
		IDLE = names.getOrDefault("idle", IDLE);
		WALK = names.getOrDefault("walk_forward", WALK);
		WALK_BACK = names.getOrDefault("walk_backward", WALK_BACK);
		WALK_LEFT = names.getOrDefault("walk_left", WALK_LEFT);
		WALK_RIGHT = names.getOrDefault("walk_right", WALK_RIGHT);
		RUN = names.getOrDefault("run", RUN);
		RUN_2 = names.getOrDefault("run_2", RUN_2);
		BOW = names.getOrDefault("bow", BOW);
		BOW_RELEASE = names.getOrDefault("bow_release", BOW_RELEASE);
		CROSS_BOW = names.getOrDefault("crossbow_load", CROSS_BOW);
		CROSSBOW_HOLD = names.getOrDefault("crossbow_hold", CROSSBOW_HOLD);
		CROSSBOW_SHOOT = names.getOrDefault("crossbow_shoot", CROSSBOW_SHOOT);
		SCOPE = n(names, "scope", SCOPE);
		HORN = n(names, "horn", HORN);
		FISHING_USE = n(names, "fishingrod_use", FISHING_USE);
		FISHING_STAY = n(names, "fishingrod_stay", FISHING_STAY);
		FISHING_PULL = n(names, "fishingrod_pull", FISHING_PULL);
		JUMP = n(names, "jump", JUMP);
		JUMP_FRONT = n(names, "jump_forward", JUMP_FRONT);
		JUMP_BACK = n(names, "jump_backward", JUMP_BACK);
		JUMP_LEFT = n(names, "jump_left", JUMP_LEFT);
		JUMP_RIGHT = n(names, "jump_right", JUMP_RIGHT);
		JUMP_UP = n(names, "jump_up", JUMP_UP);
		JUMP_DOWN = n(names, "jump_down", JUMP_DOWN);
		JUMP_FRONT_DOWN = n(names, "jump_forward_down", JUMP_FRONT_DOWN);
		JUMP_BACK_DOWN = n(names, "jump_backward_down", JUMP_BACK_DOWN);
		JUMP_LEFT_DOWN = n(names, "jump_left_down", JUMP_LEFT_DOWN);
		JUMP_RIGHT_DOWN = n(names, "jump_right_down", JUMP_RIGHT_DOWN);
		SHIELD = n(names, "shield", SHIELD);
		THROW = n(names, "throw", THROW);
		TRIDENT_HOLD = n(names, "trident_hold", TRIDENT_HOLD);
		TRIDENT_THROW = n(names, "trident_throw", TRIDENT_THROW);
		SPEAR = n(names, "spear", SPEAR);
		SPEAR_ELEYTRA = n(names, "spear_eleytra", SPEAR_ELEYTRA);
		EAT = n(names, "eat", EAT);
		DRINK = n(names, "drink", DRINK);
		DRAW_SWORD = n(names, "draw_sword", DRAW_SWORD);
		DRAW_SWORD_2 = n(names, "draw_sword_2", DRAW_SWORD_2);
		DRAW_TOOL = n(names, "draw_tool", DRAW_TOOL);
		DRAW_TOOL_2 = n(names, "draw_tool_2", DRAW_TOOL_2);
		DRAW_BOW = n(names, "draw_bow", DRAW_BOW);
		DRAW_TRIDENT = n(names, "draw_trident", DRAW_TRIDENT);
		WEAR = n(names, "wear", WEAR);
		DROP = n(names, "drop", DROP);
		SIT = n(names, "sit", SIT);
		BOAT_SIT = n(names, "boat", BOAT_SIT);
		MINECART_SIT = n(names, "minecart", MINECART_SIT);
		RIDE = n(names, "ride", RIDE);
		BOAT_ROLL = n(names, "boat_roll", BOAT_ROLL);
		SPRINT_TOOLS = n(names, "sprint_overlay", SPRINT_TOOLS);
		SPRINT_CROSSBOW = n(names, "sprint_crossbow", SPRINT_CROSSBOW);
		SPRINT_TORCH = n(names, "sprint_torch", SPRINT_TORCH);
		SPRINT_TORCH_LEFT = n(names, "sprint_torch_left", SPRINT_TORCH_LEFT);
		TORCH_HOLD = n(names, "torch_hold", TORCH_HOLD);
		SWIM_FORWARD = n(names, "swim_forward", SWIM_FORWARD);
		SWIM_BACK = n(names, "swim_backward", SWIM_BACK);
		SWIM_LEFT = n(names, "swim_left", SWIM_LEFT);
		SWIM_RIGHT = n(names, "swim_right", SWIM_RIGHT);
		SWIM_SPRINT = n(names, "swim_sprint", SWIM_SPRINT);
		FLOAT = n(names, "float", FLOAT);
		FLOAT_UP = n(names, "float_up", FLOAT_UP);
		ELEYTRA = n(names, "elytra", ELEYTRA);
		ELYTRA_LANDING = n(names, "elytra_landing", ELYTRA_LANDING);
		MINE = n(names, "mine_tool", MINE);
		HAND_MINE = n(names, "mine_hand", HAND_MINE);
		PLACE = n(names, "place", PLACE);
		IDLE_HAND = n(names, "idle_hand", IDLE_HAND);
		IDLE_ITEM = n(names, "idle_item", IDLE_ITEM);
		IDLE_SWORD_TOOLS = n(
				names,
				"idle_sword_and_tools",
				IDLE_SWORD_TOOLS);
	}

	private static Identifier n(
			final Map<String, Identifier> names,
			final String key,
			final Identifier fallback) {
		return names.getOrDefault(key, fallback);
	}

	private static MovementState stateFor(final AbstractClientPlayer player) {
		final int id = player.getId();
		MovementState state = MOVEMENT.get(id);
		// Entity ids can be reused, so the cached state counts only if it belongs to this exact
		// player instance. On a mismatch, the attack stored under the same id is dropped too, so
		// it cannot carry over to the new player.
		if (state == null || state.playerIdentity != player) {
			ACTIVE.remove(id);
			state = new MovementState();
			state.playerIdentity = player;
			MOVEMENT.put(id, state);
		}
		return state;
	}

	public static void startMiningGesture(final AbstractClientPlayer player) {
		final MovementState state = stateFor(player);
		state.mineGestureTicks = 12;
		// The revision changes on every call, so a restart can be told apart even when the ticks
		// were already 12.
		state.mineRevision++;
	}

	public static void startBlockBrokenGesture(
			final AbstractClientPlayer player) {
		final MovementState state = stateFor(player);
		state.blockBrokenGestureTicks = 12;
		// A mining gesture is restarted only when mining is not already the current action, so a
		// running mine swing is left alone.
		if (!MINE.equals(state.actionAnimation)
				&& !HAND_MINE.equals(state.actionAnimation)) {
			state.mineGestureTicks = 12;
			state.mineRevision++;
		}
	}

	public static void startDropGesture(final AbstractClientPlayer player) {
		final MovementState state = stateFor(player);
		// The drop timer starts from a fade-adjusted value based on 4 ticks, not from a fixed
		// count.
		state.dropTicks = animationFadeStartTicks(DROP, 4);
		state.dropRevision++;
		// Drops always record the main hand, whatever hand was stored before.
		state.actionHand = InteractionHand.MAIN_HAND;
	}

	public static void startTeleportEffect(
			final AbstractClientPlayer player) {
		// The effect is skipped when it is disabled or its strength is zero or below.
		if (!RalteTixClientConfig.teleportEffects()
				|| RalteTixClientConfig.teleportEffectsStrength() <= 0.0F) {
			return;
		}
		// This looks the state up instead of calling stateFor, so it never creates state. The
		// effect needs a position recorded earlier in the same level; a new or just-moved-level
		// player is ignored.
		final MovementState state = MOVEMENT.get(player.getId());
		if (state == null || !state.positionInitialized
				|| state.levelIdentity != player.level()) {
			return;
		}
		final double dx = player.getX() - state.lastX;
		final double dy = player.getY() - state.lastY;
		final double dz = player.getZ() - state.lastZ;
		final double minimumDistance = RalteTixClientConfig.playerTeleportMinimumDistance();
		// Squared lengths are compared so no square root is needed. For example, a minimum
		// distance of 4 compares against 16, so a move of (3, 0, 3) gives 18 and counts.
		if (dx * dx + dy * dy + dz * dz < minimumDistance * minimumDistance) {
			return;
		}
		state.teleportTicks = 5;
		// The stored position is moved to the arrival point, so the same jump is not measured
		// again on a later call.
		state.lastX = player.getX();
		state.lastY = player.getY();
		state.lastZ = player.getZ();
		// The burst is centred at half the bounding-box height. Strength 0.5 gives arguments 1.0
		// and 0.08. Strength 2 gives 2.0 and 0.16, because the first is floored at 1 and the
		// second is capped at 1 × 0.16.
		ImpactWaveClient.spawn(new Vec3(
				player.getX(),
				player.getY() + player.getBbHeight() * 0.5D,
				player.getZ()), new Vec3(0.0D, 1.0D, 0.0D),
				Math.max(1.0F, RalteTixClientConfig.teleportEffectsStrength()),
				0.16F * Math.min(1.0F, RalteTixClientConfig.teleportEffectsStrength()));
	}

	public static void startPlaceGesture(
			final AbstractClientPlayer player,
			final InteractionHand hand) {
		final MovementState state = stateFor(player);
		state.placeTicks = 8;
		state.placeRevision++;
		state.actionHand = hand;
	}
}
