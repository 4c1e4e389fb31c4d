/*
 * Tracks one block the player is mining or using a tool on, plus a map of blocks that were tracked
 * earlier, so the section rebuild can leave those positions out while a separately drawn model
 * animates in their place. The entry points attackStarted, startBlockUseBounce and tick set the
 * shared static state and force the block's chunk section to rebuild. During that rebuild,
 * shouldHide reports which positions to skip and records that it has seen them. Handing a block
 * back goes in two phases: it is first flagged restoring and its section is dirtied again, and it
 * is dropped only after a rebuild has observed the restoring state and a few more ticks have
 * passed. This ordering lets the real block reappear before the replacement model is removed. The
 * flags that shouldHide reads or writes are volatile, and REPLACEMENT_PASS exempts the
 * replacement's own tessellation from hiding.
 */
package com.raltetix.fabric;

import com.raltetix.fabric.mixin.LevelExtractorMiningInvoker;

import java.util.Iterator;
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

/** Hides the authoritative block while rendering an animated replacement. */
public final class MiningBlockFeedbackClient {
    /**
     * Position currently being replaced, or null when nothing is tracked; shouldHide reads it once
     * into a local so a concurrent reset cannot split its checks.
     */
    private static volatile BlockPos target;
    private static volatile boolean completing;
    private static volatile boolean hideObserved;
    private static volatile boolean restoring;
    private static volatile boolean restorationObserved;
    /**
     * Ticks spent mining the same target; it drives the pulse cadence in tick and resets to 0 on
     * every new target.
     */
    private static int miningTicks;
    /**
     * Remaining ticks of the press wave that amplitude reads; 0 means no wave.
     */
    private static int pulseTicks;
    /**
     * Counts down from 8 while the break animation plays, and completionScale turns it into a
     * shrink.
     */
    private static int completionTicks;
    private static int targetGraceTicks;
    /**
     * Ticks counted after a rebuild has observed the restoring state, before the target is finally
     * cleared.
     */
    private static int restoreReadyTicks;
    private static Vec3 miningDirection = Vec3.ZERO;
    /**
     * Hit location relative to the block's lower corner, so each component lies within the block's
     * unit cube; the default is the block's centre.
     */
    private static Vec3 hitPoint = new Vec3(0.5, 0.5, 0.5);
    private static BlockState renderedState;
    /**
     * Selects which axes blockUseScaleX and blockUseScaleY squash; NONE leaves both at 1.
     */
    private static UseBounce useBounce = UseBounce.NONE;
    private static BlockPos instantBreakProbe;
    private static BlockState instantBreakProbeState;
    /**
     * Blocks that stopped being the target but must stay hidden until their own rebuild cycle has
     * restored them, so they do not pop back abruptly.
     */
    private static final Map<BlockPos, RetiringBlock> RETIRING = new ConcurrentHashMap<>();
    /**
     * True only on the thread currently tessellating a replacement model, between
     * beginReplacementPass and endReplacementPass.
     */
    private static final ThreadLocal<Boolean> REPLACEMENT_PASS = ThreadLocal.withInitial(() -> false);

    private MiningBlockFeedbackClient() {}

    public static boolean supportsReplacement(BlockState state) {
        // Only blocks drawn from a plain baked model and without a block entity qualify; null and
        // air fail, which also turns retireCurrent into a no-op when renderedState is null.
        return state != null && !state.isAir() && state.getRenderShape() == RenderShape.MODEL
                && !state.hasBlockEntity();
    }

    static boolean isBlockHit(HitResult hit) {
        return hit instanceof BlockHitResult && hit.getType() == HitResult.Type.BLOCK;
    }

    /**
     * Returns the crosshair block hit only if the player could actually break it: not in
     * spectator, inside the world border, not restricted by the game mode, allowed by the held
     * item, and outside creative not unbreakable (negative destroy speed). Otherwise it returns
     * null, including when there is no player, level or game mode.
     */
    private static BlockHitResult miningHit(Minecraft client) {
        if (client.player == null || client.level == null || client.gameMode == null
                || !isBlockHit(client.hitResult)) {
            return null;
        }
        BlockHitResult hit = (BlockHitResult) client.hitResult;
        BlockPos pos = hit.getBlockPos();
        BlockState state = client.level.getBlockState(pos);
        if (!supportsReplacement(state) || client.gameMode.getPlayerMode() == GameType.SPECTATOR
                || !client.level.getWorldBorder().isWithinBounds(pos)
                || client.player.blockActionRestricted(client.level, pos, client.gameMode.getPlayerMode())
                || !client.player.getMainHandItem().canDestroyBlock(state, client.level, pos, client.player)
                || (!client.gameMode.getPlayerMode().isCreative()
                && state.getDestroySpeed(client.level, pos) < 0.0F)) {
            return null;
        }
        return hit;
    }

    /** Called when the initial left-click attack occurs. */
    public static void attackStarted(Minecraft client) {
        if (!RalteTixClientConfig.miningFeedback() || RalteTixClientConfig.miningFeedbackStrength() <= 0) {
            return;
        }
        BlockHitResult hit = miningHit(client);
        if (hit == null) {
            return;
        }
        BlockState state = client.level.getBlockState(hit.getBlockPos());
        RalteTixAnimations.startMiningGesture(client.player);
        // Switching blocks moves the old one into RETIRING so it stays hidden until its section
        // has been rebuilt as restored.
        if (target != null && !target.equals(hit.getBlockPos())) {
            retireCurrent(client);
        }
        target = hit.getBlockPos().immutable();
        useBounce = UseBounce.NONE;
        renderedState = state;
        miningDirection = client.player.getLookAngle().normalize();
        // Example: a hit at (10.25, 64.9, -3.5) on block (10, 64, -4) gives hitPoint (0.25, 0.9,
        // 0.5).
        hitPoint = hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        // pulseTicks of 5 starts one full press at once, and the restore flags are cleared so a
        // block still returning from a restore is hidden again.
        miningTicks = 0; pulseTicks = 5; completionTicks = 0; completing = false; restoring = false;
        restorationObserved = false; restoreReadyTicks = 0;
        hideObserved = false; targetGraceTicks = 8;
        markSectionDirty(client, target);
    }

    /** An empty block here means the attack broke it outright, so the completion animation starts. */
    public static void attackFinished(Minecraft client) {
        BlockPos attacked = target;
        if (attacked == null || client.player == null || client.level == null) {
            return;
        }
        // The block must have been captured as solid and now read as air; 8 ticks matches the
        // length completionScale uses, and zeroing pulseTicks stops any press that is running.
        if (renderedState != null && !renderedState.isAir() && client.level.getBlockState(attacked).isAir()) {
            RalteTixAnimations.startBlockBrokenGesture(client.player);
            completing = true;
            completionTicks = 8;
            pulseTicks = 0;
        }
    }

    /** Axes shrink the used block; shovels and hoes compress it. */
    public static void startBlockUseBounce(
            Minecraft client, BlockPos pos, BlockState state, ItemStack tool) {
        if (!RalteTixClientConfig.miningFeedback()
                || RalteTixClientConfig.miningFeedbackStrength() <= 0
                || !supportsReplacement(state) || client.levelRenderer == null) {
            return;
        }
        // An axe gives SHRINK, a shovel or hoe gives COMPRESS, and any other item leaves the block
        // untouched.
        UseBounce kind = tool.getItem() instanceof AxeItem ? UseBounce.SHRINK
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
        // A use bounce carries no mining direction and centres the hit point on the block.
        miningDirection = Vec3.ZERO;
        hitPoint = new Vec3(0.5, 0.5, 0.5);
        miningTicks = 0;
        // With 6, the first tick gives amplitude an age below 0, which clamps progress to 0, so
        // the five-tick press starts one tick late.
        pulseTicks = 6;
        completionTicks = 0;
        completing = false;
        restoring = false;
        restorationObserved = false;
        restoreReadyTicks = 0;
        hideObserved = false;
        markSectionDirty(client, target);
    }

    public static void beginInstantBreakProbe(Minecraft client) {
        // Both probe fields are cleared first, so a stale probe from an earlier call never carries
        // over when this hit is ineligible.
        instantBreakProbe = null;
        instantBreakProbeState = null;
        BlockHitResult hit = miningHit(client);
        if (hit == null) {
            return;
        }
        BlockState state = client.level.getBlockState(hit.getBlockPos());
        instantBreakProbe = hit.getBlockPos().immutable();
        instantBreakProbeState = state;
    }

    public static void finishInstantBreakProbe(Minecraft client) {
        // Reads and clears the probe recorded by beginInstantBreakProbe; if that block now reads
        // as air, the broken gesture plays.
        BlockPos probe = instantBreakProbe;
        BlockState before = instantBreakProbeState;
        instantBreakProbe = null;
        instantBreakProbeState = null;
        if (probe != null && before != null && client.player != null && client.level != null
                && client.level.getBlockState(probe).isAir()) {
            RalteTixAnimations.startBlockBrokenGesture(client.player);
        }
    }

    public static void tick(Minecraft client) {
        // Steps run in order: end tracking if the block turned into something that cannot be
        // replaced, age the retiring blocks, honour the disabled setting, detect a break, run the
        // completion, then run either the release or the mining update.
        if (target != null && !completing && client.level != null) {
            BlockState current = client.level.getBlockState(target);
            // Air is left to the break detection below; only a non-air block that no longer
            // qualifies ends tracking here.
            if (!current.isAir() && !supportsReplacement(current)) {
                BlockPos previous = target;
                target = null; renderedState = null; pulseTicks = 0; restoring = false;
                restorationObserved = false; restoreReadyTicks = 0; hideObserved = false;
                markSectionDirty(client, previous);
            }
        }
        tickRetiring(client);

        // With feedback off, all state is dropped, including every retiring entry, and each
        // section is dirtied so the real blocks render again.
        if (!RalteTixClientConfig.miningFeedback() || RalteTixClientConfig.miningFeedbackStrength() <= 0) {
            BlockPos droppedTarget = target;
            target = null; renderedState = null; useBounce = UseBounce.NONE; completing = false;
            pulseTicks = 0; completionTicks = 0; restoring = false; restorationObserved = false;
            restoreReadyTicks = 0; hideObserved = false;
            markSectionDirty(client, droppedTarget);
            for (Iterator<BlockPos> it = RETIRING.keySet().iterator(); it.hasNext(); ) {
                BlockPos retiredPos = it.next();
                it.remove();
                markSectionDirty(client, retiredPos);
            }
            targetGraceTicks = 0; return;
        }

        BlockHitResult eligibleHit = miningHit(client);
        boolean mining = eligibleHit != null && client.gameMode.isDestroying();
        // Breaks are detected by polling, which also catches breaks that attackFinished did not
        // see: the target reads as air while the captured state was solid.
        if (!completing && target != null && client.level != null
                && client.level.getBlockState(target).isAir()
                && renderedState != null && !renderedState.isAir()) {
            completionTicks = 8;
            completing = true;
            pulseTicks = 0;
            RalteTixAnimations.startBlockBrokenGesture(client.player);
        }
        if (completing) {
            // Mining another eligible block during the completion switches to it at once; the
            // return skips the countdown, and the broken block is not retired because it is
            // already air.
            if (mining) {
                BlockPos next = eligibleHit.getBlockPos();
                BlockState nextState = client.level.getBlockState(next);
                if (!next.equals(target)) {
                    target = next.immutable();
                    renderedState = nextState;
                    miningDirection = client.player.getLookAngle().normalize();
                    BlockHitResult nextHit = (BlockHitResult) client.hitResult;
                    hitPoint = nextHit.getLocation().subtract(Vec3.atLowerCornerOf(next));
                    miningTicks = 0; pulseTicks = 5; completionTicks = 0; completing = false;
                    hideObserved = false; targetGraceTicks = 8;
                    markSectionDirty(client, target);
                    return;
                }
            }
            if (completionTicks > 0) {
                completionTicks--;
            }
            // Once the countdown reaches 0 the target is cleared and rebuilt; no restore phase is
            // needed because the position is air.
            if (completionTicks <= 0) {
                BlockPos completedTarget = target;
                target = null;
                renderedState = null;
                completing = false;
                hideObserved = false;
                miningTicks = 0;
                markSectionDirty(client, completedTarget);
            }
            return;
        }

        // Release sequence: finish any running pulse, enter restoring and dirty the section, keep
        // dirtying until shouldHide reports the rebuild saw it, then wait and clear.
        if (!mining) {
            // A restoring flag left over without a target is reset here.
            if (target == null && restoring) {
                restoring = false; restorationObserved = false; restoreReadyTicks = 0;
            }
            if (target != null && pulseTicks > 0) {
                pulseTicks--;
                return;
            }
            if (target != null && client.levelRenderer != null && !restoring) {
                restoring = true; restorationObserved = false; restoreReadyTicks = 0;
                markSectionDirty(client, target);
                return;
            }
            if (restoring && !restorationObserved) {
                markSectionDirty(client, target);
                return;
            }
            // The post-increment returns while the counter is 0, 1 and 2 and falls through at 3,
            // so the target clears on the fourth tick after observation.
            if (restoring && restoreReadyTicks++ < 3) {
                return;
            }
            target = null;
            renderedState = null;
            useBounce = UseBounce.NONE;
            completing = false;
            hideObserved = false;
            restoring = false; restorationObserved = false; restoreReadyTicks = 0;
            miningTicks = 0; pulseTicks = 0; targetGraceTicks = 0;
            return;
        }
        BlockPos hitPos = eligibleHit.getBlockPos();
        // Mining the block that is being restored cancels the restore and hides it again.
        if (restoring && hitPos.equals(target)) {
            restoring = false; restorationObserved = false; restoreReadyTicks = 0; hideObserved = false;
            markSectionDirty(client, target);
        }
        if (!hitPos.equals(target)) {
            // The previous block is retired; pulseTicks is 0, so the first press waits until
            // miningTicks reaches 3.
            if (target != null && renderedState != null) {
                retireCurrent(client);
            }
            target = hitPos.immutable();
            hideObserved = false; restoring = false; restorationObserved = false; restoreReadyTicks = 0;
            BlockHitResult currentHit = (BlockHitResult) client.hitResult;
            hitPoint = currentHit.getLocation().subtract(Vec3.atLowerCornerOf(hitPos));
            miningTicks = 0; pulseTicks = 0; markSectionDirty(client, target);
            targetGraceTicks = 8;
        } else {
            miningTicks++;
            targetGraceTicks = 8;
        }
        // The state is refreshed every tick so that property changes show up in the replacement
        // model.
        renderedState = client.level.getBlockState(target);
        // The section is dirtied again each tick until a rebuild has actually hidden the block.
        if (!hideObserved) markSectionDirty(client, target);
        miningDirection = client.player.getLookAngle().normalize();
        BlockHitResult currentHit = (BlockHitResult) client.hitResult;
        hitPoint = currentHit.getLocation().subtract(Vec3.atLowerCornerOf(target));
        // A fresh five-tick press starts when miningTicks is 3, 15, 27 and so on, one every 12
        // ticks; in between the press decays.
        if (miningTicks % 12 == 3) {
            pulseTicks = 5;
        } else if (pulseTicks > 0) {
            pulseTicks--;
        }
    }

    public static BlockPos target() { return target; }

    public static boolean shouldHide(BlockPos pos) { return shouldHide(pos.getX(), pos.getY(), pos.getZ(), false); }

    public static boolean shouldHide(int x, int y, int z) { return shouldHide(x, y, z, false); }

    /** Like shouldHide, but also hides the target while its completion animation plays. */
    public static boolean shouldHideModern(BlockPos pos) { return shouldHide(pos.getX(), pos.getY(), pos.getZ(), true); }

    public static boolean shouldHideModern(int x, int y, int z) { return shouldHide(x, y, z, true); }

    private static boolean shouldHide(int x, int y, int z, boolean hideDuringCompletion) {
        // While this thread tessellates a replacement model, nothing is hidden, so the replacement
        // can render at the same position.
        if (REPLACEMENT_PASS.get()) {
            return false;
        }
        BlockPos hiddenTarget = target;
        boolean primary = hiddenTarget != null
                && hiddenTarget.getX() == x
                && hiddenTarget.getY() == y
                && hiddenTarget.getZ() == z;
        boolean retiring = false;
        if (!RETIRING.isEmpty()) {
            // Matching on raw coordinates also records which phase the rebuild saw: a restoring
            // entry is marked as observed restored and is not hidden, and any other entry is
            // marked as observed and hidden.
            for (Map.Entry<BlockPos, RetiringBlock> entry : RETIRING.entrySet()) {
                BlockPos pos = entry.getKey();
                if (pos.getX() == x && pos.getY() == y && pos.getZ() == z) {
                    RetiringBlock block = entry.getValue();
                    if (block.restoring) {
                        block.restorationObserved = true;
                    } else {
                        block.observed = true; retiring = true;
                    }
                    break;
                }
            }
        }
        if (primary && restoring) {
            restorationObserved = true;
        }
        // The target is hidden unless it is restoring; during the completion, only the modern
        // variant keeps hiding it.
        boolean shouldHide = primary && (hideDuringCompletion || !completing) && !restoring;
        if (shouldHide) {
            hideObserved = true;
        }
        return shouldHide || retiring;
    }

    public static void beginReplacementPass() { REPLACEMENT_PASS.set(true); }

    public static void endReplacementPass() { REPLACEMENT_PASS.remove(); }

    private static void markSectionDirty(Minecraft client, BlockPos pos) {
        // Block coordinates shift right by 4 into section coordinates, which floors for negative
        // values: x = 17 gives 1 and x = -1 gives -1.
        if (client == null || client.levelRenderer == null || pos == null) return;
        ((LevelExtractorMiningInvoker) client.levelExtractor).ralteTix$setSectionDirtyImmediately(
                pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4, true);
    }

    public static BlockState renderedState() { return renderedState; }

    public record RetiringSnapshot(BlockPos pos, BlockState state, Vec3 direction, Vec3 hitPoint) {}

    public static List<RetiringSnapshot> retiringBlocks() {
        // The renderer gets copies of each retiring block's inputs in an unmodifiable list, not
        // the live map entries.
        return RETIRING.entrySet().stream()
                .map(entry -> new RetiringSnapshot(entry.getKey(), entry.getValue().state,
                        entry.getValue().direction, entry.getValue().hitPoint))
                .toList();
    }

    private static void retireCurrent(Minecraft client) {
        // Retiring a position that is already retired replaces its entry and starts that entry's
        // phases again.
        if (target == null || !supportsReplacement(renderedState)) return;
        RETIRING.put(target, new RetiringBlock(renderedState, miningDirection, hitPoint));
        markSectionDirty(client, target);
    }

    private static void tickRetiring(Minecraft client) {
        // Each retiring block moves through phases: dropped at once if its real block is now air
        // or cannot be replaced; otherwise dirtied until hidden once, then flagged restoring, then
        // dirtied until a rebuild sees the restoring state, then removed when readyTicks reaches
        // 4.
        RETIRING.entrySet().removeIf(entry -> {
            RetiringBlock retired = entry.getValue();
            if (client.level != null) {
                BlockState current = client.level.getBlockState(entry.getKey());
                if (current.isAir() || !supportsReplacement(current)) {
                    retired.restoring = true; markSectionDirty(client, entry.getKey()); return true;
                }
            }
            if (!retired.observed) {
                markSectionDirty(client, entry.getKey()); return false;
            }
            if (!retired.restoring) {
                retired.restoring = true; markSectionDirty(client, entry.getKey()); return false;
            }
            if (!retired.restorationObserved) {
                markSectionDirty(client, entry.getKey()); return false;
            }
            return ++retired.readyTicks > 3;
        });
    }

    /**
     * Frozen render inputs of a retired block plus its phase flags; the flags that shouldHide
     * writes are volatile.
     */
    private static final class RetiringBlock {
        final BlockState state;
        final Vec3 direction;
        final Vec3 hitPoint;
        volatile boolean observed;
        volatile boolean restorationObserved;
        volatile boolean restoring;
        int readyTicks;

        RetiringBlock(BlockState state, Vec3 direction, Vec3 hitPoint) {
            this.state = state;
            this.direction = direction;
            this.hitPoint = hitPoint;
        }
    }

    /** Stand-in state compiled in place of the hidden block: a barrier if the block occludes, air otherwise. */
    public static BlockState hiddenCompilationState() {
        BlockState state = renderedState;
        // Decided by whether the captured state can occlude; with no captured state, the result is
        // air.
        return state != null && state.canOcclude()
                ? Blocks.BARRIER.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public static Vec3 miningDirection() { return miningDirection; }

    public static Vec3 hitPoint() { return hitPoint; }

    private enum UseBounce { NONE, SHRINK, COMPRESS }

    /** The brightest block and sky light among the six neighbours. */
    public static int averageNeighborLight(ClientLevel level, BlockPos pos) {
        // Each channel takes its maximum on its own, so the two values can come from different
        // neighbours: block light 12 from below and sky light 15 from above pack to (12, 15).
        int block = 0;
        int sky = 0;
        for (Direction direction : Direction.values()) {
            int packed = LightCoordsUtil.getLightCoords(level, pos.relative(direction));
            block = Math.max(block, LightCoordsUtil.block(packed));
            sky = Math.max(sky, LightCoordsUtil.sky(packed));
        }
        return LightCoordsUtil.pack(block, sky);
    }

    /** A single sine press over five ticks, fading slightly and scaled by the feedback strength. */
    public static float amplitude(float partialTick) {
        // Example: pulseTicks 3 at partialTick 0.5 gives age 2.5 and progress 0.5, so sin is 1 and
        // the fade factor is 0.825, which is then multiplied by the strength.
        if (pulseTicks <= 0) return 0.0F;
        float age = 5.0F - (pulseTicks - partialTick);
        float progress = net.minecraft.util.Mth.clamp(age / 5.0F, 0.0F, 1.0F);
        return (float) Math.sin(progress * Math.PI) * (1.0F - 0.35F * progress)
                * RalteTixClientConfig.miningFeedbackStrength();
    }

    public static float completionScale(float partialTick) {
        // A smoothstep over 8 ticks takes the authored scale from 0.86 down to 0, blended toward 1
        // by the strength; at the start with strength 0.5 the result is 1 + (0.86 - 1) * 0.5 =
        // 0.93.
        if (completionTicks <= 0) return 1.0F;
        float age = 8.0F - (completionTicks - partialTick);
        float progress = Mth.clamp(age / 8.0F, 0.0F, 1.0F);
        float eased = progress * progress * (3.0F - 2.0F * progress);
        float authored = (1.0F - eased) * 0.86F;
        return 1.0F + (authored - 1.0F) * RalteTixClientConfig.miningFeedbackStrength();
    }

    public static float blockUseScaleX(float partialTick) {
        // Only SHRINK narrows the X axis, by at most 12 percent of the wave.
        float wave = amplitude(partialTick);
        return useBounce == UseBounce.SHRINK ? 1.0F - wave * 0.12F : 1.0F;
    }

    public static float blockUseScaleY(float partialTick) {
        // COMPRESS flattens the Y axis by 14 percent of the wave and SHRINK by 12 percent, so a
        // shrink stays uniform with the X axis.
        float wave = amplitude(partialTick);
        return useBounce == UseBounce.COMPRESS ? 1.0F - wave * 0.14F
                : useBounce == UseBounce.SHRINK ? 1.0F - wave * 0.12F : 1.0F;
    }
}
