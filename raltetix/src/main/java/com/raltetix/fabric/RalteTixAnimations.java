/*
 * Client-side player animation driver. Each client tick, tick() keeps a MovementState per player
 * entity id and chooses a movement clip (idle, walk, run, jump, swim, ride, elytra) and an action
 * overlay clip (item use, mining, placing, drawing, ambient idle). It swaps those clips on layered
 * PlayerAnimationController instances that register() sets up with fixed priorities. Attacks are
 * tracked separately in ACTIVE: start or confirmStart begins one, it freezes at its freeze tick
 * until release, then it fades to the neutral clip and is dropped. Modifiers on the controllers
 * read the shared MovementState at render time to blend poses, mirror for the left arm, add
 * inertia, tilt and landing effects, and mask layers. The public render helpers interpolate the
 * per-tick values with the partial tick, and the modifiers read the partial tick that
 * prepareRenderFrame last stored.
 */
package com.raltetix.fabric;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.raltetix.RalteTix;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.easing.EasingType;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drives player animation selection, timing constants and per-player movement
 * state tracking.
 */
public final class RalteTixAnimations {
	/**
	 * Attack fade-in timings in ticks. A fresh attack fades in over 2 ticks, or 4 for clips whose
	 * path ends in "upper", plus the configured extra. A chained attack brings the new pose in
	 * over 2 ticks while the old pose drops out in 1.
	 */
	private static final int ATTACK_FADE_IN_TICKS = 2;
	private static final int CHAIN_ATTACK_FADE_IN_TICKS = 2;
	private static final int CHAIN_ATTACK_FADE_OUT_TICKS = 1;
	private static final int ATTACK_FADE_OUT_TICKS = 8;
	/**
	 * Ticks before the end of a released attack clip at which the fade to the neutral clip begins.
	 * Clips whose path starts with axe_ begin one tick earlier, at 2.5.
	 */
	private static final float ATTACK_FADE_SOURCE_LEAD_TICKS = 1.5F;
	private static final float TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS = 2.5F;
	private static final int BOW_RELEASE_FADE_OUT_TICKS = 6;
	private static final int BOW_RELEASE_HOLD_TICKS = 2;
	/**
	 * Easing passed to every standardFadeIn call in this class.
	 */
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
	 * Hysteresis for remote players' ground movement. Movement starts above 0.004 blocks per tick
	 * and stops only once speed falls below 0.0015, so a speed hovering near one threshold does
	 * not flicker between idle and walk.
	 */
	private static final double GROUND_MOVEMENT_START_SPEED = 0.004D;
	private static final double GROUND_MOVEMENT_STOP_SPEED = 0.0015D;
	/**
	 * Horizontal speed at or below which airborne and swimming motion counts as none, selecting
	 * jump_up, float or float_up instead of a directional clip.
	 */
	private static final double MOVEMENT_STOP_SPEED = 0.008D;
	/**
	 * Hysteresis for the descending jump clips. Falling faster than -0.08 for AIR_DOWN_DELAY_TICKS
	 * ticks in a row switches to them, and they stay until vertical speed rises above -0.045.
	 */
	private static final double AIR_DOWN_ENTER_SPEED = -0.08D;
	private static final double AIR_DOWN_EXIT_SPEED = -0.045D;
	private static final int AIR_DOWN_DELAY_TICKS = 2;
	private static final float IDLE_HEAD_TURN_LIMIT = 55.0F;
	private static final float IDLE_BODY_FOLLOW = 0.35F;
	private static final float MOVING_BODY_FOLLOW = 0.5F;
	private static final float HEAD_ROTATION_DELAY_SECONDS = 0.1F;
	/**
	 * Share of the remaining gap the smoothed view closes each tick outside idle: 1 - e^-0.5,
	 * about 0.39. A 10 degree turn is closed by about 3.9 degrees on the first tick.
	 */
	private static final float HEAD_ROTATION_FOLLOW = 1.0F
			- (float) Math.exp(-0.5D);
	private static final float IDLE_HEAD_ROTATION_DELAY_SECONDS = 0.2F;
	/**
	 * Slower follow used while the idle clip plays: 1 - e^-0.25, about 0.22.
	 */
	private static final float IDLE_HEAD_ROTATION_FOLLOW = 1.0F
			- (float) Math.exp(-0.25D);
	/**
	 * Limits the view pitch fed to the head solver. constrainFinalHeadForward applies the same 65
	 * to -55 range to the final head direction.
	 */
	private static final float MAX_HEAD_FORWARD_DEGREES = 65.0F;
	private static final float MAX_HEAD_BACKWARD_DEGREES = -55.0F;
	/**
	 * Pitches where headLimitEyeVertical starts to grow. It reaches full strength 27 degrees past
	 * 38 and 23 degrees past -32, that is, at 65 and -55, matching the head limits above.
	 */
	private static final float HEAD_EYE_DOWN_START_DEGREES = 38.0F;
	private static final float HEAD_EYE_UP_START_DEGREES = -32.0F;
	/**
	 * Narrower head pitch range used while aiming a bow or holding a charged crossbow.
	 */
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
	private static final double TELEPORT_DISTANCE_SQR = 16.0D;
	/**
	 * Largest body drop on landing, in model pixels.
	 */
	private static final float MAX_LANDING_COMPRESSION_PIXELS = 3.4F;
	/**
	 * Horizontal speeds in blocks per tick at which walk and run clips play at speed 1; see
	 * movementPlaybackSpeed.
	 */
	private static final float NORMAL_WALK_SPEED = 0.12F;
	private static final float NORMAL_RUN_SPEED = 0.156F;
	/**
	 * Ids of the seven layers created in register(); each one is paired with a priority below.
	 */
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
	 * Layer priorities from bottom to top: movement, elytra landing, torch hold, torch run,
	 * crossbow hold, action overlay, combat. hasHigherPriorityAnimation and the vanilla
	 * pass-through modifier compare other layers against these numbers.
	 */
	private static final int MOVEMENT_PRIORITY = -10000;
	private static final int ELYTRA_LANDING_PRIORITY = -9850;
	private static final int TORCH_HOLD_PRIORITY = -9750;
	private static final int TORCH_RUN_PRIORITY = -9725;
	private static final int CROSSBOW_HOLD_PRIORITY = -9700;
	private static final int ACTION_PRIORITY = -9500;
	private static final int COMBAT_PRIORITY = -9000;
	/**
	 * Most clip ids are not final because applyAnimationMappings can replace them; SIMPLE_ATTACK
	 * stays fixed. Comparisons against clips read the current field value.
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
	 * Bones captured as the starting pose of a movement blend. Unlike the combat list, this one
	 * leaves out the head.
	 */
	private static final String[] MOVEMENT_POSE_BONES = {
			"body",
			"right_arm",
			"left_arm",
			"right_leg",
			"left_leg",
			"item"
	};
	/**
	 * Bones captured when one attack chains into the next.
	 */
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
	 * Attack and movement state keyed by entity id. stateFor drops both entries when the id now
	 * belongs to a different player object, and tick() prunes them every 200 ticks.
	 */
	private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
	private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();
	/**
	 * Counts calls to tick(). It is stamped into MovementState.lastSeenTick so players that are no
	 * longer ticked can be found.
	 */
	private static long clientTick;

	private RalteTixAnimations() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("vivid_move", path);
	}

	/**
	 * A chained attack always fades in over CHAIN_ATTACK_FADE_IN_TICKS and ignores the configured
	 * extra. Otherwise a clip whose path ends in "upper" fades in over 4 ticks and any other over
	 * 2, each plus animationFadeInExtraTicks.
	 */
	private static int attackFadeInTicks(final Identifier animation, final boolean chained) {
		final int baseTicks = animation.getPath().endsWith("upper") ? 4 : ATTACK_FADE_IN_TICKS;
		return chained
				? CHAIN_ATTACK_FADE_IN_TICKS
				: baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
	}

	/**
	 * Weight of the pose shown before a chained attack, eased from 1 to 0 over one tick. At 0.5
	 * ticks, sineEase(0.5) is 0.5, so the weight is 0.5.
	 */
	static float chainedAttackOutgoingWeight(final float elapsedTicks) {
		return 1.0F - sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_OUT_TICKS, 0.0F, 1.0F));
	}

	/**
	 * Weight of the incoming chained clip, eased from 0 to 1 over 2 ticks. One tick in gives
	 * sineEase(0.5) = 0.5. AttackChainBlendModifier uses it together with the outgoing weight.
	 */
	static float chainedAttackIncomingWeight(final float elapsedTicks) {
		return sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_IN_TICKS, 0.0F, 1.0F));
	}

	/**
	 * Lead time for the fade to neutral after a release: 2.5 ticks for clips whose path starts
	 * with axe_, else 1.5. A null id gets 1.5.
	 */
	static float attackFadeSourceLeadTicks(final Identifier animation) {
		return animation != null && animation.getPath().startsWith("axe_")
				? TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS
				: ATTACK_FADE_SOURCE_LEAD_TICKS;
	}

	/**
	 * Adds the configured extra ticks to an action fade-out; actionFadeInTicks does the same with
	 * the fade-in extra.
	 */
	private static int actionFadeOutTicks(final int baseTicks) {
		return baseTicks + RalteTixClientConfig.animationFadeOutExtraTicks();
	}

	private static int actionFadeInTicks(final int baseTicks) {
		return baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
	}

	/**
	 * Tests the vehicle's registry key, so an entity type registered as minecraft:happy_ghast
	 * selects the plain sit clip.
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
	 * Replaces each clip id whose key is present in names; absent keys keep the current value, so
	 * repeated calls build on earlier mappings. Several keys differ from the field names, such as
	 * walk_forward for WALK, crossbow_load for CROSS_BOW and mine_tool for MINE.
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
		SCOPE = mappedAnimation(names, "scope", SCOPE);
		HORN = mappedAnimation(names, "horn", HORN);
		FISHING_USE = mappedAnimation(names, "fishingrod_use", FISHING_USE);
		FISHING_STAY = mappedAnimation(names, "fishingrod_stay", FISHING_STAY);
		FISHING_PULL = mappedAnimation(names, "fishingrod_pull", FISHING_PULL);
		JUMP = mappedAnimation(names, "jump", JUMP);
		JUMP_FRONT = mappedAnimation(names, "jump_forward", JUMP_FRONT);
		JUMP_BACK = mappedAnimation(names, "jump_backward", JUMP_BACK);
		JUMP_LEFT = mappedAnimation(names, "jump_left", JUMP_LEFT);
		JUMP_RIGHT = mappedAnimation(names, "jump_right", JUMP_RIGHT);
		JUMP_UP = mappedAnimation(names, "jump_up", JUMP_UP);
		JUMP_DOWN = mappedAnimation(names, "jump_down", JUMP_DOWN);
		JUMP_FRONT_DOWN = mappedAnimation(names, "jump_forward_down", JUMP_FRONT_DOWN);
		JUMP_BACK_DOWN = mappedAnimation(names, "jump_backward_down", JUMP_BACK_DOWN);
		JUMP_LEFT_DOWN = mappedAnimation(names, "jump_left_down", JUMP_LEFT_DOWN);
		JUMP_RIGHT_DOWN = mappedAnimation(names, "jump_right_down", JUMP_RIGHT_DOWN);
		SHIELD = mappedAnimation(names, "shield", SHIELD);
		THROW = mappedAnimation(names, "throw", THROW);
		TRIDENT_HOLD = mappedAnimation(names, "trident_hold", TRIDENT_HOLD);
		TRIDENT_THROW = mappedAnimation(names, "trident_throw", TRIDENT_THROW);
		SPEAR = mappedAnimation(names, "spear", SPEAR);
		SPEAR_ELEYTRA = mappedAnimation(names, "spear_eleytra", SPEAR_ELEYTRA);
		EAT = mappedAnimation(names, "eat", EAT);
		DRINK = mappedAnimation(names, "drink", DRINK);
		DRAW_SWORD = mappedAnimation(names, "draw_sword", DRAW_SWORD);
		DRAW_SWORD_2 = mappedAnimation(names, "draw_sword_2", DRAW_SWORD_2);
		DRAW_TOOL = mappedAnimation(names, "draw_tool", DRAW_TOOL);
		DRAW_TOOL_2 = mappedAnimation(names, "draw_tool_2", DRAW_TOOL_2);
		DRAW_BOW = mappedAnimation(names, "draw_bow", DRAW_BOW);
		DRAW_TRIDENT = mappedAnimation(names, "draw_trident", DRAW_TRIDENT);
		WEAR = mappedAnimation(names, "wear", WEAR);
		DROP = mappedAnimation(names, "drop", DROP);
		SIT = mappedAnimation(names, "sit", SIT);
		BOAT_SIT = mappedAnimation(names, "boat", BOAT_SIT);
		MINECART_SIT = mappedAnimation(names, "minecart", MINECART_SIT);
		RIDE = mappedAnimation(names, "ride", RIDE);
		BOAT_ROLL = mappedAnimation(names, "boat_roll", BOAT_ROLL);
		SPRINT_TOOLS = mappedAnimation(names, "sprint_overlay", SPRINT_TOOLS);
		SPRINT_CROSSBOW = mappedAnimation(names, "sprint_crossbow", SPRINT_CROSSBOW);
		SPRINT_TORCH = mappedAnimation(names, "sprint_torch", SPRINT_TORCH);
		SPRINT_TORCH_LEFT = mappedAnimation(names, "sprint_torch_left", SPRINT_TORCH_LEFT);
		TORCH_HOLD = mappedAnimation(names, "torch_hold", TORCH_HOLD);
		SWIM_FORWARD = mappedAnimation(names, "swim_forward", SWIM_FORWARD);
		SWIM_BACK = mappedAnimation(names, "swim_backward", SWIM_BACK);
		SWIM_LEFT = mappedAnimation(names, "swim_left", SWIM_LEFT);
		SWIM_RIGHT = mappedAnimation(names, "swim_right", SWIM_RIGHT);
		SWIM_SPRINT = mappedAnimation(names, "swim_sprint", SWIM_SPRINT);
		FLOAT = mappedAnimation(names, "float", FLOAT);
		FLOAT_UP = mappedAnimation(names, "float_up", FLOAT_UP);
		ELEYTRA = mappedAnimation(names, "elytra", ELEYTRA);
		ELYTRA_LANDING = mappedAnimation(names, "elytra_landing", ELYTRA_LANDING);
		MINE = mappedAnimation(names, "mine_tool", MINE);
		HAND_MINE = mappedAnimation(names, "mine_hand", HAND_MINE);
		PLACE = mappedAnimation(names, "place", PLACE);
		IDLE_HAND = mappedAnimation(names, "idle_hand", IDLE_HAND);
		IDLE_ITEM = mappedAnimation(names, "idle_item", IDLE_ITEM);
		IDLE_SWORD_TOOLS = mappedAnimation(
				names,
				"idle_sword_and_tools",
				IDLE_SWORD_TOOLS);
	}

	/**
	 * Returns the mapped id for key, or fallback when the key is absent.
	 */
	private static Identifier mappedAnimation(
			final Map<String, Identifier> names,
			final String key,
			final Identifier fallback) {
		return names.getOrDefault(key, fallback);
	}

	/**
	 * Returns the player's state and creates it on first use. The identity check catches an entity
	 * id reused by a new player object: the old state and any running attack for that id are
	 * discarded, so stale values do not carry over.
	 */
	private static MovementState stateFor(final AbstractClientPlayer player) {
		final int id = player.getId();
		MovementState state = MOVEMENT.get(id);
		if (state == null || state.playerIdentity != player) {
			ACTIVE.remove(id);
			state = new MovementState();
			state.playerIdentity = player;
			MOVEMENT.put(id, state);
		}
		return state;
	}

	/**
	 * Marks 12 ticks of mining. Remote players take their mining flag from this counter. Bumping
	 * mineRevision makes tickActionOverlay restart the mine clip even when it is already showing.
	 */
	public static void startMiningGesture(final AbstractClientPlayer player) {
		final MovementState state = stateFor(player);
		state.mineGestureTicks = 12;
		state.mineRevision++;
	}

	/**
	 * blockBrokenGestureTicks keeps local players in the mining clip for 12 ticks after a block
	 * breaks. The mine gesture restarts only when a mine clip is not already the action, so a
	 * running swing is not cut short.
	 */
	public static void startBlockBrokenGesture(
			final AbstractClientPlayer player) {
		final MovementState state = stateFor(player);
		state.blockBrokenGestureTicks = 12;
		if (!MINE.equals(state.actionAnimation)
				&& !HAND_MINE.equals(state.actionAnimation)) {
			state.mineGestureTicks = 12;
			state.mineRevision++;
		}
	}

	/**
	 * The drop timer lasts until the drop clip's fade-out should start, or 4 ticks when the clip
	 * is missing. Drops are always shown on the main hand.
	 */
	public static void startDropGesture(final AbstractClientPlayer player) {
		final MovementState state = stateFor(player);
		state.dropTicks = animationFadeStartTicks(DROP, 4);
		state.dropRevision++;
		state.actionHand = InteractionHand.MAIN_HAND;
	}

	/**
	 * Runs only when teleport effects are on with positive strength and the player already has a
	 * position sample in the same level. The distance is measured from the last sampled position;
	 * tickMovement calls this before it overwrites that sample.
	 */
	public static void startTeleportEffect(
			final AbstractClientPlayer player) {
		if (!RalteTixClientConfig.teleportEffects()
				|| RalteTixClientConfig.teleportEffectsStrength() <= 0.0F) {
			return;
		}
		final MovementState state = MOVEMENT.get(player.getId());
		if (state == null || !state.positionInitialized
				|| state.levelIdentity != player.level()) {
			return;
		}
		final double dx = player.getX() - state.lastX;
		final double dy = player.getY() - state.lastY;
		final double dz = player.getZ() - state.lastZ;
		final double minimumDistance = RalteTixClientConfig.playerTeleportMinimumDistance();
		// Compares squared distances, so a 4 block minimum needs dx² + dy² + dz² of at least 16.
		if (dx * dx + dy * dy + dz * dz < minimumDistance * minimumDistance) {
			return;
		}
		// Five ticks of squash, read by applyMotionStretch. Storing the current position here
		// means a second call in the same tick sees zero distance and spawns no second wave.
		state.teleportTicks = 5;
		state.lastX = player.getX();
		state.lastY = player.getY();
		state.lastZ = player.getZ();
		// The wave starts at mid-body height with an upward direction. The third argument is at
		// least 1, and the fourth is 0.16 times the strength capped at 1, so a strength of 0.5
		// passes 1 and 0.08.
		ImpactWaveClient.spawn(new Vec3(
				player.getX(),
				player.getY() + player.getBbHeight() * 0.5D,
				player.getZ()), new Vec3(0.0D, 1.0D, 0.0D),
				Math.max(1.0F, RalteTixClientConfig.teleportEffectsStrength()),
				0.16F * Math.min(1.0F, RalteTixClientConfig.teleportEffectsStrength()));
	}

	/**
	 * Starts an 8-tick place clip on the given hand. The revision bump replays it even when place
	 * is already the current action.
	 */
	public static void startPlaceGesture(
			final AbstractClientPlayer player,
			final InteractionHand hand) {
		final MovementState state = stateFor(player);
		state.placeTicks = 8;
		state.placeRevision++;
		state.actionHand = hand;
	}

	/**
	 * Mirrors the crossbow hold clip when the hand holding the charged crossbow is the physical
	 * left arm. For example, a left-handed player holding it in the main hand gets LEFT, so
	 * mirroring is on. Without state, the main hand is assumed.
	 */
	private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
		private final AbstractClientPlayer player;

		private CrossbowHoldMirrorModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			MovementState state = MOVEMENT.get(player.getId());
			InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.crossbowHoldHand;
			HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
			enabled = arm == HumanoidArm.LEFT;
			super.get3DTransform(bone);
		}
	}

	/**
	 * After the clip is applied, adds the camera pitch to both arms while a charged crossbow is
	 * held.
	 */
	private static final class CrossbowHoldPitchModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private CrossbowHoldPitchModifier(AbstractClientPlayer player) { this.player = player; }

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			super.get3DTransform(bone);
			if (bone == null) return;
			MovementState state = MOVEMENT.get(player.getId());
			if (state == null || !state.crossbowHolding) return;
			if ("right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName())) {
				// Pitch is clamped to ±90 before scaling; the factor 72/81, about 0.89, turns a
				// pitch of 81 into 72 degrees.
				float pitch = Mth.clamp(player.getXRot(), -90.0f, 90.0f);
				// Arms follow the camera pitch at a slightly reduced rate.
				bone.rotation.add((float)Math.toRadians(pitch * (72.0f / 81.0f)), 0.0f, 0.0f);
			}
		}
	}

	/**
	 * Controller whose new clip can begin mid-cycle. The handler given to the parent returns null;
	 * clips are started through triggerAnimation or replaceAnimationWithFade calls in this class.
	 */
	private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
		private PhaseAwarePlayerAnimationController(AbstractClientPlayer player) {
			super(player, (ignored, data, setter) -> null);
		}

		/**
		 * Resets the tick counter and sets the start offset, floored at 0, so the clip just placed
		 * on the controller begins at animationTick. replaceItemRunOverlay uses this to keep
		 * overlays in step with the run cycle.
		 */
		private void startAt(float animationTick) {
			tick = 0;
			startAnimFrom = Math.max(0.0f, animationTick);
		}
	}

	/**
	 * Cancels this layer on masked bones. The incoming bone values are captured before the layer
	 * runs and written back after it. FULL masks every bone, and HEAD_AND_HANDS masks only the
	 * head, both arms and the item.
	 */
	private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private HeldItemAnimationMaskModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			BoneValues incoming = BoneValues.capture(bone);
			super.get3DTransform(bone);
			if (bone == null) return;
			AnimationMask mask = heldItemMask(player);
			if (mask == AnimationMask.FULL
				|| (mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(bone.getName()))) {
				incoming.restore(bone);
			}
		}

		private static boolean isHeadOrHandBone(String name) {
			return "head".equals(name)
				|| "left_arm".equals(name)
				|| "right_arm".equals(name)
				|| "item".equals(name);
		}
	}

	/**
	 * Scales the whole layer by playerAnimationLayerWeight. A weight of 0 restores the incoming
	 * bone, 1 keeps the layered result, and values in between blend, so 0.25 keeps a quarter of
	 * the layer's change.
	 */
	private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private OtherPlayerAnimationMaskModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			BoneValues incoming = BoneValues.capture(bone);
			super.get3DTransform(bone);
			if (bone == null) return;
			float layerWeight = playerAnimationLayerWeight(player);
			if (layerWeight <= 0.0f) {
				incoming.restore(bone);
			} else if (layerWeight < 1.0f) {
				incoming.blendTo(BoneValues.capture(bone), bone, layerWeight);
			}
		}
	}

	/**
	 * Picks a gesture for a successful item use, checked in this order. A firework while gliding
	 * only spawns a wave behind the player. A fishing rod plays pull or cast. A trident does
	 * nothing here, because tickActionOverlay handles its charge. An item with the BLOCK use
	 * animation cancels any pending place. A projectile item plays throw. Anything else plays
	 * place.
	 */
	public static void startSuccessfulUseGesture(AbstractClientPlayer player, InteractionHand hand, ItemStack usedStack, boolean fishingWasCast) {
		MovementState state = stateFor(player);
		if (usedStack != null && usedStack.is(Items.FIREWORK_ROCKET) && player.isFallFlying()) {
			Vec3 look = player.getLookAngle();
			// The wave origin is slightly above mid-body height, pulled 0.72 blocks back along the
			// look direction.
			Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.52, 0.0).subtract(look.scale(0.72));
			ImpactWaveClient.spawn(origin, look);
			return;
		}
		if (AnimationRuleSet.matches("fishing_rod", usedStack)) {
			// fishingWasCast selects the pull clip. The timer runs until that clip's fade-out
			// should start, with 6 ticks as the fallback.
			state.fishingTicks = animationFadeStartTicks(fishingWasCast ? FISHING_PULL : FISHING_USE, 6);
			state.fishingPull = fishingWasCast;
			state.placeTicks = 0;
			state.actionHand = hand;
			return;
		}
		if (isTrident(usedStack)) {
			return;
		}
		if (usedStack != null && usedStack.getUseAnimation() == ItemUseAnimation.BLOCK) {
			state.placeTicks = 0;
			state.actionHand = hand;
			return;
		}
		if (usedStack != null && usedStack.getItem() instanceof ProjectileItem) {
			state.throwTicks = animationFadeStartTicks(THROW, 4);
			state.throwRevision++;
			state.placeTicks = 0;
			state.actionHand = hand;
			return;
		}
		startPlaceGesture(player, hand);
	}

	/**
	 * Registers the seven layers. Each factory builds a controller only for client players and
	 * returns null for any other avatar.
	 */
	public static void register() {
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			CONTROLLER, COMBAT_PRIORITY, avatar -> avatar instanceof AbstractClientPlayer player ? createCombatController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			MOVEMENT_CONTROLLER, MOVEMENT_PRIORITY, avatar -> avatar instanceof AbstractClientPlayer player ? createMovementController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			ELYTRA_LANDING_CONTROLLER, ELYTRA_LANDING_PRIORITY, avatar -> avatar instanceof AbstractClientPlayer player ? createElytraLandingController(player) : null);
		// Higher priority than movement, lower than attacks.
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			ACTION_CONTROLLER, ACTION_PRIORITY, avatar -> avatar instanceof AbstractClientPlayer player ? createActionController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			CROSSBOW_HOLD_CONTROLLER, CROSSBOW_HOLD_PRIORITY, avatar -> avatar instanceof AbstractClientPlayer player ? createCrossbowHoldController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			TORCH_HOLD_CONTROLLER, TORCH_HOLD_PRIORITY, avatar -> avatar instanceof AbstractClientPlayer player ? createTorchHoldController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			TORCH_RUN_CONTROLLER, TORCH_RUN_PRIORITY, avatar -> avatar instanceof AbstractClientPlayer player ? createTorchRunController(player) : null);
	}

	/**
	 * Shared setup for every layer: a phase-aware controller with head and item registered as top
	 * bones.
	 */
	private static PlayerAnimationController createController(AbstractClientPlayer player) {
		PlayerAnimationController controller = new PhaseAwarePlayerAnimationController(player);
		controller.registerTopPlayerAnimBone("head");
		controller.registerTopPlayerAnimBone("item");
		return controller;
	}

	/**
	 * The combat layer keeps AttackChainBlendModifier permanently; start() removes and re-adds the
	 * per-attack modifiers.
	 */
	private static PlayerAnimationController createCombatController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new AttackChainBlendModifier(player));
		return controller;
	}

	/**
	 * Movement layer: pose blending between clips, the vanilla upper-body pass-through, the
	 * held-item mask and the other-player weight.
	 */
	private static PlayerAnimationController createMovementController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new MovementPoseBlendModifier(player));
		controller.addModifierLast(new VanillaUpperBodyPassThroughModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	/**
	 * Action overlay layer: mirroring by the action's hand, the item-switch flick and aim pitch,
	 * plus both masks.
	 */
	private static PlayerAnimationController createActionController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new InteractionMirrorModifier(player, false));
		controller.addModifierBefore(new ItemSwitchModifier(player));
		controller.addModifierBefore(new AimPitchModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	private static PlayerAnimationController createElytraLandingController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	/**
	 * Crossbow hold layer: mirroring by the holding hand and camera pitch on the arms, plus both
	 * masks.
	 */
	private static PlayerAnimationController createCrossbowHoldController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new CrossbowHoldMirrorModifier(player));
		controller.addModifierBefore(new CrossbowHoldPitchModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	/**
	 * Torch hold layer: mirrored when the torch is in the physical left arm, plus both masks.
	 */
	private static PlayerAnimationController createTorchHoldController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new TorchHoldMirrorModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	/**
	 * Torch run layer: only the two masks. Its speed modifier is added by tickTorchOverlay each
	 * time the run overlay starts.
	 */
	private static PlayerAnimationController createTorchRunController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	/**
	 * Starts an attack clip. If an attack is already tracked for this player, the new one is
	 * chained: the displayed pose is captured and blended out while the new clip starts at tick 0
	 * without the standard fade. Otherwise the current clip is replaced with a fade-in. The
	 * per-attack modifiers (mirror by main arm, charge speed, both masks) are then rebuilt, and
	 * the new attack replaces any earlier ACTIVE entry.
	 */
	public static void start(AbstractClientPlayer player, Identifier animation,
							 int freezeTick, float range, float arcDegrees, int maxTargets) {
		// Called for its side effect. It creates the state, or clears both maps for an id now
		// owned by another player, before chained is read.
		stateFor(player);
		final boolean chained = ACTIVE.containsKey(player.getId());
		ActiveAttack active = new ActiveAttack(animation, freezeTick, range, arcDegrees, maxTargets);
		active.chained = chained;
		// Overwrites the constructor's non-chained value now that chained is known.
		active.fadeInTicks = attackFadeInTicks(active.playbackAnimation, chained);
		Identifier playbackAnimation = active.playbackAnimation;
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) {
			controller.unpause();
			// Drop the per-attack modifiers; they are added again below.
			controller.removeModifierIf(modifier ->
				modifier instanceof InteractionMirrorModifier
					|| modifier instanceof SpeedModifier
					|| modifier instanceof HeldItemAnimationMaskModifier
					|| modifier instanceof OtherPlayerAnimationMaskModifier);
			AttackChainBlendModifier chainBlend = attackChainBlend(controller);
			boolean started;
			if (chained && chainBlend != null) {
				// The pose is captured before the fade modifiers are removed, so the saved pose is
				// the one on screen.
				chainBlend.captureDisplayedPose();
				controller.removeModifierIf(AbstractFadeModifier.class::isInstance);
				chainBlend.beginTransfer();
				started = controller.triggerAnimation(playbackAnimation, 0.0f);
			} else {
				started = controller.replaceAnimationWithFade(
					AbstractFadeModifier.standardFadeIn(active.fadeInTicks, TRANSITION_EASING),
					playbackAnimation);
			}
			if (!started) {
				RalteTix.LOGGER.warn("PAL animation {} was not found", playbackAnimation);
			} else {
				RalteTix.LOGGER.info("Started PAL combat animation {} for entity {}", playbackAnimation, player.getId());
			}
		} else {
			RalteTix.LOGGER.error("PAL combat controller is missing for entity {}", player.getId());
		}
		// These modifiers are added whether or not the clip was found. The speed modifier starts
		// at 1, and tick() sets it to 0 at freezeTick while the attack is held.
		if (layer instanceof PlayerAnimationController chargeController) {
			chargeController.addModifierBefore(new InteractionMirrorModifier(player, true));
			active.chargeSpeed = new SpeedModifier(1.0f);
			chargeController.addModifierBefore(active.chargeSpeed);
			chargeController.addModifierBefore(new HeldItemAnimationMaskModifier(player));
			chargeController.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		}
		ACTIVE.put(player.getId(), active);
	}

	// Updates the running attack in place when it plays the same animation; otherwise starts it.
	public static void confirmStart(AbstractClientPlayer player, Identifier animation,
								   int freezeTick, float range, float arcDegrees, int maxTargets) {
		ActiveAttack active = ACTIVE.get(player.getId());
		if (active != null && active.animation.equals(animation)) {
			active.freezeTick = freezeTick;
			active.range = range;
			active.arcDegrees = arcDegrees;
			active.maxTargets = maxTargets;
			return;
		}
		start(player, animation, freezeTick, range, arcDegrees, maxTargets);
	}

	/**
	 * Marks the attack released and resumes full speed, so a clip frozen at freezeTick runs on to
	 * its end; tick() then fades it out.
	 */
	public static void release(AbstractClientPlayer player) {
		ActiveAttack active = ACTIVE.get(player.getId());
		if (active != null) {
			active.released = true;
			if (active.chargeSpeed != null) active.chargeSpeed.speed = 1.0f;
		}
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) controller.unpause();
	}

	/**
	 * Per client tick. Movement runs before the action overlay, so the overlay reads this tick's
	 * movement clip and playback speed. After that, each player's attack advances.
	 */
	public static void tick(Iterable<? extends Player> players) {
		++clientTick;
		for (Player player : players) {
			if (player instanceof AbstractClientPlayer clientPlayer) {
				tickMovement(clientPlayer);
				tickActionOverlay(clientPlayer);
			}

			ActiveAttack active = ACTIVE.get(player.getId());
			if (active == null || !(player instanceof AbstractClientPlayer clientPlayer)) continue;
			// ageTicks drives the fade-in weights read by uppercutWeight, activeBlend and the
			// chain blend.
			++active.ageTicks;

			IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(clientPlayer, CONTROLLER);
			if (!(layer instanceof PlayerAnimationController controller)) continue;
			// An unreleased attack holds its pose at freezeTick by setting its speed to 0.
			if (!active.released && active.chargeSpeed != null
				&& controller.getAnimationTicks() >= active.freezeTick) {
				active.chargeSpeed.speed = 0.0f;
			}

			Animation animation = controller.getCurrentAnimationInstance();
			boolean stopped = animation == null || !controller.isActive();
			// With no clip the remaining time is 0, and the clip also counts as stopped.
			float remainingTicks = animation == null ? 0.0f : animation.length() - controller.getAnimationTicks();
			float fadeSourceLead = attackFadeSourceLeadTicks(active.playbackAnimation);
			// After release, the fade to neutral starts once the clip has stopped or is within the
			// lead time of its end, for example at tick 10.5 of a 12 tick clip.
			if (active.released && !active.fadeOutStarted
				&& (stopped || remainingTicks <= fadeSourceLead)) {
				if (active.chargeSpeed != null) active.chargeSpeed.speed = 1.0f;
				boolean transitioned = controller.replaceAnimationWithFade(
					AbstractFadeModifier.standardFadeIn(8, TRANSITION_EASING), NEUTRAL);
				if (!transitioned) RalteTix.LOGGER.warn("PAL neutral animation {} was not found", NEUTRAL);
				active.fadeOutStarted = true;
				active.fadeTicksRemaining = 8;
			} else if (active.fadeOutStarted && --active.fadeTicksRemaining <= 0) {
				controller.stop();
				ACTIVE.remove(player.getId());
			}
		}
		// Periodically drop state for players that were not ticked this round.
		if (clientTick % 200L == 0L) {
			// Only states stamped in this call survive, so a player missing from the iterable on a
			// 200th tick loses its state. Attacks whose movement state is gone are removed with
			// it.
			MOVEMENT.values().removeIf(state -> state.lastSeenTick != clientTick);
			ACTIVE.keySet().removeIf(id -> !MOVEMENT.containsKey(id));
		}
	}

	/**
	 * Eight-way movement direction. Diagonals reuse the forward or back walk clips and turn the
	 * body root by rootYaw degrees; FRONT_LEFT plays walk with -45.
	 */
	private enum MovementDirection {
		NONE(null, 0.0F),
		FORWARD(WALK, 0.0F),
		FRONT_LEFT(WALK, -45.0F),
		LEFT(WALK_LEFT, 0.0F),
		BACK_LEFT(WALK_BACK, 45.0F),
		BACK(WALK_BACK, 0.0F),
		BACK_RIGHT(WALK_BACK, -45.0F),
		RIGHT(WALK_RIGHT, 0.0F),
		FRONT_RIGHT(WALK, 45.0F);

		private final Identifier animation;
		private final float rootYaw;

		MovementDirection(Identifier animation, float rootYaw) {
			this.animation = animation;
			this.rootYaw = rootYaw;
		}
	}

	/**
	 * Samples motion, updates every per-tick smoothing value in MovementState, picks the movement
	 * clip and swaps it on the movement layer. Order matters: the teleport check needs the
	 * previous position before it is overwritten, acceleration needs the previous motion, and the
	 * relative head yaw is solved after the body override weight changes.
	 */
	private static void tickMovement(AbstractClientPlayer player) {
		MovementState state = stateFor(player);
		state.lastSeenTick = clientTick;
		state.emotePlaying = EmotecraftCompat.isPlayingEmote(player);
		tickParCoolBlend(player, state);
		// A level change resets the position sample and cancels the teleport squash instead of
		// counting as a teleport.
		boolean changedLevel = state.levelIdentity != player.level();
		boolean teleported = false;
		boolean passenger = player.isPassenger();
		// Mounting or dismounting also moves the player abruptly. This only counts once a first
		// sample exists.
		boolean ridingTransition = state.positionInitialized && passenger != state.wasPassenger;
		if (changedLevel) {
			state.levelIdentity = player.level();
			state.positionInitialized = false;
			state.teleportTicks = 0;
		} else if (state.positionInitialized) {
			double positionDx = player.getX() - state.lastX;
			double positionDy = player.getY() - state.lastY;
			double positionDz = player.getZ() - state.lastZ;
			// A jump of four or more blocks in one tick counts as a teleport.
			teleported = positionDx * positionDx + positionDy * positionDy + positionDz * positionDz >= TELEPORT_DISTANCE_SQR;
			// A teleport that coincides with mounting or dismounting spawns the effect only when
			// ridingTeleportEffects is on.
			if (teleported && (!ridingTransition || RalteTixClientConfig.ridingTeleportEffects()))
				startTeleportEffect(player);
		}
		boolean localPlayer = player instanceof LocalPlayer;
		// Local players move by key input, so their walk starts and stops with the movement keys
		// rather than with sampled speed.
		boolean localGroundMovementInput = player instanceof LocalPlayer local
			&& (local.input.keyPresses.forward() || local.input.keyPresses.backward()
			|| local.input.keyPresses.left() || local.input.keyPresses.right());
		// Any discontinuity zeroes acceleration for this tick, so the jump in position does not
		// produce an inertia spike.
		boolean resetMotionSample = changedLevel || !state.positionInitialized || teleported || ridingTransition;
		// True for a local player who released all movement keys since last tick;
		// updateMotionInertia then adds the previous velocity to the lean impulse.
		boolean suddenInputStop = !resetMotionSample && localPlayer && state.hadLocalMovementInput
			&& !localGroundMovementInput;
		state.hadLocalMovementInput = localGroundMovementInput;
		// Local players use their own velocity. Remote players' velocity is rebuilt from the
		// change in position since the last tick.
		double motionX = localPlayer ? player.getDeltaMovement().x : player.getX() - state.lastX;
		double motionY = localPlayer ? player.getDeltaMovement().y : player.getY() - state.lastY;
		double motionZ = localPlayer ? player.getDeltaMovement().z : player.getZ() - state.lastZ;
		// The first sample after a reset uses the reported velocity, because the stored last
		// position is stale.
		if (!state.positionInitialized) {
			motionX = player.getDeltaMovement().x;
			motionY = player.getDeltaMovement().y;
			motionZ = player.getDeltaMovement().z;
			state.positionInitialized = true;
		}
		state.lastX = player.getX();
		state.lastY = player.getY();
		state.lastZ = player.getZ();
		state.wasPassenger = passenger;
		if (!teleported && state.teleportTicks > 0) state.teleportTicks--;
		// Previous values are kept before updating so render code can interpolate between ticks
		// with the partial tick.
		state.previousElytraInertia = state.elytraInertia;
		state.previousElytraTurn = state.elytraTurn;
		double accelerationX = resetMotionSample ? 0.0 : motionX - state.lastMotionX;
		double accelerationY = resetMotionSample ? 0.0 : motionY - state.lastMotionY;
		double accelerationZ = resetMotionSample ? 0.0 : motionZ - state.lastMotionZ;
		double lateralAcceleration = Math.hypot(accelerationX, accelerationZ);
		// Elytra inertia targets lateral acceleration times 16, clamped to 0..1, so a change of
		// 0.03 blocks per tick gives 0.48. It approaches the target by 28 percent per tick and
		// decays to 0 when not gliding.
		float inertiaTarget = player.isFallFlying()
			? Mth.clamp((float) lateralAcceleration * 16.0F, 0.0F, 1.0F) : 0.0F;
		state.elytraInertia += (inertiaTarget - state.elytraInertia) * 0.28F;
		float elytraYaw = player instanceof LocalPlayer
			? player.getYRot() : player.yHeadRot;
		if (!state.elytraYawInitialized) {
			state.lastElytraYaw = elytraYaw;
			state.elytraYawInitialized = true;
		}
		// Turn impulse is the yaw change divided by 10, clamped to ±1, so a 5 degree turn gives
		// 0.5. The spring pulls elytraTurn back with 0.20, damps the velocity by 0.72, and keeps
		// the result within ±1.25.
		float turnImpulse = player.isFallFlying()
			? Mth.clamp(Mth.wrapDegrees(elytraYaw - state.lastElytraYaw) / 10.0F, -1.0F, 1.0F) : 0.0F;
		state.elytraTurnVelocity = (state.elytraTurnVelocity + turnImpulse - state.elytraTurn * 0.20F) * 0.72F;
		state.elytraTurn = Mth.clamp(state.elytraTurn + state.elytraTurnVelocity, -1.25F, 1.25F);
		state.lastElytraYaw = elytraYaw;
		state.lastMotionX = motionX;
		state.lastMotionY = motionY;
		state.lastMotionZ = motionZ;
		updateMotionInertia(player, state, motionX, motionY, motionZ,
			accelerationX, accelerationY, accelerationZ, suddenInputStop);
		updateLeashPull(player, state);
		updateArmorEquip(player, state);
		// Item switch detection. Local players compare the selected hotbar slot, so moving to a
		// slot with the same item still counts. Remote players compare item type, and their slot
		// is stored as -1.
		ItemStack heldItem = player.getMainHandItem();
		int selectedSlot = localPlayer
			? player.getInventory().getSelectedSlot() : -1;
		// The first sample only records the held item, so joining does not play a draw clip.
		if (!state.heldItemInitialized) {
			state.lastHeldItem = heldItem.copy();
			state.lastSelectedSlot = selectedSlot;
			state.heldItemInitialized = true;
		} else if ((localPlayer && selectedSlot != state.lastSelectedSlot)
			|| (!localPlayer && !ItemStack.isSameItem(state.lastHeldItem, heldItem))) {
			state.lastHeldItem = heldItem.copy();
			state.lastSelectedSlot = selectedSlot;
			state.itemSwitchTicks = 0;
			state.drawRevision++;
			// Each draw clip has a fallback length for when the clip is missing: trident and spear
			// 15, sword 17 or 22, tool and mace 12, bow 6. Swords pick draw_sword2 with a 20
			// percent chance, and tools pick either clip at even odds.
			int drawFallbackTicks = 0;
			if (isTrident(heldItem) || isSpear(heldItem)) {
				state.drawAnimation = DRAW_TRIDENT;
				drawFallbackTicks = 15;
			} else if (isSword(heldItem)) {
				state.drawAnimation = player.getRandom().nextFloat() < 0.20F
					? DRAW_SWORD_2 : DRAW_SWORD;
				drawFallbackTicks =
					state.drawAnimation.equals(DRAW_SWORD_2) ? 22 : 17;
			} else if (isTool(heldItem) || isMace(heldItem)) {
				state.drawAnimation = player.getRandom().nextBoolean()
					? DRAW_TOOL_2 : DRAW_TOOL;
				drawFallbackTicks = 12;
			} else if (isBow(heldItem)) {
				state.drawAnimation = DRAW_BOW;
				drawFallbackTicks = 6;
			} else {
				state.drawAnimation = null;
			}
			state.drawTicks = state.drawAnimation == null ? 0 :
				animationFadeStartTicks(state.drawAnimation, drawFallbackTicks);
		} else if (!ItemStack.isSameItem(state.lastHeldItem, heldItem))
			state.lastHeldItem = heldItem.copy();

		// itemSwitchTicks counts up to ITEM_SWITCH_TICKS. While it is below, ItemSwitchModifier
		// plays its flick and the action overlay shows neutral.
		if (state.itemSwitchTicks < ITEM_SWITCH_TICKS) state.itemSwitchTicks++;
		updateSmoothedHead(player, state);

		double speed = Math.hypot(motionX, motionZ);
		double playbackMotionSpeed = speed;
		if (!localPlayer) {
			playbackMotionSpeed = Math.max(0.0F, player.walkAnimation.speed()) * 0.25;
		}
		boolean wasMoving = state.direction != MovementDirection.NONE;
		// Hysteresis for remote players: a moving player must drop below 0.0015 to stop, and an
		// idle one must exceed 0.004 to start.
		double movementThreshold = wasMoving ? GROUND_MOVEMENT_STOP_SPEED : GROUND_MOVEMENT_START_SPEED;
		boolean fallFlying = player.isFallFlying();
		// Leaving elytra flight opens a 10-tick window in which touching ground starts the landing
		// clip.
		if (state.wasFallFlying && !fallFlying)
			state.elytraLandingPendingTicks = 10;
		boolean endedElytraFlightOnGround = shouldStartElytraLanding(
			state.elytraLandingPendingTicks, fallFlying,
			player.onGround(), player.isPassenger());
		if (endedElytraFlightOnGround) state.elytraLandingPendingTicks = 0;
		else if (state.elytraLandingPendingTicks > 0)
			state.elytraLandingPendingTicks--;
		state.wasFallFlying = fallFlying;
		tickElytraLanding(player, state, endedElytraFlightOnGround);
		// validBodyState excludes riding, gliding and vanilla swimming outside water. airborne
		// additionally requires being off the ground and not underwater.
		boolean underwater = !player.isPassenger() && !fallFlying && player.isUnderWater();
		WaterMovementState waterState = WaterMovementState.resolve(player);
		boolean waterborne = waterState == WaterMovementState.SWIMMING;
		boolean surfaceAir = waterState == WaterMovementState.SURFACE_AIR;
		boolean validBodyState = !player.isPassenger() && !fallFlying && (!player.isSwimming() || underwater);
		boolean airborne = validBodyState && !underwater && !player.onGround();
		// Local players walk while on ground with a movement key held; remote players walk above
		// the hysteresis threshold.
		boolean groundedMovement = validBodyState && !waterborne && player.onGround()
			&& (localPlayer ? localGroundMovementInput : speed > movementThreshold);
		boolean airborneMovement = airborne && speed > MOVEMENT_STOP_SPEED;
		boolean swimmingMovement = waterborne && speed > MOVEMENT_STOP_SPEED;
		// While delayAirAnimation from GroundAirTransition is true, the ground clip stays in use
		// and the air tilt target is 0. Surface air and creative flight are passed in as one flag.
		boolean delayAirAnimation = state.groundAir.delay(airborne, motionY, surfaceAir || player.getAbilities().flying);
		state.holdingGroundPose = delayAirAnimation;
		double forward = 0.0;
		double side = 0.0;
		double directionForward = 0.0;
		double directionSide = 0.0;
		// Motion is split into forward and side parts relative to the view yaw: forward along
		// (-sin yaw, cos yaw) and side along (cos yaw, sin yaw). At yaw 0, moving along +Z gives
		// forward 1 and side 0.
		if (groundedMovement || airborneMovement || swimmingMovement) {
			float viewYaw = player instanceof LocalPlayer
				? player.getYRot() : player.yHeadRot;
			double radians = Math.toRadians(viewYaw);
			double forwardX = -Math.sin(radians);
			double forwardZ = Math.cos(radians);
			double rightX = Math.cos(radians);
			double rightZ = Math.sin(radians);
			forward = motionX * forwardX + motionZ * forwardZ;
			side = motionX * rightX + motionZ * rightZ;
			directionForward = forward;
			directionSide = side;
		}
		state.previousAirPitch = state.airPitch;
		state.previousAirRoll = state.airRoll;
		state.previousAirTiltWeight = state.airTiltWeight;
		// A run jump needs the option on and the player away from the water surface. It also needs
		// a take-off this tick with upward speed above 0.02 while a run clip plays facing forward.
		boolean startingRunJump = RalteTixClientConfig.runJumpOptimization() && !surfaceAir
			&& !state.wasAirborne && airborne && motionY > 0.020
			&& isRunAnimation(state.animation)
			&& isForwardDirection(state.direction);
		// During a run jump the tilt is gentler: the weight blends at 10 percent instead of 22,
		// and the angles at 16 percent with at most 2 degrees per tick instead of 30 percent and
		// 5.
		boolean runJumpTilt = airborne && !surfaceAir && (state.runJumpTicksRemaining > 0 || startingRunJump);
		float airTiltWeightTarget = airborne && !delayAirAnimation ? 1.0F : 0.0F;
		float airTiltBlend = runJumpTilt ? 0.10F : 0.22F;
		// The tilt weight eases toward 1 while airborne and the air clip is not delayed, and snaps
		// once within 0.005.
		state.airTiltWeight += (airTiltWeightTarget - state.airTiltWeight) * airTiltBlend;
		if (Math.abs(airTiltWeightTarget - state.airTiltWeight) < 0.005F)
			state.airTiltWeight = airTiltWeightTarget;
		float targetAirPitch = 0.0F;
		float targetAirRoll = 0.0F;
		// Tilt size is the angle of motion above horizontal, times the square of horizontal speed
		// over 0.14, capped at 24, with the sign of vertical motion. At horizontal 0.14 and
		// vertical 0.1 the angle is about 35.5 and is capped to 24. At horizontal 0.07 the weight
		// is 0.25, giving about 13.8.
		if (airborne) {
			double horizontal = Math.hypot(forward, side);
			if (horizontal > 0.004) {
				double vertical = motionY;
				float vectorAngle = (float) Math.toDegrees(Math.atan2(
					Math.abs(vertical), horizontal));
				float linearMotionWeight = Mth.clamp(
					(float) (horizontal / 0.14), 0.0F, 1.0F);
				float motionWeight = linearMotionWeight * linearMotionWeight;
				float signedMagnitude;
				// Creative flight with almost no vertical speed uses a fixed cruise pitch of 14
				// degrees times the speed weight.
				if (player.getAbilities().flying && Math.abs(vertical) < 0.010) {
					// Horizontal flight has no useful vertical component,
					// so use a fixed cruise pitch.
					signedMagnitude = 14.0F * motionWeight;
				} else {
					signedMagnitude = Mth.clamp(vectorAngle * motionWeight, 0.0F, MAX_AIR_PITCH_DEGREES)
						* (vertical >= 0.0 ? 1.0F : -1.0F);
				}
				// The size is split by the forward and side shares of horizontal motion into pitch
				// and roll, each clamped to its own limit.
				float directionForwardUnit = (float) (forward / horizontal);
				float directionSideUnit = (float) (side / horizontal);
				targetAirPitch = Mth.clamp(
					directionForwardUnit * signedMagnitude, -MAX_AIR_PITCH_DEGREES, MAX_AIR_PITCH_DEGREES);
				targetAirRoll = Mth.clamp(
					directionSideUnit * signedMagnitude, -MAX_AIR_ROLL_DEGREES, MAX_AIR_ROLL_DEGREES);
			}
		}
		targetAirPitch *= state.airTiltWeight;
		targetAirRoll *= state.airTiltWeight;
		// Each tick closes 30 percent of the gap, at most 5 degrees; from 0 toward 24 the first
		// step is 5, not 7.2.
		state.airPitch = approachLimited(state.airPitch, targetAirPitch,
			runJumpTilt ? 0.16F : 0.30F, runJumpTilt ? 2.0F : 5.0F);
		state.airRoll = approachLimited(state.airRoll, targetAirRoll,
			runJumpTilt ? 0.16F : 0.30F, runJumpTilt ? 2.0F : 5.0F);
		boolean leftGroundThisTick = !state.wasAirborne && airborne;
		// Take-off needs upward speed above 0.02, so walking off a ledge does not count.
		boolean tookOffThisTick =
			leftGroundThisTick && motionY > 0.020;
		// JUMP plays for the first 3 airborne ticks after take-off unless a run jump transition is
		// pending.
		if (tookOffThisTick) state.takeoffTicksRemaining = 3;
		if (RalteTixClientConfig.runJumpOptimization() && !surfaceAir) {
			if (tookOffThisTick && isRunAnimation(state.animation)
				&& isForwardDirection(state.direction)) {
				// Within the configured window the run clip stays on in the air.
				// runJumpTransitionPending makes replaceMovement use the 7-tick blend for the next
				// jump clip.
				int holdTicks = RalteTixClientConfig.runJumpWindowTicks();
				state.runJumpTicksRemaining = holdTicks;
				state.runJumpTransitionPending = true;
				// Starts the leg rebound that MovementPoseBlendModifier draws over
				// RUN_JUMP_LEG_REBOUND_TICKS.
				if (tookOffThisTick) state.runJumpLegReboundTicks = 0;
			}
		} else {
			state.runJumpTicksRemaining = 0;
			state.runJumpTransitionPending = false;
		}
		boolean landedThisTick = state.wasAirborne && !airborne && player.onGround();
		if (landedThisTick) {
			state.runJumpTicksRemaining = 0;
			state.runJumpTransitionPending = false;
			// Landing compression grows with the drop in downward speed between the last airborne
			// tick and now: (loss - 0.06) times 8 pixels. Going from -0.4 to 0 gives (0.4 - 0.06)
			// × 8 = 2.72, and the result is capped at 3.4.
			double verticalLoss = Math.max(0.0, motionY - state.lastAirVerticalVelocity);
			state.landingAmplitude = Mth.clamp((float) ((verticalLoss - 0.06) * 8.0), 0.0F, MAX_LANDING_COMPRESSION_PIXELS);
			state.landingTicks = 0;
		}
		if (airborne) state.lastAirVerticalVelocity = motionY;
		state.wasAirborne = airborne;
		// Local players crouch from the key at once, without waiting for the crouching flag,
		// except while flying, riding, swimming or gliding.
		boolean immediateLocalCrouch = player instanceof LocalPlayer local
			&& local.input.keyPresses.shift() && !local.getAbilities().flying
			&& !local.isPassenger() && !local.isSwimming() && !local.isFallFlying();
		float crouchTarget = player.isCrouching() || immediateLocalCrouch ? 1.0F : 0.0F;
		int crouchTransitionTicks = RalteTixClientConfig.crouchTransitionTicks();
		// With transitions off, every crouch value snaps to the target.
		if (!RalteTixClientConfig.crouchTransition()) {
			state.previousCrouchWeight = crouchTarget;
			state.crouchWeight = crouchTarget;
			state.crouchFrom = crouchTarget;
			state.crouchTarget = crouchTarget;
			state.crouchBlendTicks = crouchTransitionTicks;
		} else {
			state.previousCrouchWeight = state.crouchWeight;
			// A new target restarts the blend from the current weight, so reversing halfway stays
			// continuous.
			if (crouchTarget != state.crouchTarget) {
				state.crouchFrom = state.crouchWeight;
				state.crouchTarget = crouchTarget;
				state.crouchBlendTicks = 0;
			}
			if (state.crouchBlendTicks < crouchTransitionTicks) {
				state.crouchBlendTicks++;
				float progress = (float) state.crouchBlendTicks / crouchTransitionTicks;
				// backEaseOut overshoots, so at 80 percent progress the weight is about 1.035 of
				// the way to the target.
				state.crouchWeight = Mth.lerp(backEaseOut(progress), state.crouchFrom, state.crouchTarget);
			} else state.crouchWeight = state.crouchTarget;
		}

		// Direction is NONE unless some horizontal motion is active, so idle jitter does not pick
		// a walk direction.
		MovementDirection direction = direction8(groundedMovement || airborneMovement || swimmingMovement, directionForward, directionSide);
		// airDown turns on only after AIR_DOWN_DELAY_TICKS ticks in a row below -0.08 and turns
		// off once above -0.045. Rising or leaving the air clears it at once.
		if (!airborne) {
			state.airDown = false;
			state.airDownCandidateTicks = 0;
		} else if (motionY >= 0.0) {
			state.airDown = false;
			state.airDownCandidateTicks = 0;
		} else if (state.airDown) {
			state.airDown = motionY < AIR_DOWN_EXIT_SPEED;
			if (!state.airDown) state.airDownCandidateTicks = 0;
		} else if (motionY < AIR_DOWN_ENTER_SPEED) {
			state.airDownCandidateTicks++;
			if (state.airDownCandidateTicks >= AIR_DOWN_DELAY_TICKS) state.airDown = true;
		} else state.airDownCandidateTicks = 0;
		boolean descending = state.airDown;
		boolean holdRunInAir = airborne && state.runJumpTicksRemaining > 0;
		// Running needs sprinting, no crouching and no item in use.
		boolean canRun = player.isSprinting()
			&& !player.isCrouching() && !player.isUsingItem();
		state.boatRowing = BoatRowingAnimation.isRowing(player);
		// Clip choice is checked in order: vehicle, water, elytra, held ground pose, run-jump
		// hold, airborne, ground. Boats use the rowing clip only while rowing, the happy ghast
		// uses sit, minecarts use their own clip, and any other mount uses ride.
		Identifier wanted;
		if (player.isPassenger()) {
			Entity vehicle = player.getVehicle();
			wanted = vehicle instanceof AbstractBoat
				? (state.boatRowing ? BOAT_ROLL : BOAT_SIT)
				: vehicle instanceof AbstractMinecart ? MINECART_SIT
				: isHappyGhast(vehicle) ? SIT : RIDE;
		}
		else if (waterborne) {
			// In water: float_up when rising faster than 0.015 with no horizontal motion, float
			// when still, the sprint swim when sprinting, otherwise the directional swim clip.
			boolean verticalOnlyUp = speed <= MOVEMENT_STOP_SPEED && motionY > 0.015;
			wanted = verticalOnlyUp ? FLOAT_UP
				: speed <= MOVEMENT_STOP_SPEED ? FLOAT
				: player.isSprinting() ? SWIM_SPRINT
				: swimAnimation(direction);
		}
		else if (fallFlying) wanted = ELEYTRA;
		else if (delayAirAnimation)
			wanted = direction == MovementDirection.NONE ? IDLE :
				(canRun ? selectedRunAnimation() : walkAnimation(direction));
		else if (holdRunInAir) wanted = selectedRunAnimation();
		else if (airborne) {
			boolean noHorizontalMotion = speed <= MOVEMENT_STOP_SPEED;
			// No horizontal motion gives jump_up. A pending run jump goes straight to the
			// directional clip; otherwise JUMP plays during the take-off ticks.
			wanted = noHorizontalMotion ? JUMP_UP
				: state.runJumpTransitionPending ? airborneAnimation(direction, descending)
				: state.takeoffTicksRemaining > 0 ? JUMP
				: airborneAnimation(direction, descending);
		} else
			wanted = direction == MovementDirection.NONE ? IDLE :
				(canRun ? selectedRunAnimation() : walkAnimation(direction));
		// Idle body facing is driven only for the idle clip while no upper-body animation runs, or
		// while an ambient idle, item switch, eating, drinking or draw clip allows it.
		boolean retainIdleFacing = state.ambientIdleActive
			|| preservesIdleFacing(state);
		updateIdleBodyFacing(player, state,
			IDLE.equals(wanted) && (!hasUpperBodyAnimation(player, state)
				|| retainIdleFacing));
		// Attacks and swimming keep the body root straight; otherwise the diagonal's rootYaw
		// applies.
		float wantedRootYaw = ACTIVE.containsKey(player.getId()) || waterborne
			? 0.0F : direction.rootYaw;
		// A new direction or root yaw restarts the 6-tick yaw blend from the current yaw.
		if (direction != state.direction || wantedRootYaw != state.yawTarget) {
			state.direction = direction;
			state.yawFrom = state.yaw;
			state.yawTarget = wantedRootYaw;
			state.yawBlendTicks = 0;
		}

		// Only local players who are not rowing scale playback to speed. Run jumps use the
		// configured playback speed instead.
		float targetPlaybackSpeed = localPlayer && !state.boatRowing
			? (holdRunInAir ? RalteTixClientConfig.runJumpPlaybackSpeed()
				: movementPlaybackSpeed(playbackMotionSpeed,
				wanted == null ? state.animation : wanted)) : 1.0F;
		// With both inertia options off the weight is 0. Otherwise running (with run inertia on)
		// holds the weight for 8 ticks after it stops, and MovementInertia.targetWeight picks the
		// target. The weight rises by 68 percent of the gap per tick, falls by 28 percent, and
		// snaps within 0.01.
		if (!RalteTixClientConfig.runInertia()
			&& !RalteTixClientConfig.walkInertia()) {
			state.previousRunInertiaWeight = 0.0F;
			state.runInertiaWeight = 0.0F;
			state.runInertiaHoldTicks = 0;
		} else {
			state.previousRunInertiaWeight = state.runInertiaWeight;
			boolean running = isRunAnimation(wanted) || player.isSprinting();
			if (RalteTixClientConfig.runInertia() && running)
				state.runInertiaHoldTicks = 8;
			else if (state.runInertiaHoldTicks > 0)
				state.runInertiaHoldTicks--;
			float runInertiaTarget = MovementInertia.targetWeight(
				RalteTixClientConfig.runInertia(),
				RalteTixClientConfig.walkInertia(),
				RalteTixClientConfig.runInertiaStrength(),
				RalteTixClientConfig.walkInertiaStrength(),
				state.runInertiaHoldTicks > 0, isWalkAnimation(wanted),
				waterborne || surfaceAir);
			float response = runInertiaTarget > state.runInertiaWeight
				? 0.68F : 0.28F;
			state.runInertiaWeight += (runInertiaTarget
				- state.runInertiaWeight) * response;
			if (Math.abs(runInertiaTarget - state.runInertiaWeight) < 0.01F) {
				state.runInertiaWeight = runInertiaTarget;
			}
		}
		if (localPlayer && !state.boatRowing) {
			// Playback speed closes 35 percent of the gap each tick, so from 1 toward 2 it reads
			// 1.35 after one tick.
			state.playbackSpeed += (targetPlaybackSpeed - state.playbackSpeed) * 0.35F;
		} else
			state.playbackSpeed = 1.0F;
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) {
			// The first time the layer exists, idle starts on it at once.
			if (!state.controllerInitialized) {
				controller.triggerAnimation(IDLE, 0.0F);
				state.controllerInitialized = true;
				state.animation = IDLE;
			}
			// On a clip change the speed modifier is rebuilt after replaceMovement. The phase is
			// carried over only within the same family, so switching from walk to run keeps the
			// step cycle.
			if (!Objects.equals(wanted, state.animation)) {
				controller.unpause();
				boolean synchronizePhase = sameAnimationFamily(state.animation, wanted);
				float normalizedPhase = normalizedMovementPhase(controller, synchronizePhase);
				if (state.speedModifier != null)
					controller.removeModifierIf(modifier -> modifier == state.speedModifier);
				replaceMovement(controller, wanted, normalizedPhase);
				state.speedModifier = new SpeedModifier(state.playbackSpeed);
				controller.addModifierLast(state.speedModifier);
				state.animation = wanted;
			} else if (state.speedModifier != null)
				state.speedModifier.speed = state.playbackSpeed;
		}

		// Minecart riders always override the body yaw. Others override unless riding, or when the
		// water state uses vanilla body yaw for the current sprint state. When the target flips,
		// the weight eases over 6 ticks.
		boolean minecartPassenger = player.getVehicle() instanceof AbstractMinecart;
		updateMinecartFacing(player, state, minecartPassenger);
		float bodyOverrideTarget = minecartPassenger ? 1.0F :
			!player.isPassenger() && !waterState.usesVanillaBodyYaw(player.isSprinting()) ? 1.0F : 0.0F;
		if (bodyOverrideTarget != state.bodyOverrideTarget) {
			state.bodyOverrideFrom = state.bodyOverrideWeight;
			state.bodyOverrideTarget = bodyOverrideTarget;
			state.bodyOverrideBlendTicks = 0;
		}
		state.previousBodyOverrideWeight = state.bodyOverrideWeight;
		if (state.bodyOverrideBlendTicks < 6) {
			state.bodyOverrideBlendTicks++;
			float progress = state.bodyOverrideBlendTicks / 6.0F;
			state.bodyOverrideWeight = Mth.lerp(sineEase(progress),
				state.bodyOverrideFrom, state.bodyOverrideTarget);
		} else state.bodyOverrideWeight = state.bodyOverrideTarget;
		// Relative head yaw is solved after the override weight changes, because
		// effectiveRendererBodyYaw reads that weight.
		updateStableRelativeHeadYaw(player, state);
		state.previousYaw = state.yaw;
		if (state.yawBlendTicks < 6) {
			state.yawBlendTicks++;
			float progress = state.yawBlendTicks / 6.0F;
			// The yaw blend follows the shortest arc, so from 170 to -170 it passes through 180,
			// not 0.
			state.yaw = Mth.wrapDegrees(state.yawFrom + Mth.wrapDegrees(state.yawTarget - state.yawFrom) * sineEase(progress));
		} else state.yaw = state.yawTarget;
		// Advances the pose blend, landing, take-off and run-jump counters; take-off and run-jump
		// windows are cleared on the ground.
		if (state.poseBlendTicks < state.poseBlendDurationTicks) state.poseBlendTicks++;
		if (state.landingTicks < LANDING_EFFECT_TICKS) state.landingTicks++;
		if (airborne && state.takeoffTicksRemaining > 0) state.takeoffTicksRemaining--;
		if (!airborne) state.takeoffTicksRemaining = 0;
		if (airborne && state.runJumpTicksRemaining > 0)
			state.runJumpTicksRemaining--;
		if (!airborne) state.runJumpTicksRemaining = 0;
		// The rebound counter runs from 0 to 5, then rests at -1 until the next run jump.
		if (state.runJumpLegReboundTicks >= 0
			&& ++state.runJumpLegReboundTicks > RUN_JUMP_LEG_REBOUND_TICKS)
			state.runJumpLegReboundTicks = -1;
	}

	/**
	 * Updates item overlays and chooses the action overlay clip. Crossbow and torch layers go
	 * first, because their holding flags block the ambient idle. Bow and trident releases are
	 * detected from the end of item use, and throws from the start of a swing. The wanted clip
	 * follows a fixed priority, and repeated gestures replay through revision counters.
	 */
	private static void tickActionOverlay(AbstractClientPlayer player) {
		MovementState state = stateFor(player);
		tickCrossbowHold(player, state);
		tickTorchOverlay(player, state);
		boolean usingTrident = player.isUsingItem() && isTrident(player.getUseItem());
		boolean usingSpear = player.isUsingItem() && isSpear(player.getUseItem());
		boolean usingBow = player.isUsingItem() && player.getUseItem().getUseAnimation() == ItemUseAnimation.BOW;
		// A bow use that ends after at least 3 charge ticks plays the release clip for its full
		// length plus 2 ticks (16 if the clip is missing).
		if (usingBow) {
			if (!state.wasUsingBow) state.bowChargeTicks = 0;
			state.bowChargeTicks++;
			state.bowUseHand = player.getUsedItemHand();
		} else {
			if (state.wasUsingBow && state.bowChargeTicks >= 3) {
				state.bowReleaseTicks = animationDurationTicks(BOW_RELEASE, 14) + 2;
				state.actionHand = state.bowUseHand;
			}
			state.bowChargeTicks = 0;
		}
		state.wasUsingBow = usingBow;
		// A trident charged for at least 10 ticks plays the throw clip on release and cancels any
		// pending generic throw.
		if (usingTrident) {
			if (!state.wasUsingTrident) state.tridentChargeTicks = 0;
			state.tridentChargeTicks++;
			state.tridentUseHand = player.getUsedItemHand();
		} else {
			if (state.wasUsingTrident && state.tridentChargeTicks >= 10) {
				state.tridentThrowTicks = animationFadeStartTicks(TRIDENT_THROW, 7);
				state.actionHand = state.tridentUseHand;
				state.throwTicks = 0;
			}
			state.tridentChargeTicks = 0;
		}
		state.wasUsingTrident = usingTrident;

		// Only the first tick of a swing with a non-trident projectile item in the main hand
		// starts a throw.
		boolean swingStarted = player.swinging && !state.wasSwinging;
		state.wasSwinging = player.swinging;
		if (swingStarted
				&& !isTrident(player.getMainHandItem())
				&& player.getMainHandItem().getItem() instanceof ProjectileItem) {
			state.throwTicks = animationFadeStartTicks(THROW, 4);
			state.throwRevision++;
			state.actionHand = player.swingingArm;
		}

		Identifier wanted = null;
		boolean synchronizeRun = false;
		// Local players mine while the game reports destroying, or for 12 ticks after a block
		// breaks. Remote players mine only through the gesture counter.
		boolean mining = player instanceof LocalPlayer
				? (Minecraft.getInstance().gameMode != null && Minecraft.getInstance().gameMode.isDestroying())
						|| state.blockBrokenGestureTicks > 0
				: state.mineGestureTicks > 0;
		// Priority: item use, bow release, trident throw, crossbow shot, fishing cast, fishing
		// wait, armor wear, drop, mining, throw, place, draw, item-switch neutral, then the sprint
		// item overlays. The first match wins.
		if (player.isUsingItem()) {
			state.actionHand = player.getUsedItemHand();
			ItemUseAnimation use = player.getUseItem().getUseAnimation();
			// Spear is tested before trident and the use animations, and it has a separate clip
			// during elytra flight. Use animations not listed here leave wanted null.
			if (usingSpear) {
				wanted = player.isFallFlying() ? SPEAR_ELEYTRA : SPEAR;
			} else if (usingTrident) {
				wanted = TRIDENT_HOLD;
			} else if (use == ItemUseAnimation.BOW) {
				wanted = BOW;
			}
			else if (use == ItemUseAnimation.CROSSBOW) {
				wanted = CROSS_BOW;
			}
			else if (use == ItemUseAnimation.BLOCK) {
				wanted = SHIELD;
			}
			else if (use == ItemUseAnimation.EAT) {
				wanted = EAT;
			}
			else if (use == ItemUseAnimation.DRINK) {
				wanted = DRINK;
			}
			else if (use == ItemUseAnimation.SPYGLASS) {
				wanted = SCOPE;
			}
			else if (use == ItemUseAnimation.TOOT_HORN) {
				wanted = HORN;
			}
		} else if (state.bowReleaseTicks > 0) {
			state.actionHand = state.bowUseHand;
			wanted = BOW_RELEASE;
		} else if (state.tridentThrowTicks > 0) {
			state.actionHand = state.tridentUseHand;
			wanted = TRIDENT_THROW;
		} else if (state.crossbowShootTicks > 0) {
			state.actionHand = state.crossbowShootHand;
			wanted = CROSSBOW_SHOOT;
		} else if (state.fishingTicks > 0) {
			wanted = state.fishingPull ? FISHING_PULL : FISHING_USE;
		} else if (player.fishing != null) {
			state.actionHand = InteractionHand.MAIN_HAND;
			wanted = FISHING_STAY;
		} else if (state.wearTicks > 0) {
			wanted = WEAR;
		} else if (state.dropTicks > 0) {
			wanted = DROP;
		} else if (mining) {
			state.actionHand = InteractionHand.MAIN_HAND;
			wanted = isTool(player.getMainHandItem()) ? MINE : HAND_MINE;
		} else if (state.throwTicks > 0) {
			wanted = THROW;
		} else if (state.placeTicks > 0) {
			wanted = PLACE;
		} else if (state.drawTicks > 0) {
			state.actionHand = InteractionHand.MAIN_HAND;
			wanted = state.drawAnimation;
		} else if (state.itemSwitchTicks < ITEM_SWITCH_TICKS) {
				wanted = NEUTRAL;
		} else if (useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem())) {
			if (isSwordOrTool(player.getMainHandItem()) || isSpear(player.getMainHandItem())) {
				state.actionHand = InteractionHand.MAIN_HAND;
				wanted = SPRINT_TOOLS;
				synchronizeRun = true;
			} else {
				InteractionHand crossbowHand = heldCrossbowHand(player);
				if (crossbowHand != null) {
					state.actionHand = crossbowHand;
					wanted = SPRINT_CROSSBOW;
					synchronizeRun = true;
				}
			}
		}

		// Unlike the walk test, this also counts the jump and sneak keys.
		boolean movementInput = player instanceof LocalPlayer local
				&& (local.input.keyPresses.forward() || local.input.keyPresses.backward()
						|| local.input.keyPresses.left() || local.input.keyPresses.right()
						|| local.input.keyPresses.jump() || local.input.keyPresses.shift());
		// Ambient idle is possible only when nothing else is wanted and the player stands still on
		// the ground: squared horizontal speed below 6.4e-5, that is, below 0.008 blocks per tick.
		boolean ambientEligible = wanted == null && !ACTIVE.containsKey(player.getId()) && !state.crossbowHolding
				&& !state.torchHolding
				&& !player.swinging && player.onGround() && !player.isPassenger() && !player.isUsingItem()
				&& player.getDeltaMovement().horizontalDistanceSqr() < 6.4E-5D
				&& !movementInput;
		// Any disturbance marks a running ambient idle for interruption, which stops the layer
		// instead of fading, and draws a new random delay.
		if (!ambientEligible) {
			if (state.ambientIdleActive) state.interruptAmbientIdle = true;
			state.ambientIdleActive = false;
			state.ambientIdleTicks = randomAmbientDelay(player);
		} else if (state.ambientIdleActive) {
			wanted = state.ambientIdleAnimation;
			// A non-looping idle ends when its remaining count reaches the fade-out length, so the
			// fade starts that many ticks before the count would run out. The hand idle counts 43
			// ticks and the sword and tool idle 100; the item idle loops.
			if (!state.ambientIdleLoop && --state.ambientIdleRemaining <= actionFadeOutTicks(8)) {
				state.ambientIdleActive = false;
				state.ambientIdleEnding = true;
				state.ambientIdleTicks = randomAmbientDelay(player);
				wanted = null;
			}
		} else if (--state.ambientIdleTicks <= 0) {
			ItemStack held = player.getMainHandItem();
			state.ambientIdleAnimation = held.isEmpty() ? IDLE_HAND : isSwordOrTool(held) ? IDLE_SWORD_TOOLS : IDLE_ITEM;
			state.ambientIdleLoop = IDLE_ITEM.equals(state.ambientIdleAnimation);
			state.ambientIdleRemaining = IDLE_HAND.equals(state.ambientIdleAnimation) ? 43 : 100;
			state.ambientIdleActive = true;
			state.ambientIdleEnding = false;
			wanted = state.ambientIdleAnimation;
		}
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ACTION_CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) {
			// A revision ahead of its applied value replays the same clip from the start, such as
			// a second place while place is still showing.
			boolean retriggerPlace = PLACE.equals(wanted) && state.appliedPlaceRevision != state.placeRevision;
			boolean retriggerMine = (MINE.equals(wanted) || HAND_MINE.equals(wanted))
					&& state.appliedMineRevision != state.mineRevision;
			boolean retriggerThrow = THROW.equals(wanted) && state.appliedThrowRevision != state.throwRevision;
			boolean retriggerWear = WEAR.equals(wanted) && state.appliedWearRevision != state.wearRevision;
			boolean retriggerDrop = DROP.equals(wanted) && state.appliedDropRevision != state.dropRevision;
			if (!Objects.equals(wanted, state.actionAnimation) || retriggerPlace || retriggerMine
					|| retriggerThrow || retriggerWear || retriggerDrop) {
				controller.unpause();
				controller.removeModifierIf(modifier -> modifier instanceof SpeedModifier);
				state.actionSpeed = null;
				if (wanted == null) {
					// With nothing wanted, the previous clip fades to neutral and actionFadeTicks
					// counts down until the layer is stopped; an interrupted ambient idle stops at
					// once.
					if (state.actionAnimation != null) {
						state.fadingActionAnimation = state.actionAnimation;
						if (state.interruptAmbientIdle) {
							controller.stop();
							state.actionFadeTicks = 0;
						} else {
							boolean leavingMining = MINE.equals(state.actionAnimation) || HAND_MINE.equals(state.actionAnimation);
							boolean leavingBowRelease = BOW_RELEASE.equals(state.actionAnimation);
							boolean leavingItemRun = SPRINT_TOOLS.equals(state.actionAnimation)
									|| SPRINT_CROSSBOW.equals(state.actionAnimation);
							// Fade-out lengths: 8 for an ending ambient idle, 6 after bow release,
							// 5 after mining, otherwise 3, each plus the configured extra. Sprint
							// overlays always use 12.
							int fadeTicks = actionFadeOutTicks(state.ambientIdleEnding ? 8 : leavingBowRelease ? 6 : leavingMining ? 5 : 3);
							if (leavingItemRun) fadeTicks = 12;
							controller.replaceAnimationWithFade(
									AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING),
									NEUTRAL);
							state.actionFadeTicks = fadeTicks;
						}
					}
				} else {
					state.fadingActionAnimation = null;
					state.actionFadeTicks = 0;
					float startTick = 0.0F;
					// A sprint overlay starts at the run's phase times its own length; phase 0.25
					// on a 16 tick clip starts at tick 4.
					if (synchronizeRun) {
						IAnimation movement = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
						if (movement instanceof PlayerAnimationController movementController) {
							float phase = normalizedMovementPhase(movementController, true);
							Animation target = PlayerAnimResources.getAnimation(wanted);
							if (phase >= 0.0F && target != null) {
								startTick = phase * target.length();
							}
						}
					}
					if (synchronizeRun) {
						if (state.interruptAmbientIdle) controller.stop();
						replaceItemRunOverlay(controller, wanted, startTick);
					} else if (state.interruptAmbientIdle) {
						controller.triggerAnimation(wanted, 0.0F);
					} else {
						// Other clips fade in over 2 ticks, or 3 for bow release, plus the
						// configured extra.
						int fadeTicks = actionFadeInTicks(BOW_RELEASE.equals(wanted) ? 3 : 2);
						controller.replaceAnimationWithFade(
								AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING),
								wanted);
					}
					// Sprint overlays follow the movement playback speed through their own speed
					// modifier.
					if (synchronizeRun) {
						state.actionSpeed = new SpeedModifier(state.playbackSpeed);
						controller.addModifierLast(state.actionSpeed);
					}
				}
				state.actionAnimation = wanted;
				state.interruptAmbientIdle = false;
				state.ambientIdleEnding = false;
				if (PLACE.equals(wanted)) state.appliedPlaceRevision = state.placeRevision;
				if (MINE.equals(wanted) || HAND_MINE.equals(wanted)) {
					state.appliedMineRevision = state.mineRevision;
				}
				if (THROW.equals(wanted)) state.appliedThrowRevision = state.throwRevision;
				if (WEAR.equals(wanted)) state.appliedWearRevision = state.wearRevision;
				if (DROP.equals(wanted)) state.appliedDropRevision = state.dropRevision;
			} else if (synchronizeRun && state.actionSpeed != null) {
				state.actionSpeed.speed = state.playbackSpeed;
			}
			// Stops the layer on the tick the fade-out window ends.
			if (state.actionAnimation == null && state.actionFadeTicks > 0 && --state.actionFadeTicks == 0) {
				controller.stop();
				state.fadingActionAnimation = null;
			}
		}
		// Gesture timers count down after the clip is chosen, so a timer set to N keeps its clip
		// for N ticks.
		if (state.throwTicks > 0) state.throwTicks--;
		if (state.bowReleaseTicks > 0) state.bowReleaseTicks--;
		if (state.tridentThrowTicks > 0) state.tridentThrowTicks--;
		if (state.placeTicks > 0) state.placeTicks--;
		if (state.mineGestureTicks > 0) state.mineGestureTicks--;
		if (state.blockBrokenGestureTicks > 0) state.blockBrokenGestureTicks--;
		if (state.drawTicks > 0) state.drawTicks--;
		if (state.crossbowShootTicks > 0) state.crossbowShootTicks--;
		if (state.fishingTicks > 0) state.fishingTicks--;
		if (state.wearTicks > 0) state.wearTicks--;
		if (state.dropTicks > 0) state.dropTicks--;
		updateHeadOwnership(player, state);
		state.previousAimHeadTilt = state.aimHeadTilt;
		// Head tilt eases toward 1 by 25 percent per tick while the bow clip or its release plays,
		// or a charged crossbow is held.
		float tiltTarget = BOW.equals(state.actionAnimation)
				|| BOW_RELEASE.equals(state.actionAnimation)
				|| state.crossbowHolding ? 1.0F : 0.0F;
		state.aimHeadTilt += (tiltTarget - state.aimHeadTilt) * 0.25F;
	}

	/**
	 * Head view weight drops to 0 while a clip animates the head itself: smash attacks, eating,
	 * drinking, elytra, elytra landing, sprint swimming and ambient idles. It moves 35 percent per
	 * tick and snaps within 0.01.
	 */
	private static void updateHeadOwnership(AbstractClientPlayer player, MovementState state) {
		state.previousHeadViewWeight = state.headViewWeight;
		ActiveAttack attack = ACTIVE.get(player.getId());
		boolean authored = attack != null && ("smash".equals(attack.playbackAnimation.getPath())
						|| "axe_smash".equals(attack.playbackAnimation.getPath()))
				|| EAT.equals(state.actionAnimation) || DRINK.equals(state.actionAnimation)
				|| ELEYTRA.equals(state.animation) || state.elytraLandingTicksRemaining > 0
				|| SWIM_SPRINT.equals(state.animation) || state.ambientIdleActive;
		float target = authored ? 0.0F : 1.0F;
		state.headViewWeight += (target - state.headViewWeight) * 0.35F;
		if (Math.abs(target - state.headViewWeight) < 0.01F) state.headViewWeight = target;
	}

	private static boolean isSword(ItemStack stack) {
		return AnimationRuleSet.matches("sword", stack);
	}

	private static boolean isBow(ItemStack stack) {
		return AnimationRuleSet.matches("bow", stack);
	}

	private static boolean isTrident(ItemStack stack) {
		return stack != null && AnimationRuleSet.matches("trident", stack);
	}

	private static boolean isMace(ItemStack stack) {
		return stack != null && AnimationRuleSet.matches("mace", stack);
	}

	/**
	 * Spears are recognized by item id: namespace minecraft and a path ending in _spear.
	 */
	private static boolean isSpear(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return false;
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
	}

	/**
	 * Detects armor being put on. After the first call, a slot whose item changed to a non-empty
	 * stack starts the wear clip and the 8-tick scale pulse. Removing armor only updates the
	 * record.
	 */
	private static void updateArmorEquip(AbstractClientPlayer player, MovementState state) {
		EquipmentSlot[] slots = {
				EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
		};
		boolean equipped = false;
		for (int i = 0; i < slots.length; i++) {
			Item current = player.getItemBySlot(slots[i]).getItem();
			if (state.armorItems[i] != current) {
				if (state.armorInitialized && !player.getItemBySlot(slots[i]).isEmpty()) equipped = true;
				state.armorItems[i] = current;
			}
		}
		state.armorInitialized = true;
		if (equipped) {
			state.armorEquipTicks = 0;
			state.wearTicks = animationFadeStartTicks(WEAR, 4);
			state.wearRevision++;
		} else if (state.armorEquipTicks < 8) {
			state.armorEquipTicks++;
		}
	}

	/**
	 * Scale for the armor pulse: 1 + sin(2πp)(1 - p) × 0.085 over 8 ticks. p = 0.25 gives about
	 * 1.064 and p = 0.75 about 0.979.
	 */
	public static float armorEquipScale(AbstractClientPlayer player, float partialTick) {
		if (!playerAnimationsEnabled(player)) return 1.0F;
		MovementState state = MOVEMENT.get(player.getId());
		if (state == null || state.armorEquipTicks >= 8) return 1.0F;
		float progress = Mth.clamp((state.armorEquipTicks - 1.0F + partialTick) / 8.0F, 0.0F, 1.0F);
		return 1.0F + ((float) Math.sin(progress * Math.PI * 2.0) * (1.0F - progress) * 0.085F);
	}

	private static boolean isTool(ItemStack stack) {
		return AnimationRuleSet.matches("tool", stack);
	}

	private static boolean isSwordOrTool(ItemStack stack) {
		return AnimationRuleSet.matches("sprint_overlay", stack);
	}

	/**
	 * The main hand is returned when both hands hold a crossbow; heldTorchHand below works the
	 * same way.
	 */
	private static InteractionHand heldCrossbowHand(AbstractClientPlayer player) {
		if (AnimationRuleSet.matches("crossbow", player.getMainHandItem())) return InteractionHand.MAIN_HAND;
		if (AnimationRuleSet.matches("crossbow", player.getOffhandItem())) return InteractionHand.OFF_HAND;
		return null;
	}

	private static InteractionHand heldTorchHand(AbstractClientPlayer player) {
		if (AnimationRuleSet.matches("torch", player.getMainHandItem())) return InteractionHand.MAIN_HAND;
		if (AnimationRuleSet.matches("torch", player.getOffhandItem())) return InteractionHand.OFF_HAND;
		return null;
	}

	/**
	 * Ticks until a clip's fade-out should start: its length rounded up, minus the 3-tick fade-out
	 * and its extra, at least 1. A 20.3 tick clip with no extra gives 21 - 3 = 18. A missing,
	 * non-finite or empty clip gives fallback.
	 */
	private static int animationFadeStartTicks(Identifier animation, int fallback) {
		Animation clip = PlayerAnimResources.getAnimation(animation);
		if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0.0F) return fallback;
		return Math.max(1, (int) Math.ceil(clip.length()) - actionFadeOutTicks(3));
	}

	/**
	 * Clip length rounded up, at least 1, or fallback when the clip is missing or empty.
	 */
	private static int animationDurationTicks(Identifier animation, int fallback) {
		Animation clip = PlayerAnimResources.getAnimation(animation);
		if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0.0F) return fallback;
		return Math.max(1, (int) Math.ceil(clip.length()));
	}

	/**
	 * True while the landing window is open and the player has stopped gliding, stands on ground
	 * and is not riding.
	 */
	static boolean shouldStartElytraLanding(int pendingTicks, boolean fallFlying,
			boolean onGround, boolean passenger) {
		return pendingTicks > 0 && !fallFlying && onGround && !passenger;
	}

	/**
	 * Plays the landing clip for its length (29 ticks if missing) and fades it to neutral over its
	 * last 4 ticks; the layer stops once the count reaches 0. Turning the option off stops a
	 * running landing.
	 */
	private static void tickElytraLanding(AbstractClientPlayer player, MovementState state, boolean landedThisTick) {
		var layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ELYTRA_LANDING_CONTROLLER);
		if (!(layer instanceof PlayerAnimationController controller)) return;

		if (!RalteTixClientConfig.elytraLandingAnimation()) {
			if (state.elytraLandingTicksRemaining > 0) controller.stop();
			state.elytraLandingTicksRemaining = 0;
			state.elytraLandingFadeStarted = false;
			return;
		}

		if (landedThisTick) {
			controller.unpause();
			// Old fade modifiers are removed so the landing starts at full weight.
			controller.removeModifierIf(m -> m instanceof AbstractFadeModifier);
			controller.triggerAnimation(ELYTRA_LANDING, 0.0F);
			state.elytraLandingTicksRemaining = animationDurationTicks(ELYTRA_LANDING, 29);
			state.elytraLandingFadeStarted = false;
			return;
		}

		if (state.elytraLandingTicksRemaining <= 0) {
			if (state.elytraLandingFadeStarted) controller.stop();
			state.elytraLandingFadeStarted = false;
			return;
		}

		state.elytraLandingTicksRemaining--;

		if (!state.elytraLandingFadeStarted && state.elytraLandingTicksRemaining <= 4) {
			controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(4, TRANSITION_EASING), NEUTRAL);
			state.elytraLandingFadeStarted = true;
		}
	}

	/**
	 * A shot is a hand that held a charged crossbow last tick and now holds an uncharged one; the
	 * first call only records the charge state. The hold clip plays while a charged crossbow is
	 * held, no item is in use, and the player is neither sprinting with a crossbow nor rowing.
	 */
	private static void tickCrossbowHold(AbstractClientPlayer player, MovementState state) {
		boolean mainCrossbow = AnimationRuleSet.matches("crossbow", player.getMainHandItem());
		boolean offCrossbow = AnimationRuleSet.matches("crossbow", player.getOffhandItem());
		boolean mainCharged = AnimationRuleSet.matches("crossbow_hold", player.getMainHandItem());
		boolean offCharged = AnimationRuleSet.matches("crossbow_hold", player.getOffhandItem());
		// A crossbow that was charged last tick and no longer is has just been fired.
		if (state.crossbowChargeInitialized) {
			if (state.mainCrossbowCharged && mainCrossbow && !mainCharged) {
				state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
				state.crossbowShootHand = InteractionHand.MAIN_HAND;
			} else if (state.offCrossbowCharged && offCrossbow && !offCharged) {
				state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
				state.crossbowShootHand = InteractionHand.OFF_HAND;
			}
		}
		state.mainCrossbowCharged = mainCharged;
		state.offCrossbowCharged = offCharged;
		state.crossbowChargeInitialized = true;

		InteractionHand hand = null;
		if (mainCharged) {
			hand = InteractionHand.MAIN_HAND;
		} else if (offCharged) {
			hand = InteractionHand.OFF_HAND;
		}
		boolean sprintingWithCrossbow = useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem())
			&& (mainCrossbow || offCrossbow);
		boolean wanted = hand != null && !player.isUsingItem() && !sprintingWithCrossbow && !state.boatRowing;
		state.crossbowHolding = wanted;
		if (hand != null) {
			state.crossbowHoldHand = hand;
		}

		var layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CROSSBOW_HOLD_CONTROLLER);
		// The layer changes only when the wanted state flips. Both fades use 4 ticks plus the
		// configured extra.
		if (!(layer instanceof PlayerAnimationController controller) || wanted == state.crossbowHoldPlaying) return;
		controller.unpause();
		if (wanted) {
			controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(actionFadeInTicks(4), TRANSITION_EASING), CROSSBOW_HOLD);
		} else {
			controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(actionFadeOutTicks(4), TRANSITION_EASING), NEUTRAL);
		}
		state.crossbowHoldPlaying = wanted;
	}

	/**
	 * Chooses between the torch hold clip and the torch run overlay. Sprinting with a torch turns
	 * hold off and plays the run clip, using the left variant when the torch is in the physical
	 * left arm.
	 */
	private static void tickTorchOverlay(AbstractClientPlayer player, MovementState state) {
		InteractionHand hand = heldTorchHand(player);
		boolean sprintingWithTorch = useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem()) && hand != null;
		boolean leftArm = hand != null && physicalArm(player, hand) == HumanoidArm.LEFT;
		boolean holdWanted = hand != null && !player.isUsingItem() && !sprintingWithTorch && !state.boatRowing;
		Identifier runWanted = sprintingWithTorch ? (leftArm ? SPRINT_TORCH_LEFT : SPRINT_TORCH) : null;
		state.torchHolding = holdWanted || runWanted != null;
		if (hand != null) {
			state.torchHand = hand;
		}

		var holdLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_HOLD_CONTROLLER);
		if (holdLayer instanceof PlayerAnimationController holdController && holdWanted != state.torchHoldPlaying) {
			holdController.unpause();
			holdController.replaceAnimationWithFade(
				AbstractFadeModifier.standardFadeIn(holdWanted ? actionFadeInTicks(4) : actionFadeOutTicks(4), TRANSITION_EASING),
				holdWanted ? TORCH_HOLD : NEUTRAL
			);
			state.torchHoldPlaying = holdWanted;
		}

		var runLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_RUN_CONTROLLER);
		if (!(runLayer instanceof PlayerAnimationController runController)) return;
		// Turning the run overlay off fades to neutral over 12 ticks. Turning it on starts it in
		// phase with the movement clip and adds a speed modifier that follows the movement
		// playback speed.
		if (!Objects.equals(runWanted, state.torchRunAnimation)) {
			runController.unpause();
			runController.removeModifierIf(m -> m instanceof SpeedModifier);
			state.torchRunSpeed = null;
			if (runWanted == null) {
				replaceItemRunOverlay(runController, NEUTRAL, 0.0F);
			} else {
				// Start the run overlay in step with the current movement animation.
				float startTick = 0.0F;
				var movementLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
				if (movementLayer instanceof PlayerAnimationController movementController) {
					float phase = normalizedMovementPhase(movementController, true);
					Animation torchAnimation = PlayerAnimResources.getAnimation(runWanted);
					if (phase >= 0.0F && torchAnimation != null) {
						startTick = phase * torchAnimation.length();
					}
				}
				replaceItemRunOverlay(runController, runWanted, startTick);
				state.torchRunSpeed = new SpeedModifier(state.playbackSpeed);
				runController.addModifierLast(state.torchRunSpeed);
			}
			state.torchRunAnimation = runWanted;
		} else if (runWanted != null && state.torchRunSpeed != null) {
			state.torchRunSpeed.speed = state.playbackSpeed;
		}
	}

	/**
	 * Item run overlays apply only while a run clip plays, the player sprints and no item is in
	 * use.
	 */
	static boolean useItemRunOverlay(Identifier movement, boolean sprinting, boolean usingItem) {
		return isRunAnimation(movement) && sprinting && !usingItem;
	}

	/**
	 * Fades over 12 ticks, then on the phase-aware controller moves the new clip's start to
	 * startTick.
	 */
	private static void replaceItemRunOverlay(PlayerAnimationController controller, Identifier animation, float startTick) {
		controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(12, TRANSITION_EASING), animation);
		if (controller instanceof PhaseAwarePlayerAnimationController phaseController) {
			phaseController.startAt(startTick);
		}
	}

	private static HumanoidArm physicalArm(AbstractClientPlayer player, InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
	}

	/**
	 * Cosine ease from 0 to 1: 0.25 gives about 0.146 and 0.5 gives 0.5.
	 */
	private static float sineEase(float progress) {
		return 0.5F - 0.5F * (float) Math.cos(Math.PI * progress);
	}

	/**
	 * Ease-out with an overshoot of 1.35. It maps 0 to 0 and 1 to 1, while 0.8 gives about 1.035,
	 * so the crouch briefly passes its target.
	 */
	private static float backEaseOut(float progress) {
		float t = Mth.clamp(progress, 0.0F, 1.0F) - 1.0F;
		float overshoot = 1.35F;
		return 1.0F + (overshoot + 1.0F) * t * t * t + overshoot * t * t;
	}

	/**
	 * Moves a share of the remaining gap, clamped to maximumStep per call.
	 */
	private static float approachLimited(float current, float target, float smoothing, float maximumStep) {
		return current + Mth.clamp((target - current) * smoothing, -maximumStep, maximumStep);
	}

	/**
	 * Angle version: the gap is wrapped to ±180 first, so from 170 toward -170 the step goes up
	 * through 180.
	 */
	private static float approachAngleLimited(float current, float target, float smoothing, float maximumStep) {
		float delta = Mth.wrapDegrees(target - current);
		return Mth.wrapDegrees(current + Mth.clamp(delta * smoothing, -maximumStep, maximumStep));
	}

	/**
	 * Spring-driven lean against acceleration. Acceleration is projected onto the body axes and
	 * scaled by -16, so gaining 0.05 blocks per tick forward gives -0.8; a sudden key release adds
	 * 8 times the previous velocity. Horizontal impulses are clamped to ±2.1 (±3 on a sudden stop)
	 * and vertical ones to ±1.6.
	 */
	private static void updateMotionInertia(AbstractClientPlayer player, MovementState state, double motionX,
			double motionY, double motionZ, double accelerationX, double accelerationY, double accelerationZ,
			boolean suddenInputStop) {
		state.previousInertiaForward = state.inertiaForward;
		state.previousInertiaSide = state.inertiaSide;
		state.previousInertiaVertical = state.inertiaVertical;
		state.previousStretch = state.stretch;

		// Project the acceleration onto the body's forward and right axes.
		double yaw = Math.toRadians(player.yBodyRot);
		double forwardX = -Math.sin(yaw);
		double forwardZ = Math.cos(yaw);
		double rightX = Math.cos(yaw);
		double rightZ = Math.sin(yaw);
		float forwardImpulse = (float) -(accelerationX * forwardX + accelerationZ * forwardZ) * 16.0F;
		float sideImpulse = (float) -(accelerationX * rightX + accelerationZ * rightZ) * 16.0F;
		if (suddenInputStop) {
			double previousMotionX = motionX - accelerationX;
			double previousMotionZ = motionZ - accelerationZ;
			forwardImpulse += (float) (previousMotionX * forwardX + previousMotionZ * forwardZ) * 8.0F;
			sideImpulse += (float) (previousMotionX * rightX + previousMotionZ * rightZ) * 8.0F;
		}
		float horizontalImpulseLimit = suddenInputStop ? 3.0F : 2.1F;
		forwardImpulse = Mth.clamp(forwardImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
		sideImpulse = Mth.clamp(sideImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
		float verticalImpulse = Mth.clamp((float) -accelerationY * 9.0F, -1.6F, 1.6F);

		// MovementInertia.springVelocity advances each axis, and the results are clamped to ±2.4
		// horizontally and ±1.6 vertically.
		state.inertiaForwardVelocity = MovementInertia.springVelocity(state.inertiaForward,
			state.inertiaForwardVelocity, forwardImpulse, 0.24F, 0.72F, MovementInertia.MAX_HORIZONTAL_STEP);
		state.inertiaSideVelocity = MovementInertia.springVelocity(state.inertiaSide, state.inertiaSideVelocity,
			sideImpulse, 0.24F, 0.72F, MovementInertia.MAX_HORIZONTAL_STEP);
		state.inertiaVerticalVelocity = MovementInertia.springVelocity(state.inertiaVertical,
			state.inertiaVerticalVelocity, verticalImpulse, 0.24F, 0.72F, MovementInertia.MAX_VERTICAL_STEP);
		state.inertiaForward = Mth.clamp(state.inertiaForward + state.inertiaForwardVelocity, -2.4F, 2.4F);
		state.inertiaSide = Mth.clamp(state.inertiaSide + state.inertiaSideVelocity, -2.4F, 2.4F);
		state.inertiaVertical = Mth.clamp(state.inertiaVertical + state.inertiaVerticalVelocity, -1.6F, 1.6F);

		// Limbs trail the body inertia by one tick.
		state.previousLimbInertiaForward = state.limbInertiaForward;
		state.previousLimbInertiaSide = state.limbInertiaSide;
		state.previousLimbInertiaVertical = state.limbInertiaVertical;
		// Limbs chase last tick's body value by 34 percent per tick, trailing the root.
		state.limbInertiaForward += (state.previousInertiaForward - state.limbInertiaForward) * 0.34F;
		state.limbInertiaSide += (state.previousInertiaSide - state.limbInertiaSide) * 0.34F;
		state.limbInertiaVertical += (state.previousInertiaVertical - state.limbInertiaVertical) * 0.34F;

		// The stretch target rises linearly from 0 at 0.22 blocks per tick to 1 at 1.17, and the
		// spring may overshoot to -0.08 or 1.08.
		float speed = (float) Math.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);
		float targetStretch = Mth.clamp((speed - 0.22F) / 0.95F, 0.0F, 1.0F);
		state.stretchVelocity = springVelocity(state.stretch, state.stretchVelocity, targetStretch);
		state.stretch = Mth.clamp(state.stretch + state.stretchVelocity, -0.08F, 1.08F);
	}

	/**
	 * Damped spring: 24 percent of the gap is added to the velocity, which then keeps 68 percent.
	 */
	private static float springVelocity(float value, float velocity, float target) {
		return (velocity + (target - value) * 0.24F) * 0.68F;
	}

	/**
	 * Leash pull from the leashed entity with the highest tension. Tension is 0 up to 3.5 blocks,
	 * 0.5 at 5.75 and 1 from 8. Its unit direction times tension is split onto the body axes, then
	 * each axis springs with gain 0.2 and damping 0.7 and is clamped to ±1.
	 */
	private static void updateLeashPull(AbstractClientPlayer player, MovementState state) {
		state.previousLeashForward = state.leashForward;
		state.previousLeashSide = state.leashSide;
		float targetForward = 0.0F;
		float targetSide = 0.0F;

		// Find the leashed entity pulling hardest on the player.
		Vec3 strongest = null;
		double strongestTension = 0.0;
		ClientLevel level = (ClientLevel) player.level();
		for (Entity entity : level.entitiesForRendering()) {
			if (entity instanceof Leashable leashable && leashable.getLeashHolder() == player) {
				Vec3 delta = entity.position().subtract(player.position());
				double distance = delta.horizontalDistance();
				double tension = Mth.clamp((distance - 3.5) / 4.5, 0.0, 1.0);
				// On equal tension the first entity found stays; the distance check avoids a
				// division by zero.
				if (tension > strongestTension && distance > 0.0001) {
					strongestTension = tension;
					strongest = delta.scale(1.0 / distance);
				}
			}
		}
		if (strongest != null) {
			double yaw = Math.toRadians(player.yBodyRot);
			double forwardX = -Math.sin(yaw);
			double forwardZ = Math.cos(yaw);
			double rightX = Math.cos(yaw);
			double rightZ = Math.sin(yaw);
			targetForward = (float) ((strongest.x * forwardX + strongest.z * forwardZ) * strongestTension);
			targetSide = (float) ((strongest.x * rightX + strongest.z * rightZ) * strongestTension);
		}
		state.leashForwardVelocity = (state.leashForwardVelocity + (targetForward - state.leashForward) * 0.2F) * 0.7F;
		state.leashSideVelocity = (state.leashSideVelocity + (targetSide - state.leashSide) * 0.2F) * 0.7F;
		state.leashForward = Mth.clamp(state.leashForward + state.leashForwardVelocity, -1.0F, 1.0F);
		state.leashSide = Mth.clamp(state.leashSide + state.leashSideVelocity, -1.0F, 1.0F);
	}

	/**
	 * Render-time lean toward the leash pull. It shifts and tilts the pose stack, then rotates
	 * body, arms and legs by small fixed multiples; pulls below 0.002 are skipped.
	 */
	public static void applyLeashPull(AbstractClientPlayer player, PoseStack poses, ModelPart body, ModelPart leftArm,
			ModelPart rightArm, ModelPart leftLeg, ModelPart rightLeg, float partialTick) {
		MovementState state = MOVEMENT.get(player.getId());
		if (state == null) return;
		float forward = Mth.lerp(partialTick, state.previousLeashForward, state.leashForward);
		float side = Mth.lerp(partialTick, state.previousLeashSide, state.leashSide);
		float amount = (float) Math.hypot(forward, side);
		if (amount < 0.002F) return;

		poses.translate(-side * 0.025F, 0.0F, forward * 0.018F);
		poses.mulPose(Axis.XP.rotationDegrees(-forward * 3.5F));
		poses.mulPose(Axis.ZP.rotationDegrees(side * 4.0F));
		body.xRot -= (float) Math.toRadians(forward * 2.0F);
		body.zRot += (float) Math.toRadians(side * 2.4F);
		leftArm.xRot += (float) Math.toRadians(forward * 3.0F);
		rightArm.xRot += (float) Math.toRadians(forward * 4.0F);
		leftArm.zRot -= (float) Math.toRadians(side * 3.2F);
		rightArm.zRot -= (float) Math.toRadians(side * 4.1F);
		leftLeg.xRot += (float) Math.toRadians(forward * 1.8F);
		rightLeg.xRot += (float) Math.toRadians(forward * 2.5F);
		leftLeg.zRot -= (float) Math.toRadians(side * 1.5F);
		rightLeg.zRot -= (float) Math.toRadians(side * 2.1F);
	}

	/**
	 * Teleport squash takes precedence while it runs. Otherwise the interpolated stretch is scaled
	 * by the configured strength and applied as a squeeze: stretch 1 gives 0.915 width and 1.16
	 * height.
	 */
	public static void applyMotionStretch(AbstractClientPlayer player, PoseStack poses, float partialTick) {
		MovementState state = MOVEMENT.get(player.getId());
		if (state == null) return;
		if (state.teleportTicks > 0) {
			EntityTeleportAnimation.applySquash(poses, state.teleportTicks, partialTick);
			return;
		}
		if (!RalteTixClientConfig.motionStretch()) return;
		float stretch = Math.max(0.0F, Mth.lerp(partialTick, state.previousStretch, state.stretch))
			* RalteTixClientConfig.motionStretchStrength();
		if (stretch < 0.002F) return;
		float thin = 1.0F - stretch * 0.085F;
		float tall = 1.0F + stretch * 0.16F;
		poses.scale(thin, tall, thin);
	}

	/**
	 * Root part of the inertia, scaled by the inertia weight. A forward value of 1 moves the pose
	 * 0.052 blocks along Z and pitches it by -8.5 degrees.
	 */
	public static void applyMotionInertiaRoot(AbstractClientPlayer player, PoseStack poses, float partialTick) {
		MovementState state = MOVEMENT.get(player.getId());
		if (state == null || !(RalteTixClientConfig.runInertia() || RalteTixClientConfig.walkInertia())) return;
		float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
		if (runWeight < 0.002F) return;
		float forward = Mth.lerp(partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
		float side = Mth.lerp(partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
		float vertical = Mth.lerp(partialTick, state.previousInertiaVertical, state.inertiaVertical) * runWeight;
		poses.translate(-side * 0.038F, vertical * 0.016F, forward * 0.052F);
		poses.mulPose(Axis.XP.rotationDegrees(-forward * 8.5F));
		poses.mulPose(Axis.ZP.rotationDegrees(side * 7.0F));
	}

	/**
	 * Exponential smoothing of the view, closing about 22 percent of the gap per tick in idle and
	 * 39 percent otherwise. A first sample, or a raw yaw jump over 180 degrees, snaps instead and
	 * resets the dependent head solvers.
	 */
	private static void updateSmoothedHead(AbstractClientPlayer player, MovementState movement) {
		float rawYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
		float rawPitch = player.getXRot();
		// A jump of more than half a turn means the raw yaw wrapped; snap instead of smoothing.
		boolean wrapped = movement.rawViewYawInitialized && Math.abs(rawYaw - movement.lastRawViewYaw) > 180.0F;
		movement.lastRawViewYaw = rawYaw;
		movement.rawViewYawInitialized = true;
		if (movement.smoothedHeadInitialized && !wrapped) {
			movement.previousSmoothedViewYaw = movement.smoothedViewYaw;
			movement.previousSmoothedViewPitch = movement.smoothedViewPitch;
			float blend = IDLE.equals(movement.animation) ? IDLE_HEAD_ROTATION_FOLLOW : HEAD_ROTATION_FOLLOW;
			movement.smoothedViewYaw = Mth.wrapDegrees(movement.smoothedViewYaw + Mth.wrapDegrees(rawYaw - movement.smoothedViewYaw) * blend);
			movement.smoothedViewPitch += (rawPitch - movement.smoothedViewPitch) * blend;
		} else {
			movement.smoothedViewYaw = rawYaw;
			movement.previousSmoothedViewYaw = rawYaw;
			movement.smoothedViewPitch = rawPitch;
			movement.previousSmoothedViewPitch = rawPitch;
			movement.smoothedHeadInitialized = true;
			movement.relativeHeadYawInitialized = false;
			movement.headRotationInitialized = false;
		}
	}

	/**
	 * Head yaw relative to the rendered body, limited to ±85. Past that limit the head pins to the
	 * side of the raw value, except that a head already at 70 or more on the other side stays
	 * there, so turning past the back does not swing it across.
	 */
	private static void updateStableRelativeHeadYaw(AbstractClientPlayer player, MovementState movement) {
		movement.previousRelativeHeadYaw = movement.relativeHeadYaw;
		float bodyYaw = effectiveRendererBodyYaw(player, 1.0F);
		float raw = Mth.wrapDegrees(movement.smoothedViewYaw - bodyYaw);
		if (!movement.relativeHeadYawInitialized) {
			movement.relativeHeadYaw = Mth.clamp(raw, -85.0F, 85.0F);
			movement.previousRelativeHeadYaw = movement.relativeHeadYaw;
			movement.relativeHeadYawInitialized = true;
		} else {
			if (Math.abs(raw) <= 85.0F) {
				movement.relativeHeadYaw = raw;
			} else if (Math.abs(movement.relativeHeadYaw) >= 70.0F && Math.signum(raw) != Math.signum(movement.relativeHeadYaw)) {
				// Keep the head on its current side instead of flipping across the back.
				movement.relativeHeadYaw = Math.copySign(85.0F, movement.relativeHeadYaw);
			} else {
				movement.relativeHeadYaw = Math.copySign(85.0F, raw);
			}

		}
	}

	private static boolean hasUpperBodyAnimation(AbstractClientPlayer player, MovementState movement) {
		return ACTIVE.containsKey(player.getId()) || movement.crossbowHolding || movement.actionAnimation != null && !NEUTRAL.equals(movement.actionAnimation);
	}

	/**
	 * Random delay in ticks between the configured seconds, inclusive: 10 to 20 seconds gives 200
	 * to 400 ticks. A maximum below the minimum is raised to it.
	 */
	private static int randomAmbientDelay(AbstractClientPlayer player) {
		int minimum = RalteTixClientConfig.idleMinimumSeconds() * 20;
		int maximum = Math.max(minimum, RalteTixClientConfig.idleMaximumSeconds() * 20);
		return minimum + (maximum == minimum ? 0 : player.getRandom().nextInt(maximum - minimum + 1));
	}

	/**
	 * Minecart riders face whichever direction along the track is closer to the view. The first
	 * tick snaps; later ticks turn 24 percent of the gap, at most 5 degrees.
	 */
	private static void updateMinecartFacing(AbstractClientPlayer player, MovementState movement, boolean inMinecart) {
		movement.previousMinecartBodyYaw = movement.minecartBodyYaw;
		if (!inMinecart) {
			movement.minecartFacingInitialized = false;
		} else {
			float track = VehiclePlacementAnimation.minecartTrackYaw((AbstractMinecart)player.getVehicle());
			float opposite = Mth.wrapDegrees(track + 180.0F);
			float view = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
			// Face whichever rail direction is closer to the view direction.
			float desired = Math.abs(Mth.wrapDegrees(view - track)) <= Math.abs(Mth.wrapDegrees(view - opposite)) ? track : opposite;
			if (!movement.minecartFacingInitialized) {
				movement.minecartBodyYaw = desired;
				movement.previousMinecartBodyYaw = desired;
				movement.minecartFacingInitialized = true;
			} else {
				movement.minecartBodyYaw = approachAngleLimited(movement.minecartBodyYaw, desired, 0.24F, 5.0F);
			}

		}
	}

	/**
	 * Idle body and leg yaw. Outside idle mode both follow the view almost at once, with steps of
	 * up to 75 and 70 degrees. In idle mode the body turns only when the head is more than 55
	 * degrees off. With view 70, body 0 and nothing retained, the target is 15; 35 percent would
	 * be 5.25, capped at 4.5 degrees.
	 */
	private static void updateIdleBodyFacing(AbstractClientPlayer player, MovementState movement, boolean idleMode) {
		float desired;
		if (idleMode) {
			desired = movement.smoothedHeadInitialized ? movement.smoothedViewYaw : (player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot);
		} else {
			desired = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
		}

		if (!movement.idleFacingInitialized) {
			movement.idleBodyYaw = player.yBodyRot;
			movement.previousIdleBodyYaw = movement.idleBodyYaw;
			movement.idleLegYaw = player.yBodyRot;
			movement.previousIdleLegYaw = movement.idleLegYaw;
			movement.idleFacingInitialized = true;
		} else {
			movement.previousIdleBodyYaw = movement.idleBodyYaw;
			movement.previousIdleLegYaw = movement.idleLegYaw;
			movement.previousIdleStep = movement.idleStep;
			movement.previousIdleStepPhase = movement.idleStepPhase;
			movement.previousIdleStepDirection = movement.idleStepDirection;
		}

		// During an ambient idle the body keeps its yaw and only the step decays.
		if (movement.ambientIdleActive) {
			movement.idleStep *= 0.45F;
		} else if (!idleMode) {
			movement.idleBodyYaw = approachAngleLimited(movement.idleBodyYaw, desired, 1.0F, 75.0F);
			movement.idleLegYaw = approachAngleLimited(movement.idleLegYaw, movement.idleBodyYaw, 1.0F, 70.0F);
			movement.idleStep *= 0.45F;
		} else {
			// The body only turns once the head is more than 55 degrees away, and the legs trail the body by up to 12.
			float headDelta = Mth.wrapDegrees(desired - movement.idleBodyYaw);
			headDelta = Mth.wrapDegrees(headDelta - (float)Math.toDegrees((double)movement.idleRetainedBodyYaw));
			if (Math.abs(headDelta) > 55.0F) {
				float targetBodyYaw = desired - (float)Math.toDegrees((double)movement.idleRetainedBodyYaw) - Math.copySign(55.0F, headDelta);
				movement.idleBodyYaw = approachAngleLimited(movement.idleBodyYaw, targetBodyYaw, 0.35F, 4.5F);
			}

			float bodyLegDelta = Mth.wrapDegrees(movement.idleBodyYaw - movement.idleLegYaw);
			if (Math.abs(bodyLegDelta) > 12.0F) {
				float targetLegYaw = movement.idleBodyYaw - Math.copySign(12.0F, bodyLegDelta);
				movement.idleLegYaw = approachAngleLimited(movement.idleLegYaw, targetLegYaw, 0.22F, 3.5F);
			}

			// Turning faster than 0.05 degrees per tick drives the turn step. Its phase advances
			// by 0.34 plus 5.5 percent of the turn speed, its strength approaches the turn speed
			// over 3.5, and its direction takes the turn's sign. Otherwise the step decays by 28
			// percent per tick.
			float turnVelocity = Math.abs(Mth.wrapDegrees(movement.idleBodyYaw - movement.previousIdleBodyYaw));
			if (turnVelocity > 0.05F) {
				movement.idleStepPhase += (double)(0.34F + turnVelocity * 0.055F);
				movement.idleStep += (Math.min(1.0F, turnVelocity / 3.5F) - movement.idleStep) * 0.45F;
				movement.idleStepDirection = Math.signum(Mth.wrapDegrees(movement.idleBodyYaw - movement.previousIdleBodyYaw));
			} else {
				movement.idleStep *= 0.72F;
			}

		}
	}

	/**
	 * These count as upper-body animations, yet they still let idle facing run.
	 */
	private static boolean preservesIdleFacing(MovementState movement) {
		return movement.itemSwitchTicks < ITEM_SWITCH_TICKS || EAT.equals(movement.actionAnimation) || DRINK.equals(movement.actionAnimation) || isDrawAnimation(movement.actionAnimation);
	}

	private static boolean isDrawAnimation(Identifier animation) {
		return DRAW_SWORD.equals(animation) || DRAW_SWORD_2.equals(animation) || DRAW_TOOL.equals(animation) || DRAW_TOOL_2.equals(animation) || DRAW_BOW.equals(animation) || DRAW_TRIDENT.equals(animation);
	}

	public static boolean isAmbientIdleActive(AbstractClientPlayer player) {
		MovementState movement = MOVEMENT.get(player.getId());
		return movement != null && movement.ambientIdleActive;
	}

	/**
	 * True when ParCoolCompat reports an active animation, or any active layer has a priority
	 * above combat. A manager lookup that throws IllegalArgumentException counts as none.
	 */
	public static boolean hasHigherPriorityAnimation(AbstractClientPlayer player) {
		if (ParCoolCompat.isAnimationActive(player)) {
			return true;
		} else {
			try {
				Iterator iterator = PlayerAnimationAccess.getPlayerAnimManager(player).getLayers().iterator();

				// Any active layer with a priority above -9000 takes precedence.
				while(iterator.hasNext()) {
					Pair<Integer, IAnimation> layer = (Pair)iterator.next();
					if (layer.left() > COMBAT_PRIORITY && layer.right().isActive()) {
						return true;
					}
				}

				return false;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
	}

	/**
	 * With forward 0.1 and side 0.1, atan2 is 45 degrees, octant 1, FRONT_LEFT. Forward -0.1 with
	 * side 0 gives 180 degrees, octant 4, BACK. Negative octants are shifted by 8, so -1 becomes
	 * 7, FRONT_RIGHT.
	 */
	private static MovementDirection direction8(boolean horizontal, double forward, double side) {
		if (horizontal && !(Math.hypot(forward, side) < 0.0015)) {
			// Round the movement angle to the nearest of eight 45-degree sectors.
			int octant = (int)Math.round(Math.atan2(side, forward) / 0.7853981633974483);
			if (octant < 0) {
				octant += 8;
			}

			MovementDirection direction;
			switch (octant & 7) {
				case 0 -> direction = RalteTixAnimations.MovementDirection.FORWARD;
				case 1 -> direction = RalteTixAnimations.MovementDirection.FRONT_LEFT;
				case 2 -> direction = RalteTixAnimations.MovementDirection.LEFT;
				case 3 -> direction = RalteTixAnimations.MovementDirection.BACK_LEFT;
				case 4 -> direction = RalteTixAnimations.MovementDirection.BACK;
				case 5 -> direction = RalteTixAnimations.MovementDirection.BACK_RIGHT;
				case 6 -> direction = RalteTixAnimations.MovementDirection.RIGHT;
				default -> direction = RalteTixAnimations.MovementDirection.FRONT_RIGHT;
			}

			return direction;
		} else {
			return RalteTixAnimations.MovementDirection.NONE;
		}
	}

	/**
	 * Diagonals use the front or back clips, and descending picks the _down variants.
	 */
	private static Identifier airborneAnimation(MovementDirection direction, boolean descending) {
		Identifier identifier;
		switch (direction) {
			case NONE -> identifier = descending ? JUMP_DOWN : JUMP_UP;
			case FORWARD, FRONT_LEFT, FRONT_RIGHT -> identifier = descending ? JUMP_FRONT_DOWN : JUMP_FRONT;
			case LEFT -> identifier = descending ? JUMP_LEFT_DOWN : JUMP_LEFT;
			case BACK, BACK_LEFT, BACK_RIGHT -> identifier = descending ? JUMP_BACK_DOWN : JUMP_BACK;
			case RIGHT -> identifier = descending ? JUMP_RIGHT_DOWN : JUMP_RIGHT;
			default -> throw new MatchException((String)null, (Throwable)null);
		}

		return identifier;
	}

	private static boolean isForwardDirection(MovementDirection direction) {
		return direction == RalteTixAnimations.MovementDirection.FORWARD || direction == RalteTixAnimations.MovementDirection.FRONT_LEFT || direction == RalteTixAnimations.MovementDirection.FRONT_RIGHT;
	}

	/**
	 * Run clip chosen by the configured run style.
	 */
	private static Identifier selectedRunAnimation() {
		return RalteTixClientConfig.runStyle() == RalteTixClientConfig.RunStyle.STYLE_2 ? RUN_2 : RUN;
	}

	private static boolean isRunAnimation(Identifier animation) {
		return RUN.equals(animation) || RUN_2.equals(animation);
	}

	private static boolean isWalkAnimation(Identifier animation) {
		return WALK.equals(animation) || WALK_BACK.equals(animation) || WALK_LEFT.equals(animation) || WALK_RIGHT.equals(animation);
	}

	private static Identifier swimAnimation(MovementDirection direction) {
		Identifier identifier;
		switch (direction) {
			case NONE -> identifier = FLOAT;
			case FORWARD, FRONT_LEFT, FRONT_RIGHT -> identifier = SWIM_FORWARD;
			case LEFT -> identifier = SWIM_LEFT;
			case BACK, BACK_LEFT, BACK_RIGHT -> identifier = SWIM_BACK;
			case RIGHT -> identifier = SWIM_RIGHT;
			default -> throw new MatchException((String)null, (Throwable)null);
		}

		return identifier;
	}

	private static Identifier walkAnimation(MovementDirection direction) {
		return switch (direction) {
			case NONE -> null;
			case FORWARD, FRONT_LEFT, FRONT_RIGHT -> WALK;
			case LEFT -> WALK_LEFT;
			case BACK, BACK_LEFT, BACK_RIGHT -> WALK_BACK;
			case RIGHT -> WALK_RIGHT;
		};
	}

	/**
	 * Walk and run share the ground family, jump_front and jump_front_down the air family, and any
	 * two swim clips the swim family. Idle, null, or a swim clip paired with a non-swim clip never
	 * match.
	 */
	private static boolean sameAnimationFamily(Identifier first, Identifier second) {
		if (first != null && second != null && !IDLE.equals(first) && !IDLE.equals(second)) {
			boolean firstAir = isAirAnimation(first);
			boolean secondAir = isAirAnimation(second);
			boolean firstSwim = isSwimAnimation(first);
			boolean secondSwim = isSwimAnimation(second);
			if (!firstSwim && !secondSwim) {
				return firstAir == secondAir;
			} else {
				return firstSwim && secondSwim;
			}
		} else {
			return false;
		}
	}

	/**
	 * JUMP, or any id whose path starts with jump_, counts as an air clip.
	 */
	private static boolean isAirAnimation(Identifier animation) {
		return JUMP.equals(animation) || animation != null && animation.getPath().startsWith("jump_");
	}

	private static boolean isSwimAnimation(Identifier animation) {
		return FLOAT.equals(animation) || FLOAT_UP.equals(animation) || SWIM_SPRINT.equals(animation) || SWIM_FORWARD.equals(animation) || SWIM_BACK.equals(animation) || SWIM_LEFT.equals(animation) || SWIM_RIGHT.equals(animation);
	}

	/**
	 * Current position in the clip, from 0 up to 1, or -1 when the phase should not carry over.
	 * The double modulo keeps negative ticks positive: -5 on a 20 tick clip gives 15, phase 0.75.
	 */
	private static float normalizedMovementPhase(PlayerAnimationController controller, boolean sameFamily) {
		if (!sameFamily) {
			return -1.0F;
		} else {
			Animation animation = controller.getCurrentAnimationInstance();
			if (animation != null && !(animation.length() <= 0.0F)) {
				float length = animation.length();
				float ticks = controller.getAnimationTicks();
				float wrapped = (ticks % length + length) % length;
				return wrapped / length;
			} else {
				return -1.0F;
			}
		}
	}

	/**
	 * Swaps the movement clip. The pose on screen is captured first so MovementPoseBlendModifier
	 * can blend from it. Blend length is 15 for swimming, 7 for a pending run jump, 8 from air to
	 * ground, 2 from ground to air, 4 into idle and otherwise 6, plus 1 when leaving a run, so run
	 * to idle takes 5 ticks. A null key plays neutral, and a missing clip is only logged.
	 */
	private static void replaceMovement(PlayerAnimationController controller, Identifier key, float startProgress) {
		Identifier safeKey = key == null ? NEUTRAL : key;
		Animation animation = PlayerAnimResources.getAnimation(safeKey);
		if (animation == null) {
			RalteTix.LOGGER.warn("PAL movement animation {} was not found", safeKey);
		} else {
			int transitionDuration;
			MovementState movement;
			boolean currentAir;
			boolean nextAir;
			boolean swimTransition;
			boolean fastRunJumpTransition;
			MovementPoseBlendModifier blend = movementBlend(controller);
			if (blend != null) {
				blend.captureDisplayedPose(IDLE.equals(safeKey));
			}

			movement = blend == null ? null : MOVEMENT.get(blend.player.getId());
			if (movement != null) {
				currentAir = isAirAnimation(movement.animation);
				nextAir = isAirAnimation(safeKey);
				swimTransition = isSwimAnimation(movement.animation) || isSwimAnimation(safeKey);
				fastRunJumpTransition = isRunAnimation(movement.animation) && nextAir && movement.runJumpTransitionPending;
				transitionDuration = swimTransition ? 15 : (fastRunJumpTransition ? 7 : (currentAir && !nextAir ? 8 : (!currentAir && nextAir ? 2 : (IDLE.equals(safeKey) ? 4 : 6))));
				if (isRunAnimation(movement.animation) && !isRunAnimation(safeKey)) {
					++transitionDuration;
				}

				movement.poseBlendDurationTicks = transitionDuration;
				movement.poseBlendTicks = 0;
				if (fastRunJumpTransition) {
					movement.runJumpTransitionPending = false;
				}
			}

			// Fade modifiers are removed so only the pose blend smooths the switch.
			controller.removeModifierIf((modifier) -> {
				return modifier instanceof AbstractFadeModifier;
			});
			// The start tick carries the phase over: 0.25 of a 20 tick clip starts at tick 5.
			float startTick = startProgress >= 0.0F && animation.length() > 0.0F ? startProgress * animation.length() : 0.0F;
			controller.triggerAnimation(safeKey, startTick);
		}
	}

	/**
	 * First MovementPoseBlendModifier on the controller, or null; attackChainBlend below does the
	 * same for AttackChainBlendModifier.
	 */
	private static MovementPoseBlendModifier movementBlend(PlayerAnimationController controller) {
		Iterator iterator = controller.getModifiers().iterator();

		AbstractModifier modifier;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			modifier = (AbstractModifier)iterator.next();
		} while(!(modifier instanceof MovementPoseBlendModifier));

		return (MovementPoseBlendModifier)modifier;
	}

	private static AttackChainBlendModifier attackChainBlend(PlayerAnimationController controller) {
		Iterator iterator = controller.getModifiers().iterator();

		AbstractModifier modifier;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			modifier = (AbstractModifier)iterator.next();
		} while(!(modifier instanceof AttackChainBlendModifier));

		return (AttackChainBlendModifier)modifier;
	}

	/**
	 * Playback speed is horizontal speed over the clip's normal speed. Ratios from 0.88 to 1.12
	 * play at 1, and others are clamped to 0.35 to 2.5. Walking at 0.06 gives 0.5, and 0.35 gives
	 * 2.92, clamped to 2.5. Idle and air clips always play at 1.
	 */
	private static float movementPlaybackSpeed(double horizontalSpeed, Identifier animation) {
		if (animation != null && !IDLE.equals(animation) && !isAirAnimation(animation)) {
			float normal = isRunAnimation(animation) ? NORMAL_RUN_SPEED : NORMAL_WALK_SPEED;
			float ratio = (float)horizontalSpeed / normal;
			if (ratio >= 0.88F && ratio <= 1.12F) {
				return 1.0F;
			} else {
				return Mth.clamp(ratio, 0.35F, 2.5F);
			}
		} else {
			return 1.0F;
		}
	}

	/**
	 * Root yaw in degrees, interpolated between ticks. It is 0 in the inventory preview or when a
	 * held item masks the full body.
	 */
	public static float movementRootYaw(AbstractClientPlayer player, float partialTick) {
		if (!isInventoryPlayerPreview() && heldItemMask(player) != RalteTixAnimations.AnimationMask.FULL) {
			MovementState movement = MOVEMENT.get(player.getId());
			return movement == null ? 0.0F : Mth.lerp(partialTick, movement.previousYaw, movement.yaw);
		} else {
			return 0.0F;
		}
	}

	/**
	 * The player inventory and creative inventory screens show the player preview.
	 */
	public static boolean isInventoryPlayerPreview() {
		Screen screen = Minecraft.getInstance().gui.screen();
		return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
	}

	/**
	 * NONE leaves all layers active. HEAD_AND_HANDS masks the head, arms and item. FULL masks
	 * every bone and also turns off root yaw, landing drop and body yaw override.
	 */
	private static enum AnimationMask {
		NONE,
		HEAD_AND_HANDS,
		FULL;
	}

	/**
	 * Animations run unless an emote, a seated pose or a ParCoolCompat animation is active. Remote
	 * players also need animateOtherPlayers. The emote flag is read from this tick's state when
	 * one exists.
	 */
	public static boolean playerAnimationsEnabled(AbstractClientPlayer player) {
		var state = MOVEMENT.get(player.getId());
		boolean emotePlaying = state != null ? state.emotePlaying : EmotecraftCompat.isPlayingEmote(player);
		return !emotePlaying
				&& !TakeASeatCompat.isSitting(player)
				&& !ParCoolCompat.isAnimationActive(player)
				&& (player instanceof LocalPlayer || RalteTixClientConfig.animateOtherPlayers());
	}

	/**
	 * The first call starts at the final weight without fading; later calls step with
	 * parCoolBlendWeightStep.
	 */
	private static void tickParCoolBlend(AbstractClientPlayer player, MovementState state) {
		boolean active = ParCoolCompat.isAnimationActive(player);
		if (!state.parCoolBlendInitialized) {
			state.parCoolBlendWeight = active ? 0.0F : 1.0F;
			state.previousParCoolBlendWeight = state.parCoolBlendWeight;
			state.parCoolBlendInitialized = true;
			return;
		}

		state.previousParCoolBlendWeight = state.parCoolBlendWeight;
		state.parCoolBlendWeight = parCoolBlendWeightStep(state.parCoolBlendWeight, active);
	}

	/**
	 * Steps toward 0 in 8 ticks (1/8 each) while active, and back to 1 in 6 ticks (1/6 each).
	 */
	static float parCoolBlendWeightStep(float current, boolean parCoolActive) {
		float target = parCoolActive ? 0.0F : 1.0F;
		float step = 1.0F / (parCoolActive ? 8 : 6);
		if (current < target) {
			return Math.min(target, current + step);
		}
		if (current > target) {
			return Math.max(target, current - step);
		}
		return target;
	}

	/**
	 * Returns 0 outright for emotes, seats and disallowed remote players. Otherwise it returns the
	 * eased, interpolated blend weight at the partial tick stored by prepareRenderFrame.
	 */
	private static float playerAnimationLayerWeight(AbstractClientPlayer player) {
		var state = MOVEMENT.get(player.getId());
		boolean emotePlaying = state != null ? state.emotePlaying : EmotecraftCompat.isPlayingEmote(player);
		if (emotePlaying
				|| TakeASeatCompat.isSitting(player)
				|| !(player instanceof LocalPlayer) && !RalteTixClientConfig.animateOtherPlayers()) {
			return 0.0F;
		}
		if (state != null && state.parCoolBlendInitialized) {
			float weight = Mth.lerp(state.renderPartialTick, state.previousParCoolBlendWeight, state.parCoolBlendWeight);
			return sineEase(Mth.clamp(weight, 0.0F, 1.0F));
		}
		return ParCoolCompat.isAnimationActive(player) ? 0.0F : 1.0F;
	}

	/**
	 * Stores the partial tick for the modifiers, which have no other access to it; call it before
	 * the frame's animation is sampled.
	 */
	public static void prepareRenderFrame(AbstractClientPlayer player, float partialTick) {
		var state = MOVEMENT.get(player.getId());
		if (state != null) {
			state.renderPartialTick = partialTick;
		}
	}

	/**
	 * Body drop in pixels after landing: amplitude times sin(π·p) over 10 ticks, peaking halfway.
	 * With amplitude 2 and p = 0.5, the drop is 2 pixels.
	 */
	public static float landingCompressionPixels(AbstractClientPlayer player, float partialTick) {
		if (heldItemMask(player) == AnimationMask.FULL)
			return 0.0F;
		var state = MOVEMENT.get(player.getId());
		if (state == null || state.landingAmplitude <= 0.0F || state.landingTicks >= LANDING_EFFECT_TICKS) {
			return 0.0F;
		}
		float progress = Mth.clamp((state.landingTicks - 1.0F + partialTick) / 10.0F, 0.0F, 1.0F);
		return state.landingAmplitude * (float) Math.sin(Math.PI * progress);
	}

	/**
	 * A running attack always overrides body rotation unless the held item masks the full body.
	 */
	public static boolean overridesVanillaBodyRotation(AbstractClientPlayer player) {
		if (heldItemMask(player) == AnimationMask.FULL)
			return false;
		var movement = MOVEMENT.get(player.getId());
		return ACTIVE.containsKey(player.getId())
			|| movement != null && movement.bodyOverrideWeight > 0.001F;
	}

	/**
	 * An attack forces 1; otherwise the eased override weight is interpolated and clamped.
	 */
	public static float bodyRotationOverrideWeight(AbstractClientPlayer player, float partialTick) {
		if (heldItemMask(player) == AnimationMask.FULL)
			return 0.0F;
		if (ACTIVE.containsKey(player.getId())) {
			return 1.0F;
		}
		var movement = MOVEMENT.get(player.getId());
		if (movement == null) {
			return 0.0F;
		}
		return Mth.clamp(
			Mth.lerp(partialTick, movement.previousBodyOverrideWeight, movement.bodyOverrideWeight),
			0.0F,
			1.0F
		);
	}

	public static float vanillaWalkPoseWeight(AbstractClientPlayer player, float partialTick) {
		return 1.0F - bodyRotationOverrideWeight(player, partialTick);
	}

	/**
	 * Local players use their entity yaw and remote players their head yaw, both interpolated.
	 */
	public static float viewYaw(AbstractClientPlayer player, float partialTick) {
		return player instanceof LocalPlayer ? Mth.rotLerp(partialTick, player.yRotO, player.getYRot()) :
			Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
	}

	// Head yaw relative to the rendered body yaw, using the smoothed view when available.
	public static float viewFacingHeadYaw(AbstractClientPlayer player, float partialTick) {
		MovementState state = MOVEMENT.get(player.getId());
		// Prefers the relative yaw solved on the tick. Otherwise the yaw is derived from the
		// smoothed or raw view and clamped to ±85.
		if (state != null && state.relativeHeadYawInitialized)
			return Mth.lerp(partialTick, state.previousRelativeHeadYaw, state.relativeHeadYaw);
		float delayedViewYaw = state != null && state.smoothedHeadInitialized
			? state.previousSmoothedViewYaw + Mth.wrapDegrees(state.smoothedViewYaw - state.previousSmoothedViewYaw) * partialTick
			: viewYaw(player, partialTick);
		return Mth.clamp(Mth.wrapDegrees(delayedViewYaw - effectiveRendererBodyYaw(player, partialTick)), -85.0F, 85.0F);
	}

	public static float viewFacingHeadPitch(AbstractClientPlayer player, float partialTick) {
		MovementState state = MOVEMENT.get(player.getId());
		// Smoothed pitch when available, else the raw interpolated pitch.
		return state != null && state.smoothedHeadInitialized
			? Mth.lerp(partialTick, state.previousSmoothedViewPitch, state.smoothedViewPitch)
			: Mth.lerp(partialTick, player.xRotO, player.getXRot());
	}

	// Blends the vanilla body yaw toward the minecart, idle-leg or view yaw by the override weight.
	public static float effectiveRendererBodyYaw(AbstractClientPlayer player, float partialTick) {
		float vanillaBodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
		if (!playerAnimationsEnabled(player))
			return vanillaBodyYaw;
		float viewYaw = viewYaw(player, partialTick);
		MovementState movement = MOVEMENT.get(player.getId());
		// Minecart riders use the smoothed track-aligned yaw, ignoring the weight.
		if (movement != null && player.getVehicle() instanceof AbstractMinecart && movement.minecartFacingInitialized)
			return movement.previousMinecartBodyYaw + Mth.wrapDegrees(movement.minecartBodyYaw - movement.previousMinecartBodyYaw) * partialTick;
		// The authored yaw is the idle leg yaw once facing is initialized, else the view. The
		// result moves from vanilla toward it along the shortest arc by the weight, so weight 0.5
		// with vanilla 0 and authored 90 gives 45.
		float authoredBodyYaw = viewYaw;
		if (movement != null && movement.idleFacingInitialized)
			authoredBodyYaw = movement.previousIdleLegYaw + Mth.wrapDegrees(movement.idleLegYaw - movement.previousIdleLegYaw) * partialTick;
		float weight = bodyRotationOverrideWeight(player, partialTick);
		return vanillaBodyYaw + Mth.wrapDegrees(authoredBodyYaw - vanillaBodyYaw) * weight;
	}

	/**
	 * Solves the head rotation so the head looks along the view. Runs clamp pitch to the head
	 * limits; aiming or uppercuts use the aim range and a minimum weight; other cases take the
	 * default path. Each path removes the animated body rotation, slerps from the current head by
	 * the view weight, clamps the final pitch, and picks Euler angles close to last frame's.
	 * Masking items, higher layers or an inactive manager reset the solver and leave the head
	 * unchanged.
	 */
	public static void applyViewFacingHead(AbstractClientPlayer player, ModelPart head, float partialTick) {
		if (heldItemMask(player) != AnimationMask.NONE) {
			resetHeadSolver(player);
			return;
		}
		if (hasHigherPriorityAnimation(player)) {
			resetHeadSolver(player);
			return;
		}
		AvatarAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
		if (!manager.isActive()) {
			resetHeadSolver(player);
			return;
		}
		var movement = MOVEMENT.get(player.getId());
		// Without state the head fully follows the view.
		float viewWeight = movement == null ? 1.0F
			: Mth.lerp(partialTick, movement.previousHeadViewWeight, movement.headViewWeight);
		float viewX = viewFacingHeadYaw(player, partialTick);
		float viewY = viewFacingHeadPitch(player, partialTick);
		float clampedViewY = Mth.clamp(viewY, MAX_HEAD_BACKWARD_DEGREES, MAX_HEAD_FORWARD_DEGREES);
		// Set from the clamped view first, then replaced by the solved final pitch.
		if (movement != null)
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(clampedViewY);
		var currentAttack = ACTIVE.get(player.getId());
		boolean upper = currentAttack != null && currentAttack.playbackAnimation.getPath().endsWith("upper");
		boolean aiming = movement != null
			&& (BOW.equals(movement.actionAnimation) || movement.crossbowHolding);
		if (movement != null && isRunAnimation(movement.animation)) {
			viewY = clampedViewY;
			PlayerAnimBone runBody = transformed(manager, new PlayerAnimBone("body"));
			float bodyX = runBody == null ? 0.0F : runBody.rotation.x();
			float bodyY = runBody == null ? 0.0F : runBody.rotation.y();
			float bodyZ = runBody == null ? 0.0F : runBody.rotation.z();
			// The animated body rotation forms the parent frame. Its conjugate removes it, leaving
			// the rotation the head needs locally.
			Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
			Quaternionf desired = new Quaternionf()
				.rotateY((float) Math.toRadians(viewX))
				.rotateX((float) Math.toRadians(viewY));
			Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
			float weight = Mth.clamp(viewWeight, 0.0F, 1.0F);
			Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
			displayed.slerp(local, weight).normalize();
			displayed = constrainFinalHeadForward(parent, displayed);
			storeFinalHeadRotation(movement, parent, displayed);
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(parent, displayed));
			float referenceX = movement.headRotationInitialized ? movement.renderedHeadX : head.xRot;
			float referenceY = movement.headRotationInitialized ? movement.renderedHeadY : head.yRot;
			float referenceZ = movement.headRotationInitialized ? movement.renderedHeadZ : head.zRot;
			// Last frame's angles are the reference, so the Euler solution does not jump between
			// equivalent forms.
			Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
			if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
				head.xRot = solved.x;
				head.yRot = solved.y;
				head.zRot = solved.z;
				movement.renderedHeadX = solved.x;
				movement.renderedHeadY = solved.y;
				movement.renderedHeadZ = solved.z;
				movement.headRotationInitialized = true;
			} else {
				// A non-finite result leaves the head as animated and resets the reference.
				movement.headLimitEyeVertical = 0.0F;
				movement.headRotationInitialized = false;
			}
			return;
		}
		if (movement != null && (aiming || upper)) {
			PlayerAnimBone aimBody = transformed(manager, new PlayerAnimBone("body"));
			float bodyX = aimBody == null ? 0.0F : aimBody.rotation.x();
			float bodyY = aimBody == null ? 0.0F : aimBody.rotation.y();
			float bodyZ = aimBody == null ? 0.0F : aimBody.rotation.z();
			float tilt = Mth.lerp(partialTick, movement.previousAimHeadTilt, movement.aimHeadTilt);
			float pitch = aiming ? Mth.clamp(viewY, AIM_HEAD_BACKWARD_DEGREES, AIM_HEAD_FORWARD_DEGREES) : clampedViewY;
			viewY = pitch;
			// Aiming and uppercuts always keep at least a small view weight.
			float weight = Math.max(viewWeight, 0.01F);
			Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
			// While aiming, a roll of -8 degrees times the aim tilt is added, so a fully drawn bow
			// rolls the head 8 degrees.
			Quaternionf desired = new Quaternionf()
				.rotateY((float) Math.toRadians(viewX))
				.rotateX((float) Math.toRadians(viewY))
				.rotateZ((float) Math.toRadians(aiming ? -8.0F * tilt : 0.0));
			Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
			Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
			displayed.slerp(local, Mth.clamp(weight, 0.0F, 1.0F)).normalize();
			displayed = constrainFinalHeadForward(parent, displayed);
			storeFinalHeadRotation(movement, parent, displayed);
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(parent, displayed));
			float referenceX = movement.headRotationInitialized ? movement.renderedHeadX : head.xRot;
			float referenceY = movement.headRotationInitialized ? movement.renderedHeadY : head.yRot;
			float referenceZ = movement.headRotationInitialized ? movement.renderedHeadZ : head.zRot;
			Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
			if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
				head.xRot = solved.x;
				head.yRot = solved.y;
				head.zRot = solved.z;
				movement.renderedHeadX = solved.x;
				movement.renderedHeadY = solved.y;
				movement.renderedHeadZ = solved.z;
				movement.headRotationInitialized = true;
			} else {
				movement.headRotationInitialized = false;
			}
			return;
		}
		// The default path keeps the original angles so a non-finite solve can put them back.
		float originalX = head.xRot;
		float originalY = head.yRot;
		float originalZ = head.zRot;
		PlayerAnimBone animatedBody = transformed(manager, new PlayerAnimBone("body"));
		float bodyX = animatedBody == null ? 0.0F : animatedBody.rotation.x();
		float bodyY = animatedBody == null ? 0.0F : animatedBody.rotation.y();
		float bodyZ = animatedBody == null ? 0.0F : animatedBody.rotation.z();
		Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
		Quaternionf desired = new Quaternionf()
			.rotateY((float) Math.toRadians(viewX))
			.rotateX((float) Math.toRadians(clampedViewY));
		// Solve the final rendered head orientation, then remove the animated parent/body rotation.
		Quaternionf localTarget = new Quaternionf(parent).conjugate().mul(desired).normalize();
		// Slerp the local view solution instead of interpolating Euler fields.
		Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
		displayed.slerp(localTarget, Mth.clamp(viewWeight, 0.0F, 1.0F)).normalize();
		displayed = constrainFinalHeadForward(parent, displayed);
		storeFinalHeadRotation(movement, parent, displayed);
		if (movement != null)
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(parent, displayed));
		float referenceX = movement == null || !movement.headRotationInitialized ? head.xRot : movement.renderedHeadX;
		float referenceY = movement == null || !movement.headRotationInitialized ? head.yRot : movement.renderedHeadY;
		float referenceZ = movement == null || !movement.headRotationInitialized ? head.zRot : movement.renderedHeadZ;
		Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
		if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
			head.xRot = solved.x;
			head.yRot = solved.y;
			head.zRot = solved.z;
			if (movement != null) {
				movement.renderedHeadX = head.xRot;
				movement.renderedHeadY = head.yRot;
				movement.renderedHeadZ = head.zRot;
				movement.headRotationInitialized = true;
			}
		} else {
			head.xRot = originalX;
			head.yRot = originalY;
			head.zRot = originalZ;
			if (movement != null)
				movement.headRotationInitialized = false;
		}
	}

	/**
	 * Clears the solver references so the next solve starts from the animated head.
	 */
	public static void resetHeadSolver(AbstractClientPlayer player) {
		var movement = MOVEMENT.get(player.getId());
		if (movement != null) {
			movement.headRotationInitialized = false;
			movement.finalHeadRotationInitialized = false;
			movement.relativeHeadYawInitialized = false;
			movement.headLimitEyeVertical = 0.0F;
		}
	}

	/**
	 * Stores the world-space head rotation (parent times local) for viewFacingHeadFinalRotation;
	 * non-finite values mark it unset.
	 */
	private static void storeFinalHeadRotation(MovementState movement, Quaternionf parent, Quaternionf local) {
		if (movement == null) return;
		Quaternionf rotation = new Quaternionf(parent).mul(local).normalize();
		if (!Float.isFinite(rotation.x) || !Float.isFinite(rotation.y)
			|| !Float.isFinite(rotation.z) || !Float.isFinite(rotation.w)) {
			movement.finalHeadRotationInitialized = false;
			return;
		}
		movement.finalHeadRotationX = rotation.x;
		movement.finalHeadRotationY = rotation.y;
		movement.finalHeadRotationZ = rotation.z;
		movement.finalHeadRotationW = rotation.w;
		movement.finalHeadRotationInitialized = true;
	}

	public static Quaternionf viewFacingHeadFinalRotation(AbstractClientPlayer player) {
		var movement = MOVEMENT.get(player.getId());
		return movement == null || !movement.finalHeadRotationInitialized ? null
			: new Quaternionf(
				movement.finalHeadRotationX, movement.finalHeadRotationY,
				movement.finalHeadRotationZ, movement.finalHeadRotationW
			);
	}

	/**
	 * Shifts angle by whole turns to lie within π of reference, so 3.1 against -3.1 becomes about
	 * -3.18.
	 */
	private static float unwrapRadians(float angle, float reference) {
		return reference + (float) Math.atan2(Math.sin(angle - reference), Math.cos(angle - reference));
	}

	// Picks the Euler alias closest to the reference angles, preferring the one whose pitch
	// stays within 90 degrees of the reference.
	private static Vector3f continuousEulerZYX(Quaternionf rotation, float referenceX, float referenceY, float referenceZ) {
		Vector3f base = rotation.getEulerAnglesZYX(new Vector3f());
		float x1 = unwrapRadians(base.x, referenceX);
		float y1 = unwrapRadians(base.y, referenceY);
		float z1 = unwrapRadians(base.z, referenceZ);
		// Second ZYX angle triple for the same rotation: x + π, π - y, z + π.
		float x2 = unwrapRadians(base.x + (float) Math.PI, referenceX);
		float y2 = unwrapRadians((float) Math.PI - base.y, referenceY);
		float z2 = unwrapRadians(base.z + (float) Math.PI, referenceZ);
		float pitchDelta1 = Math.abs(x1 - referenceX);
		float pitchDelta2 = Math.abs(x2 - referenceX);
		// The first triple wins when only it keeps pitch within a quarter turn of the reference;
		// otherwise the triple closer by squared distance wins.
		if (pitchDelta2 > (float) Math.PI / 2.0F && pitchDelta1 <= (float) Math.PI / 2.0F) {
			return new Vector3f(x1, y1, z1);
		}
		float distance1 = square(x1 - referenceX) + square(y1 - referenceY) + square(z1 - referenceZ);
		float distance2 = square(x2 - referenceX) + square(y2 - referenceY) + square(z2 - referenceZ);
		return distance2 < distance1 ? new Vector3f(x2, y2, z2) : new Vector3f(x1, y1, z1);
	}

	private static float square(float value) {
		return value * value;
	}

	// Clamps the final forward pitch of the head to between -55 and 65 degrees.
	private static Quaternionf constrainFinalHeadForward(Quaternionf parent, Quaternionf local) {
		Quaternionf finalRotation = new Quaternionf(parent).mul(local).normalize();
		// Forward is the rotated -Z axis, and its pitch is the angle above the horizontal plane.
		Vector3f forward = finalRotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
		float horizontal = (float) Math.hypot(forward.x, forward.z);
		float pitch = (float) Math.atan2(forward.y, horizontal);
		float maximum = (float) Math.toRadians(65.0D);
		float minimum = (float) Math.toRadians(-55.0D);
		// The correction rotates about the horizontal axis perpendicular to forward by the excess,
		// so a pitch of 75 is turned by -10 degrees. A forward vector pointing straight up or down
		// has no such axis and is left alone.
		if ((pitch > maximum || pitch < minimum) && horizontal > 1.0E-6F) {
			float rightX = -forward.z / horizontal;
			float rightZ = forward.x / horizontal;
			float limitedPitch = Mth.clamp(pitch, minimum, maximum);
			Quaternionf correction = new Quaternionf().rotationAxis(limitedPitch - pitch, rightX, 0.0F, rightZ);
			finalRotation = correction.mul(finalRotation).normalize();
		}
		// The limited rotation is returned in the parent's local frame.
		return new Quaternionf(parent).conjugate().mul(finalRotation).normalize();
	}

	/**
	 * Same pitch measure as in constrainFinalHeadForward, in degrees.
	 */
	private static float finalHeadForwardPitchDegrees(Quaternionf parent, Quaternionf local) {
		Vector3f forward = new Quaternionf(parent).mul(local).normalize().transform(new Vector3f(0.0F, 0.0F, -1.0F));
		return (float) Math.toDegrees(Math.atan2(forward.y, Math.hypot(forward.x, forward.z)));
	}

	// Signed amount by which the pitch passes 38 degrees up or -32 degrees down; zero in between.
	private static float headLimitEyeVerticalAmount(float finalPitchDegrees) {
		// 51.5 degrees gives (51.5 - 38) / 27 = 0.5, and -43.5 gives (-43.5 + 32) / 23 = -0.5.
		if (finalPitchDegrees > HEAD_EYE_DOWN_START_DEGREES) {
			return Mth.clamp((finalPitchDegrees - HEAD_EYE_DOWN_START_DEGREES) / 27.0F, 0.0F, 1.0F);
		}
		if (finalPitchDegrees < HEAD_EYE_UP_START_DEGREES) {
			return Mth.clamp(
				(finalPitchDegrees - HEAD_EYE_UP_START_DEGREES) / 23.0F,
				-1.0F, 0.0F
			);
		}
		return 0.0F;
	}

	public static ActiveAttack localAttack(AbstractClientPlayer player) {
		return ACTIVE.get(player.getId());
	}

	/**
	 * Applies only to the main hand while no attack runs and the draw clip is the current action;
	 * otherwise -1.
	 */
	public static int drawTrailRevision(AbstractClientPlayer player, InteractionHand hand) {
		var movement = MOVEMENT.get(player.getId());
		return hand == InteractionHand.MAIN_HAND
			&& !ACTIVE.containsKey(player.getId())
			&& movement != null
			&& movement.drawTicks > 0
			&& movement.drawAnimation != null
			&& movement.drawAnimation.equals(movement.actionAnimation)
			? movement.drawRevision : -1;
	}

	public static Identifier controllerId() {
		return CONTROLLER;
	}

	public static float headLimitEyeVertical(AbstractClientPlayer player) {
		if (!playerAnimationsEnabled(player)) return 0.0F;
		MovementState state = MOVEMENT.get(player.getId());
		return state == null ? 0.0F : state.headLimitEyeVertical;
	}

	/**
	 * During attacks the main arm holds the item bone. Otherwise it is the arm of the current
	 * action's hand, falling back to the main arm when there is no action.
	 */
	public static boolean usesItemBoneForArm(AbstractClientPlayer player, HumanoidArm arm) {
		if (!playerAnimationsEnabled(player)) return false;
		if (ACTIVE.containsKey(player.getId())) return arm == player.getMainArm();
		MovementState state = MOVEMENT.get(player.getId());
		if (state == null || state.actionAnimation == null) return arm == player.getMainArm();
		HumanoidArm interactionArm = state.actionHand == InteractionHand.MAIN_HAND ? player.getMainArm()
				: player.getMainArm().getOpposite();
		return arm == interactionArm;
	}

	/**
	 * The spear item transform is replaced only while the spear is in use, its clip is the action
	 * and this arm owns the item bone.
	 */
	public static boolean replacesVanillaSpearItemTransform(
			final AbstractClientPlayer player, final HumanoidArm arm, final ItemStack stack) {
		if (!playerAnimationsEnabled(player)) return false;
		if (player.isUsingItem() && isSpear(stack)) {
			final MovementState state = MOVEMENT.get(player.getId());
			return state != null
					&& (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation))
					&& usesItemBoneForArm(player, arm);
		}
		return false;
	}

	/**
	 * Any item with the BLOCK use animation gets the animated transform whenever animations are
	 * enabled.
	 */
	public static boolean replacesVanillaShieldItemTransform(
			final AbstractClientPlayer player, final HumanoidArm arm, final ItemStack stack) {
		return playerAnimationsEnabled(player)
				&& stack != null
				&& stack.getUseAnimation() == ItemUseAnimation.BLOCK;
	}

	/**
	 * Requires the shield clip to be loaded.
	 */
	public static boolean smoothsVanillaShieldPose(final AbstractClientPlayer player) {
		return playerAnimationsEnabled(player)
				&& player.isUsingItem()
				&& player.getUseItem().getUseAnimation() == ItemUseAnimation.BLOCK
				&& PlayerAnimResources.getAnimation(SHIELD) != null;
	}

	/**
	 * True during attacks or while a spear clip is the action, provided the spear sits on the
	 * item-bone arm.
	 */
	public static boolean replacesVanillaSpearAttackItemTransform(
			final AbstractClientPlayer player, final HumanoidArm arm, final ItemStack stack) {
		if (!playerAnimationsEnabled(player)) return false;
		if (!isSpear(stack) || !usesItemBoneForArm(player, arm)) return false;
		final MovementState state = MOVEMENT.get(player.getId());
		return ACTIVE.containsKey(player.getId())
				|| (state != null
						&& (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation)));
	}

	/**
	 * Smoothed crouch weight minus the vanilla value: negative while sinking into a crouch,
	 * positive while rising.
	 */
	public static float vanillaCrouchPoseDelta(
			final AbstractClientPlayer player, final float partialTick) {
		if (!playerAnimationsEnabled(player)) return 0.0F;
		final float smooth = smoothedCrouchPoseWeight(player, partialTick);
		return smooth - (player.isCrouching() ? 1.0F : 0.0F);
	}

	public static float smoothedCrouchPoseWeight(
			final AbstractClientPlayer player, final float partialTick) {
		// With transitions off the result is the raw crouch flag.
		if (!playerAnimationsEnabled(player)) return 0.0F;
		if (!RalteTixClientConfig.crouchTransition()) return player.isCrouching() ? 1.0F : 0.0F;
		final MovementState state = MOVEMENT.get(player.getId());
		return state == null
				? (player.isCrouching() ? 1.0F : 0.0F)
				: crouchPoseWeight(player, state, partialTick);
	}

	/**
	 * The crouch fades out during an uppercut: an uppercut weight of 0.8 leaves 20 percent of the
	 * crouch.
	 */
	private static float crouchPoseWeight(
			final AbstractClientPlayer player, final MovementState state, final float partialTick) {
		final float smooth = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
		final ActiveAttack attack = ACTIVE.get(player.getId());
		return smooth * (1.0F - uppercutWeight(attack, partialTick));
	}

	// Blend weight of an active uppercut attack; the crouch pose is reduced in proportion to it.
	static float uppercutWeight(final ActiveAttack attack, final float partialTick) {
		if (attack == null || !attack.playbackAnimation.getPath().endsWith("upper")) return 0.0F;
		// Elapsed time lags one tick, so the first rendered tick starts at 0. During the fade-out,
		// 4 remaining ticks at partial 0 give 5/8 before easing.
		final float elapsed = Math.max(0.0F, (float) attack.ageTicks - 1.0F + partialTick);
		final float fadeIn = sineEase(Math.min(1.0F, elapsed / (float) attack.fadeInTicks));
		final float remaining =
				attack.fadeOutStarted
						? Math.min(1.0F, ((float) attack.fadeTicksRemaining + 1.0F - partialTick) / 8.0F)
						: 1.0F;
		return fadeIn * sineEase(Math.max(0.0F, remaining));
	}

	// Shifts the player root vertically by the difference between the smoothed and vanilla crouch pose.
	public static void applyCrouchRootTransition(
			final AbstractClientPlayer player, final PoseStack poses, final float partialTick) {
		final float delta = vanillaCrouchPoseDelta(player, partialTick);
		if (Math.abs(delta) < 0.0001F) return;
		// Shifts by 0.125 blocks per unit of delta; halfway into a crouch (delta -0.5) lowers the
		// root by 0.0625.
		poses.translate(0.0F, delta * 0.125F, 0.0F);
	}

	/**
	 * Applies the animated item bone to the held item. It returns false when animations are off,
	 * the manager is inactive or no bone comes back, so the caller keeps vanilla.
	 */
	public static boolean applyThirdPersonItem(
			final AbstractClientPlayer player, final PoseStack poses) {
		if (!playerAnimationsEnabled(player)) return false;
		final AvatarAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
		if (!manager.isActive()) return false;
		final PlayerAnimBone item = transformed(manager, new PlayerAnimBone("item"));
		if (item == null) return false;
		ItemAnimationTransform.apply(poses, item, RalteTixClientConfig.itemAnimationScaling());
		return true;
	}

	/**
	 * Writes the animation's transform into bone and returns it; passing a fresh bone samples the
	 * current pose.
	 */
	public static PlayerAnimBone transformed(final IAnimation animation, final PlayerAnimBone bone) {
		animation.get3DTransform(bone);
		return bone;
	}

	/**
	 * Like transformed, but uses the controller's own bone for that name, or null when it has
	 * none.
	 */
	private static PlayerAnimBone posed(final PlayerAnimationController controller, final String name) {
		final AdvancedPlayerAnimBone bone = controller.getBone(name);
		if (bone == null) return null;
		controller.get3DTransform(bone);
		return bone;
	}

	/**
	 * Position is in pixels and divided by 16 for blocks; rotation is scaled by weight and applied
	 * in ZYX order.
	 */
	private static void applyWeightedBone(
			final PoseStack poses, final PlayerAnimBone bone, final float weight) {
		poses.translate(
				bone.position.x() * weight / 16.0F,
				bone.position.y() * weight / 16.0F,
				bone.position.z() * weight / 16.0F);
		poses.mulPose(
				new Quaternionf()
						.rotateZYX(
								bone.rotation.z() * weight, bone.rotation.y() * weight, bone.rotation.x() * weight));
	}

	private static void applyParentAroundChild(
			final PoseStack poses,
			final PlayerAnimBone bone,
			final Vector3f pivotToHand,
			final float weight) {
		// Rotation scaled by weight, in the same order as applyWeightedBone.
		final Quaternionf rotation =
				new Quaternionf()
						.rotateZYX(
								bone.rotation.z() * weight, bone.rotation.y() * weight, bone.rotation.x() * weight);
		final Vector3f movedHand = new Vector3f(pivotToHand).rotate(rotation);
		// Adds to the weighted bone offset the opposite of the displacement that the rotation gives
		// pivotToHand, in pixels divided by 16, so the hand stays where it was.
		poses.translate(
				(bone.position.x() * weight + pivotToHand.x - movedHand.x) / 16.0F,
				(bone.position.y() * weight + pivotToHand.y - movedHand.y) / 16.0F,
				(bone.position.z() * weight + pivotToHand.z - movedHand.z) / 16.0F);
		poses.mulPose(rotation);
	}

	/**
	 * Attack weight: an eased fade-in over fadeInTicks times the eased remaining fade-out. With 4
	 * of 8 fade ticks left, the fade-out part is sineEase(0.5) = 0.5.
	 */
	private static float activeBlend(final AbstractClientPlayer player) {
		final ActiveAttack active = ACTIVE.get(player.getId());
		if (active == null) return 0.0F;
		final float fadeIn = sineEase(Math.min(1.0F, (float) active.ageTicks / active.fadeInTicks));
		final float fadeOutProgress =
				active.fadeOutStarted ? Math.max(0.0F, (float) active.fadeTicksRemaining / 8.0F) : 1.0F;
		return fadeIn * sineEase(fadeOutProgress);
	}

	/**
	 * Per-player state, updated once per tick and read by render code and the modifiers. Most
	 * values come in previous and current pairs so render code can interpolate with the partial
	 * tick.
	 */
	private static final class MovementState {
		/**
		 * Player object this state was created for; a different object under the same id resets
		 * the state.
		 */
		private Object playerIdentity;
		/**
		 * clientTick of the last update, used for pruning.
		 */
		private long lastSeenTick;
		private boolean emotePlaying;
		private boolean parCoolBlendInitialized;
		private float previousParCoolBlendWeight = 1.0F;
		private float parCoolBlendWeight = 1.0F;
		/**
		 * Movement direction, clip on the movement layer, and the speed modifier added with that
		 * clip.
		 */
		private MovementDirection direction = MovementDirection.NONE;
		private Identifier animation;
		private SpeedModifier speedModifier;
		private float playbackSpeed = 1.0F;
		/**
		 * The body override weight starts at 1 with its blend already complete.
		 */
		private float previousBodyOverrideWeight = 1.0F;
		private float bodyOverrideWeight = 1.0F;
		private float bodyOverrideFrom = 1.0F;
		private float bodyOverrideTarget = 1.0F;
		private int bodyOverrideBlendTicks = 6;
		/**
		 * Root yaw blend toward the direction's rootYaw; a yawBlendTicks of 6 means settled.
		 */
		private float previousYaw;
		private float yaw;
		private float yawFrom;
		private float yawTarget;
		private int yawBlendTicks = 6;
		private boolean controllerInitialized;
		private boolean hadLocalMovementInput;
		private boolean airDown;
		private int airDownCandidateTicks;
		/**
		 * Idle facing: body and leg yaw, the body yaw kept from the pose captured on entering idle
		 * (in radians), and the turn-step state.
		 */
		private boolean idleFacingInitialized;
		private float previousIdleBodyYaw;
		private float idleBodyYaw;
		private float previousIdleLegYaw;
		private float idleLegYaw;
		private float idleRetainedBodyYaw;
		private float previousIdleStep;
		private float idleStep;
		private double previousIdleStepPhase;
		private double idleStepPhase;
		private float previousIdleStepDirection = 1.0F;
		private float idleStepDirection = 1.0F;
		/**
		 * Smoothed view for the head solver, and the head yaw relative to the body derived from
		 * it.
		 */
		private boolean smoothedHeadInitialized;
		private boolean rawViewYawInitialized;
		private float lastRawViewYaw;
		private float previousSmoothedViewYaw;
		private float smoothedViewYaw;
		private float previousSmoothedViewPitch;
		private float smoothedViewPitch;
		private boolean relativeHeadYawInitialized;
		private float previousRelativeHeadYaw;
		private float relativeHeadYaw;
		/**
		 * Partial tick of the current frame, stored by prepareRenderFrame; 1 until the first
		 * frame.
		 */
		private float renderPartialTick = 1.0F;
		/**
		 * Movement pose blend progress and length; equal values mean no blend is running.
		 */
		private int poseBlendTicks = 6;
		private int poseBlendDurationTicks = 6;
		private float previousAirPitch;
		private float airPitch;
		private float previousAirRoll;
		private float airRoll;
		private float previousAirTiltWeight;
		private float airTiltWeight;
		private boolean wasAirborne;
		private boolean wasFallFlying;
		/**
		 * Ticks left in the window after gliding ends, and ticks left in the landing clip.
		 */
		private int elytraLandingPendingTicks;
		private int elytraLandingTicksRemaining;
		private boolean elytraLandingFadeStarted;
		private final GroundAirTransition groundAir = new GroundAirTransition();
		private boolean holdingGroundPose;
		private int takeoffTicksRemaining;
		private int runJumpTicksRemaining;
		private boolean runJumpTransitionPending;
		/**
		 * Run-jump rebound counter; -1 means inactive.
		 */
		private int runJumpLegReboundTicks = -1;
		private double lastAirVerticalVelocity;
		private float landingAmplitude;
		/**
		 * A landingTicks of 10 means no landing effect is showing.
		 */
		private int landingTicks = 10;
		/**
		 * Last solved head Euler angles and the final world-space head quaternion.
		 */
		private boolean headRotationInitialized;
		private float renderedHeadX;
		private float renderedHeadY;
		private float renderedHeadZ;
		private boolean finalHeadRotationInitialized;
		private float finalHeadRotationX;
		private float finalHeadRotationY;
		private float finalHeadRotationZ;
		private float finalHeadRotationW = 1.0F;
		private float headLimitEyeVertical;
		/**
		 * Position sample for velocity and teleport detection, reset on a level change.
		 */
		private boolean positionInitialized;
		private boolean wasPassenger;
		private Object levelIdentity;
		private int teleportTicks;
		private double lastX;
		private double lastY;
		private double lastZ;
		private double lastMotionX;
		private double lastMotionY;
		private double lastMotionZ;
		private float previousElytraInertia;
		private float elytraInertia;
		private float previousElytraTurn;
		private float elytraTurn;
		private float elytraTurnVelocity;
		private float lastElytraYaw;
		private boolean elytraYawInitialized;
		/**
		 * Last item per armor slot, in the order head, chest, legs, feet.
		 */
		private final Item[] armorItems = new Item[4];
		private boolean armorInitialized;
		private int armorEquipTicks = 8;
		private float previousInertiaForward;
		private float inertiaForward;
		private float inertiaForwardVelocity;
		private float previousInertiaSide;
		private float inertiaSide;
		private float inertiaSideVelocity;
		private float previousInertiaVertical;
		private float inertiaVertical;
		private float inertiaVerticalVelocity;
		private float previousLimbInertiaForward;
		private float limbInertiaForward;
		private float previousLimbInertiaSide;
		private float limbInertiaSide;
		private float previousLimbInertiaVertical;
		private float limbInertiaVertical;
		private float previousRunInertiaWeight;
		private float runInertiaWeight;
		private int runInertiaHoldTicks;
		private float previousStretch;
		private float stretch;
		private float stretchVelocity;
		private float previousLeashForward;
		private float leashForward;
		private float leashForwardVelocity;
		private float previousLeashSide;
		private float leashSide;
		private float leashSideVelocity;
		private float previousCrouchWeight;
		private float crouchWeight;
		private float crouchFrom;
		private float crouchTarget;
		private int crouchBlendTicks = 5;
		private ItemStack lastHeldItem = ItemStack.EMPTY;
		private boolean heldItemInitialized;
		private int lastSelectedSlot = -1;
		/**
		 * Starts at 6, so no switch flick plays before the first item change.
		 */
		private int itemSwitchTicks = 6;
		private int drawTicks;
		private int drawRevision;
		private Identifier drawAnimation;
		/**
		 * Gesture timers with revision pairs: the revision counts requests, and the applied
		 * revision is the one last started on the action layer.
		 */
		private int throwTicks;
		private int throwRevision;
		private int appliedThrowRevision;
		private int wearTicks;
		private int wearRevision;
		private int appliedWearRevision;
		private int dropTicks;
		private int dropRevision;
		private int appliedDropRevision;
		private boolean wasUsingBow;
		private int bowChargeTicks;
		private int bowReleaseTicks;
		private InteractionHand bowUseHand = InteractionHand.MAIN_HAND;
		private boolean wasUsingTrident;
		private int tridentChargeTicks;
		private int tridentThrowTicks;
		private InteractionHand tridentUseHand = InteractionHand.MAIN_HAND;
		private int placeTicks;
		private int placeRevision;
		private int appliedPlaceRevision;
		private int mineGestureTicks;
		private int blockBrokenGestureTicks;
		private int mineRevision;
		private int appliedMineRevision;
		private boolean wasSwinging;
		/**
		 * Current action clip, the clip being faded out, and the ticks left in that fade.
		 */
		private Identifier actionAnimation;
		private Identifier fadingActionAnimation;
		private int actionFadeTicks;
		private SpeedModifier actionSpeed;
		private InteractionHand actionHand = InteractionHand.MAIN_HAND;
		private float previousHeadViewWeight = 1.0F;
		private float headViewWeight = 1.0F;
		private boolean boatRowing;
		private boolean crossbowHolding;
		private boolean crossbowHoldPlaying;
		private InteractionHand crossbowHoldHand = InteractionHand.MAIN_HAND;
		private boolean torchHolding;
		private boolean torchHoldPlaying;
		private Identifier torchRunAnimation;
		private SpeedModifier torchRunSpeed;
		private InteractionHand torchHand = InteractionHand.MAIN_HAND;
		private float previousAimHeadTilt;
		private float aimHeadTilt;
		private boolean crossbowChargeInitialized;
		private boolean mainCrossbowCharged;
		private boolean offCrossbowCharged;
		private int crossbowShootTicks;
		private InteractionHand crossbowShootHand = InteractionHand.MAIN_HAND;
		private int fishingTicks;
		private boolean fishingPull;
		private boolean minecartFacingInitialized;
		private float previousMinecartBodyYaw;
		private float minecartBodyYaw;
		/**
		 * Ticks before the first ambient idle; later delays come from randomAmbientDelay.
		 */
		private int ambientIdleTicks = 300;
		private boolean ambientIdleActive;
		private boolean ambientIdleLoop;
		private boolean interruptAmbientIdle;
		private boolean ambientIdleEnding;
		private int ambientIdleRemaining;
		private Identifier ambientIdleAnimation;
	}

	/**
	 * Mirrors the torch hold clip when the torch is in the physical left arm; off when there is no
	 * state.
	 */
	private static final class TorchHoldMirrorModifier extends MirrorModifier {
		private final AbstractClientPlayer player;

		private TorchHoldMirrorModifier(final AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(final PlayerAnimBone bone) {
			final MovementState state = MOVEMENT.get(player.getId());
			final InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.torchHand;
			enabled = state != null && physicalArm(player, hand) == HumanoidArm.LEFT;
			super.get3DTransform(bone);
		}
	}

	/**
	 * An attack in progress. animation is the requested id, which confirmStart compares;
	 * playbackAnimation is what actually plays, SIMPLE_ATTACK when the simple option is on. Range,
	 * arc and target limit are exposed to callers.
	 */
	public static final class ActiveAttack {
		private int freezeTick;
		private final Identifier animation;
		private final Identifier playbackAnimation;
		private float range;
		private float arcDegrees;
		private int maxTargets;
		private boolean released;
		private SpeedModifier chargeSpeed;
		private boolean fadeOutStarted;
		private int fadeTicksRemaining;
		private int ageTicks;
		private int fadeInTicks;
		private boolean chained;

		private ActiveAttack(
				final Identifier animation,
				final int freezeTick,
				final float range,
				final float arcDegrees,
				final int maxTargets) {
			this.animation = animation;
			this.playbackAnimation =
					RalteTixClientConfig.enableSimpleAttackAnimation() ? SIMPLE_ATTACK : animation;
			this.freezeTick = freezeTick;
			this.range = range;
			this.arcDegrees = arcDegrees;
			this.maxTargets = maxTargets;
			fadeInTicks = attackFadeInTicks(playbackAnimation, false);
		}

		public float range() { return range; }

		public float arcDegrees() { return arcDegrees; }

		public int maxTargets() { return maxTargets; }

		/**
		 * A trail is emitted while the released swing plays, until the fade to neutral starts.
		 */
		public boolean emitsSwordTrail() { return released && !fadeOutStarted; }
	}

	/**
	 * Mirrors interaction clips onto the physical left arm. On the combat layer it follows the
	 * main arm. The shield clip mirrors the other way, on the right arm.
	 */
	private static final class InteractionMirrorModifier extends MirrorModifier {
		private final AbstractClientPlayer player;
		private final boolean combatLayer;

		private InteractionMirrorModifier(AbstractClientPlayer player, boolean combatLayer) {
			this.player = player;
			this.combatLayer = combatLayer;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			// When no action is current, the clip that is fading out decides, so the shield mirror
			// holds through its fade.
			MovementState state = MOVEMENT.get(player.getId());
			if (combatLayer) {
				enabled = player.getMainArm() == HumanoidArm.LEFT;
			} else if (state != null && SHIELD.equals(state.actionAnimation != null ? state.actionAnimation : state.fadingActionAnimation)) {
				HumanoidArm physicalArm = state.actionHand == InteractionHand.MAIN_HAND
						? player.getMainArm()
						: player.getMainArm().getOpposite();
				enabled = physicalArm == HumanoidArm.RIGHT;
			} else if (state != null) {
				HumanoidArm physicalArm = state.actionHand == InteractionHand.MAIN_HAND
						? player.getMainArm()
						: player.getMainArm().getOpposite();
				enabled = physicalArm == HumanoidArm.LEFT;
			} else {
				enabled = false;
			}
			super.get3DTransform(bone);
		}
	}

	/**
	 * While itemSwitchTicks is below 6, adds a flick to the main arm and a scale and spin to the
	 * item.
	 */
	private static final class ItemSwitchModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private ItemSwitchModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			super.get3DTransform(bone);
			if (bone == null) return;

			MovementState state = MOVEMENT.get(player.getId());
			if (state == null || state.itemSwitchTicks >= ITEM_SWITCH_TICKS) return;

			// Tick 1 with partial 0 gives 0, and tick 4 with partial 0.5 gives 0.7. The clamp holds
			// tick 0 at 0. Progress reaches 1 at the end of tick 5, before the effect stops at 6.
			float progress = Mth.clamp((state.itemSwitchTicks - 1.0F + state.renderPartialTick) / 5.0F, 0.0F, 1.0F);
			String handBone = player.getMainArm() == HumanoidArm.LEFT ? "left_arm" : "right_arm";
			if (handBone.equals(bone.getName())) {
				// The flick peaks midway through the switch at -7 degrees pitch and 2.5 degrees
				// roll, with the roll sign set by the main arm.
				float flick = (float) Math.sin(Math.PI * progress);
				bone.rotation.add(
						(float) Math.toRadians(-7.0F * flick),
						0.0F,
						(float) Math.toRadians(2.5F * flick * (player.getMainArm() == HumanoidArm.LEFT ? -1.0F : 1.0F))
				);
			} else if ("item".equals(bone.getName())) {
				boolean authoredDraw = state.drawAnimation != null;
				float scale = ItemSwitchAnimation.scale(progress, authoredDraw);
				bone.scale.mul(scale, scale, scale);
				float spin = ItemSwitchAnimation.rotation(progress, authoredDraw);
				bone.rotation.add(
						(float) Math.toRadians(-spin * 0.35F),
						(float) Math.toRadians(spin),
						0.0F
				);
			}
		}
	}

	/**
	 * Bends the arms, and for throws the body, toward the camera pitch during the bow and throw
	 * clips.
	 */
	private static final class AimPitchModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private AimPitchModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			super.get3DTransform(bone);
			if (bone == null) {
				return;
			}

			MovementState state = MOVEMENT.get(player.getId());
			if (state == null || (!BOW.equals(state.actionAnimation) && !THROW.equals(state.actionAnimation))) {
				return;
			}

			float pitch = Mth.clamp(player.getXRot(), -89.0F, 89.0F);
			if (BOW.equals(state.actionAnimation)) {
				// Looking 30 degrees down gives -0.33, which rotates the right arm's Z by -20
				// degrees and the left arm's X by -15.
				float normalizedPitch = -pitch / 90.0F;
				if ("right_arm".equals(bone.getName())) {
					bone.rotation.add(0.0F, 0.0F, (float) Math.toRadians(60.0F * normalizedPitch));
				} else if ("left_arm".equals(bone.getName())) {
					bone.rotation.add((float) Math.toRadians(45.0F * normalizedPitch), 0.0F, 0.0F);
				}
				return;
			}

			// The body takes a small share of the pitch, the arms take the rest.
			float bodyPitch = Mth.clamp(pitch, -8.0F, 8.0F);
			// A pitch of 30 gives the body 8 degrees and the arms 22.
			float armPitch = pitch - bodyPitch;
			if ("body".equals(bone.getName())) {
				applyParentSpacePitch(bone, (float) Math.toRadians(bodyPitch));
			} else if ("right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName())) {
				applyParentSpacePitch(bone, (float) Math.toRadians(armPitch));
			}
		}

		/**
		 * The pitch is applied before the authored rotation, so it tilts around the parent's X
		 * axis rather than the bone's own.
		 */
		private static void applyParentSpacePitch(PlayerAnimBone bone, float radians) {
			Quaternionf authored = new Quaternionf()
					.rotateZYX(bone.rotation.z(), bone.rotation.y(), bone.rotation.x());
			Vector3f solved = new Quaternionf()
					.rotateX(radians)
					.mul(authored)
					.getEulerAnglesZYX(new Vector3f());
			bone.rotation.set(solved.x, solved.y, solved.z);
		}
	}

	/**
	 * Lets vanilla posing show for the upper body while swinging or using an item, by disabling
	 * the upper-body bones on this layer, unless any layer above movement is active.
	 */
	private static final class VanillaUpperBodyPassThroughModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private VanillaUpperBodyPassThroughModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			super.get3DTransform(bone);
			if (bone instanceof AdvancedPlayerAnimBone advanced && vanillaOwnsUpperBody() && isUpperBodyBone(bone.getName())) {
				advanced.setEnabled(false);
			}
		}

		private boolean vanillaOwnsUpperBody() {
			return (player.swinging || player.isUsingItem()) && !hasActiveAnimationAboveMovement();
		}

		private boolean hasActiveAnimationAboveMovement() {
			try {
				// Any active layer with a priority above -10000 counts.
				for (Pair<Integer, IAnimation> layer : PlayerAnimationAccess.getPlayerAnimManager(player).getLayers()) {
					if (layer.left() > MOVEMENT_PRIORITY && layer.right().isActive()) {
						return true;
					}
				}
				return false;
			} catch (IllegalArgumentException ignored) {
				return false;
			}
		}

		private static boolean isUpperBodyBone(String name) {
			return "body".equals(name) || "head".equals(name)
					|| "right_arm".equals(name) || "left_arm".equals(name) || "item".equals(name);
		}
	}

	/**
	 * The full-body mask is checked first, in either hand.
	 */
	private static AnimationMask heldItemMask(AbstractClientPlayer player) {
		ItemStack main = player.getMainHandItem();
		ItemStack off = player.getOffhandItem();
		if (RalteTixClientConfig.disablesFullBody(main) || RalteTixClientConfig.disablesFullBody(off)) {
			return AnimationMask.FULL;
		}
		if (RalteTixClientConfig.disablesHeadAndHands(main) || RalteTixClientConfig.disablesHeadAndHands(off)) {
			return AnimationMask.HEAD_AND_HANDS;
		}
		return AnimationMask.NONE;
	}

	/**
	 * Snapshot of a bone's position, rotation, scale and bend.
	 */
	private record BoneValues(
			float posX,
			float posY,
			float posZ,
			float rotX,
			float rotY,
			float rotZ,
			float scaleX,
			float scaleY,
			float scaleZ,
			float bend
	) {
		private static BoneValues capture(PlayerAnimBone bone) {
			return new BoneValues(
					bone.position.x(),
					bone.position.y(),
					bone.position.z(),
					bone.rotation.x(),
					bone.rotation.y(),
					bone.rotation.z(),
					bone.scale.x(),
					bone.scale.y(),
					bone.scale.z(),
					bone.bend
			);
		}

		private void restore(PlayerAnimBone bone) {
			bone.position.set(posX, posY, posZ);
			bone.rotation.set(rotX, rotY, rotZ);
			bone.scale.set(scaleX, scaleY, scaleZ);
			bone.bend = bend;
		}

		/**
		 * Writes into bone a blend from this snapshot toward target; angles take the shortest arc.
		 */
		private void blendTo(BoneValues target, PlayerAnimBone bone, float alpha) {
			new BoneValues(
					Mth.lerp(alpha, posX, target.posX),
					Mth.lerp(alpha, posY, target.posY),
					Mth.lerp(alpha, posZ, target.posZ),
					lerpRadians(rotX, target.rotX, alpha),
					lerpRadians(rotY, target.rotY, alpha),
					lerpRadians(rotZ, target.rotZ, alpha),
					Mth.lerp(alpha, scaleX, target.scaleX),
					Mth.lerp(alpha, scaleY, target.scaleY),
					Mth.lerp(alpha, scaleZ, target.scaleZ),
					Mth.lerp(alpha, bend, target.bend)
			).restore(bone);
		}

		// Interpolates along the shortest arc between two angles.
		private static float lerpRadians(float from, float to, float alpha) {
			float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
			return from + delta * alpha;
		}
	}

	/**
	 * Smooths changes of movement clip and adds the procedural body effects to the movement layer.
	 */
	private static final class MovementPoseBlendModifier extends AbstractModifier {
		private final AbstractClientPlayer player;
		private final Map<String, BonePose> sourcePose = new HashMap<>();
		private boolean capturingSource;

		private MovementPoseBlendModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		/**
		 * Stores the pose on screen now as the start point of a new movement blend. get3DTransform
		 * adds body offsets after blending. Here they are removed in reverse: landing compression
		 * is added back to Y, air pitch and roll are subtracted, and root yaw is subtracted.
		 * Re-adding them after the blend then does not count them twice. Inertia, idle leg lag, the
		 * jump rebound and elytra flutter are left out while capturingSource is set.
		 */
		private void captureDisplayedPose(boolean idleTarget) {
			Map<String, BonePose> capturedPose = new HashMap<>();
			MovementState state = MOVEMENT.get(player.getId());
			float partialTick = state == null ? 1f : state.renderPartialTick;
			// Root yaw in radians is removed from the captured body yaw so it is not added twice.
			float directionalYaw = (float) java.lang.Math.toRadians(movementRootYaw(player, partialTick));
			capturingSource = true;
			for (String boneName : MOVEMENT_POSE_BONES) {
				AdvancedPlayerAnimBone input = new AdvancedPlayerAnimBone(boneName);
				input.setPositionEnabled(true);
				input.setRotEnabled(true);
				PlayerAnimBone displayed = transformed(this, input);
				if (displayed != null) {
					BonePose pose = BonePose.from(displayed);
					if ("body".equals(boneName)) {
						float airPitch = state == null
								? 0f : Mth.lerp(partialTick, state.previousAirPitch, state.airPitch);
						float airRoll = state == null
								? 0f : Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
						pose = new BonePose(
								pose.posX, pose.posY + landingCompressionPixels(player, partialTick), pose.posZ,
								pose.rotX - (float) java.lang.Math.toRadians(airPitch),
								pose.rotY,
								pose.rotZ - (float) java.lang.Math.toRadians(airRoll));
						float authoredY = pose.rotY - directionalYaw;
						if (idleTarget && state != null) {
							// Entering idle keeps the captured body yaw, clamped to ±55 degrees,
							// as idleRetainedBodyYaw and removes it from the source pose;
							// get3DTransform adds it back while idle.
							state.idleRetainedBodyYaw = Mth.clamp(pose.rotY, (float) java.lang.Math.toRadians(-55), (float) java.lang.Math.toRadians(55));
							authoredY -= state.idleRetainedBodyYaw;
						}
						pose = pose.withRotY(authoredY);
					}
					capturedPose.put(boneName, pose);
				}
			}
			capturingSource = false;
			sourcePose.clear();
			sourcePose.putAll(capturedPose);
		}

		/**
		 * Order: run the clip, blend from the captured source pose, then add root yaw, idle twist,
		 * air tilt, landing drop, inertia, idle stepping, the run-jump rebound, elytra flutter and
		 * the crouch arm correction.
		 */
		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			// Positions before this layer, used by the crouch correction at the end.
			float originalPosX = bone.position.x(), originalPosY = bone.position.y(), originalPosZ = bone.position.z();
			super.get3DTransform(bone);
			if (bone == null) return;
			MovementState state = MOVEMENT.get(player.getId());
			float partialTick = state == null ? 1f : state.renderPartialTick;
			float alpha = 1f;
			if (state != null && state.poseBlendTicks < state.poseBlendDurationTicks) {
				// Blend progress lags one tick. Tick 3 of 6 at partial 0.5 gives 2.5 / 6, about
				// 0.42, which eases to about 0.37.
				float progress = state.poseBlendTicks == 0 ? 0f : state.poseBlendTicks - 1f + partialTick;
				progress /= state.poseBlendDurationTicks;
				alpha = sineEase(Mth.clamp(progress, 0f, 1f));
			}
			BonePose source = sourcePose.get(bone.getName());
			if (source != null && alpha < 1f) {
				BonePose target = BonePose.from(bone);
				source.lerpTo(target, alpha).applyTo(bone);
			}
			boolean inventoryPreview = isInventoryPlayerPreview();
			if ("body".equals(bone.getName())) {
				bone.rotation.setComponent(1, bone.rotation.y()
						+ (float) java.lang.Math.toRadians(movementRootYaw(player, partialTick)));
				// While idle, the body adds the retained yaw and a twist between body and legs,
				// limited to ±35 degrees.
				if (!inventoryPreview && state != null && IDLE.equals(state.animation)) {
					bone.rotation.setComponent(1, bone.rotation.y() + state.idleRetainedBodyYaw);
					float bodyYaw = state.previousIdleBodyYaw + Mth.wrapDegrees(
							state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
					float legYaw = state.previousIdleLegYaw + Mth.wrapDegrees(
							state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
					float twist = Mth.clamp(Mth.wrapDegrees(bodyYaw - legYaw), -35f, 35f);
					bone.rotation.setComponent(1, bone.rotation.y() + (float) java.lang.Math.toRadians(twist));
				}
				if (state != null) {
					float airPitch = Mth.lerp(partialTick, state.previousAirPitch, state.airPitch);
					float airRoll = Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
					bone.rotation.setComponent(0, bone.rotation.x() + (float) java.lang.Math.toRadians(airPitch));
					bone.rotation.setComponent(2, bone.rotation.z() + (float) java.lang.Math.toRadians(airRoll));
					bone.position.setComponent(1, bone.position.y()
							- landingCompressionPixels(player, partialTick));
				}
			}
			// Inertia: body, head and arms use the trailing limb values, while the legs mix the
			// root values with a small share of the limb values. Skipped while capturing a source
			// pose.
			if (state != null && !capturingSource && (RalteTixClientConfig.runInertia() || RalteTixClientConfig.walkInertia())) {
				float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
				if (runWeight > 0.002f) {
					float forward = Mth.lerp(partialTick, state.previousLimbInertiaForward, state.limbInertiaForward) * runWeight;
					float side = Mth.lerp(partialTick, state.previousLimbInertiaSide, state.limbInertiaSide) * runWeight;
					float vertical = Mth.lerp(partialTick, state.previousLimbInertiaVertical, state.limbInertiaVertical) * runWeight;
					float rootForward = Mth.lerp(partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
					float rootSide = Mth.lerp(partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
					switch (bone.getName()) {
						case "body" -> {
							bone.rotation.setComponent(0, bone.rotation.x() + (float) java.lang.Math.toRadians(forward * 6.2f));
							bone.rotation.setComponent(2, bone.rotation.z() - (float) java.lang.Math.toRadians(side * 5.5f));
							bone.position.setComponent(1, bone.position.y() + vertical * 0.52f);
						}
						case "head" -> {
							bone.rotation.setComponent(0, bone.rotation.x() - (float) java.lang.Math.toRadians(forward * 3.2f));
							bone.rotation.setComponent(2, bone.rotation.z() + (float) java.lang.Math.toRadians(side * 2.8f));
						}
						case "left_arm" -> {
							bone.rotation.setComponent(0, bone.rotation.x() - (float) java.lang.Math.toRadians(forward * 9.5f));
							bone.rotation.setComponent(2, bone.rotation.z() + (float) java.lang.Math.toRadians(side * 7.8f));
						}
						case "right_arm" -> {
							bone.rotation.setComponent(0, bone.rotation.x() - (float) java.lang.Math.toRadians(forward * 8.6f));
							bone.rotation.setComponent(2, bone.rotation.z() + (float) java.lang.Math.toRadians(side * 7.0f));
						}
						case "left_leg" -> {
							bone.position.setComponent(0, bone.position.x() + rootSide * 0.52f);
							bone.position.setComponent(2, bone.position.z() - rootForward * 0.7f);
							bone.rotation.setComponent(0, bone.rotation.x() + (float) java.lang.Math.toRadians(
									rootForward * 7.2f + forward * 1.2f));
							bone.rotation.setComponent(2, bone.rotation.z() - (float) java.lang.Math.toRadians(
									rootSide * 5.8f + side * 0.8f));
						}
						case "right_leg" -> {
							bone.position.setComponent(0, bone.position.x() + rootSide * 0.52f);
							bone.position.setComponent(2, bone.position.z() - rootForward * 0.7f);
							bone.rotation.setComponent(0, bone.rotation.x() + (float) java.lang.Math.toRadians(
									rootForward * 6.8f + forward * 1f));
							bone.rotation.setComponent(2, bone.rotation.z() - (float) java.lang.Math.toRadians(
									rootSide * 5.4f + side * 0.7f));
						}
					}
				}
			}
			// Idle turn stepping outside the inventory preview. Legs lag the body by up to 28
			// degrees, 72 percent of it applied. The leg moving in the step direction lifts and
			// turns; the other stays planted and turns about a point 2 pixels to its side.
			if (!inventoryPreview && state != null && !capturingSource && IDLE.equals(state.animation)
					&& ("left_leg".equals(bone.getName()) || "right_leg".equals(bone.getName()))) {
				float bodyYaw = state.previousIdleBodyYaw + Mth.wrapDegrees(
						state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
				float legYaw = state.previousIdleLegYaw + Mth.wrapDegrees(
						state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
				float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28f, 28f);
				bone.rotation.setComponent(1, bone.rotation.y() + (float) java.lang.Math.toRadians(
						lag * 0.72f));
				float step = Mth.lerp(partialTick, state.previousIdleStep, state.idleStep);
				double phase = IdleTurnAnimation.phase(state.previousIdleStepPhase, state.idleStepPhase, partialTick);
				float stepDirection = IdleTurnAnimation.direction(
						state.previousIdleStepDirection, state.idleStepDirection, partialTick);
				float cycle = (float) java.lang.Math.sin(phase);
				boolean leftMoving = cycle * stepDirection > 0f;
				boolean thisMoving = leftMoving == "left_leg".equals(bone.getName());
				if (thisMoving) {
					float lift = IdleTurnAnimation.movement(phase, step, stepDirection);
					bone.rotation.setComponent(0, bone.rotation.x() - (float) java.lang.Math.toRadians(18f * lift));
					bone.rotation.setComponent(1, bone.rotation.y() + (float) java.lang.Math.toRadians(stepDirection * 10f * lift));
					bone.position.setComponent(1, bone.position.y() + 1.85f * lift);
					bone.position.setComponent(2, bone.position.z() - 1.35f * lift);
				} else {
					float plant = IdleTurnAnimation.movement(phase, step, stepDirection);
					float counter = (float) java.lang.Math.toRadians(-lag * 0.72f * plant);
					float footX = "left_leg".equals(bone.getName()) ? 2f : -2f;
					bone.rotation.setComponent(1, bone.rotation.y() + counter);
					bone.position.setComponent(0, bone.position.x() + footX * ((float) java.lang.Math.cos(counter) - 1f));
					bone.position.setComponent(2, bone.position.z() - footX * (float) java.lang.Math.sin(counter));
				}
			}
			if (state != null && !capturingSource && state.runJumpLegReboundTicks >= 0
					&& ("left_leg".equals(bone.getName()) || "right_leg".equals(bone.getName()))) {
				// Rebound over 5 ticks: the legs drop to -1.35 pixels in the first 22 percent,
				// rise to +0.297 by 68 percent, then settle to 0.
				float progress = Mth.clamp((state.runJumpLegReboundTicks - 1f + partialTick) / RUN_JUMP_LEG_REBOUND_TICKS, 0f, 1f);
				float offset;
				if (progress < 0.22f) {
					offset = -RUN_JUMP_LEG_DROP_PIXELS * sineEase(progress / 0.22f);
				} else if (progress < 0.68f) {
					float returnProgress = sineEase((progress - 0.22f) / 0.46f);
					offset = Mth.lerp(returnProgress, -RUN_JUMP_LEG_DROP_PIXELS, 0.297f);
				} else {
					offset = Mth.lerp(sineEase((progress - 0.68f) / 0.32f), 0.297f, 0f);
				}
				bone.position.setComponent(1, bone.position.y() + offset);
			}
			// The inventory preview keeps only the leg lag, without stepping.
			if (inventoryPreview && state != null && !capturingSource && IDLE.equals(state.animation)
					&& ("left_leg".equals(bone.getName()) || "right_leg".equals(bone.getName()))) {
				float bodyYaw = state.previousIdleBodyYaw + Mth.wrapDegrees(
						state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
				float legYaw = state.previousIdleLegYaw + Mth.wrapDegrees(
						state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
				float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28f, 28f);
				bone.rotation.setComponent(1, bone.rotation.y() + (float) java.lang.Math.toRadians(
						lag * 0.72f));
			}
			// Elytra flutter: time advances 0.72 per tick and flutter uses sin(2.7 × time), a
			// period of about 3.2 ticks, with an amplitude of 0.7 + 1.8 × inertia degrees. Turning
			// swings the arms and legs.
			if (state != null && !capturingSource && ELEYTRA.equals(state.animation)) {
				float inertia = Mth.lerp(partialTick, state.previousElytraInertia, state.elytraInertia);
				float time = (player.tickCount + partialTick) * 0.72f;
				float flutter = (float) java.lang.Math.sin(time * 2.7f) * (0.7f + inertia * 1.8f);
				float turn = Mth.lerp(partialTick, state.previousElytraTurn, state.elytraTurn);
				switch (bone.getName()) {
					case "body" -> {
						bone.position.setComponent(1, bone.position.y() + (float) java.lang.Math.sin(time) * 0.12f);
						bone.rotation.setComponent(2, bone.rotation.z() + (float) java.lang.Math.toRadians(flutter * 0.45f));
					}
					case "left_arm" -> {
						bone.rotation.setComponent(0, bone.rotation.x() - (float) java.lang.Math.toRadians(turn * 16f));
						bone.rotation.setComponent(2, bone.rotation.z() + (float) java.lang.Math.toRadians(-flutter - turn * 13f));
						bone.rotation.setComponent(1, bone.rotation.y() - (float) java.lang.Math.toRadians(turn * 18f));
					}
					case "right_arm" -> {
						bone.rotation.setComponent(0, bone.rotation.x() - (float) java.lang.Math.toRadians(turn * 16f));
						bone.rotation.setComponent(2, bone.rotation.z() + (float) java.lang.Math.toRadians(flutter - turn * 13f));
						bone.rotation.setComponent(1, bone.rotation.y() - (float) java.lang.Math.toRadians(turn * 18f));
					}
					case "left_leg" -> {
						bone.position.setComponent(2, bone.position.z() + inertia * 0.08f);
						bone.rotation.setComponent(0, bone.rotation.x() + (float) java.lang.Math.toRadians(
								flutter * 0.55f + turn * 14f));
						bone.rotation.setComponent(1, bone.rotation.y() - (float) java.lang.Math.toRadians(turn * 12f));
						bone.rotation.setComponent(2, bone.rotation.z() - (float) java.lang.Math.toRadians(turn * 7f));
					}
					case "right_leg" -> {
						bone.position.setComponent(2, bone.position.z() - inertia * 0.08f);
						bone.rotation.setComponent(0, bone.rotation.x() - (float) java.lang.Math.toRadians(
								flutter * 0.55f - turn * 14f));
						bone.rotation.setComponent(1, bone.rotation.y() - (float) java.lang.Math.toRadians(turn * 12f));
						bone.rotation.setComponent(2, bone.rotation.z() - (float) java.lang.Math.toRadians(turn * 7f));
					}
				}
			}
			if (state != null && RalteTixClientConfig.crouchTransition()
					&& ("left_arm".equals(bone.getName()) || "right_arm".equals(bone.getName()))) {
				float crouch = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
				// Pull the arms back toward their position from before this modifier, by the crouch weight.
				if (crouch > 0.0001f) {
					bone.position.set(
							Mth.lerp(crouch, bone.position.x(), originalPosX),
							Mth.lerp(crouch, bone.position.y(), originalPosY),
							Mth.lerp(crouch, bone.position.z(), originalPosZ));
				}
			}
		}

		/**
		 * Adds an offset to a bone's position.
		 */
		private static void addBonePosition(PlayerAnimBone bone, float x, float y, float z) {
			bone.position.setComponent(0, bone.position.x() + x);
			bone.position.setComponent(1, bone.position.y() + y);
			bone.position.setComponent(2, bone.position.z() + z);
		}
	}

	/**
	 * Cross-fades between chained attacks. captureDisplayedPose saves the current pose before the
	 * new clip starts. During the fade-in, each bone combines the old and new poses' offsets from
	 * the incoming value by their weights.
	 */
	private static final class AttackChainBlendModifier extends AbstractModifier {
		private final AbstractClientPlayer player;
		private final Map<String, BonePose> sourcePose = new HashMap<>();
		private boolean transferring;

		private AttackChainBlendModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		private void captureDisplayedPose() {
			Map<String, BonePose> captured = new HashMap<>();
			for (String boneName : COMBAT_POSE_BONES) {
				AdvancedPlayerAnimBone bone = new AdvancedPlayerAnimBone(boneName);
				bone.setPositionEnabled(true);
				bone.setRotEnabled(true);
				PlayerAnimBone displayed = transformed(this, bone);
				if (displayed != null) {
					captured.put(boneName, BonePose.from(displayed));
				}
			}
			sourcePose.clear();
			sourcePose.putAll(captured);
		}

		private void beginTransfer() {
			// Arms the transfer only when a pose was captured.
			transferring = !sourcePose.isEmpty();
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			// The value before this layer is the base for the relative combination.
			BonePose base = BonePose.from(bone);
			super.get3DTransform(bone);
			if (bone == null || !transferring) return;

			ActiveAttack active = ACTIVE.get(player.getId());
			// A missing or non-chained attack ends the transfer.
			if (active == null || !active.chained) {
				transferring = false;
				sourcePose.clear();
				return;
			}

			MovementState movement = MOVEMENT.get(player.getId());
			float partialTick = movement == null ? 1f : movement.renderPartialTick;
			// Elapsed lags one tick. At elapsed 0.5 the weights are 0.5 outgoing and about 0.15
			// incoming.
			float elapsed = Math.max(0f, active.ageTicks - 1f + partialTick);
			float outgoing = chainedAttackOutgoingWeight(elapsed);
			float incoming = chainedAttackIncomingWeight(elapsed);
			BonePose source = sourcePose.get(bone.getName());
			if (source != null) {
				BonePose target = BonePose.from(bone);
				BonePose.combineRelative(base, source, outgoing, target, incoming).applyTo(bone);
			}
			// The transfer ends when elapsed reaches the attack's fade-in length, which is 2 ticks
			// for chained attacks.
			if (elapsed >= active.fadeInTicks) {
				transferring = false;
				sourcePose.clear();
			}
		}
	}

	/**
	 * Bone position and rotation only, without scale or bend.
	 */
	private record BonePose(float posX, float posY, float posZ,
							float rotX, float rotY, float rotZ) {
		private static BonePose from(PlayerAnimBone bone) {
			return new BonePose(bone.position.x(), bone.position.y(), bone.position.z(),
					bone.rotation.x(), bone.rotation.y(), bone.rotation.z());
		}

		private BonePose withRotY(float value) {
			return new BonePose(posX, posY, posZ, rotX, value, rotZ);
		}

		private BonePose lerpTo(BonePose target, float alpha) {
			return new BonePose(
					Mth.lerp(alpha, posX, target.posX), Mth.lerp(alpha, posY, target.posY),
					Mth.lerp(alpha, posZ, target.posZ),
					lerpRadians(rotX, target.rotX, alpha), lerpRadians(rotY, target.rotY, alpha),
					lerpRadians(rotZ, target.rotZ, alpha));
		}

		/**
		 * Adds each pose's difference from base, scaled by its weight. Base 0, source 2 and target
		 * 4 with weights 0.5 and 0.5 give 3.
		 */
		private static BonePose combineRelative(
				BonePose base, BonePose source, float sourceWeight,
				BonePose target, float targetWeight) {
			return new BonePose(
					base.posX + (source.posX - base.posX) * sourceWeight
							+ (target.posX - base.posX) * targetWeight,
					base.posY + (source.posY - base.posY) * sourceWeight
							+ (target.posY - base.posY) * targetWeight,
					base.posZ + (source.posZ - base.posZ) * sourceWeight
							+ (target.posZ - base.posZ) * targetWeight,
					combineRadians(base.rotX, source.rotX, sourceWeight, target.rotX, targetWeight),
					combineRadians(base.rotY, source.rotY, sourceWeight, target.rotY, targetWeight),
					combineRadians(base.rotZ, source.rotZ, sourceWeight, target.rotZ, targetWeight));
		}

		/**
		 * Same for angles, with each difference wrapped to the shortest arc before weighting.
		 */
		private static float combineRadians(
				float base, float source, float sourceWeight,
				float target, float targetWeight) {
			float sourceDelta = (float) java.lang.Math.atan2(
					java.lang.Math.sin(source - base), java.lang.Math.cos(source - base));
			float targetDelta = (float) java.lang.Math.atan2(
					java.lang.Math.sin(target - base), java.lang.Math.cos(target - base));
			return base + sourceDelta * sourceWeight + targetDelta * targetWeight;
		}

		private void applyTo(PlayerAnimBone bone) {
			bone.position.set(posX, posY, posZ);
			bone.rotation.set(rotX, rotY, rotZ);
		}

		private static float lerpRadians(float from, float to, float alpha) {
			float delta = (float) java.lang.Math.atan2(java.lang.Math.sin(to - from), java.lang.Math.cos(to - from));
			return from + delta * alpha;
		}
	}
}
