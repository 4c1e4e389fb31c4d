/*
 * Holds the client-side animation timing constants, controller ids and layer priorities, plus the
 * animation ids that a name map can swap at runtime. Per-player state lives in two maps keyed by
 * entity id: MOVEMENT holds a MovementState, and ACTIVE holds the current attack. stateFor is the
 * single entry to the state; it rebuilds it whenever a new player object reuses an id. The fade
 * helpers turn elapsed ticks into blend weights or durations. The gesture starters only write tick
 * counts and revision counters into that state.
 */
package com.raltetix.universal.neoforge.fabric;
import com.zigythebird.playeranimcore.easing.EasingType;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public final class RalteTixAnimations {
    /**
     * Default attack fade-in. attackFadeInTicks raises it to 4 for animations whose path ends in
     * "upper", then adds the configured extra ticks.
     */
    private static final int ATTACK_FADE_IN_TICKS = 2;
    /**
     * Chained attacks use this fixed fade-in, with no configured extra added.
     * chainedAttackIncomingWeight and chainTrailDelayActive also read it, so changing it changes
     * both the blend span and the trail-delay window.
     */
    private static final int CHAIN_ATTACK_FADE_IN_TICKS = 2;
    /**
     * Span over which chainedAttackOutgoingWeight drops the previous attack. With 1, the outgoing
     * weight is fully eased out one tick after the chain starts.
     */
    private static final int CHAIN_ATTACK_FADE_OUT_TICKS = 1;
    private static final int ATTACK_FADE_OUT_TICKS = 8;
    /**
     * Returned by attackFadeSourceLeadTicks for any animation whose path does not start with
     * "axe_", including a null animation.
     */
    private static final float ATTACK_FADE_SOURCE_LEAD_TICKS = 1.5F;
    private static final float TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS = 2.5F;
    private static final int BOW_RELEASE_FADE_OUT_TICKS = 6;
    private static final int BOW_RELEASE_HOLD_TICKS = 2;
    /**
     * All transition fades share this sine in-out curve.
     */
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
    private static final int MOVEMENT_FADE_TICKS = 6;
    private static final int ITEM_RUN_FADE_TICKS = 12;
    private static final int SPRINT_FADE_OUT_EXTRA_TICKS = 1;
    private static final int MOVEMENT_STOP_FADE_TICKS = 4;
    private static final int CROUCH_TRANSITION_TICKS = 5;
    private static final int RUN_INERTIA_HOLD_TICKS = 8;
    private static final int GROUND_AIR_FADE_TICKS = 2;
    private static final int STEP_DOWN_AIR_FADE_TICKS = 6;
    private static final int RUN_AIR_FADE_TICKS = 7;
    private static final int RUN_JUMP_LEG_REBOUND_TICKS = 5;
    private static final int RUN_JUMP_LEG_SPREAD_IN_TICKS = 1;
    private static final int RUN_JUMP_LEG_SPREAD_OUT_TICKS = 4;
    private static final float RUN_JUMP_LEG_DROP_PIXELS = 1.35F;
    private static final int AIR_GROUND_FADE_TICKS = 8;
    private static final int SWIM_FADE_TICKS = 15;
    private static final int MOVEMENT_TRANSFER_EXTRA_TICKS = 1;
    private static final int AMBIENT_IDLE_FADE_OUT_TICKS = 8;
    private static final int TAKEOFF_SOURCE_TICKS = 3;
    /**
     * The start threshold (0.004) sits above the stop threshold (0.0015), leaving a gap between
     * the speeds that begin and end ground movement.
     */
    private static final double GROUND_MOVEMENT_START_SPEED = 0.004;
    private static final double GROUND_MOVEMENT_STOP_SPEED = 0.0015;
    private static final double MOVEMENT_STOP_SPEED = 0.008;
    /**
     * Falling speed uses an enter value (-0.08) below the exit value (-0.045), so the two checks
     * don't share one cut-off.
     */
    private static final double AIR_DOWN_ENTER_SPEED = -0.08;
    private static final double AIR_DOWN_EXIT_SPEED = -0.045;
    private static final int AIR_DOWN_DELAY_TICKS = 2;
    private static final float IDLE_HEAD_TURN_LIMIT = 55.0F;
    private static final float IDLE_BODY_FOLLOW = 0.35F;
    private static final float MOVING_BODY_FOLLOW = 0.50F;
    private static final float HEAD_ROTATION_DELAY_SECONDS = 0.10F;
    /**
     * Works out to about 0.393 (1 - e^-0.5).
     */
    private static final float HEAD_ROTATION_FOLLOW =
            1.0F - (float)Math.exp(-0.5);
    private static final float IDLE_HEAD_ROTATION_DELAY_SECONDS = 0.20F;
    private static final float IDLE_HEAD_ROTATION_FOLLOW =
            1.0F - (float)Math.exp(-0.25);
    private static final float MAX_HEAD_FORWARD_DEGREES = 65.0F;
    /**
     * Backward and upward head angles are negative, matching the negative eye-up and aim-backward
     * limits below.
     */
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
     * Stored squared, 16.0, which is a 4-block distance expressed as a squared length.
     */
    private static final double TELEPORT_DISTANCE_SQR = 4.0D * 4.0D;
    private static final float MAX_LANDING_COMPRESSION_PIXELS = 3.4F;
    private static final float NORMAL_WALK_SPEED = 0.12F;
    private static final float NORMAL_RUN_SPEED = 0.156F;
    /**
     * Each controller id below is paired with one of the priority constants after it.
     */
    private static final ResourceLocation CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "combat");
    private static final ResourceLocation MOVEMENT_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "movement");
    private static final ResourceLocation ELYTRA_LANDING_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "elytra_landing");
    private static final ResourceLocation ACTION_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "action_overlay");
    private static final ResourceLocation CROSSBOW_HOLD_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "crossbow_hold_overlay");
    private static final ResourceLocation TORCH_HOLD_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "torch_hold_overlay");
    private static final ResourceLocation TORCH_RUN_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "torch_run_overlay");
    /**
     * Priorities rise from movement (-10000) through elytra landing, torch hold, torch run,
     * crossbow hold and action, up to combat (-9000). Keep this ordering if new layers are
     * inserted.
     */
    private static final int MOVEMENT_PRIORITY = -10_000;
    private static final int ELYTRA_LANDING_PRIORITY = -9_850;
    private static final int TORCH_HOLD_PRIORITY = -9_750;
    private static final int TORCH_RUN_PRIORITY = -9_725;
    private static final int CROSSBOW_HOLD_PRIORITY = -9_700;
    private static final int ACTION_PRIORITY = -9_500;
    private static final int COMBAT_PRIORITY = -9_000;

    /**
     * Unlike SIMPLE_ATTACK, these ids are non-final so that applyAnimationMappings can replace
     * them at runtime. Until it is called, each one is the default built by id().
     */
    private static ResourceLocation NEUTRAL = id("neutral");
    /**
     * Final, so applyAnimationMappings never remaps the simple attack.
     */
    private static final ResourceLocation SIMPLE_ATTACK = id("simple_attack");
    private static ResourceLocation WALK = id("walk");
    private static ResourceLocation WALK_BACK = id("walk_back");
    private static ResourceLocation WALK_LEFT = id("walk_left");
    private static ResourceLocation WALK_RIGHT = id("walk_right");
    private static ResourceLocation RUN = id("run");
    private static ResourceLocation RUN_2 = id("run2");
    private static ResourceLocation IDLE = id("idle");
    private static ResourceLocation JUMP = id("jump");
    private static ResourceLocation JUMP_FRONT = id("jump_front");
    private static ResourceLocation JUMP_LEFT = id("jump_left");
    private static ResourceLocation JUMP_RIGHT = id("jump_right");
    private static ResourceLocation JUMP_BACK = id("jump_back");
    private static ResourceLocation JUMP_UP = id("jump_up");
    private static ResourceLocation JUMP_DOWN = id("jump_down");
    private static ResourceLocation JUMP_FRONT_DOWN = id("jump_front_down");
    private static ResourceLocation JUMP_LEFT_DOWN = id("jump_left_down");
    private static ResourceLocation JUMP_RIGHT_DOWN = id("jump_right_down");
    private static ResourceLocation JUMP_BACK_DOWN = id("jump_back_down");
    private static ResourceLocation BOW = id("bow");
    private static ResourceLocation BOW_RELEASE = id("bow_relase");
    private static ResourceLocation CROSS_BOW = id("cross_bow");
    private static ResourceLocation CROSSBOW_HOLD = id("crossbow_hold");
    private static ResourceLocation CROSSBOW_SHOOT = id("crossbow_shoot");
    private static ResourceLocation SCOPE = id("scope");
    private static ResourceLocation HORN = id("horn");
    private static ResourceLocation FISHING_USE = id("fishingrod_use");
    private static ResourceLocation FISHING_STAY = id("fishingrod_stay");
    private static ResourceLocation FISHING_PULL = id("fishingrod_pull");
    private static ResourceLocation SHIELD = id("shield");
    private static ResourceLocation THROW = id("throw");
    private static ResourceLocation TRIDENT_HOLD = id("trident_hold");
    private static ResourceLocation TRIDENT_THROW = id("trident_throw");
    private static ResourceLocation SPEAR = id("spear");
    private static ResourceLocation SPEAR_ELEYTRA = id("spear_eleytra");
    private static ResourceLocation EAT = id("eat");
    private static ResourceLocation DRINK = id("drink");
    private static ResourceLocation DRAW_SWORD = id("draw_sword");
    private static ResourceLocation DRAW_SWORD_2 = id("draw_sword2");
    private static ResourceLocation DRAW_TOOL = id("draw_tool");
    private static ResourceLocation DRAW_TOOL_2 = id("draw_tool2");
    private static ResourceLocation DRAW_BOW = id("draw_bow");
    private static ResourceLocation DRAW_TRIDENT = id("draw_trident");
    private static ResourceLocation WEAR = id("wear");
    private static ResourceLocation DROP = id("drop");
    private static ResourceLocation SIT = id("sit");
    private static ResourceLocation BOAT_SIT = id("boat");
    private static ResourceLocation BOAT_ROLL = id("boat_roll");
    private static ResourceLocation MINECART_SIT = id("minecart");
    private static ResourceLocation RIDE = id("ride");
    private static ResourceLocation SPRINT_TOOLS = id("sword_and_tools");
    private static ResourceLocation SPRINT_CROSSBOW = id("crossbow");
    private static ResourceLocation SPRINT_TORCH = id("torch");
    private static ResourceLocation SPRINT_TORCH_LEFT = id("torch_left");
    private static ResourceLocation TORCH_HOLD = id("torch_hold");
    private static ResourceLocation SWIM_FORWARD = id("swin_forward");
    private static ResourceLocation SWIM_BACK = id("swin_backward");
    private static ResourceLocation SWIM_LEFT = id("swin_left");
    private static ResourceLocation SWIM_RIGHT = id("swin_right");
    private static ResourceLocation SWIM_SPRINT = id("sprint");
    private static ResourceLocation FLOAT = id("float");
    private static ResourceLocation FLOAT_UP = id("float_up");
    private static ResourceLocation ELEYTRA = id("eleytra");
    private static ResourceLocation ELYTRA_LANDING = id("landing");
    private static ResourceLocation MINE = id("mine");
    private static ResourceLocation HAND_MINE = id("hand");
    private static ResourceLocation PLACE = id("place");
    private static ResourceLocation IDLE_HAND = id("idle_hand");
    private static ResourceLocation IDLE_ITEM = id("idle_item");
    private static ResourceLocation IDLE_SWORD_TOOLS = id("idle_sword_and_tools");

    /**
     * Movement poses omit "head", while the combat set below includes it.
     */
    private static final String[] MOVEMENT_POSE_BONES = {
        "body", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };
    private static final String[] COMBAT_POSE_BONES = {
        "body", "head", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };
    /**
     * Current attack per entity id. stateFor removes an entry when the id's MovementState is
     * rebuilt, so an attack never survives onto a new player object.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Per-player movement and gesture state keyed by entity id. Entries are created only through
     * stateFor.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();
    private static long clientTick;

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private RalteTixAnimations() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("vivid_move", path);
    }

    /**
     * A chained attack always gets CHAIN_ATTACK_FADE_IN_TICKS and ignores both the "upper" rule
     * and the configured extra. Otherwise the result is the base plus the extra: for a path
     * "x_upper" with an extra of 1 it is 4 + 1 = 5, and for "x" it is 2 + 1 = 3.
     */
    private static int attackFadeInTicks(ResourceLocation animation, boolean chained) {
        int baseTicks = animation.getPath().endsWith("upper") ? 4 : ATTACK_FADE_IN_TICKS;
        return chained ? CHAIN_ATTACK_FADE_IN_TICKS : baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
    }

    /**
     * Elapsed ticks are divided as floats and clamped to 0..1 before easing, so negative or late
     * values can't push the weight outside the eased range. With a span of 1 tick, an elapsedTicks
     * of 0.5 gives 1 - sineEase(0.5).
     */
    static float chainedAttackOutgoingWeight(float elapsedTicks) {
        return 1.0F - sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_OUT_TICKS, 0.0F, 1.0F));
    }

    /**
     * Mirrors the outgoing weight but over the 2-tick fade-in. An elapsedTicks of 1 maps to
     * sineEase(0.5), and from 2 ticks on the input is clamped to sineEase(1).
     */
    static float chainedAttackIncomingWeight(float elapsedTicks) {
        return sineEase(Mth.clamp(elapsedTicks / CHAIN_ATTACK_FADE_IN_TICKS, 0.0F, 1.0F));
    }

    /**
     * True only for a chained attack at age 0 or 1, the ticks still inside its 2-tick fade-in.
     * Unchained attacks never delay.
     */
    static boolean chainTrailDelayActive(boolean chained, int ageTicks) {
        return chained && ageTicks < CHAIN_ATTACK_FADE_IN_TICKS;
    }

    /**
     * The null check comes before getPath, so a missing animation falls back to the default 1.5
     * lead. The check is a prefix match on "axe_", so a path like "pickaxe_x" still gets the
     * default.
     */
    static float attackFadeSourceLeadTicks(ResourceLocation animation) {
        return animation != null && animation.getPath().startsWith("axe_")
            ? TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS
            : ATTACK_FADE_SOURCE_LEAD_TICKS;
    }

    /**
     * Both action helpers add the configured extra to the caller's base. For example, a base of 8
     * with an extra of 2 gives 10 ticks.
     */
    private static int actionFadeOutTicks(int baseTicks) {
        return baseTicks + RalteTixClientConfig.animationFadeOutExtraTicks();
    }

    private static int actionFadeInTicks(int baseTicks) {
        return baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
    }

    /**
     * Matches the vehicle's registry key by namespace and path, returning false when there is no
     * vehicle or no registered key.
     */
    private static boolean isHappyGhast(Entity vehicle) {
        if (vehicle == null) {
            return false;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
        return type != null && "minecraft".equals(type.getNamespace()) && "happy_ghast".equals(type.getPath());
    }

    /**
     * Each field takes the map entry under its key, or keeps its current value when the key is
     * absent. Repeated calls therefore only overwrite what the new map supplies and never reset to
     * the id() defaults. Map keys are not always the default paths: "walk_forward" feeds WALK, and
     * "crossbow_load" feeds CROSS_BOW.
     */
    static void applyAnimationMappings(Map<String, ResourceLocation> names) {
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
     * A plain getOrDefault wrapper. It behaves the same as the direct getOrDefault calls used for
     * the first mappings.
     */
    private static ResourceLocation mappedAnimation(Map<String, ResourceLocation> names, String key, ResourceLocation fallback) {
        return names.getOrDefault(key, fallback);
    }

    /**
     * State is reused only while the stored player is the same object, compared by reference. A
     * different player object under the same id gets fresh state, and its ACTIVE entry is dropped
     * so no stale attack carries over.
     */
    private static MovementState stateFor(AbstractClientPlayer player) {
        int id = player.getId();
        MovementState state = MOVEMENT.get(id);
        // A reference check rather than equals, so a new entity object reusing the id is always
        // treated as new.
        if (state == null || state.playerIdentity != player) {
            ACTIVE.remove(id);
            state = new MovementState();
            state.playerIdentity = player;
            MOVEMENT.put(id, state);
        }
        return state;
    }

    /**
     * Restarts the 12-tick mining gesture. The revision changes on every call, even when the tick
     * count was already 12.
     */
    public static void startMiningGesture(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        state.mineGestureTicks = 12;
        state.mineRevision++;
    }

    /**
     * The broken-block gesture always restarts. The mining gesture is restarted only when the
     * current action animation is neither MINE nor HAND_MINE, so an already playing mining action
     * keeps its timing and revision.
     */
    public static void startBlockBrokenGesture(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        state.blockBrokenGestureTicks = 12;
        // Calls equals on the constants, so a null actionAnimation simply counts as not mining.
        if (!MINE.equals(state.actionAnimation) && !HAND_MINE.equals(state.actionAnimation)) {
            state.mineGestureTicks = 12;
            state.mineRevision++;
        }
    }

    /**
     * Sets the drop timer from animationFadeStartTicks for DROP with a base of 4. It bumps the
     * drop revision and pins the action to the main hand regardless of which hand was recorded
     * before.
     */
    public static void startDropGesture(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        state.dropTicks = animationFadeStartTicks(DROP, 4);
        state.dropRevision++;
        state.actionHand = InteractionHand.MAIN_HAND;
    }
}
