/*
 * Records and draws per-player weapon trails by linking two render passes on the same thread. An
 * entity render (entityRoot or firstPersonRoot) stores a root pose, origin, time and light in a
 * thread-local. Each held-item render then calls begin, which pushes a Context, decides whether
 * the trail emits and binds the matching Trail. A capture call made during that item render
 * samples the blade into the trail's history and returns a root-space mesh, and end pops the
 * context. tick and updateEnvironment prune or wipe the shared trail map, so a trail appears only
 * when the calls run in the order root, begin, capture, end.
 */
package com.raltetix.universal.neoforge.fabric;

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
 * Thread-local bridge servicing both call sites. Item rendering owns attack-versus-input sampling;
 * entity rendering provides the local root.
 */
public final class SwordTrailClient {
    /**
     * Keyed by player UUID, hand and first-person flag, so first- and third-person renders of the
     * same hand keep separate histories.
     */
    private static final Map<Key, Trail> TRAILS = new HashMap<Key, Trail>();
    /**
     * A stack so nested item renders each see their own begin state; begin pushes before any early
     * return, so every begin must be paired with end.
     */
    private static final ThreadLocal<ArrayDeque<Context>> CONTEXTS =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Root from the latest entity render on this thread; begin uses it only when it belongs to the
     * player whose item is being drawn.
     */
    private static final ThreadLocal<Root> ENTITY_ROOT = new ThreadLocal<Root>();
    /**
     * Last seen level and camera type, compared by identity in updateEnvironment to detect a
     * change.
     */
    private static Object LEVEL;
    private static Object CAMERA_TYPE;

    private SwordTrailClient() {
    }

    /** Called after resources have been reloaded. */
    public static void resourcesReloaded() {
        // Styles and sampled colours may have changed, so histories built under the old settings
        // are dropped.
        TRAILS.clear();
    }

    /**
     * Hidden when the item is drawn in first person, or when the camera entity is this player in a
     * first-person view, unless the first-person trail option is on; && binds tighter than ||, so
     * a third-person item seen through another player's camera is always visible.
     */
    static boolean visibleInView(boolean firstPersonItem, boolean camera, boolean firstPersonView) {
        return !(firstPersonItem || camera && firstPersonView)
                || RalteTixClientConfig.firstPersonWeaponTrail();
    }

    /**
     * True only while the innermost context has a bound root and capture has not yet run for it.
     */
    public static boolean needsCapture() {
        Context context = CONTEXTS.get().peek();
        return context != null && context.root != null && !context.captured;
    }

    /**
     * Runs once per client tick; the level check comes after updateEnvironment so trails are still
     * wiped on leaving a level.
     */
    public static void tick(Minecraft client) {
        updateEnvironment(client);
        if (client.level == null) {
            return;
        }
        // Drops a trail when its player is gone, now holds a different item in that hand, or was
        // last rendered more than 20 game ticks ago; lastSeen 100 at game time 121 is removed, at
        // 120 it is kept.
        TRAILS.entrySet().removeIf(entry -> {
            Player player = client.level.getPlayerByUUID(entry.getKey().player);
            return player == null
                    || player.getItemInHand(entry.getKey().hand).getItem()
                    != entry.getValue().item || client.level.getGameTime()
                            - entry.getValue().lastSeen > 20L;
        });
    }

    /** Clears all trails when the level or camera type changes, or when trails are disabled. */
    private static void updateEnvironment(Minecraft client) {
        if (LEVEL != client.level || CAMERA_TYPE != client.options.getCameraType()
                || !RalteTixClientConfig.swordTrail()
                || RalteTixClientConfig.swordTrailStrength() <= 0.0f) {
            // The root is also cleared so begin cannot anchor to a pose captured in the previous
            // level or view; remove affects only the calling thread's root.
            TRAILS.clear();
            ENTITY_ROOT.remove();
            LEVEL = client.level;
            CAMERA_TYPE = client.options.getCameraType();
        }
    }

    public static void entityRoot(AbstractClientPlayer player, PoseStack poses, float partialTick,
                                  double x, double y, double z, int light) {
        if (!RalteTixClientConfig.swordTrail() || RalteTixClientConfig.swordTrailStrength() <= 0.0f) {
            return;
        }
        // The pose is copied because the PoseStack entry keeps changing during rendering;
        // tickCount plus partialTick gives frames within one tick increasing fractional times,
        // such as 40.25 then 40.75.
        ENTITY_ROOT.set(new Root(player, new Matrix4f(poses.last().pose()), new Vector3d(x, y, z),
                player.tickCount + partialTick, light));
    }

    /** First-person item display has no submitted player body, so anchor at the interpolated player. */
    public static void firstPersonRoot(AbstractClientPlayer player, PoseStack poses, float partialTick,
                                       int light) {
        if (player == null || !RalteTixClientConfig.firstPersonWeaponTrail()) {
            return;
        }
        // Uses the interpolated position as origin, matching what the entity pass would pass as x,
        // y, z.
        Vec3 position = player.getPosition(partialTick);
        entityRoot(player, poses, partialTick, position.x, position.y, position.z, light);
    }

    public static void begin(LivingEntity entity, ItemStack stack, ItemDisplayContext display) {
        // Pushed before any check so that end's pop always removes this context, even when nothing
        // is bound.
        Context context = new Context();
        CONTEXTS.get().push(context);
        Minecraft client = Minecraft.getInstance();
        updateEnvironment(client);
        if (!(entity instanceof AbstractClientPlayer player) || client.level == null
                || !RalteTixClientConfig.swordTrail()
                || RalteTixClientConfig.swordTrailStrength() <= 0.0f
                || RalteTixAnimations.isInventoryPlayerPreview()
                || player.isInvisible() || !player.isAlive()) {
            return;
        }
        boolean firstPerson = display.firstPerson();
        if (!visibleInView(firstPerson, client.getCameraEntity() == player,
                client.options.getCameraType().isFirstPerson())) {
            return;
        }
        // Only hand-held display contexts produce trails; GUI, ground or head renders stop here
        // with an unbound context.
        if (!(firstPerson || display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND)) {
            return;
        }
        // The display context gives the physical arm, and comparing it to the main arm gives the
        // hand, so a left-handed player's left arm maps to MAIN_HAND.
        HumanoidArm arm = display == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        InteractionHand hand = arm == player.getMainArm()
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        Key key = new Key(player.getUUID(), hand, firstPerson);
        WeaponTrailProfile profile = SwordTrailResources.profile(stack);
        // Removing the trail here means a later switch back to a trail-capable item starts a fresh
        // history instead of resuming an old one.
        if (profile == WeaponTrailProfile.NONE || !RalteTixAnimations.playerAnimationsEnabled(player)) {
            TRAILS.remove(key);
            return;
        }
        SwordTrailStyle style = SwordTrailResources.style(stack, profile);
        if (!style.enabled() || style.alpha() <= 0.0f) {
            TRAILS.remove(key);
            return;
        }
        // Without a root from this player's own entity render nothing is sampled, but the trail is
        // kept.
        Root root = ENTITY_ROOT.get();
        if (root == null || root.player != player) {
            return;
        }
        Trail trail = TRAILS.computeIfAbsent(key, unused -> new Trail());
        // Off-hand uses -1; switching hotbar slots while holding the same item type still resets
        // the history.
        int slot = hand == InteractionHand.MAIN_HAND
                ? player.getInventory().getSelectedSlot() : -1;
        if (trail.item != stack.getItem() || trail.player != player || trail.slot != slot) {
            trail.history.clear();
        }
        trail.item = stack.getItem();
        trail.player = player;
        trail.slot = slot;
        // Read by tick to expire trails that are no longer rendered.
        trail.lastSeen = client.level.getGameTime();
        RalteTixAnimations.ActiveAttack attack = RalteTixAnimations.localAttack(player);
        int drawRevision = RalteTixAnimations.drawTrailRevision(player, hand);
        boolean emit;
        Object token;
        // Each branch yields a token naming one continuous action, checked in order: item use, a
        // local attack on the main hand, a draw revision, then the vanilla swing; records compare
        // by value, so SpearUse(120) equals itself across frames.
        if (profile.emitsDuringUse(player.isUsingItem(), player.getUsedItemHand() == hand)) {
            emit = true;
            token = new SpearUse(player.tickCount - player.getTicksUsingItem());
        } else if (attack != null && hand == InteractionHand.MAIN_HAND) {
            emit = attack.emitsSwordTrail();
            token = attack;
        } else if (drawRevision >= 0) {
            emit = true;
            token = new DrawUse(drawRevision);
        } else {
            emit = player.swinging && (player.swingingArm == null
                    ? hand == InteractionHand.MAIN_HAND : player.swingingArm == hand);
            // The swing start tick, boxed as an Integer; a swing started at tick 200 gives 200, a
            // new swing at tick 210 gives 210, which clears the history so separate swings do not
            // join.
            token = player.tickCount - player.swingTime;
        }
        if (emit && !Objects.equals(trail.attack, token)) {
            trail.history.clear();
            trail.attack = token;
        }
        // With no emission and no remaining history there is nothing to draw; when history
        // remains, the context is still bound so the existing trail keeps fading out through mesh.
        if (!emit && trail.history.isEmpty()) {
            return;
        }
        context.style = style;
        context.profile = profile;
        context.root = root;
        context.trail = trail;
        context.emit = emit;
    }

    public static void end() {
        ArrayDeque<Context> contexts = CONTEXTS.get();
        // Guarded so an unmatched end does not throw on an empty stack.
        if (!contexts.isEmpty()) {
            contexts.pop();
        }
    }

    public static Mesh capture(PoseStack poses, TextureAtlasSprite sprite) {
        return capture(poses,
                style -> SwordTrailResources.color(sprite, style));
    }

    /** Samples the trident blade, coloured from the model texture, when the current context is a trident. */
    public static Mesh captureTrident(PoseStack poses, Identifier modelTexture) {
        Context context = CONTEXTS.get().peek();
        // Only a context classified as a trident takes this path, so other items rendered through
        // the trident model get no trail from it.
        if (context == null || context.profile != WeaponTrailProfile.TRIDENT) {
            return null;
        }
        return capture(poses,
                style -> SwordTrailResources.color(modelTexture, style));
    }

    private static Mesh capture(PoseStack poses,
                                ToIntFunction<SwordTrailStyle> colors) {
        Context context = CONTEXTS.get().peek();
        // Runs at most once per context, so a second model part rendered in the same item pass
        // does not add another sample.
        if (context == null || context.root == null || context.captured) {
            return null;
        }
        context.captured = true;
        Root root = context.root;
        if (context.emit) {
            // Inverse of the root pose times the current pose maps blade points from item-model
            // space into root space.
            Matrix4f modelToRoot = new Matrix4f(root.pose).invert().mul(poses.last().pose());
            context.trail.history.sample(modelToRoot, root.origin, root.time, context.style,
                    colors.applyAsInt(context.style));
        }
        // The mesh is built even when not emitting so old samples continue to age out and fade.
        List<SwordTrailHistory.Vertex> vertices = context.trail.history.mesh(root.time,
                RalteTixClientConfig.swordTrailStrength(), root.origin, context.style);
        // The root pose is copied so the returned mesh is independent of the stored Root.
        return vertices.isEmpty() ? null : new Mesh(new Matrix4f(root.pose), vertices, root.light);
    }

    /** Geometry submitted in entity-root space and transformed once by {@link #pose}. */
    public record Mesh(Matrix4f pose, List<SwordTrailHistory.Vertex> vertices, int light) {
    }

    /**
     * Identifies one trail; firstPerson keeps the view-model trail apart from the body-held one.
     */
    private record Key(UUID player, InteractionHand hand, boolean firstPerson) {
    }

    /**
     * Entity-pass snapshot: pose, world origin, fractional tick time and packed light.
     */
    private record Root(AbstractClientPlayer player, Matrix4f pose, Vector3d origin, double time,
                        int light) {
    }

    /**
     * Token for an item use, identified by the tick it started.
     */
    private record SpearUse(int startTick) {
    }

    /**
     * Token for a draw action, identified by its revision number.
     */
    private record DrawUse(int revision) {
    }

    /**
     * Per-trail state; item, player and slot detect a changed holder, attack holds the current
     * action token.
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
     * Per-item-render state set by begin and consumed by capture; root stays null when nothing
     * should be drawn.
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
