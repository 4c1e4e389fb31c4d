/*
 * Tracks per-player animation state on the client and exposes entry points that start short
 * gestures such as mining, dropping, placing, throwing, fishing and teleport effects. Two static
 * maps keyed by the player's integer id hold a MovementState and an ActiveAttack. stateFor
 * rebuilds the state whenever a different player object appears under the same id, and it discards
 * that id's attack entry at the same time. Each gesture method sets a countdown tick field on the
 * state, and most also bump a revision counter and record the hand. The animation ids start in the
 * "vivid_move" namespace and can be swapped out by applyAnimationMappings. Small helpers turn base
 * fade lengths into final tick counts by adding the extra fade ticks from the client config.
 */
package com.raltetix.fabric;
import com.zigythebird.playeranimcore.easing.EasingType;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1839;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_9463;

/**
 * Everything here is static and the constructor is private, so no instances are ever made. The
 * annotation limits the class to the client environment.
 */
@Environment(EnvType.CLIENT)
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
    private static final double GROUND_MOVEMENT_START_SPEED = 0.004D;
    private static final double GROUND_MOVEMENT_STOP_SPEED = 0.0015D;
    private static final double MOVEMENT_STOP_SPEED = 0.008D;
    private static final double AIR_DOWN_ENTER_SPEED = -0.08D;
    private static final double AIR_DOWN_EXIT_SPEED = -0.045D;
    private static final int AIR_DOWN_DELAY_TICKS = 2;
    private static final float IDLE_HEAD_TURN_LIMIT = 55.0F;
    private static final float IDLE_BODY_FOLLOW = 0.35F;
    private static final float MOVING_BODY_FOLLOW = 0.5F;
    private static final float HEAD_ROTATION_DELAY_SECONDS = 0.1F;
    /**
     * This is 1 - e^-0.5, about 0.393. The idle variant below is 1 - e^-0.25, about 0.221, so idle
     * head turns follow more slowly.
     */
    private static final float HEAD_ROTATION_FOLLOW =
            1.0F - (float) Math.exp(-0.5D);
    private static final float IDLE_HEAD_ROTATION_DELAY_SECONDS = 0.2F;
    private static final float IDLE_HEAD_ROTATION_FOLLOW =
            1.0F - (float) Math.exp(-0.25D);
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
    private static final double TELEPORT_DISTANCE_SQR = 16.0D;
    private static final float MAX_LANDING_COMPRESSION_PIXELS = 3.4F;
    private static final float NORMAL_WALK_SPEED = 0.12F;
    private static final float NORMAL_RUN_SPEED = 0.156F;
    /**
     * Controller ids and their priorities come in pairs. The priorities rise from movement
     * (-10000) through elytra landing, torch hold, torch run, crossbow hold and action, up to
     * combat (-9000).
     */
    private static final class_2960 CONTROLLER =
            class_2960.method_60655("vivid_move", "combat");
    private static final class_2960 MOVEMENT_CONTROLLER =
            class_2960.method_60655("vivid_move", "movement");
    private static final class_2960 ELYTRA_LANDING_CONTROLLER =
            class_2960.method_60655("vivid_move", "elytra_landing");
    private static final class_2960 ACTION_CONTROLLER =
            class_2960.method_60655("vivid_move", "action_overlay");
    private static final class_2960 CROSSBOW_HOLD_CONTROLLER =
            class_2960.method_60655("vivid_move", "crossbow_hold_overlay");
    private static final class_2960 TORCH_HOLD_CONTROLLER =
            class_2960.method_60655("vivid_move", "torch_hold_overlay");
    private static final class_2960 TORCH_RUN_CONTROLLER =
            class_2960.method_60655("vivid_move", "torch_run_overlay");
    private static final int MOVEMENT_PRIORITY = -10_000;
    private static final int ELYTRA_LANDING_PRIORITY = -9_850;
    private static final int TORCH_HOLD_PRIORITY = -9_750;
    private static final int TORCH_RUN_PRIORITY = -9_725;
    private static final int CROSSBOW_HOLD_PRIORITY = -9_700;
    private static final int ACTION_PRIORITY = -9_500;
    private static final int COMBAT_PRIORITY = -9_000;
    /**
     * These ids are not final so that applyAnimationMappings can replace them. SIMPLE_ATTACK is
     * final and is never remapped.
     */
    private static class_2960 NEUTRAL = id("neutral");
    private static final class_2960 SIMPLE_ATTACK = id("simple_attack");
    private static class_2960 WALK = id("walk");
    private static class_2960 WALK_BACK = id("walk_back");
    private static class_2960 WALK_LEFT = id("walk_left");
    private static class_2960 WALK_RIGHT = id("walk_right");
    private static class_2960 RUN = id("run");
    private static class_2960 RUN_2 = id("run2");
    private static class_2960 IDLE = id("idle");
    private static class_2960 JUMP = id("jump");
    private static class_2960 JUMP_FRONT = id("jump_front");
    private static class_2960 JUMP_LEFT = id("jump_left");
    private static class_2960 JUMP_RIGHT = id("jump_right");
    private static class_2960 JUMP_BACK = id("jump_back");
    private static class_2960 JUMP_UP = id("jump_up");
    private static class_2960 JUMP_DOWN = id("jump_down");
    private static class_2960 JUMP_FRONT_DOWN = id("jump_front_down");
    private static class_2960 JUMP_LEFT_DOWN = id("jump_left_down");
    private static class_2960 JUMP_RIGHT_DOWN = id("jump_right_down");
    private static class_2960 JUMP_BACK_DOWN = id("jump_back_down");
    private static class_2960 BOW = id("bow");
    private static class_2960 BOW_RELEASE = id("bow_relase");
    private static class_2960 CROSS_BOW = id("cross_bow");
    private static class_2960 CROSSBOW_HOLD = id("crossbow_hold");
    private static class_2960 CROSSBOW_SHOOT = id("crossbow_shoot");
    private static class_2960 SCOPE = id("scope");
    private static class_2960 HORN = id("horn");
    private static class_2960 FISHING_USE = id("fishingrod_use");
    private static class_2960 FISHING_STAY = id("fishingrod_stay");
    private static class_2960 FISHING_PULL = id("fishingrod_pull");
    private static class_2960 SHIELD = id("shield");
    private static class_2960 THROW = id("throw");
    private static class_2960 TRIDENT_HOLD = id("trident_hold");
    private static class_2960 TRIDENT_THROW = id("trident_throw");
    private static class_2960 SPEAR = id("spear");
    private static class_2960 SPEAR_ELEYTRA = id("spear_eleytra");
    private static class_2960 EAT = id("eat");
    private static class_2960 DRINK = id("drink");
    private static class_2960 DRAW_SWORD = id("draw_sword");
    private static class_2960 DRAW_SWORD_2 = id("draw_sword2");
    private static class_2960 DRAW_TOOL = id("draw_tool");
    private static class_2960 DRAW_TOOL_2 = id("draw_tool2");
    private static class_2960 DRAW_BOW = id("draw_bow");
    private static class_2960 DRAW_TRIDENT = id("draw_trident");
    private static class_2960 WEAR = id("wear");
    private static class_2960 DROP = id("drop");
    private static class_2960 SIT = id("sit");
    private static class_2960 BOAT_SIT = id("boat");
    private static class_2960 BOAT_ROLL = id("boat_roll");
    private static class_2960 MINECART_SIT = id("minecart");
    private static class_2960 RIDE = id("ride");
    private static class_2960 SPRINT_TOOLS = id("sword_and_tools");
    private static class_2960 SPRINT_CROSSBOW = id("crossbow");
    private static class_2960 SPRINT_TORCH = id("torch");
    private static class_2960 SPRINT_TORCH_LEFT = id("torch_left");
    private static class_2960 TORCH_HOLD = id("torch_hold");
    private static class_2960 SWIM_FORWARD = id("swin_forward");
    private static class_2960 SWIM_BACK = id("swin_backward");
    private static class_2960 SWIM_LEFT = id("swin_left");
    private static class_2960 SWIM_RIGHT = id("swin_right");
    private static class_2960 SWIM_SPRINT = id("sprint");
    private static class_2960 FLOAT = id("float");
    private static class_2960 FLOAT_UP = id("float_up");
    private static class_2960 ELEYTRA = id("eleytra");
    private static class_2960 ELYTRA_LANDING = id("landing");
    private static class_2960 MINE = id("mine");
    private static class_2960 HAND_MINE = id("hand");
    private static class_2960 PLACE = id("place");
    private static class_2960 IDLE_HAND = id("idle_hand");
    private static class_2960 IDLE_ITEM = id("idle_item");
    private static class_2960 IDLE_SWORD_TOOLS =
            id("idle_sword_and_tools");
    /**
     * The movement pose list leaves out "head", while the combat list includes it.
     */
    private static final String[] MOVEMENT_POSE_BONES = {
            "body", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };
    private static final String[] COMBAT_POSE_BONES = {
            "body", "head", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };

    private static class_2960 id(String path) {
        return class_2960.method_60655("vivid_move", path);
    }

    /**
     * A path ending in "upper" gets a base of 4 ticks instead of 2. A chained attack always uses
     * CHAIN_ATTACK_FADE_IN_TICKS and ignores the config extra. For example, "slash_upper" with a
     * config extra of 1 gives 5, and a chained call gives 2.
     */
    private static int attackFadeInTicks(class_2960 animation, boolean chained) {
        int baseTicks = animation.method_12832()
                .endsWith("upper") ? 4 : ATTACK_FADE_IN_TICKS;
        return chained ? CHAIN_ATTACK_FADE_IN_TICKS
                : baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
    }

    /**
     * elapsedTicks is a float, so the division is not truncated. The clamp keeps the eased input
     * in [0, 1]: the weight is 1 at elapsed 0 and stays at 1 - sineEase(1) from elapsed 1 onward.
     */
    static float chainedAttackOutgoingWeight(float elapsedTicks) {
        return 1.0F - sineEase(class_3532.method_15363(
                elapsedTicks / CHAIN_ATTACK_FADE_OUT_TICKS, 0.0F, 1.0F));
    }

    /**
     * The incoming weight fades over 2 ticks. For example, elapsed 1 feeds 0.5 to sineEase, and
     * any elapsed value of 2 or more is clamped to 1.
     */
    static float chainedAttackIncomingWeight(float elapsedTicks) {
        return sineEase(class_3532.method_15363(
                elapsedTicks / CHAIN_ATTACK_FADE_IN_TICKS, 0.0F, 1.0F));
    }

    /**
     * This is true only for a chained attack at age 0 or 1.
     */
    static boolean chainTrailDelayActive(boolean chained, int ageTicks) {
        return chained && ageTicks < CHAIN_ATTACK_FADE_IN_TICKS;
    }

    /**
     * A null animation falls back to the default lead of 1.5. Only paths starting with "axe_" get
     * 2.5.
     */
    static float attackFadeSourceLeadTicks(class_2960 animation) {
        return animation != null && animation.method_12832()
                .startsWith("axe_")
                ? TOOL_ATTACK_FADE_SOURCE_LEAD_TICKS
                : ATTACK_FADE_SOURCE_LEAD_TICKS;
    }

    private static int actionFadeOutTicks(int baseTicks) {
        return baseTicks + RalteTixClientConfig.animationFadeOutExtraTicks();
    }

    private static int actionFadeInTicks(int baseTicks) {
        return baseTicks + RalteTixClientConfig.animationFadeInExtraTicks();
    }

    /**
     * Both maps share one key, the player's integer id. stateFor keeps them consistent by dropping
     * the ACTIVE entry whenever it replaces a MOVEMENT entry.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();
    private static long clientTick;

    private RalteTixAnimations() {
    }

    /**
     * The check resolves the entity's type through the registry and compares the namespace and
     * path separately, so a null vehicle or a null registry id both give false.
     */
    private static boolean isHappyGhast(class_1297 vehicle) {
        if (vehicle == null) {
            return false;
        }
        class_2960 type = class_7923.field_41177.method_10221(vehicle.method_5864());
        return type != null
                && "minecraft".equals(type.method_12836())
                && "happy_ghast".equals(type.method_12832());
    }

    // Replaces the default animation ids with the ones given by the loaded mapping keys.
    static void applyAnimationMappings(Map<String, class_2960> names) {
        // A key missing from the map leaves the current value in place. A later call with fewer
        // keys therefore keeps whatever an earlier call set. The mapping keys do not always match
        // the default paths: "walk_forward" maps WALK, whose default path is "walk".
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
        // mappedAnimation does the same thing as the direct getOrDefault calls above it.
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

    private static class_2960 mappedAnimation(Map<String, class_2960> names, String key, class_2960 fallback) {
        return names.getOrDefault(key, fallback);
    }

    /**
     * A new state is created when none exists or when the stored playerIdentity is a different
     * object from this player, even if the id is the same. Clearing ACTIVE at that point stops an
     * attack from the old object from carrying over to the new one.
     */
    private static MovementState stateFor(class_742 player) {
        int id = player.method_5628();
        MovementState state = MOVEMENT.get(id);
        if (state == null
                || state.playerIdentity != player) {
            ACTIVE.remove(id);
            state = new MovementState();
            state.playerIdentity = player;
            MOVEMENT.put(id, state);
        }
        return state;
    }

    public static void startMiningGesture(class_742 player) {
        MovementState state = stateFor(player);
        // The revision changes on every call, even when the tick count is already 12.
        state.mineGestureTicks = 12;
        state.mineRevision++;
    }

    public static void startBlockBrokenGesture(class_742 player) {
        MovementState state = stateFor(player);
        state.blockBrokenGestureTicks = 12;
        // If the current action animation is one of the mining animations, only the block-broken
        // countdown is set. The running mining gesture is not restarted. The comparison uses the
        // ids as they stand after any remapping.
        if (MINE.equals(state.actionAnimation)
                || HAND_MINE.equals(state.actionAnimation)) {
            return;
        }
        state.mineGestureTicks = 12;
        state.mineRevision++;
    }

    public static void startDropGesture(class_742 player) {
        MovementState state = stateFor(player);
        // The drop always records the fixed hand constant class_1268.field_5808, whatever hand
        // actually dropped the item.
        state.dropTicks = animationFadeStartTicks(DROP, 4);
        state.dropRevision++;
        state.actionHand = class_1268.field_5808;
    }

    public static void startTeleportEffect(class_742 player) {
        // No effect is produced when the feature is off or its strength is zero or below.
        if (!RalteTixClientConfig.teleportEffects()
                || RalteTixClientConfig.teleportEffectsStrength()
                <= 0.0F) {
            return;
        }
        // This reads the map directly instead of calling stateFor, so an unknown player never gets
        // a state created here. The method also needs an initialized last position that was
        // recorded in the same level object.
        MovementState state = MOVEMENT.get(player.method_5628());
        if (state == null
                || !state.positionInitialized
                || state.levelIdentity != player.method_37908()) {
            return;
        }
        double dx = player.method_23317() - state.lastX;
        double dy = player.method_23318() - state.lastY;
        double dz = player.method_23321() - state.lastZ;
        double minimumDistance =
                RalteTixClientConfig.playerTeleportMinimumDistance();
        // The distances are compared squared so no square root is needed. For example, a minimum
        // of 4 needs at least 16: an offset of (3, 0, 3) gives 18 and passes, while (2, 0, 3)
        // gives 13 and returns early.
        if (dx * dx + dy * dy + dz * dz < minimumDistance * minimumDistance) {
            return;
        }
        state.teleportTicks = 5;
        // The stored position is moved to the new location, so a repeat call at the same spot
        // measures zero distance and does nothing.
        state.lastX = player.method_23317();
        state.lastY = player.method_23318();
        state.lastZ = player.method_23321();
        // The wave is centred at half the player's height and uses an upward vector. Strength is
        // raised to at least 1 for the third argument and capped at 1 before being scaled by 0.16.
        // A strength of 0.5 gives (1.0, 0.08), and a strength of 2 gives (2.0, 0.16).
        ImpactWaveClient.spawn(new class_243(
                        player.method_23317(),
                        player.method_23318()
                                + player.method_17682() * .5D,
                        player.method_23321()),
                new class_243(0.0D, 1.0D, 0.0D),
                Math.max(1.0F, RalteTixClientConfig.teleportEffectsStrength()),
                .16F * Math.min(1.0F, RalteTixClientConfig.teleportEffectsStrength()));
    }

    public static void startPlaceGesture(class_742 player,
                                         class_1268 hand) {
        MovementState state = stateFor(player);
        // A placement always lasts 8 ticks. The revision bump marks a new placement even when
        // placeTicks is already 8.
        state.placeTicks = 8;
        state.placeRevision++;
        state.actionHand = hand;
    }

    public static void startSuccessfulUseGesture(
            class_742 player,
            class_1268 hand,
            class_1799 usedStack,
            boolean fishingWasCast
    ) {
        // stateFor runs before any branch, so every call makes sure a state exists, including
        // calls that return without changing it. The checks below are ordered and the first match
        // wins. For example, a stack that satisfies both the fishing rule and the class_9463 check
        // takes the fishing branch.
        MovementState state = stateFor(player);
        // For this item while method_6128 is true, only a wave is spawned and no gesture state
        // changes. The origin is raised to 52% of the player's height and moved 0.72 blocks back
        // along the look vector.
        if (usedStack != null
                && usedStack.method_31574(class_1802.field_8639)
                && player.method_6128()) {
            class_243 look = player.method_5720();
            class_243 origin = player.method_19538()
                    .method_1031(0.0D,
                            player.method_17682() * 0.52D,
                            0.0D)
                    .method_1020(look.method_1021(0.72D));
            ImpactWaveClient.spawn(origin, look);
            return;
        }
        if (AnimationRuleSet.matches("fishing_rod",
                usedStack)) {
            // fishingWasCast chooses between the pull and use animations for the tick length, and
            // the same flag is stored in fishingPull. Clearing placeTicks cancels any place
            // gesture that is still running.
            state.fishingTicks =
                    animationFadeStartTicks(fishingWasCast ? FISHING_PULL : FISHING_USE, 6);
            state.fishingPull = fishingWasCast;
            state.placeTicks = 0;
            state.actionHand = hand;
            return;
        }
        // A trident use returns here without touching the state.
        if (isTrident(usedStack)) {
            return;
        }
        // Stacks with this use action only cancel a pending place gesture and record the hand.
        // They start no animation of their own.
        if (usedStack != null
                && usedStack.method_7976() == class_1839.field_8949) {
            state.placeTicks = 0;
            state.actionHand = hand;
            return;
        }
        // Matching items start the throw countdown and bump its revision, and they also cancel any
        // place gesture.
        if (usedStack != null
                && usedStack.method_7909() instanceof class_9463) {
            state.throwTicks =
                    animationFadeStartTicks(THROW, 4);
            state.throwRevision++;
            state.placeTicks = 0;
            state.actionHand = hand;
            return;
        }
        // Anything that reaches this line, including a null stack, falls back to the generic place
        // gesture.
        startPlaceGesture(player, hand);
    }
}
