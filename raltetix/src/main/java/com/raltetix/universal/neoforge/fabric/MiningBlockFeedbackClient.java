package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.fabric.mixin.LevelExtractorMiningInvoker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only model-offset feedback for the crosshair block.
 *
 * <p>While a block is targeted, its section is rebuilt without it and its
 * model is drawn separately with animated offsets and scale. When the block
 * breaks locally a short completion pop plays.
 *
 * <p>Only the local targeted block is animated. Blocks that are left while
 * still animated are kept as retiring entries until their section has been
 * rebuilt with them again.
 */
public final class MiningBlockFeedbackClient {
    /** Rendered canonical position whose meshed terrain is hidden, or {@code null}. */
    private static volatile BlockPos target;
    /** True while the completion pop plays for a now-missing target. */
    private static volatile boolean completing;
    /** Set after a real section rebuild has actually omitted the block model. */
    private static volatile boolean hideObserved;
    /** Set while the section is being rebuilt with the block visible again. */
    private static volatile boolean restoring;
    /** Set after the cached mesh has actually included the block model again. */
    private static volatile boolean restorationObserved;
    /**
     * Ticks spent mining the same target; this drives the repeating pulse.
     */
    private static int miningTicks;
    /**
     * Pulse countdown read by amplitude. It is 5 for mining and 6 for a use bounce.
     */
    private static int pulseTicks;
    /** Ticks remaining for the short shrink-and-pop after local block break. */
    private static int completionTicks;
    private static int targetGraceTicks;
    /** Ticks waited after the restored mesh was observed. */
    private static int restoreReadyTicks;
    private static Vec3 miningDirection = Vec3.ZERO;
    private static Vec3 hitPoint = new Vec3(0.5, 0.5, 0.5);
    private static BlockState renderedState;
    /** Bounce kind for a tool used on a block with right-click. */
    private static UseBounce useBounce = UseBounce.NONE;
    /** Block targeted before an attack, checked afterwards for an instant break. */
    private static BlockPos instantBreakProbe;
    private static BlockState instantBreakProbeState;
    /** Recently attacked blocks keep one cached offset model until the mesh was rebuilt. */
    private static final Map<BlockPos, RetiringBlock> RETIRING = new ConcurrentHashMap<>();
    /** Set on the current thread while the replacement model is drawn. */
    private static final ThreadLocal<Boolean> REPLACEMENT_PASS = ThreadLocal.withInitial(() -> false);

    private MiningBlockFeedbackClient() {
    }

    /** Vanilla model-only terrain is required for the cached mesh substitution. */
    public static boolean supportsReplacement(final BlockState state) {
        // Only plain meshed models qualify, because the hidden block is redrawn from its state
        // alone and a block entity or other render shape would be lost.
        return state != null && !state.isAir()
                && state.getRenderShape() == RenderShape.MODEL
                && !state.hasBlockEntity();
    }

    static boolean isBlockHit(final HitResult hit) {
        return hit instanceof BlockHitResult && hit.getType() == HitResult.Type.BLOCK;
    }

    /** Returns the single block targeted by the local player, if supported. */
    private static BlockHitResult miningHit(final Minecraft client) {
        if (client.player == null || client.level == null || client.gameMode == null
                || !isBlockHit(client.hitResult)) {
            return null;
        }
        final BlockHitResult hit = (BlockHitResult) client.hitResult;
        final BlockPos pos = hit.getBlockPos();
        final BlockState state = client.level.getBlockState(pos);
        // Spectators, blocks outside the border, restricted blocks, tools that cannot destroy the
        // block and unbreakable blocks get no feedback. A negative destroy speed means
        // unbreakable, which only creative mode ignores.
        if (!supportsReplacement(state) || client.gameMode.getPlayerMode() == GameType.SPECTATOR
                || !client.level.getWorldBorder().isWithinBounds(pos)
                || client.player.blockActionRestricted(
                        client.level, pos, client.gameMode.getPlayerMode())) {
            return null;
        }
        if (!client.player.getMainHandItem().canDestroyBlock(
                state, client.level, pos, client.player)) {
            return null;
        }
        if (!client.gameMode.getPlayerMode().isCreative()
                && state.getDestroySpeed(client.level, pos) < 0f) {
            return null;
        }
        return hit;
    }

    /** Starts mining feedback on the targeted block. */
    public static void attackStarted(final Minecraft client) {
        if (!RalteTixClientConfig.miningFeedback() || RalteTixClientConfig.miningFeedbackStrength() <= 0f) {
            return;
        }
        final BlockHitResult hit = miningHit(client);
        if (hit == null) {
            return;
        }
        final BlockState state = client.level.getBlockState(hit.getBlockPos());
        RalteTixAnimations.startMiningGesture(client.player);
        // A different block is retired, not dropped, so its model keeps drawing until its section
        // is meshed with it again.
        if (target != null && !target.equals(hit.getBlockPos())) {
            retireCurrent(client);
        }
        target = hit.getBlockPos().immutable();
        useBounce = UseBounce.NONE;
        renderedState = state;
        miningDirection = client.player.getLookAngle().normalize();
        // The hit point is relative to the block's lower corner, so each axis lies in 0..1.
        hitPoint = hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        miningTicks = 0;
        pulseTicks = 5;
        completionTicks = 0;
        completing = false;
        restoring = false;
        restorationObserved = false;
        restoreReadyTicks = 0;
        hideObserved = false;
        targetGraceTicks = 8;
        markSectionDirty(client, target);
    }

    /** Starts the completion pop if the attacked block is now air. */
    public static void attackFinished(final Minecraft client) {
        final BlockPos attacked = target;
        if (attacked == null || client.player == null || client.level == null) {
            return;
        }
        // A pop plays only if a real block was being shown and its position is now air.
        if (renderedState != null && !renderedState.isAir()
                && client.level.getBlockState(attacked).isAir()) {
            RalteTixAnimations.startBlockBrokenGesture(client.player);
            completing = true;
            completionTicks = 8;
            pulseTicks = 0;
        }
    }

    /**
     * Starts a bounce on a block used with a tool: axes shrink it, shovels and
     * hoes compress it; other items do nothing.
     */
    public static void startBlockUseBounce(final Minecraft client, final BlockPos pos,
                                           final BlockState state, final ItemStack tool) {
        if (!RalteTixClientConfig.miningFeedback() || RalteTixClientConfig.miningFeedbackStrength() <= 0f
                || !supportsReplacement(state) || client.levelRenderer == null) {
            return;
        }
        final UseBounce kind = tool.getItem() instanceof AxeItem
                ? UseBounce.SHRINK
                : tool.getItem() instanceof ShovelItem || tool.getItem() instanceof HoeItem
                ? UseBounce.COMPRESS : UseBounce.NONE;
        if (kind == UseBounce.NONE) {
            return;
        }
        if (target != null && renderedState != null && !target.equals(pos)) {
            retireCurrent(client);
        }
        target = pos.immutable();
        renderedState = state;
        useBounce = kind;
        // A use bounce has no push direction and bounces from the block centre.
        miningDirection = Vec3.ZERO;
        hitPoint = new Vec3(0.5, 0.5, 0.5);
        miningTicks = 0;
        pulseTicks = 6;
        completionTicks = 0;
        completing = false;
        restoring = false;
        restorationObserved = false;
        restoreReadyTicks = 0;
        hideObserved = false;
        markSectionDirty(client, target);
    }

    /**
     * Remembers the targeted block before an attack;
     * {@link #finishInstantBreakProbe} then checks whether it was broken
     * instantly.
     */
    public static void beginInstantBreakProbe(final Minecraft client) {
        // Cleared first so a failed probe never leaves an earlier block to be checked.
        instantBreakProbe = null;
        instantBreakProbeState = null;
        final BlockHitResult hit = miningHit(client);
        if (hit == null) {
            return;
        }
        final BlockState state = client.level.getBlockState(hit.getBlockPos());
        instantBreakProbe = hit.getBlockPos().immutable();
        instantBreakProbeState = state;
    }

    /** Plays the break gesture if the probed block has become air. */
    public static void finishInstantBreakProbe(final Minecraft client) {
        final BlockPos probe = instantBreakProbe;
        final BlockState before = instantBreakProbeState;
        // The probe is consumed here, so each begin yields at most one check.
        instantBreakProbe = null;
        instantBreakProbeState = null;
        if (probe == null || before == null || client.player == null
                || client.level == null) {
            return;
        }
        if (client.level.getBlockState(probe).isAir()) {
            RalteTixAnimations.startBlockBrokenGesture(client.player);
        }
    }

    public static void tick(final Minecraft client) {
        // Air is left out here because a block turning to air starts the completion pop below
        // instead.
        if (target != null && !completing && client.level != null
                && !client.level.getBlockState(target).isAir()
                && !supportsReplacement(client.level.getBlockState(target))) {
            // A world change made the retained model unsafe; release ownership
            // and show the real state at once.
            final BlockPos previous = target;
            target = null;
            renderedState = null;
            pulseTicks = 0;
            restoring = false;
            restorationObserved = false;
            restoreReadyTicks = 0;
            hideObserved = false;
            markSectionDirty(client, previous);
        }
        tickRetiring(client);
        // With feedback off, all state and retiring entries are dropped every tick. tickRetiring
        // runs before this, so it never sees the cleared map in the same tick.
        if (!RalteTixClientConfig.miningFeedback() || RalteTixClientConfig.miningFeedbackStrength() <= 0f) {
            final BlockPos previousTarget = target;
            target = null;
            renderedState = null;
            useBounce = UseBounce.NONE;
            completing = false;
            pulseTicks = 0;
            completionTicks = 0;
            restoring = false;
            restorationObserved = false;
            restoreReadyTicks = 0;
            hideObserved = false;
            targetGraceTicks = 0;
            final List<BlockPos> previousRetiring = List.copyOf(RETIRING.keySet());
            RETIRING.clear();
            markSectionDirty(client, previousTarget);
            previousRetiring.forEach(pos -> markSectionDirty(client, pos));
            return;
        }

        final BlockHitResult eligibleHit = miningHit(client);
        // Counts as mining only while the target is eligible and the game mode reports an active
        // destroy.
        final boolean mining = eligibleHit != null && client.gameMode.isDestroying();

        // The target has turned to air: start the completion pop.
        if (!completing && target != null && client.level != null
                && client.level.getBlockState(target).isAir()
                && renderedState != null && !renderedState.isAir()) {
            completionTicks = 8;
            completing = true;
            pulseTicks = 0;
            RalteTixAnimations.startBlockBrokenGesture(client.player);
        }

        // During the pop, mining a new block switches to it at once, and the broken block is not
        // retired. Mining the same position lets the countdown continue.
        if (completing) {
            if (mining) {
                final BlockPos next = eligibleHit.getBlockPos();
                final BlockState nextState = client.level.getBlockState(next);
                if (!next.equals(target)) {
                    target = next.immutable();
                    renderedState = nextState;
                    miningDirection = client.player.getLookAngle().normalize();
                    // miningHit returned non-null, so hitResult is a BlockHitResult and the cast
                    // holds.
                    final BlockHitResult nextHit = (BlockHitResult) client.hitResult;
                    hitPoint = nextHit.getLocation().subtract(Vec3.atLowerCornerOf(next));
                    miningTicks = 0;
                    pulseTicks = 5;
                    completionTicks = 0;
                    completing = false;
                    hideObserved = false;
                    targetGraceTicks = 8;
                    markSectionDirty(client, target);
                    return;
                }
            }
            if (completionTicks > 0) {
                completionTicks--;
            }
            // When the pop ends, the target is released and its section rebuilt without any
            // substitution.
            if (completionTicks <= 0) {
                final BlockPos completedTarget = target;
                target = null;
                renderedState = null;
                completing = false;
                hideObserved = false;
                miningTicks = 0;
                markSectionDirty(client, completedTarget);
            }
            return;
        }

        // Release runs in order: finish the pulse, request a restoring rebuild, wait until a
        // compile has seen the block, wait a few more ticks, then clear the target. Clearing
        // earlier could leave the block in neither the mesh nor the separately drawn model.
        if (!mining) {
            if (target == null && restoring) {
                restoring = false;
                restorationObserved = false;
                restoreReadyTicks = 0;
            }
            if (target != null && pulseTicks > 0) {
                // Let the current pulse finish first.
                pulseTicks--;
                return;
            }
            if (target != null && client.levelRenderer != null && !restoring) {
                // Let the next section rebuild restore the meshed block.
                restoring = true;
                restorationObserved = false;
                restoreReadyTicks = 0;
                markSectionDirty(client, target);
                return;
            }
            // The rebuild is requested every tick until shouldHide visits this position while
            // restoring is set.
            if (restoring && !restorationObserved) {
                markSectionDirty(client, target);
                return;
            }
            // Post-increment returns for counts 0, 1 and 2, so the target is cleared on the fourth
            // tick after restoration is seen.
            if (restoring && restoreReadyTicks++ < 3) {
                return;
            }
            target = null;
            renderedState = null;
            useBounce = UseBounce.NONE;
            completing = false;
            hideObserved = false;
            restoring = false;
            restorationObserved = false;
            restoreReadyTicks = 0;
            miningTicks = 0;
            pulseTicks = 0;
            targetGraceTicks = 0;
            return;
        }

        final BlockPos hitPos = eligibleHit.getBlockPos();
        if (restoring && hitPos.equals(target)) {
            // Re-attacking before restoration completes must not let a stale
            // "restore seen" state hide the freshly removed model for one frame.
            restoring = false;
            restorationObserved = false;
            restoreReadyTicks = 0;
            hideObserved = false;
            markSectionDirty(client, target);
        }
        // A new block restarts the tick count and cancels any running pulse. The old block's hit
        // point is replaced.
        if (!hitPos.equals(target)) {
            if (target != null && renderedState != null) {
                // Keep the previous model animating until its section is
                // rebuilt with the block again.
                retireCurrent(client);
            }
            target = hitPos.immutable();
            hideObserved = false;
            restoring = false;
            restorationObserved = false;
            restoreReadyTicks = 0;
            final BlockHitResult currentHit = (BlockHitResult) client.hitResult;
            hitPoint = currentHit.getLocation().subtract(Vec3.atLowerCornerOf(hitPos));
            miningTicks = 0;
            pulseTicks = 0;
            markSectionDirty(client, target);
            targetGraceTicks = 8;
        } else {
            miningTicks++;
            targetGraceTicks = 8;
        }
        // Refreshed every tick so a state change of the mined block is drawn.
        renderedState = client.level.getBlockState(target);
        // Keep rebuilding until a rebuild has actually hidden the block.
        if (!hideObserved) {
            markSectionDirty(client, target);
        }
        miningDirection = client.player.getLookAngle().normalize();
        final BlockHitResult currentHit = (BlockHitResult) client.hitResult;
        hitPoint = currentHit.getLocation().subtract(Vec3.atLowerCornerOf(target));

        // A pulse starts on mining ticks 3, 15, 27, and so on, and counts down between them.
        if (miningTicks % 12 == 3) {
            pulseTicks = 5;
        } else if (pulseTicks > 0) {
            pulseTicks--;
        }
    }

    public static BlockPos target() {
        return target;
    }

    /** Terrain quads for this position must be omitted during compilation. */
    public static boolean shouldHide(final BlockPos pos) {
        return shouldHide(pos.getX(), pos.getY(), pos.getZ(), false);
    }

    /** Allocation-free variant for the chunk compiler's mutable positions. */
    public static boolean shouldHide(final int x, final int y, final int z) {
        return shouldHide(x, y, z, false);
    }

    /** Like {@link #shouldHide(BlockPos)}, but keeps hiding during the completion pop. */
    public static boolean shouldHideModern(final BlockPos pos) {
        return shouldHide(pos.getX(), pos.getY(), pos.getZ(), true);
    }

    public static boolean shouldHideModern(final int x, final int y, final int z) {
        return shouldHide(x, y, z, true);
    }

    /**
     * This has side effects. Each call from a compile records hideObserved, restorationObserved
     * and the retiring flags that tick waits on. Matching retiring entries is a linear scan over
     * the map.
     */
    private static boolean shouldHide(final int x, final int y, final int z,
                                      final boolean hideDuringCompletion) {
        // Never hide while the replacement model itself is being drawn.
        if (REPLACEMENT_PASS.get()) {
            return false;
        }
        final BlockPos hiddenTarget = target;
        final boolean matches = hiddenTarget != null && hiddenTarget.getX() == x
                && hiddenTarget.getY() == y && hiddenTarget.getZ() == z;
        boolean hideRetiring = false;
        if (!RETIRING.isEmpty()) {
            for (final Map.Entry<BlockPos, RetiringBlock> entry : RETIRING.entrySet()) {
                final BlockPos pos = entry.getKey();
                if (pos.getX() == x && pos.getY() == y && pos.getZ() == z) {
                    final RetiringBlock retired = entry.getValue();
                    // A retiring entry in its restoring phase is not hidden. This visit is the
                    // proof that its restored mesh was compiled.
                    if (retired.restoring) {
                        retired.restorationObserved = true;
                    } else {
                        retired.observed = true;
                        hideRetiring = true;
                    }
                    break;
                }
            }
        }
        if (matches && restoring) {
            restorationObserved = true;
        }
        // The plain variant stops hiding during the pop, when the position is already air. The
        // modern variant keeps hiding. Restoring never hides.
        final boolean hide = matches && (hideDuringCompletion || !completing)
                && !restoring;
        if (hide) {
            hideObserved = true;
        }
        return hide || hideRetiring;
    }

    /** Marks the current thread as drawing the replacement model. */
    public static void beginReplacementPass() {
        REPLACEMENT_PASS.set(true);
    }

    /** Ends {@link #beginReplacementPass()}; callers must use try/finally. */
    public static void endReplacementPass() {
        // remove() drops the per-thread value, so the next get() falls back to the initial false.
        REPLACEMENT_PASS.remove();
    }

    /** Marks the section containing {@code pos} for an immediate rebuild. */
    private static void markSectionDirty(final Minecraft client, final BlockPos pos) {
        if (client == null || client.levelRenderer == null || pos == null) {
            return;
        }
        ((LevelExtractorMiningInvoker) (Object) client.levelExtractor)
                .ralteTix$setSectionDirtyImmediately(
                        pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4, true);
    }

    public static BlockState renderedState() {
        return renderedState;
    }

    public static List<RetiringSnapshot> retiringBlocks() {
        // Snapshots carry only the immutable fields, so readers never see the phase flags.
        return RETIRING.entrySet().stream()
                .map(entry -> new RetiringSnapshot(entry.getKey(), entry.getValue().state,
                        entry.getValue().direction, entry.getValue().hitPoint))
                .toList();
    }

    /** Moves the current target into the retiring set. */
    private static void retireCurrent(final Minecraft client) {
        // A state that cannot be redrawn is not retired and simply disappears from the separate
        // drawing.
        if (target == null || !supportsReplacement(renderedState)) {
            return;
        }
        // put replaces any entry already at this position, restarting its phases.
        RETIRING.put(target, new RetiringBlock(renderedState, miningDirection, hitPoint));
        markSectionDirty(client, target);
    }

    /**
     * Advances each retiring block: hidden, then restored, then removed a few
     * ticks after the restored mesh was observed.
     */
    private static void tickRetiring(final Minecraft client) {
        // Each entry moves through hidden, observed hidden, restoring, observed restored, then 3
        // waiting ticks. A block that turned to air or became unsupported is dropped at once after
        // a final rebuild request.
        RETIRING.entrySet().removeIf(entry -> {
            final RetiringBlock retired = entry.getValue();
            if (client.level != null) {
                final BlockState current = client.level.getBlockState(entry.getKey());
                if (current.isAir() || !supportsReplacement(current)) {
                    retired.restoring = true;
                    markSectionDirty(client, entry.getKey());
                    return true;
                }
            }
            if (!retired.observed) {
                markSectionDirty(client, entry.getKey());
                return false;
            }
            if (!retired.restoring) {
                retired.restoring = true;
                markSectionDirty(client, entry.getKey());
                return false;
            }
            if (!retired.restorationObserved) {
                markSectionDirty(client, entry.getKey());
                return false;
            }
            // The entry is removed on the fourth tick after restoration was observed, when
            // readyTicks reaches 4.
            return ++retired.readyTicks > 3;
        });
    }

    /** Immutable snapshot of a retiring block. */
    public record RetiringSnapshot(BlockPos pos, BlockState state, Vec3 direction, Vec3 hitPoint) {
    }

    private static final class RetiringBlock {
        final BlockState state;
        final Vec3 direction;
        final Vec3 hitPoint;
        volatile boolean observed;
        volatile boolean restorationObserved;
        volatile boolean restoring;
        int readyTicks;

        RetiringBlock(final BlockState state, final Vec3 direction, final Vec3 hitPoint) {
            this.state = state;
            this.direction = direction;
            this.hitPoint = hitPoint;
        }
    }

    public static BlockState hiddenCompilationState() {
        // Occluding blocks are replaced by a barrier, everything else by air.
        return renderedState != null && renderedState.canOcclude()
                ? Blocks.BARRIER.defaultBlockState()
                : Blocks.AIR.defaultBlockState();
    }

    public static Vec3 miningDirection() {
        return miningDirection;
    }

    public static Vec3 hitPoint() {
        return hitPoint;
    }

    /** Returns the brightest block and sky light among the six neighbours. */
    public static int averageNeighborLight(final ClientLevel level, final BlockPos pos) {
        // Block and sky light are maximised separately, so the result can combine block light from
        // one neighbour with sky light from another.
        int maxBlock = 0;
        int maxSky = 0;
        for (final Direction direction : Direction.values()) {
            final int light = LightCoordsUtil.getLightCoords(level, pos.relative(direction));
            maxBlock = Math.max(maxBlock, LightCoordsUtil.block(light));
            maxSky = Math.max(maxSky, LightCoordsUtil.sky(light));
        }
        return LightCoordsUtil.pack(maxBlock, maxSky);
    }

    /**
     * Pulse amplitude scaled by the configured strength. {@code partialTick}
     * makes the pulse animate smoothly between ticks.
     */
    public static float amplitude(final float partialTick) {
        if (pulseTicks <= 0) {
            return 0f;
        }
        // Worked example: pulseTicks 3 and partialTick 0.5 give age 2.5, progress 0.5, and 1 *
        // 0.825 times strength. A 6-tick use pulse has age at or below 0 on its first tick, so it
        // starts flat.
        final float age = 5f - (pulseTicks - partialTick);
        final float progress = net.minecraft.util.Mth.clamp(age / 5f, 0f, 1f);
        return (float) Math.sin(progress * Math.PI) * (1f - progress * 0.35f)
                * RalteTixClientConfig.miningFeedbackStrength();
    }

    /** Scale of the block model during the completion pop. 1.0 is neutral. */
    public static float completionScale(final float partialTick) {
        if (completionTicks <= 0) {
            return 1f;
        }
        // Authored scale goes from 0.86 down to 0 over 8 ticks. At strength 0.5 the first frame is
        // 1 + (0.86 - 1) * 0.5 = 0.93.
        final float age = 8f - (completionTicks - partialTick);
        final float progress = net.minecraft.util.Mth.clamp(age / 8f, 0f, 1f);
        final float eased = progress * progress * (3f - 2f * progress);
        final float authored = 0.86f * (1f - eased);
        // Strength 0 is neutral; strength 1 preserves the authored pop.
        return 1f + (authored - 1f) * RalteTixClientConfig.miningFeedbackStrength();
    }

    public static float blockUseScaleX(final float partialTick) {
        final float wave = amplitude(partialTick);
        // Axes squeeze width and height by up to 12%. Shovels and hoes only flatten height, by up
        // to 14%.
        return useBounce == UseBounce.SHRINK ? 1f - wave * 0.12f : 1f;
    }

    public static float blockUseScaleY(final float partialTick) {
        final float wave = amplitude(partialTick);
        if (useBounce == UseBounce.COMPRESS) {
            return 1f - wave * 0.14f;
        }
        if (useBounce == UseBounce.SHRINK) {
            return 1f - wave * 0.12f;
        }
        return 1f;
    }

    private enum UseBounce {
        NONE, SHRINK, COMPRESS
    }
}
