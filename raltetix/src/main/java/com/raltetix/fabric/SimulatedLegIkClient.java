/*
 * Smooths how player models render over low step-ups and near block edges without changing
 * positions or bounds. tick runs once per client tick, keeps a StepState per entity id, detects a
 * step from the change in position, then releases a vertical offset and body tilt linearly over a
 * few ticks. Render-time methods interpolate these per-tick values by the partial tick to move the
 * pose stack, while applyLegIk bends and shifts leg parts towards collision tops sampled under
 * each foot. Leg changes are recorded per ModelPart and resetPose subtracts them, so it must run
 * between one frame's leg corrections and the next.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Procedural half-block step assistance for the Fabric client, driven by the
 * block's actual collision top.
 */
public final class SimulatedLegIkClient {
    private static final float STEP_BLEND_TICKS = 2.5F; /* 0.125 second block-to-rest response */
    private static final float STEP_PLAYBACK_SPEED = 2.8F; /* fixed x2.8 assisted-step animation speed */

    /**
     * Leg geometry in model pixels, 16 to a block: a 12-pixel leg, and a foot endpoint 24 pixels
     * down the model corresponds to the entity's Y. The shift limits are asymmetric, allowing up
     * to 12 pixels of upward pivot movement but only 2 downward, and each pixel of upward shift
     * also moves the leg 0.14 pixels along z. MAX_IK_ROTATION is about 0.262 radians.
     */
    private static final float LEG_LENGTH_PIXELS = 12.0F;
    private static final float MODEL_FOOT_BASELINE_PIXELS = 24.0F;
    private static final float MAX_IK_ROTATION = (float) Math.toRadians(15.0D);
    private static final float MAX_UPWARD_LEG_SHIFT_PIXELS = 12.0F;
    private static final float MAX_DOWNWARD_LEG_SHIFT_PIXELS = 2.0F;
    private static final float FORWARD_SHIFT_PER_UP_PIXEL = 0.14F;
    private static final float MAX_LANDING_LEG_SHIFT_PIXELS = 3.4F;

    /**
     * Thresholds in blocks: rises under 0.35 are not steps, the foot aims 0.0125 above the
     * collision top, and probes look ahead 1.25 ticks of velocity but never more than 0.2 blocks.
     */
    private static final double MIN_STEP_HEIGHT = 0.35D;
    private static final double GROUND_TOLERANCE = 0.0125D;
    private static final double FOOT_PREDICTION_TICKS = 1.25D;
    private static final double MAX_FOOT_PREDICTION = 0.20D;

    /**
     * Maximum body tilt in degrees at full step weight, scaled by how much of the motion is
     * forward or sideways relative to the view yaw.
     */
    private static final float STEP_PITCH_DEGREES = 6.0F;
    private static final float STEP_ROLL_DEGREES = 4.0F;
    private static final float STEP_YAW_DEGREES = 3.0F;
    /**
     * Per-update easing factors: body rotation closes about 69% of its remaining gap each tick (1
     * - 0.66^2.8 ≈ 0.688), and leg corrections close about 81% on each applyLegIk call (1 -
     * 0.55^2.8 ≈ 0.813).
     */
    private static final float BODY_ROTATION_SMOOTHING = 1.0F - (float) Math.pow(0.66F, 2.8F);
    private static final float LEG_IK_SMOOTHING = 1.0F - (float) Math.pow(0.55F, 2.8F);

    /**
     * Step state per entity id; tick replaces an entry whose player object or level differs, and
     * on every 200th tick prunes entries not refreshed in that call.
     */
    private static final Map<Integer, StepState> STEP_STATES = new HashMap<Integer, StepState>();

    /** Tracks the leg modifications applied in the current render frame so they can be undone. */
    private static final Map<ModelPart, AppliedLegCorrection> APPLIED_LEG_CORRECTIONS =
            new WeakHashMap<ModelPart, AppliedLegCorrection>();
    /**
     * Last smoothed correction per leg, the starting point for the next frame's easing; unlike
     * APPLIED_LEG_CORRECTIONS it is not cleared by resetPose.
     */
    private static final Map<ModelPart, AppliedLegCorrection> SMOOTHED_LEG_CORRECTIONS =
            new WeakHashMap<ModelPart, AppliedLegCorrection>();
    /**
     * Euler-angle change, in radians, that applyLedgeFoot made to each leg, subtracted again by
     * resetLeg.
     */
    private static final Map<ModelPart, Vector3f> APPLIED_LEDGE_ROTATIONS =
            new WeakHashMap<ModelPart, Vector3f>();

    /**
     * Count of tick calls, used to stamp StepState freshness and the once-per-tick support cache.
     */
    private static long clientTick;

    private SimulatedLegIkClient() {
    }

    /** Advances tracked entity state once per client tick. */
    public static void tick(Iterable<? extends Player> players) {
        // Incremented before the loop so every state touched in this call carries the same
        // lastSeenTick that the pruning check below compares against.
        clientTick++;

        for (Player rawPlayer : players) {
            if (!(rawPlayer instanceof AbstractClientPlayer)) {
                continue;
            }

            AbstractClientPlayer player = (AbstractClientPlayer) rawPlayer;
            StepState state = STEP_STATES.get(player.getId());
            // A reused id with a different player object or level starts fresh from the current
            // position, so its first tick sees zero motion and cannot trigger a step.
            if (state == null || state.playerIdentity != player || state.levelIdentity != player.level()) {
                state = new StepState(player, player.getX(), player.getY(), player.getZ(), player.onGround());
                STEP_STATES.put(player.getId(), state);
            }
            state.lastSeenTick = clientTick;
            // Snapshot last tick's values first; render code lerps from these previous values to
            // the ones computed below.
            state.previousRenderOffset = state.renderOffset;
            state.previousBodyPitch = state.bodyPitch;
            state.previousBodyRoll = state.bodyRoll;
            state.previousBodyYaw = state.bodyYaw;
            state.previousIkWeight = state.ikWeight;
            state.previousBlendTicksRemaining = state.blendTicksRemaining;

            double deltaY = player.getY() - state.lastY;
            double deltaX = player.getX() - state.lastX;
            double deltaZ = player.getZ() - state.lastZ;
            double horizontalTravel = Math.hypot(deltaX, deltaZ);
            state.motionX = deltaX;
            state.motionZ = deltaZ;

            // A jump of over 2 blocks in one tick restarts the foot and body ledge smoothers so
            // they do not ease across the gap.
            if (horizontalTravel > 2.0D || Math.abs(deltaY) > 2.0D) {
                state.leftFoot.reset();
                state.rightFoot.reset();
                state.ledgeBody.reset();
            }

            // With a 0.6 step height the window is 0.35 to 0.725 blocks, so a 0.5 rise qualifies
            // while a full block does not; the player must also be grounded on both ticks, move
            // more than 0.012 blocks horizontally and not rise faster than 0.08 per tick.
            double maximumAssistedStep = Math.max(0.6D, player.maxUpStep()) + 0.125D;
            boolean assistedStep = RalteTixClientConfig.ikEnabled() && deltaY > MIN_STEP_HEIGHT
                    && deltaY <= maximumAssistedStep
                    && horizontalTravel > 0.012D
                    && state.wasOnGround
                    && player.onGround()
                    && player.getDeltaMovement().y <= 0.08D;

            if (assistedStep) {
                // Adding the still-running offset lets steps chained within a blend build on each
                // other, capped at the step window. Example: a 0.5 rise from rest gives
                // stepRenderOffset 0.5, a 2.5-tick duration, 1.5 ticks remaining, weight 0.6 and
                // offset 0.3; the following ticks give 0.1, then 0.
                state.stepRenderOffset = Math.min((float) maximumAssistedStep, state.renderOffset + (float) deltaY);
                state.blendDurationTicks = stepDurationTicks((float) deltaY);
                /* Start just below full height, then release linearly over the blend duration. */
                state.blendTicksRemaining = Math.max(0.0F, state.blendDurationTicks - 1.0F);
                state.ikWeight = state.blendTicksRemaining / state.blendDurationTicks;
                state.renderOffset = state.stepRenderOffset * state.ikWeight;

                float viewYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
                double yawRadians = Math.toRadians(viewYaw);
                // forward and side are the components of the unit horizontal motion along the
                // facing direction (-sin, cos) and the perpendicular (cos, sin), each in [-1, 1];
                // horizontalTravel is above 0.012 here, so the division is never by zero. Walking
                // straight ahead gives forward 1 and side 0, so a target pitch of -6 degrees and
                // no roll or yaw.
                float forward = (float) ((-Math.sin(yawRadians) * deltaX
                        + Math.cos(yawRadians) * deltaZ) / horizontalTravel);
                float side = (float) ((Math.cos(yawRadians) * deltaX
                        + Math.sin(yawRadians) * deltaZ) / horizontalTravel);

                /* Forward travel leans the upper body down; side movement rolls/yaws less. */
                state.targetBodyPitch = -forward * STEP_PITCH_DEGREES;
                state.targetBodyRoll = -side * STEP_ROLL_DEGREES;
                state.targetBodyYaw = side * STEP_YAW_DEGREES;
            } else if (state.blendTicksRemaining > 0.0F) {
                // Later ticks count down by one, so the weight falls linearly; blendDurationTicks
                // is at least 1.75 once a step has happened, since steps start above 0.35 blocks,
                // so it is never zero here.
                state.blendTicksRemaining = Math.max(0.0F, state.blendTicksRemaining - 1.0F);
                float linearReleaseWeight = state.blendTicksRemaining / state.blendDurationTicks;
                state.renderOffset = state.stepRenderOffset * linearReleaseWeight;
                state.ikWeight = linearReleaseWeight;
            } else {
                // Keeps the offset and weight exactly zero between steps.
                state.renderOffset = 0.0F;
                state.ikWeight = 0.0F;
            }

            /*
             * The body tilt follows the step weight, eased towards it with
             * exponential smoothing.
             */
            float stepWeight = state.ikWeight;
            // The target tilt stays set after a step ends, but scaling it by the weight brings the
            // wanted tilt back to zero as the blend runs out.
            float wantedPitch = state.targetBodyPitch * stepWeight;
            float wantedRoll = state.targetBodyRoll * stepWeight;
            float wantedYaw = state.targetBodyYaw * stepWeight;

            float bodySmoothing = BODY_ROTATION_SMOOTHING;
            state.bodyPitch += (wantedPitch - state.bodyPitch) * bodySmoothing;
            state.bodyRoll += (wantedRoll - state.bodyRoll) * bodySmoothing;
            // wrapDegrees makes the yaw difference take the short way round the circle.
            state.bodyYaw += Mth.wrapDegrees(wantedYaw - state.bodyYaw) * bodySmoothing;
            if (state.blendTicksRemaining == 0.0F) {
                /* Exact zero avoids an idle model retaining imperceptible rotation noise. */
                if (Math.abs(state.bodyPitch) < 0.02F) {
                    state.bodyPitch = 0.0F;
                }
                if (Math.abs(state.bodyRoll) < 0.02F) {
                    state.bodyRoll = 0.0F;
                }
                if (Math.abs(state.bodyYaw) < 0.02F) {
                    state.bodyYaw = 0.0F;
                }
            }

            state.lastX = player.getX();
            state.lastY = player.getY();
            state.lastZ = player.getZ();
            state.wasOnGround = player.onGround();
        }

        // Every 200 ticks, drops states for players absent from this call.
        if (clientTick % 200L == 0L) {
            STEP_STATES.values().removeIf(state -> state.lastSeenTick != clientTick);
        }
    }

    /** Shifts the rendered body towards the ledge support without moving the player's bounds. */
    public static void applyLedgeBodySmoothing(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        // The offset is computed in world x/z and turned into model space using the body yaw the
        // renderer uses.
        FootSupport.Offset offset = ledgeBodyOffset(player, partialTick);
        translateLedgeBody(poses, offset, RalteTixAnimations.effectiveRendererBodyYaw(player, partialTick));
    }

    /**
     * Maps a world x/z offset into the yaw-rotated model frame with the matrix [[cos, sin], [sin,
     * -cos]], the same one applyLeg and applyLedgeFoot use to map model offsets to world; the
     * matrix is its own inverse. At yaw 0 a world offset (x, z) becomes (x, -z), and no vertical
     * shift is applied.
     */
    static void translateLedgeBody(PoseStack poses, FootSupport.Offset offset, float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        poses.translate(cos * offset.x() + sin * offset.z(),
                0.0D,
                sin * offset.x() - cos * offset.z());
    }

    /** Smoothed body offset towards the nearest ledge support. */
    private static FootSupport.Offset ledgeBodyOffset(AbstractClientPlayer player, float partialTick) {
        // Only the player object is checked here, not the level, and a missing state yields no
        // offset.
        StepState state = STEP_STATES.get(player.getId());
        if (state == null || state.playerIdentity != player) {
            return FootSupport.Offset.ZERO;
        }

        double x = Mth.lerp(partialTick, player.xOld, player.getX());
        double z = Mth.lerp(partialTick, player.zOld, player.getZ());
        // Ledge sampling uses the interpolated x/z, while the support list itself is cached per
        // tick.
        FootSupport.Offset target = FootSupport.bodyAssist(FootSupport.nearest(
                ledgeSupport(player, state), x, z));
        // The smoother is advanced with a continuous time of tickCount plus the partial tick.
        return state.ledgeBody.update(target, player.tickCount + partialTick);
    }

    /**
     * Ledge feet are placed only when on ground and not riding, swimming, fall-flying, shown in
     * the inventory preview or overridden by a higher-priority animation.
     */
    private static boolean canPlaceLedgeFeet(AbstractClientPlayer player) {
        return player.onGround()
                && !player.isPassenger()
                && !player.isSwimming()
                && !player.isFallFlying()
                && !RalteTixAnimations.isInventoryPlayerPreview()
                && !RalteTixAnimations.hasHigherPriorityAnimation(player);
    }

    private static List<FootSupport.Surface> ledgeSupport(AbstractClientPlayer player, StepState state) {
        if (!RalteTixClientConfig.ledgeFootPlacement() || !canPlaceLedgeFeet(player)) {
            return List.of();
        }
        // Surfaces are rescanned at most once per client tick however many frames ask; supportTick
        // starts at -1 so the first request always scans.
        if (state.supportTick != clientTick) {
            state.support = supportingSurfaces(player);
            state.supportTick = clientTick;
        }
        // While FootSupport.movingOffEdge reports the stored motion as leaving the edge, no
        // surfaces are offered, so the smoothers get an empty support target.
        return FootSupport.movingOffEdge(state.support, player.getX(), player.getZ(),
                state.motionX, state.motionZ) ? List.of() : state.support;
    }

    /**
     * Lifts and tilts the player body model by the interpolated step offset and
     * posture.
     */
    public static float applyStepSmoothing(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        if (!RalteTixClientConfig.ikEnabled()) {
            return 0.0F;
        }

        StepState state = STEP_STATES.get(player.getId());
        if (state == null) {
            return 0.0F;
        }

        float renderOffset = visualStepOffset(player, partialTick);
        // The translation is skipped for offsets under 0.0001.
        if (Math.abs(renderOffset) > 0.0001F) {
            poses.translate(0.0F, renderOffset, 0.0F);
        }

        float bodyPitch = Mth.lerp(partialTick, state.previousBodyPitch, state.bodyPitch);
        float bodyRoll = Mth.lerp(partialTick, state.previousBodyRoll, state.bodyRoll);
        float bodyYaw = Mth.rotLerp(partialTick, state.previousBodyYaw, state.bodyYaw);
        // mulPose multiplies on the right, so vertices are pitched first, then rolled, then yawed;
        // each rotation is skipped when its interpolated angle is exactly zero, which tick ensures
        // at rest.
        if (bodyYaw != 0.0F) {
            poses.mulPose(Axis.YP.rotationDegrees(bodyYaw));
        }
        if (bodyRoll != 0.0F) {
            poses.mulPose(Axis.ZP.rotationDegrees(bodyRoll));
        }
        if (bodyPitch != 0.0F) {
            poses.mulPose(Axis.XP.rotationDegrees(bodyPitch));
        }

        return renderOffset;
    }

    /** Interpolated vertical offset currently applied by the procedural animator. */
    public static float visualStepOffset(AbstractClientPlayer player, float partialTick) {
        // Returns zero without a state or when IK is off, so callers can add it unconditionally.
        if (!RalteTixClientConfig.ikEnabled()) {
            return 0.0F;
        }
        StepState state = STEP_STATES.get(player.getId());
        // The interpolation fraction comes from stepBlendPartialTick, so a final tick that removes
        // only part of a tick of blend finishes early in the frame instead of lerping across the
        // whole tick.
        return state == null ? 0.0F : Mth.lerp(stepBlendPartialTick(
                state.previousBlendTicksRemaining, state.blendTicksRemaining, partialTick),
                state.previousRenderOffset, state.renderOffset);
    }

    /** Blend duration scaled by step height, STEP_BLEND_TICKS per half block. */
    static float stepDurationTicks(float height) {
        // Heights are clamped to at least 0.1, so the result is never below 0.5 ticks; a 0.5 rise
        // lasts 2.5 ticks and a 0.7 rise 3.5.
        float clampedHeight = Math.max(0.1F, height);
        return STEP_BLEND_TICKS * clampedHeight / 0.5F;
    }

    /** The camera uses the same vertical motion as the body model. */
    public static float cameraStepOffset(AbstractClientPlayer player, float partialTick) {
        // Zero when camera smoothing or player animations are off for this player;
        // visualStepOffset then also requires IK to be enabled.
        if (!RalteTixClientConfig.cameraSmooth()
                || !RalteTixAnimations.playerAnimationsEnabled(player)) {
            return 0.0F;
        }
        return visualStepOffset(player, partialTick);
    }

    /** Maps partial render frames onto each fixed-tick remaining-value interval. */
    static float stepBlendPartialTick(float previousRemaining, float remaining, float partialTick) {
        // elapsed is how far the remaining blend fell over the tick. When it is a whole tick or
        // more, or zero or negative because the blend just started or is idle, the partial tick
        // passes through unchanged. Otherwise the frame is stretched: on the last tick of a
        // 2.5-tick blend, 0.5 falls to 0, so partial 0.25 becomes 0.5 and anything from 0.5 on
        // becomes 1.
        float elapsed = previousRemaining - remaining;
        if (elapsed <= 0.0F || elapsed >= 1.0F) {
            return partialTick;
        }
        return Mth.clamp(partialTick / elapsed, 0.0F, 1.0F);
    }

    /**
     * Undoes everything the leg methods recorded for these two parts since the last reset; parts
     * with no record are left as they are.
     */
    public static void resetPose(ModelPart leftLeg, ModelPart rightLeg) {
        resetLeg(leftLeg);
        resetLeg(rightLeg);
    }

    /**
     * Runs every frame for a player's legs: when grounded it eases step IK corrections and then
     * ledge foot rotations onto the parts, otherwise it drops the smoothed IK history and still
     * advances the foot smoothers with no support. Nothing happens until tick has created a state
     * for this player object.
     */
    public static void applyLegIk(AbstractClientPlayer player,
                                  ModelPart leftLeg,
                                  ModelPart rightLeg,
                                  float visualStepOffset,
                                  float partialTick) {
        StepState stepState = STEP_STATES.get(player.getId());
        if (stepState == null || stepState.playerIdentity != player) {
            return;
        }

        double renderX = Mth.lerp(partialTick, player.xOld, player.getX());
        /*
         * The foot probes are world-space samples, so remove the step smoothing
         * lift from their support reference.
         */
        double renderY = Mth.lerp(partialTick, player.yOld, player.getY()) - visualStepOffset;
        double renderZ = Mth.lerp(partialTick, player.zOld, player.getZ());
        // The view yaw is combined with the animated body bone, whose rotation is in radians and
        // position in model pixels, hence the conversions to degrees and blocks.
        float bodyYaw = RalteTixAnimations.viewYaw(player, partialTick);
        float bodyVerticalOffset = 0.0F;
        AvatarAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
        if (manager.isActive()) {
            PlayerAnimBone animatedBody = RalteTixAnimations.transformed(manager, new PlayerAnimBone("body"));
            if (animatedBody != null) {
                bodyYaw += (float) Math.toDegrees(animatedBody.rotation.y());
                bodyVerticalOffset = animatedBody.position.y() / 16.0F;
            }
        }

        if (player.onGround() && !player.isPassenger() && !player.isSwimming() && !player.isFallFlying()) {
            // The step weight uses the same remapped partial tick as the visual offset and is zero
            // when IK is disabled, which makes applyLeg ease any correction back to nothing.
            float rawIkWeight = !RalteTixClientConfig.ikEnabled() ? 0.0F : Mth.clamp(Mth.lerp(stepBlendPartialTick(
                    stepState.previousBlendTicksRemaining, stepState.blendTicksRemaining, partialTick),
                    stepState.previousIkWeight, stepState.ikWeight), 0.0F, 1.0F);
            /* Smoothstep of the linear step weight. */
            float assistedStepIkWeight = rawIkWeight * rawIkWeight * (3.0F - 2.0F * rawIkWeight);
            // The smoothstep turns a linear weight of 0.6 into 0.648 and 0.2 into 0.104, so the
            // legs hold near full correction and then let go gently.
            float legSmoothing = LEG_IK_SMOOTHING;

            /* Sample from the ledge-shifted body position used by the renderer. */
            FootSupport.Offset bodyOffset = ledgeBodyOffset(player, partialTick);
            renderX += bodyOffset.x();
            renderZ += bodyOffset.z();
            // applyLeg runs before applyLedgeFoot so the ledge swing is built on top of the IK
            // pitch; the animated body height is added to the foot reference.
            applyLeg(player, leftLeg, renderX, renderY + bodyVerticalOffset, renderZ, bodyYaw,
                    assistedStepIkWeight, legSmoothing);
            applyLeg(player, rightLeg, renderX, renderY + bodyVerticalOffset, renderZ, bodyYaw,
                    assistedStepIkWeight, legSmoothing);
            List<FootSupport.Surface> support = ledgeSupport(player, stepState);
            double time = player.tickCount + partialTick;
            applyLedgeFoot(leftLeg, stepState.leftFoot, support, renderX, renderZ, bodyYaw, time);
            applyLedgeFoot(rightLeg, stepState.rightFoot, support, renderX, renderZ, bodyYaw, time);
            return;
        }

        // In the air the smoothed history is cleared, so IK on the next landing eases in from
        // zero; APPLIED_LEG_CORRECTIONS is untouched here.
        SMOOTHED_LEG_CORRECTIONS.remove(leftLeg);
        SMOOTHED_LEG_CORRECTIONS.remove(rightLeg);

        double time = player.tickCount + partialTick;
        // Passing empty surface lists keeps advancing the foot smoothers, so their history covers
        // the airborne frames too.
        applyLedgeFoot(leftLeg, stepState.leftFoot, List.of(), renderX, renderZ, bodyYaw, time);
        applyLedgeFoot(rightLeg, stepState.rightFoot, List.of(), renderX, renderZ, bodyYaw, time);
    }

    /** Samples the existing AABB to find supports that are actually reachable below the feet. */
    private static List<FootSupport.Surface> supportingSurfaces(AbstractClientPlayer player) {
        // Scans every block under the bounding box from 1.5 blocks below the feet to 0.08 above:
        // at minY 64.0 that is block rows 62 to 64. Each collision box becomes a Surface with
        // world-space x/z extents and its top as height.
        AABB bounds = player.getBoundingBox();
        ArrayList<FootSupport.Surface> surfaces = new ArrayList<FootSupport.Surface>();
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(bounds.minX), Mth.floor(bounds.minY - 1.5D), Mth.floor(bounds.minZ),
                Mth.floor(bounds.maxX), Mth.floor(bounds.minY + 0.08D), Mth.floor(bounds.maxZ))) {
            VoxelShape shape = player.level().getBlockState(pos)
                    .getCollisionShape(player.level(), pos, CollisionContext.of(player));
            for (AABB box : shape.toAabbs()) {
                FootSupport.Surface surface = new FootSupport.Surface(
                        pos.getX() + box.minX,
                        pos.getZ() + box.minZ,
                        pos.getX() + box.maxX,
                        pos.getZ() + box.maxZ,
                        pos.getY() + box.maxY);
                // If any box passes lowerFloor, the whole scan yields no surfaces, even ones
                // already collected; otherwise only boxes passing supports are kept.
                if (FootSupport.lowerFloor(surface, bounds.minX, bounds.minZ, bounds.maxX,
                        bounds.maxZ, bounds.minY)) {
                    return List.of();
                }
                if (FootSupport.supports(surface, bounds.minX, bounds.minZ, bounds.maxX,
                        bounds.maxZ, bounds.minY)) {
                    surfaces.add(surface);
                }
            }
        }
        return surfaces;
    }

    /**
     * Rotates one leg towards the smoothed ledge offset. The foot endpoint is the 12-pixel leg,
     * scaled by yScale and expressed in blocks, rotated by the leg's current ZYX angles, placed at
     * the pivot and mapped to world x/z with the body yaw.
     */
    private static void applyLedgeFoot(ModelPart leg, FootSupport.Smoother history,
                                       List<FootSupport.Surface> surfaces,
                                       double renderX, double renderZ, float bodyYaw, double time) {
        double yaw = Math.toRadians(bodyYaw);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        Quaternionf authored = new Quaternionf()
                .rotateZYX(leg.zRot, leg.yRot, leg.xRot);
        Vector3f endpoint = new Vector3f(0.0F, LEG_LENGTH_PIXELS * leg.yScale / 16.0F, 0.0F)
                .rotate(authored);
        double localX = leg.x / 16.0D + endpoint.x;
        double localZ = leg.z / 16.0D + endpoint.z;
        FootSupport.Offset target = FootSupport.nearest(surfaces,
                renderX + cos * localX + sin * localZ,
                renderZ + sin * localX - cos * localZ);
        // The smoother is advanced on every call, even with no surfaces, so its history stays
        // continuous.
        FootSupport.Offset offset = history.update(target, time);
        // A near-zero offset or a zero-length leg leaves the pose alone and records nothing for
        // this frame.
        if (offset.x() * offset.x() + offset.z() * offset.z() < 1.0e-12D
                || endpoint.lengthSquared() < 1.0e-12D) {
            return;
        }

        // The offset is mapped back into the model frame by the same self-inverse matrix, and the
        // swing is applied on top of the authored rotation before converting back to Euler angles.
        Quaternionf swing = FootSupport.rotationToSupport(endpoint,
                cos * offset.x() + sin * offset.z(), sin * offset.x() - cos * offset.z());
        Vector3f angles = swing.mul(authored).normalize().getEulerAnglesZYX(new Vector3f());
        Vector3f delta = new Vector3f(angles).sub(leg.xRot, leg.yRot, leg.zRot);
        leg.xRot = angles.x;
        leg.yRot = angles.y;
        leg.zRot = angles.z;
        // Storing the change rather than the new angles lets resetLeg subtract it; put replaces
        // any earlier record for this leg.
        APPLIED_LEDGE_ROTATIONS.put(leg, delta);
    }

    public static void applyLandingIk(ModelPart leftLeg,
                                      ModelPart rightLeg,
                                      float compressionPixels) {
        if (!RalteTixClientConfig.ikEnabled()) {
            return;
        }
        // Landing compression becomes an opposite vertical shift clamped to ±3.4 pixels: a
        // compression of 5 gives -3.4, and anything under 0.001 in size is ignored.
        float correction = Mth.clamp(-compressionPixels, -MAX_LANDING_LEG_SHIFT_PIXELS, MAX_LANDING_LEG_SHIFT_PIXELS);
        if (Math.abs(correction) < 0.001F) {
            return;
        }
        addVerticalCorrection(leftLeg, correction);
        addVerticalCorrection(rightLeg, correction);
    }

    /** Records the landing shift so that resetPose can undo it exactly. */
    private static void addVerticalCorrection(ModelPart leg, float verticalShift) {
        // Unlike applySmoothedLegCorrection, which replaces the record, this adds to it, so a
        // landing shift applied after applyLegIk in the same frame is undone together with the IK
        // correction; applied before it, the IK record would overwrite it.
        leg.y += verticalShift;
        AppliedLegCorrection previous = APPLIED_LEG_CORRECTIONS.get(leg);
        APPLIED_LEG_CORRECTIONS.put(leg, previous == null
                ? new AppliedLegCorrection(verticalShift, 0.0F, 0.0F)
                : new AppliedLegCorrection(previous.verticalShift() + verticalShift,
                previous.forwardShift(), previous.rotation()));
    }

    /**
     * Probes the collision top under one leg's predicted foot, bends the leg at most 15 degrees
     * and covers the rest of the height gap with a pivot shift, all scaled by the step weight.
     * When the weight is tiny, no ground is found or the foot is within 0.002 blocks, the target
     * is zero, so applySmoothedLegCorrection eases the previous correction away.
     */
    private static void applyLeg(AbstractClientPlayer player,
                                 ModelPart leg,
                                 double renderX,
                                 double renderY,
                                 double renderZ,
                                 float bodyYawDegrees,
                                 float assistedStepIkWeight,
                                 float smoothing) {
        if (assistedStepIkWeight <= 0.0001F) {
            applySmoothedLegCorrection(leg, 0.0F, 0.0F, 0.0F, smoothing);
            return;
        }

        double yaw = Math.toRadians(bodyYawDegrees);
        // 0.75 blocks is the 12-pixel leg; its rotated endpoint plus the pivot gives the foot in
        // model space.
        Vector3f endpoint = new Vector3f(0.0F, 0.75F, 0.0F).rotate(new Quaternionf()
                .rotateZYX(leg.zRot, leg.yRot, leg.xRot));
        double localX = leg.x / 16.0D + endpoint.x;
        double localZ = leg.z / 16.0D + endpoint.z;

        double sampleX = renderX + Math.cos(yaw) * localX + Math.sin(yaw) * localZ;
        double sampleZ = renderZ + Math.sin(yaw) * localX - Math.cos(yaw) * localZ;

        // Velocity is projected 1.25 ticks ahead and capped at 0.2 blocks: velocity (0.2, 0.1)
        // gives (0.25, 0.125), length 0.28, scaled to about (0.179, 0.089).
        double predictionX = player.getDeltaMovement().x * FOOT_PREDICTION_TICKS;
        double predictionZ = player.getDeltaMovement().z * FOOT_PREDICTION_TICKS;
        double predictionLength = Math.hypot(predictionX, predictionZ);
        if (predictionLength > MAX_FOOT_PREDICTION) {
            double scale = MAX_FOOT_PREDICTION / predictionLength;
            predictionX *= scale;
            predictionZ *= scale;
        }
        sampleX += predictionX;
        sampleZ += predictionZ;

        // collisionSurfaceAt returns negative infinity when nothing reachable lies under the
        // sample.
        double groundY = collisionSurfaceAt(player, sampleX, sampleZ);
        if (!Double.isFinite(groundY)) {
            applySmoothedLegCorrection(leg, 0.0F, 0.0F, 0.0F, smoothing);
            return;
        }

        // The 0.15 floor keeps the division below from blowing up when the leg is rolled near 90
        // degrees.
        float cosZ = Math.max(0.15F, Math.abs(Mth.cos(leg.zRot)));
        float currentVerticalLeg = LEG_LENGTH_PIXELS * Mth.cos(leg.xRot) * cosZ;
        // With a straight leg whose pivot y is 12, endpointDownPixels is 24 and footY equals
        // renderY; verticalError is in blocks, positive when the ground plus tolerance is above
        // the foot.
        float endpointDownPixels = leg.y + endpoint.y * 16.0F;
        double footY = renderY + (MODEL_FOOT_BASELINE_PIXELS - endpointDownPixels) / 16.0D;
        double verticalError = groundY + GROUND_TOLERANCE - footY;

        if (Math.abs(verticalError) <= 0.002D) {
            applySmoothedLegCorrection(leg, 0.0F, 0.0F, 0.0F, smoothing);
            return;
        }

        // Worked example, straight leg with ground 0.5 above: error 0.5125 blocks (8.2 px),
        // desired vertical leg 3.8 of 12, acos(0.317) ≈ 1.25 rad, sign -1, clamped to -0.262. The
        // rotated leg is then 11.59 px tall, resolving 0.41 px; the other 7.79 px become a pivot
        // shift of -7.79 and a z shift of about -1.09.
        float desiredVerticalLeg = currentVerticalLeg - (float) verticalError * 16.0F;
        float desiredCosX = Mth.clamp(desiredVerticalLeg / (LEG_LENGTH_PIXELS * cosZ), 0.0F, 1.0F);
        float desiredAbsAngle = (float) Math.acos(desiredCosX);
        // An already swung leg keeps bending the same way; a nearly straight one bends towards
        // negative xRot.
        float direction = Math.abs(leg.xRot) > 0.015F ? Math.signum(leg.xRot) : -1.0F;
        float correction = Mth.clamp(direction * desiredAbsAngle - leg.xRot,
                -MAX_IK_ROTATION, MAX_IK_ROTATION);
        correction *= assistedStepIkWeight;

        float correctedVerticalLeg = LEG_LENGTH_PIXELS * Mth.cos(leg.xRot + correction) * cosZ;
        float heightResolvedByRotation = currentVerticalLeg - correctedVerticalLeg;
        float remainingHeightPixels = (float) verticalError * 16.0F - heightResolvedByRotation;
        // Only the height left after rotation is shifted, with upward (negative) moves up to 12
        // pixels and downward ones up to 2.
        float verticalShift = Mth.clamp(-remainingHeightPixels, -MAX_UPWARD_LEG_SHIFT_PIXELS,
                MAX_DOWNWARD_LEG_SHIFT_PIXELS);
        verticalShift *= assistedStepIkWeight;
        /* Upward reach also shifts the leg slightly along z. */
        float forwardShift = verticalShift < 0.0F
                ? verticalShift * FORWARD_SHIFT_PER_UP_PIXEL : 0.0F;

        applySmoothedLegCorrection(leg, verticalShift, forwardShift, correction, smoothing);
    }

    private static void applySmoothedLegCorrection(ModelPart leg,
                                                    float targetVerticalShift,
                                                    float targetForwardShift,
                                                    float targetRotation,
                                                    float smoothing) {
        // A missing entry means the leg had no correction last frame, so easing starts from zero.
        AppliedLegCorrection previous = SMOOTHED_LEG_CORRECTIONS.get(leg);
        float previousVerticalShift = previous == null ? 0.0F : previous.verticalShift();
        float previousForwardShift = previous == null ? 0.0F : previous.forwardShift();
        float previousRotation = previous == null ? 0.0F : previous.rotation();

        float verticalShift = Mth.lerp(smoothing, previousVerticalShift, targetVerticalShift);
        float forwardShift = Mth.lerp(smoothing, previousForwardShift, targetForwardShift);
        float rotation = Mth.lerp(smoothing, previousRotation, targetRotation);

        // The entry is dropped once the eased values are negligible and the target is exactly
        // zero, so idle legs carry no record and are not modified.
        if (Math.abs(verticalShift) < 0.0005F && Math.abs(forwardShift) < 0.0005F
                && Math.abs(rotation) < 0.00005F && targetVerticalShift == 0.0F
                && targetForwardShift == 0.0F && targetRotation == 0.0F) {
            SMOOTHED_LEG_CORRECTIONS.remove(leg);
            return;
        }

        AppliedLegCorrection correction = new AppliedLegCorrection(verticalShift, forwardShift, rotation);
        SMOOTHED_LEG_CORRECTIONS.put(leg, correction);
        // Corrections are added to whatever pose the leg has, and the record goes into
        // APPLIED_LEG_CORRECTIONS, replacing any earlier one, for resetPose to subtract.
        leg.y += verticalShift;
        leg.z += forwardShift;
        leg.xRot += rotation;
        APPLIED_LEG_CORRECTIONS.put(leg, correction);
    }

    private static double collisionSurfaceAt(AbstractClientPlayer player, double worldX, double worldZ) {
        // The scan runs from the block 0.25 above the feet down to the one 1.35 below: at y 64.0
        // that is rows 64, 63 and 62. This lookup passes no entity collision context, unlike
        // supportingSurfaces.
        int topBlockY = Mth.floor(player.getY() + 0.25D);
        int bottomBlockY = Mth.floor(player.getY() - 1.35D);
        double best = Double.NEGATIVE_INFINITY;

        for (int blockY = topBlockY; blockY >= bottomBlockY; blockY--) {
            BlockPos pos = BlockPos.containing(worldX, blockY, worldZ);
            VoxelShape shape = player.level().getBlockState(pos).getCollisionShape(player.level(), pos);
            if (shape.isEmpty()) {
                continue;
            }

            double localX = worldX - pos.getX();
            double localZ = worldZ - pos.getZ();
            for (AABB box : shape.toAabbs()) {
                // A box counts if the sample lies within it or within 0.035 blocks of its edges in
                // x and z.
                if (localX < box.minX - 0.035D || localX > box.maxX + 0.035D
                        || localZ < box.minZ - 0.035D || localZ > box.maxZ + 0.035D) {
                    continue;
                }

                double surface = pos.getY() + box.maxY;
                // Tops more than the step height plus 0.2 above the feet are ignored as
                // unreachable, and the highest remaining top wins.
                if (surface <= player.getY() + player.maxUpStep() + 0.20D) {
                    best = Math.max(best, surface);
                }
            }
        }

        return best;
    }

    private static void resetLeg(ModelPart leg) {
        // Both the ledge rotation and the IK correction are subtracted, and removing the entries
        // means a second reset without new corrections changes nothing.
        Vector3f ledge = APPLIED_LEDGE_ROTATIONS.remove(leg);
        if (ledge != null) {
            leg.xRot -= ledge.x;
            leg.yRot -= ledge.y;
            leg.zRot -= ledge.z;
        }
        AppliedLegCorrection correction = APPLIED_LEG_CORRECTIONS.remove(leg);
        if (correction == null) {
            return;
        }

        leg.y -= correction.verticalShift();
        leg.z -= correction.forwardShift();
        leg.xRot -= correction.rotation();
    }

    /**
     * Offsets applied to a leg part: vertical and z shifts in model pixels, and an xRot change in
     * radians.
     */
    private record AppliedLegCorrection(float verticalShift, float forwardShift, float rotation) {
    }

    /**
     * Mutable per-player state written by tick and read at render time; fields come in
     * previous/current pairs for partial-tick interpolation.
     */
    private static final class StepState {
        /**
         * Compared by reference to detect a different player object or level reusing the same
         * entity id.
         */
        private final Object playerIdentity;
        private final Object levelIdentity;
        /**
         * Tick of the last support scan; -1 forces a scan on first use.
         */
        private long supportTick = -1L;
        private List<FootSupport.Surface> support = List.of();
        private long lastSeenTick;
        private double lastX;
        private double lastY;
        private double lastZ;
        private double motionX;
        private double motionZ;
        private boolean wasOnGround;
        private float previousRenderOffset;
        private float renderOffset;
        private float stepRenderOffset;
        private float previousBlendTicksRemaining;
        private float blendTicksRemaining;
        /**
         * This default is replaced on every detected step.
         */
        private float blendDurationTicks = STEP_BLEND_TICKS;
        private final FootSupport.Smoother leftFoot = new FootSupport.Smoother();
        private final FootSupport.Smoother rightFoot = new FootSupport.Smoother();
        private final FootSupport.Smoother ledgeBody = new FootSupport.Smoother();

        private float previousIkWeight;
        private float ikWeight;
        private float targetBodyPitch;
        private float targetBodyRoll;
        private float targetBodyYaw;
        private float previousBodyPitch;
        private float previousBodyRoll;
        private float previousBodyYaw;
        private float bodyPitch;
        private float bodyRoll;
        private float bodyYaw;

        private StepState(AbstractClientPlayer playerIdentity, double x, double y, double z,
                          boolean onGround) {
            this.playerIdentity = playerIdentity;
            this.levelIdentity = playerIdentity.level();
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.wasOnGround = onGround;
        }
    }
}
