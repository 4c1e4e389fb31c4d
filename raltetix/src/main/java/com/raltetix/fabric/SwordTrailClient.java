/*
 * Tracks weapon trails per player and hand on the client, and turns item render calls into trail
 * meshes. Entity or first-person rendering first stores a root pose in ENTITY_ROOT. Then begin
 * pushes a Context for each item submission, decides whether the held item emits or only keeps
 * fading its trail, and attaches the matching Trail. capture samples the blade once per context
 * and builds the mesh in root space, and end pops the context. TRAILS lives across frames: tick
 * prunes it, and it is wiped when the level, camera type or trail settings change or resources
 * reload.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Connects item render timing with player motion on the client thread. The item submission path
 * only notifies this bridge that a player item is being submitted.
 */
public final class SwordTrailClient {
    /**
     * Keyed by player UUID, hand and first-person flag, so the first-person and third-person
     * renders of one hand keep separate histories.
     */
    private static final Map<Key, Trail> TRAILS = new HashMap<>();
    /**
     * Stack of capture contexts, one per begin/end pair, so an inner item render gets its own
     * context while capture always reads the top one.
     */
    private static final ThreadLocal<ArrayDeque<Context>> CONTEXTS =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Last root pose captured on this thread; begin only uses it when its player is the entity
     * being rendered.
     */
    private static final ThreadLocal<Root> ENTITY_ROOT = new ThreadLocal<>();
    /**
     * Last seen level and camera type, compared by identity in updateEnvironment to detect a world
     * or perspective switch.
     */
    private static Object level;
    private static Object cameraType;

    private SwordTrailClient() {
    }

    /**
     * Called from SwordTrailResources.reload, because samples hold colors and styles taken from
     * the old settings.
     */
    public static void resourcesReloaded() {
        TRAILS.clear();
    }

    /** First-person item geometry is visible only when explicitly enabled. */
    static boolean visibleInView(boolean firstPersonItem, boolean cameraPlayer, boolean firstPersonView) {
        // Example: firstPersonItem=false, cameraPlayer=true, firstPersonView=true gives true &&
        // false = false, so the player's own third-person item is hidden in first-person view
        // unless the config flag is on, which makes every case true.
        return !firstPersonItem && (!cameraPlayer || !firstPersonView)
                || RalteTixClientConfig.firstPersonWeaponTrail();
    }

    public static boolean needsCapture() {
        // True only while the top context was filled by begin and capture has not yet run for it.
        Context context = CONTEXTS.get().peek();
        return context != null && context.root != null && !context.captured;
    }

    public static void tick(Minecraft client) {
        // Runs the environment check first, so leaving a world clears trails even though there is
        // no level to prune.
        updateEnvironment(client);
        if (client.level == null) {
            return;
        }
        // Drop trails whose player is gone, whose held item changed, or that were not seen for 20 ticks.
        TRAILS.entrySet().removeIf(entry -> {
            Player player = client.level.getPlayerByUUID(entry.getKey().player);
            // The item is compared by identity with the stored Item, so a different stack of the
            // same item keeps the trail.
            return player == null || player.getItemInHand(entry.getKey().hand).getItem() != entry.getValue().item
                    || client.level.getGameTime() - entry.getValue().lastSeen > 20;
        });
    }

    private static void updateEnvironment(Minecraft client) {
        // A level or camera change discards all trails and the root, then records the new values
        // so that switch clears only once; trails that are disabled or at zero strength are
        // cleared on every call.
        if (level != client.level
                || cameraType != client.options.getCameraType()
                || !RalteTixClientConfig.swordTrail()
                || RalteTixClientConfig.swordTrailStrength() <= 0f) {
            TRAILS.clear();
            ENTITY_ROOT.remove();
            level = client.level;
            cameraType = client.options.getCameraType();
        }
    }

    /** Captures the entity render transform used as the root space of the trail. */
    public static void entityRoot(AbstractClientPlayer player, PoseStack poses, float partialTick,
                                  double x, double y, double z, int light) {
        if (!RalteTixClientConfig.swordTrail() || RalteTixClientConfig.swordTrailStrength() <= 0f) {
            return;
        }
        // The pose is copied so later PoseStack changes do not alter the stored root; time is tick
        // count plus partial tick, e.g. tickCount 100 and partialTick 0.25 give 100.25.
        ENTITY_ROOT.set(new Root(player, new Matrix4f(poses.last().pose()), new Vector3d(x, y, z),
                player.tickCount + partialTick, light));
    }

    /** Captures the first-person arm/item space as the trail root. */
    public static void firstPersonRoot(AbstractClientPlayer player, PoseStack poses, float partialTick,
                                       int light) {
        if (player == null || !RalteTixClientConfig.firstPersonWeaponTrail()) {
            return;
        }
        Vec3 position = player.getPosition(partialTick);
        // Reuses entityRoot with the interpolated position, so its config checks still apply.
        entityRoot(player, poses, partialTick, position.x, position.y, position.z, light);
    }

    /**
     * Called before a player item is rendered. Pushes a capture context and, when a trail applies,
     * fills it with the style, profile, root and trail to use.
     */
    public static void begin(LivingEntity entity, ItemStack stack, ItemDisplayContext display) {
        // The context is pushed before any early return, so every begin needs a matching end; a
        // context left empty makes capture return null.
        Context context = new Context();
        CONTEXTS.get().push(context);
        Minecraft minecraft = Minecraft.getInstance();
        updateEnvironment(minecraft);
        if (!(entity instanceof AbstractClientPlayer player) || minecraft.level == null
                || !RalteTixClientConfig.swordTrail() || RalteTixClientConfig.swordTrailStrength() <= 0f
                || RalteTixAnimations.isInventoryPlayerPreview()
                || player.isInvisible() || !player.isAlive()) {
            return;
        }
        // Only first-person and third-person hand contexts are captured; GUI and other contexts are skipped.
        boolean firstPersonContext = display.firstPerson();
        if (!visibleInView(firstPersonContext, minecraft.getCameraEntity() == player,
                minecraft.options.getCameraType().isFirstPerson())) {
            return;
        }
        if (!firstPersonContext && display != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && display != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }
        // Only the two left-hand display contexts map to the left arm; every other allowed context
        // counts as right.
        HumanoidArm arm = display == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        // Maps the arm back to a hand through the main arm, e.g. a left-handed player in
        // THIRD_PERSON_LEFT_HAND gets MAIN_HAND.
        InteractionHand hand = arm == player.getMainArm()
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        Key key = new Key(player.getUUID(), hand, firstPersonContext);
        WeaponTrailProfile profile = SwordTrailResources.profile(stack);
        // Removing the entry drops any fading history at once when the item has no profile or
        // animations are off.
        if (profile == WeaponTrailProfile.NONE || !RalteTixAnimations.playerAnimationsEnabled(player)) {
            TRAILS.remove(key);
            return;
        }
        SwordTrailStyle style = SwordTrailResources.style(stack, profile);
        if (!style.enabled() || style.alpha() <= 0f) {
            TRAILS.remove(key);
            return;
        }
        Root root = ENTITY_ROOT.get();
        if (root == null || root.player != player) {
            // Without a matching root pose the trail cannot be placed correctly.
            return;
        }
        Trail trail = TRAILS.computeIfAbsent(key, ignored -> new Trail());
        // Main-hand trails record the selected hotbar slot and off-hand trails use -1, so
        // switching slots resets history even if the item is the same.
        int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : -1;
        if (trail.item != stack.getItem() || trail.player != player || trail.slot != slot) {
            trail.history.clear();
        }
        trail.item = stack.getItem();
        trail.player = player;
        trail.slot = slot;
        // lastSeen feeds the 20-tick expiry in tick.
        trail.lastSeen = minecraft.level.getGameTime();

        RalteTixAnimations.ActiveAttack attack = RalteTixAnimations.localAttack(player);
        int drawRevision = RalteTixAnimations.drawTrailRevision(player, hand);
        boolean emit;
        Object token;
        // Picks the token for the current motion in priority order: item use, a main-hand local
        // attack, a draw revision, then the plain swing; a new token while emitting starts a fresh
        // history so separate swings are not joined.
        if (profile.emitsDuringUse(player.isUsingItem(), player.getUsedItemHand() == hand)) {
            emit = true;
            // The start tick stays fixed during one use, e.g. tickCount 150 after 30 ticks of use
            // gives 120 on every frame.
            token = new SpearUse(player.tickCount - player.getTicksUsingItem());
        } else if (attack != null && hand == InteractionHand.MAIN_HAND) {
            emit = attack.emitsSwordTrail();
            token = attack;
        } else if (drawRevision >= 0) {
            emit = true;
            token = new DrawUse(drawRevision);
        } else {
            // With no swinging arm recorded, only the main hand emits.
            emit = player.swinging && (player.swingingArm == null
                    ? hand == InteractionHand.MAIN_HAND : player.swingingArm == hand);
            // Swing start tick boxed as an Integer token, e.g. tickCount 200 and swingTime 3 give
            // 197.
            token = player.tickCount - player.swingTime;
        }
        if (emit && !Objects.equals(trail.attack, token)) {
            trail.history.clear();
            trail.attack = token;
        }
        // When not emitting but history remains, the context is still filled so mesh keeps fading
        // the trail out.
        if (!emit && trail.history.isEmpty()) {
            return;
        }
        context.style = style;
        context.profile = profile;
        context.root = root;
        context.trail = trail;
        context.emit = emit;
    }

    /**
     * Pops only when non-empty, so an unmatched end does nothing.
     */
    public static void end() {
        ArrayDeque<Context> contexts = CONTEXTS.get();
        if (!contexts.isEmpty()) {
            contexts.pop();
        }
    }

    /** Captures one item part inside the current context and returns its mesh. */
    public static Mesh capture(PoseStack poses, TextureAtlasSprite sprite) {
        return capture(poses, style -> SwordTrailResources.color(sprite, style));
    }

    /** Captures a trail for a trident item model; other profiles return null. */
    public static Mesh captureTrident(PoseStack poses, Identifier texture) {
        // Trident models get a trail only under the TRIDENT profile; otherwise the context stays
        // uncaptured.
        Context context = CONTEXTS.get().peek();
        if (context == null || context.profile != WeaponTrailProfile.TRIDENT) {
            return null;
        }
        return capture(poses, style -> SwordTrailResources.color(texture, style));
    }

    private static Mesh capture(PoseStack poses, ToIntFunction<SwordTrailStyle> color) {
        Context context = CONTEXTS.get().peek();
        // Only the first part captured in a context adds a sample, so a multi-part model
        // contributes one sample per render.
        if (context == null || context.root == null || context.captured) {
            return null;
        }
        context.captured = true;
        Root root = context.root;
        if (context.emit) {
            // Inverse root pose times the current item pose maps model space into root space, so
            // samples are stored relative to the player's root rather than the view.
            Matrix4f modelToRoot = new Matrix4f(root.pose).invert().mul(poses.last().pose());
            context.trail.history.sample(modelToRoot, root.origin, root.time,
                    context.style, color.applyAsInt(context.style));
        }
        // The mesh is built even when not emitting, which is where old samples age out.
        List<SwordTrailHistory.Vertex> vertices = context.trail.history.mesh(
                root.time, RalteTixClientConfig.swordTrailStrength(), root.origin, context.style);
        // An empty vertex list yields null, so the renderer submits nothing.
        return vertices.isEmpty() ? null : new Mesh(new Matrix4f(root.pose), vertices, root.light);
    }

    /** Render payload: the root pose, the trail vertices and the packed light. */
    public record Mesh(Matrix4f pose, List<SwordTrailHistory.Vertex> vertices, int light) {
    }

    private record Key(UUID player, InteractionHand hand, boolean firstPerson) {
    }

    /**
     * Pose, world origin, tick time and packed light captured for one player.
     */
    private record Root(AbstractClientPlayer player, Matrix4f pose, Vector3d origin,
                        double time, int light) {
    }

    /**
     * Token for one item use; record equality compares by start tick.
     */
    private record SpearUse(int startTick) {
    }

    /** Token identifying one draw trail revision. */
    private record DrawUse(int revision) {
    }

    /**
     * Mutable state for one key: the history plus the item, player, slot and motion token it was
     * built for; any mismatch found in begin clears the history.
     */
    private static final class Trail {
        final SwordTrailHistory history = new SwordTrailHistory();
        Object item;
        Object attack;
        AbstractClientPlayer player;
        int slot;
        long lastSeen;
    }

    /**
     * Filled by begin only when a trail applies; captured marks that a sample has been taken.
     */
    private static final class Context {
        Root root;
        SwordTrailStyle style;
        WeaponTrailProfile profile;
        Trail trail;
        boolean emit;
        boolean captured;
    }
}
