/*
 * Holds the client-side tuning for vivid_move player animations: fade and timing constants,
 * controller identifiers with their layer priorities, and animation identifiers that
 * applyAnimationMappings can replace at runtime. Per-player data lives in two static maps keyed by
 * entity id, MOVEMENT for MovementState and ACTIVE for ActiveAttack, and stateFor keeps them
 * consistent when an id is reused by a new player object. The public gesture starters each fetch
 * or create that state, then set a tick countdown, bump a revision counter and sometimes record
 * the acting hand. startTeleportEffect instead reads existing state only, compares the player's
 * position with the last stored position against a configured minimum distance, and spawns an
 * impact wave when the jump is large enough.
 */
package com.raltetix.universal.neoforge.fabric;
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

public final class RalteTixAnimations {

    /**
     * Attack fades are whole ticks; a chained attack uses its own short fade-in and fade-out
     * instead of the base values plus config extras.
     */
    private static final int ATTACK_FADE_IN_TICKS = 2;
    private static final int CHAIN_ATTACK_FADE_IN_TICKS = 2;
    private static final int CHAIN_ATTACK_FADE_OUT_TICKS = 1;
    private static final int ATTACK_FADE_OUT_TICKS = 8;
    /**
     * Lead ticks are fractional; attackFadeSourceLeadTicks picks the larger 2.5 for axe_
     * animations and 1.5 for everything else.
     */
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
     * The start threshold (0.004) is higher than the stop threshold (0.0015), so these two are a
     * pair with a gap between them rather than one cutoff.
     */
    private static final double GROUND_MOVEMENT_START_SPEED = 0.004D;
    private static final double GROUND_MOVEMENT_STOP_SPEED = 0.0015D;
    private static final double MOVEMENT_STOP_SPEED = 0.008D;
    /**
     * Both values are negative vertical speeds; entering needs a faster fall (-0.08) than the
     * -0.045 exit value.
     */
    private static final double AIR_DOWN_ENTER_SPEED = -0.08D;
    private static final double AIR_DOWN_EXIT_SPEED = -0.045D;
    private static final int AIR_DOWN_DELAY_TICKS = 2;
    private static final float IDLE_HEAD_TURN_LIMIT = 55.0F;
    private static final float IDLE_BODY_FOLLOW = 0.35F;
    private static final float MOVING_BODY_FOLLOW = 0.50F;
    private static final float HEAD_ROTATION_DELAY_SECONDS = 0.10F;
    /**
     * Works out to about 0.3935 per step, since e^-0.5 is about 0.6065.
     */
    private static final float HEAD_ROTATION_FOLLOW = 1.0F - (float) Math.exp(-0.5D);
    private static final float IDLE_HEAD_ROTATION_DELAY_SECONDS = 0.20F;
    /**
     * Works out to about 0.2212, since e^-0.25 is about 0.7788; this is a slower follow than
     * HEAD_ROTATION_FOLLOW.
     */
    private static final float IDLE_HEAD_ROTATION_FOLLOW = 1.0F - (float) Math.exp(-0.25D);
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
    private static final float AIR_TILT_SMOOTHING = 0.30F;
    private static final int LANDING_EFFECT_TICKS = 10;
    private static final int ELYTRA_LANDING_FADE_OUT_TICKS = 4;
    private static final int ITEM_SWITCH_TICKS = 6;
    private static final int PARCOOL_FADE_OUT_TICKS = 8;
    private static final int PARCOOL_FADE_IN_TICKS = 6;
    /**
     * A squared distance; 16 matches a straight-line distance of 4.
     */
    private static final double TELEPORT_DISTANCE_SQR = 16.0D;
    private static final float MAX_LANDING_COMPRESSION_PIXELS = 3.4F;
    private static final float NORMAL_WALK_SPEED = 0.12F;
    private static final float NORMAL_RUN_SPEED = 0.156F;
    /**
     * Every controller identifier shares the vivid_move namespace with the animation identifiers
     * built by id.
     */
    private static final Identifier CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "combat");
    private static final Identifier MOVEMENT_CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "movement");
    private static final Identifier ELYTRA_LANDING_CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "elytra_landing");
    private static final Identifier ACTION_CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "action_overlay");
    private static final Identifier CROSSBOW_HOLD_CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "crossbow_hold_overlay");
    private static final Identifier TORCH_HOLD_CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "torch_hold_overlay");
    private static final Identifier TORCH_RUN_CONTROLLER =
            Identifier.fromNamespaceAndPath("vivid_move", "torch_run_overlay");
    /**
     * Priorities rise from movement at -10,000 through elytra landing, torch, crossbow and action
     * up to combat at -9,000, so their relative order, not the absolute values, is what matters
     * when adding a layer.
     */
    private static final int MOVEMENT_PRIORITY = -10_000;
    private static final int ELYTRA_LANDING_PRIORITY = -9_850;
    private static final int TORCH_HOLD_PRIORITY = -9_750;
    private static final int TORCH_RUN_PRIORITY = -9_725;
    private static final int CROSSBOW_HOLD_PRIORITY = -9_700;
    private static final int ACTION_PRIORITY = -9_500;
    private static final int COMBAT_PRIORITY = -9_000;
    /**
     * Not final because applyAnimationMappings reassigns it; SIMPLE_ATTACK below is final and is
     * left out of remapping.
     */
    private static Identifier NEUTRAL = id("neutral");
    private static final Identifier SIMPLE_ATTACK =
            id("simple_attack");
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
    private static Identifier IDLE_SWORD_TOOLS =
            id("idle_sword_and_tools");
    /**
     * The movement bone list leaves out head, which the combat list includes; the remaining bones
     * are the same in both.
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
     * Both maps are keyed by entity id and are only valid together; stateFor removes an ACTIVE
     * entry whenever it replaces the matching MOVEMENT entry.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();
    private static long clientTick;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private RalteTixAnimations() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("vivid_move", path);
    }

    /**
     * A path ending in upper gets a base of 4 ticks instead of 2, and only the unchained case adds
     * the config extra; for example an x_upper animation with an extra of 1 yields 5, while any
     * chained attack yields 2.
     */
    private static int attackFadeInTicks(Identifier animation, boolean chained) {
        int baseTicks = animation.getPath().endsWith("upper") ? 4 : ATTACK_FADE_IN_TICKS;
        return chained ? CHAIN_ATTACK_FADE_IN_TICKS
                : baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
    }

    /**
     * Divides by a 1-tick fade, so the input reaches 1 after one tick; at 0.5 elapsed the result
     * is 1 - sineEase(0.5), and past one tick it stays at 1 - sineEase(1).
     */
    static float chainedAttackOutgoingWeight(float elapsedTicks) {
        return 1.0F - sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_OUT_TICKS, 0.0F, 1.0F));
    }

    /**
     * Divides by the 2-tick chain fade-in, so 1 elapsed tick gives sineEase(0.5); negative times
     * clamp to 0 and times past 2 clamp to 1.
     */
    static float chainedAttackIncomingWeight(float elapsedTicks) {
        return sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_IN_TICKS, 0.0F, 1.0F));
    }

    /**
     * A null animation falls through to the ordinary 1.5-tick lead instead of failing.
     */
    static float attackFadeSourceLeadTicks(Identifier animation) {
        return animation != null && animation.getPath().startsWith("axe_")
                ? TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS
                : ATTACK_FADE_SOURCE_LEAD_TICKS;
    }

    /**
     * The config extra is added on top of the caller's base, e.g. base 6 with an extra of 2
     * becomes 8.
     */
    private static int actionFadeOutTicks(int baseTicks) {
        return baseTicks + RalteTixClientConfig.animationFadeOutExtraTicks();
    }

    private static int actionFadeInTicks(int baseTicks) {
        return baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
    }

    /**
     * Matches the registry key by namespace and path strings; a null vehicle or a missing key
     * returns false.
     */
    private static boolean isHappyGhast(Entity vehicle) {
        if (vehicle == null) {
            return false;
        }
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
        return type != null
                && "minecraft".equals(type.getNamespace())
                && "happy_ghast".equals(type.getPath());
    }

    /**
     * Each slot keeps its current value when its key is absent, so a partial map only changes what
     * it names and earlier remaps stay in place. Several keys differ from the field names, such as
     * walk_forward for WALK, crossbow_load for CROSS_BOW, elytra for ELEYTRA and mine_tool for
     * MINE.
     */
    static void applyAnimationMappings(Map<String, Identifier> names) {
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
        IDLE_SWORD_TOOLS = mappedAnimation(names, "idle_sword_and_tools", IDLE_SWORD_TOOLS);
    }

    /**
     * Same lookup as the direct getOrDefault calls above it; the helper only shortens the repeated
     * pattern.
     */
    private static Identifier mappedAnimation(Map<String, Identifier> names, String key, Identifier fallback) {
        return names.getOrDefault(key, fallback);
    }

    // A new state is created when the entity id now belongs to a different player object.
    private static MovementState stateFor(AbstractClientPlayer player) {
        int id = player.getId();
        MovementState state = MOVEMENT.get(id);
        // The check is by reference, so a player object that was recreated under the same entity
        // id counts as new.
        if (state == null || state.playerIdentity != player) {
            // Dropping the attack entry keeps the new state from pairing with an attack begun by
            // the previous object.
            ACTIVE.remove(id);
            state = new MovementState();
            state.playerIdentity = player;
            MOVEMENT.put(id, state);
        }
        return state;
    }

    /**
     * The revision increases on every call, so two starts that both set 12 ticks still differ in
     * revision.
     */
    public static void startMiningGesture(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        state.mineGestureTicks = 12;
        state.mineRevision++;
    }

    public static void startBlockBrokenGesture(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        state.blockBrokenGestureTicks = 12;
        // While a mining action animation is already current, only the block-broken countdown is
        // set and the mine gesture is not restarted.
        if (MINE.equals(state.actionAnimation) || HAND_MINE.equals(state.actionAnimation)) {
            return;
        }
        state.mineGestureTicks = 12;
        state.mineRevision++;
    }

    public static void startDropGesture(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        // The countdown comes from the drop animation with a base of 4, and the drop is always
        // tied to the main hand.
        state.dropTicks = animationFadeStartTicks(DROP, 4);
        state.dropRevision++;
        state.actionHand = InteractionHand.MAIN_HAND;
    }

    public static void startTeleportEffect(AbstractClientPlayer player) {
        // A disabled setting or a strength of zero or less ends the call before any state is read.
        if (!RalteTixClientConfig.teleportEffects()
                || RalteTixClientConfig.teleportEffectsStrength() <= 0.0F) {
            return;
        }
        // Uses a plain get rather than stateFor, so no state is created and the player-identity
        // check is skipped here.
        MovementState state = MOVEMENT.get(player.getId());
        // A missing state, an unset position or a different level object all end the call, so a
        // first position or a level switch never counts as a jump.
        if (state == null || !state.positionInitialized || state.levelIdentity != player.level()) {
            return;
        }
        double dx = player.getX() - state.lastX;
        double dy = player.getY() - state.lastY;
        double dz = player.getZ() - state.lastZ;
        double minimumDistance = RalteTixClientConfig.playerTeleportMinimumDistance();
        // Compares squared values to avoid a square root; with a minimum of 8 the bar is 64, and a
        // move of (6, 0, 6) gives 72, which triggers the effect.
        if (dx * dx + dy * dy + dz * dz < minimumDistance * minimumDistance) {
            return;
        }
        // Storing the current position here means a second call at the same spot sees zero
        // distance and returns early.
        state.teleportTicks = 5;
        state.lastX = player.getX();
        state.lastY = player.getY();
        state.lastZ = player.getZ();
        // The wave is centred at half the bounding-box height and points straight up. Its strength
        // argument is at least 1, and the last argument scales 0.16 by the strength capped at 1: a
        // strength of 0.5 gives 1.0 and 0.08, and a strength of 2 gives 2.0 and 0.16.
        ImpactWaveClient.spawn(
                new Vec3(player.getX(), player.getY() + player.getBbHeight() * 0.5D, player.getZ()),
                new Vec3(0.0D, 1.0D, 0.0D),
                Math.max(1.0F, RalteTixClientConfig.teleportEffectsStrength()),
                0.16F * Math.min(1.0F, RalteTixClientConfig.teleportEffectsStrength()));
    }

    /**
     * Unlike the drop gesture, the hand comes from the caller, so an off-hand placement is
     * recorded as such.
     */
    public static void startPlaceGesture(AbstractClientPlayer player, InteractionHand hand) {
        MovementState state = stateFor(player);
        state.placeTicks = 8;
        state.placeRevision++;
        state.actionHand = hand;
    }
}
