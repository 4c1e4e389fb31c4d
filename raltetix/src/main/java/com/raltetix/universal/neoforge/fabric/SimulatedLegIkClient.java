/*
 * Gives the client player animations three effects: smoothed step-ups, leg IK and ledge foot
 * placement. tick runs once per client tick for each player. It turns a short grounded upward move
 * into a render offset that starts near the step height and falls linearly to zero, plus a small
 * body tilt toward the move. At render time, applyStepSmoothing and visualStepOffset interpolate
 * those per-tick values. applyLegIk then bends and shifts the leg parts to meet the collision
 * surface under each predicted foot, and swings the feet toward supporting block tops over ledges.
 * Every change written into a ModelPart is recorded as a delta, so resetPose must subtract them
 * before the parts are posed again, or the corrections pile up.
 */
package com.raltetix.universal.neoforge.fabric;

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
 * Client-side step smoothing, leg IK and ledge foot placement for player animations.
 */
public final class SimulatedLegIkClient {
    /**
     * Blend length for a half-block step. stepDurationTicks scales it linearly, so a 0.5 rise
     * lasts 2.5 ticks and a 1.0 rise lasts 5.
     */
    private static final float STEP_BLEND_TICKS = 2.5f;
    private static final float STEP_PLAYBACK_SPEED = 2.8f;
    /**
     * Model units are pixels, 16 to a block. The leg endpoint sits this far below the leg pivot
     * when the leg is straight.
     */
    private static final float LEG_LENGTH_PIXELS = 12.0f;
    /**
     * With leg.y at 12 and a straight leg, the endpoint is 24 pixels down, so applyLeg's footY
     * equals renderY exactly.
     */
    private static final float MODEL_FOOT_BASELINE_PIXELS = 24.0f;
    /**
     * Caps the extra knee-less bend applyLeg adds to xRot, here 15 degrees (about 0.2618 rad).
     */
    private static final float MAX_IK_ROTATION = (float) Math.toRadians(15.0);
    /**
     * In model space a negative leg.y raises the leg, so upward shifts are negative and may reach
     * 12 pixels, while downward ones stop at 2.
     */
    private static final float MAX_UPWARD_LEG_SHIFT_PIXELS = 12.0f;
    private static final float MAX_DOWNWARD_LEG_SHIFT_PIXELS = 2.0f;
    /**
     * Lifting a leg also moves it along z by this fraction of the lift, so a 10-pixel lift gives a
     * -1.4 z shift.
     */
    private static final float FORWARD_SHIFT_PER_UP_PIXEL = 0.14f;
    private static final float MAX_LANDING_LEG_SHIFT_PIXELS = 3.4f;
    /**
     * Rises of 0.35 blocks or less, such as slabs of small height, are not treated as assisted
     * steps.
     */
    private static final double MIN_STEP_HEIGHT = 0.35;
    /**
     * Added to the ground height so the foot aims slightly above the surface.
     */
    private static final double GROUND_TOLERANCE = 0.0125;
    /**
     * Horizontal velocity is projected this many ticks ahead, but never more than
     * MAX_FOOT_PREDICTION blocks.
     */
    private static final double FOOT_PREDICTION_TICKS = 1.25;
    private static final double MAX_FOOT_PREDICTION = 0.2;

    /**
     * Tilt reached at full step weight for purely forward motion. Roll and yaw use purely sideways
     * motion instead.
     */
    private static final float STEP_PITCH_DEGREES = 6.0f;
    private static final float STEP_ROLL_DEGREES = 4.0f;
    private static final float STEP_YAW_DEGREES = 3.0f;

    /**
     * Fraction of the gap closed on each tick: 1 - 0.66^2.8, about 0.69.
     */
    private static final float BODY_ROTATION_SMOOTHING =
            1.0f - (float) Math.pow(0.66f, STEP_PLAYBACK_SPEED);
    /**
     * Fraction of the gap closed on each applySmoothedLegCorrection call: 1 - 0.55^2.8, about
     * 0.81.
     */
    private static final float LEG_IK_SMOOTHING =
            1.0f - (float) Math.pow(0.55f, STEP_PLAYBACK_SPEED);

    /**
     * Keyed by entity id. The identity fields in StepState detect when an id now belongs to
     * another player object or level.
     */
    private static final Map<Integer, StepState> STEP_STATES = new HashMap<>();
    /**
     * Deltas written into each leg part for the current pose, which resetLeg subtracts. Weak keys
     * let discarded model parts drop out.
     */
    private static final Map<ModelPart, AppliedLegCorrection> APPLIED_LEG_CORRECTIONS = new WeakHashMap<>();
    /**
     * The last smoothed IK values per leg, used as the starting point of the next lerp.
     */
    private static final Map<ModelPart, AppliedLegCorrection> SMOOTHED_LEG_CORRECTIONS = new WeakHashMap<>();
    private static final Map<ModelPart, Vector3f> APPLIED_LEDGE_ROTATIONS = new WeakHashMap<>();
    /**
     * Counts tick calls. It keys the per-tick surface cache and the pruning of stale states.
     */
    private static long clientTick;

    private SimulatedLegIkClient() {
    }

    public static void tick(Iterable<? extends Player> players) {
        clientTick++;
        for (Player rawPlayer : players) {
            if (!(rawPlayer instanceof AbstractClientPlayer player)) {
                continue;
            }

            // The state is rebuilt from the current position when there is none, when the entity
            // object differs, or when the level object differs. The first tick then sees zero
            // motion.
            StepState state = STEP_STATES.get(player.getId());
            if (state == null || state.playerIdentity != player || state.levelIdentity != player.level()) {
                state = new StepState(
                        player, player.getX(), player.getY(), player.getZ(), player.onGround()
                );
                STEP_STATES.put(player.getId(), state);
            }
            // Current values are copied to the previous fields first, so render code can
            // interpolate from the last tick to this one.
            state.lastSeenTick = clientTick;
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
            // A jump of more than 2 blocks in one tick resets the foot and body smoothers, so
            // nothing glides across the gap.
            if (horizontalTravel > 2.0 || Math.abs(deltaY) > 2.0) {
                state.leftFoot.reset();
                state.rightFoot.reset();
                state.ledgeBody.reset();
            }

            // A grounded upward move within step height counts as an assisted step.
            double maximumAssistedStep = Math.max(0.6, player.maxUpStep()) + 0.125;
            // With maxUpStep 0.6 the limit is 0.725, so a 0.5 rise counts. The player also needs
            // horizontal travel, must be grounded on both ticks and must not be rising faster than
            // 0.08 per tick, which excludes jumps.
            boolean assistedStep = RalteTixClientConfig.ikEnabled()
                    && deltaY > MIN_STEP_HEIGHT
                    && deltaY <= maximumAssistedStep
                    && horizontalTravel > 0.012
                    && state.wasOnGround
                    && player.onGround()
                    && player.getDeltaMovement().y <= 0.08;

            if (assistedStep) {
                // The rise is added to whatever offset is still decaying from an earlier step, so
                // consecutive steps stack, up to maximumAssistedStep.
                state.stepRenderOffset = Math.min((float) maximumAssistedStep, state.renderOffset + (float) deltaY);
                // This tick already uses one tick of the blend. For a 0.5 rise from rest: duration
                // 2.5, remaining 1.5, weight 0.6, offset 0.3. The later ticks give 0.1 and then 0.
                state.blendDurationTicks = stepDurationTicks((float) deltaY);
                state.blendTicksRemaining = Math.max(0.0f, state.blendDurationTicks - 1.0f);
                state.ikWeight = state.blendTicksRemaining / state.blendDurationTicks;
                state.renderOffset = state.stepRenderOffset * state.ikWeight;

                // The local player uses its own rotation, while other players use the head yaw.
                float viewYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
                double yaw = Math.toRadians(viewYaw);
                // Dotting the unit move with the facing (-sin, cos) and its side (cos, sin) gives
                // values in [-1, 1]. Walking straight ahead gives forward 1 and side 0, so the
                // target pitch is -6 degrees.
                float forward = (float) ((-Math.sin(yaw) * deltaX + Math.cos(yaw) * deltaZ) / horizontalTravel);
                float side = (float) ((Math.cos(yaw) * deltaX + Math.sin(yaw) * deltaZ) / horizontalTravel);
                state.targetBodyPitch = -forward * STEP_PITCH_DEGREES;
                state.targetBodyRoll = -side * STEP_ROLL_DEGREES;
                state.targetBodyYaw = side * STEP_YAW_DEGREES;
            } else if (state.blendTicksRemaining > 0.0f) {
                state.blendTicksRemaining = Math.max(0.0f, state.blendTicksRemaining - 1.0f);
                float linearReleaseWeight = state.blendTicksRemaining / state.blendDurationTicks;
                state.renderOffset = state.stepRenderOffset * linearReleaseWeight;
                state.ikWeight = linearReleaseWeight;
            } else {
                state.renderOffset = 0.0f;
                state.ikWeight = 0.0f;
            }

            // The body angles ease toward target times weight, so the tilt fades with the step.
            // Yaw uses the wrapped difference so it turns the short way.
            float stepWeight = state.ikWeight;
            float wantedPitch = state.targetBodyPitch * stepWeight;
            float wantedRoll = state.targetBodyRoll * stepWeight;
            float wantedYaw = state.targetBodyYaw * stepWeight;
            float bodySmoothing = BODY_ROTATION_SMOOTHING;
            state.bodyPitch += (wantedPitch - state.bodyPitch) * bodySmoothing;
            state.bodyRoll += (wantedRoll - state.bodyRoll) * bodySmoothing;
            state.bodyYaw += Mth.wrapDegrees(wantedYaw - state.bodyYaw) * bodySmoothing;

            // Once the blend is over, tiny leftovers are snapped to zero, so applyStepSmoothing
            // skips its rotations entirely.
            if (state.blendTicksRemaining == 0.0f) {
                if (Math.abs(state.bodyPitch) < 0.02f) state.bodyPitch = 0.0f;
                if (Math.abs(state.bodyRoll) < 0.02f) state.bodyRoll = 0.0f;
                if (Math.abs(state.bodyYaw) < 0.02f) state.bodyYaw = 0.0f;
            }

            state.lastX = player.getX();
            state.lastY = player.getY();
            state.lastZ = player.getZ();
            state.wasOnGround = player.onGround();
        }

        // Every 200 ticks, states not refreshed in this tick are dropped, that is, players absent
        // from this iteration.
        if (clientTick % 200L == 0L) {
            STEP_STATES.values().removeIf(state -> state.lastSeenTick != clientTick);
        }
    }

    /**
     * Moves the pose horizontally by the smoothed ledge body offset, turned from body space into
     * level space.
     */
    public static void applyLedgeBodySmoothing(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        FootSupport.Offset offset = ledgeBodyOffset(player, partialTick);
        translateLedgeBody(poses, offset, RalteTixAnimations.effectiveRendererBodyYaw(player, partialTick));
    }

    /**
     * The matrix [[cos, sin], [sin, -cos]] is its own inverse, so the same formula maps
     * body-relative x/z to level axes and back. At yaw 0, x is kept and z is negated.
     */
    static void translateLedgeBody(PoseStack poses, FootSupport.Offset offset, float bodyYawDegrees) {
        double yaw = Math.toRadians(bodyYawDegrees);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        poses.translate(cos * offset.x() + sin * offset.z(), 0.0, sin * offset.x() - cos * offset.z());
    }

    /**
     * Uses the interpolated position, the nearest support passed through FootSupport.bodyAssist,
     * and the state's ledgeBody smoother, timed in ticks plus partial tick.
     */
    private static FootSupport.Offset ledgeBodyOffset(AbstractClientPlayer player, float partialTick) {
        StepState state = STEP_STATES.get(player.getId());
        if (state == null || state.playerIdentity != player) {
            return FootSupport.Offset.ZERO;
        }
        double x = Mth.lerp(partialTick, player.xOld, player.getX());
        double z = Mth.lerp(partialTick, player.zOld, player.getZ());
        FootSupport.Offset target = FootSupport.bodyAssist(
                FootSupport.nearest(ledgeSupport(player, state), x, z));
        return state.ledgeBody.update(target, player.tickCount + partialTick);
    }

    private static boolean canPlaceLedgeFeet(AbstractClientPlayer player) {
        return player.onGround()
                && !player.isPassenger()
                && !player.isSwimming()
                && !player.isFallFlying()
                && !RalteTixAnimations.isInventoryPlayerPreview()
                && !RalteTixAnimations.hasHigherPriorityAnimation(player);
    }

    /**
     * Surfaces are gathered at most once per client tick and cached in the state. When
     * FootSupport.movingOffEdge reports true for last tick's motion, an empty list is returned,
     * just as when placement is off.
     */
    private static List<FootSupport.Surface> ledgeSupport(AbstractClientPlayer player, StepState state) {
        if (!RalteTixClientConfig.ledgeFootPlacement() || !canPlaceLedgeFeet(player)) {
            return List.of();
        }
        if (state.supportTick != clientTick) {
            state.support = supportingSurfaces(player);
            state.supportTick = clientTick;
        }
        return FootSupport.movingOffEdge(
                state.support, player.getX(), player.getZ(), state.motionX, state.motionZ)
                ? List.of() : state.support;
    }

    /**
     * Applies the interpolated step offset, then yaw, roll and pitch in that order, skipping zero
     * rotations. The offset is returned so the caller can pass the same value on.
     */
    public static float applyStepSmoothing(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        if (!RalteTixClientConfig.ikEnabled()) {
            return 0.0f;
        }
        StepState state = STEP_STATES.get(player.getId());
        if (state == null) {
            return 0.0f;
        }

        float renderOffset = visualStepOffset(player, partialTick);
        if (Math.abs(renderOffset) > 0.0001f) {
            poses.translate(0.0f, renderOffset, 0.0f);
        }
        float bodyPitch = Mth.lerp(partialTick, state.previousBodyPitch, state.bodyPitch);
        float bodyRoll = Mth.lerp(partialTick, state.previousBodyRoll, state.bodyRoll);
        // rotLerp is used so interpolation across the ±180 degree wrap does not spin the long way.
        float bodyYaw = Mth.rotLerp(partialTick, state.previousBodyYaw, state.bodyYaw);
        if (bodyYaw != 0.0f) {
            poses.mulPose(Axis.YP.rotationDegrees(bodyYaw));
        }
        if (bodyRoll != 0.0f) {
            poses.mulPose(Axis.ZP.rotationDegrees(bodyRoll));
        }
        if (bodyPitch != 0.0f) {
            poses.mulPose(Axis.XP.rotationDegrees(bodyPitch));
        }
        return renderOffset;
    }

    /**
     * Interpolates between the last two tick offsets, using the blend-aware partial tick so a
     * short final release tick is not stretched over a whole frame interval.
     */
    public static float visualStepOffset(AbstractClientPlayer player, float partialTick) {
        if (!RalteTixClientConfig.ikEnabled()) {
            return 0.0f;
        }
        StepState state = STEP_STATES.get(player.getId());
        return state == null
                ? 0.0f
                : Mth.lerp(
                        stepBlendPartialTick(
                                state.previousBlendTicksRemaining,
                                state.blendTicksRemaining,
                                partialTick),
                        state.previousRenderOffset,
                        state.renderOffset);
    }

    /**
     * Heights below 0.1 are treated as 0.1, giving a minimum of 0.5 ticks.
     */
    static float stepDurationTicks(float height) {
        return STEP_BLEND_TICKS * Math.max(0.1f, height) / 0.5f;
    }

    /**
     * Non-zero only when camera smoothing is configured and player animations are enabled for this
     * player.
     */
    public static float cameraStepOffset(AbstractClientPlayer player, float partialTick) {
        return RalteTixClientConfig.cameraSmooth() && RalteTixAnimations.playerAnimationsEnabled(player)
                ? visualStepOffset(player, partialTick)
                : 0.0f;
    }

    /**
     * When the last tick used only part of a tick of blend, the partial tick is rescaled to finish
     * within that fraction. Remaining 0.5 → 0 gives elapsed 0.5, so partialTick 0.25 maps to 0.5
     * and anything from 0.5 up maps to 1. Otherwise partialTick is returned unchanged.
     */
    static float stepBlendPartialTick(
            float previousRemaining, float remaining, float partialTick
    ) {
        float elapsed = previousRemaining - remaining;
        return elapsed > 0.0f && elapsed < 1.0f
                ? Mth.clamp(partialTick / elapsed, 0.0f, 1.0f)
                : partialTick;
    }

    public static void resetPose(ModelPart leftLeg, ModelPart rightLeg) {
        resetLeg(leftLeg);
        resetLeg(rightLeg);
    }

    /**
     * Runs the IK pass first, then the ledge foot swing, so the swing starts from the IK-adjusted
     * rotation and records its own delta on top.
     */
    public static void applyLegIk(
            AbstractClientPlayer player, ModelPart leftLeg, ModelPart rightLeg,
            float visualStepOffset, float partialTick
    ) {
        StepState stepState = STEP_STATES.get(player.getId());
        if (stepState == null || stepState.playerIdentity != player) {
            return;
        }

        double renderX = Mth.lerp(partialTick, player.xOld, player.getX());
        // The caller's visual step offset is taken into account, so foot heights follow the drawn
        // body during a step blend.
        double renderY = Mth.lerp(partialTick, player.yOld, player.getY()) - visualStepOffset;
        double renderZ = Mth.lerp(partialTick, player.zOld, player.getZ());
        float bodyYaw = RalteTixAnimations.viewYaw(player, partialTick);
        float bodyVerticalOffset = 0.0f;
        AvatarAnimManager animations = PlayerAnimationAccess.getPlayerAnimManager(player);
        if (animations.isActive()) {
            // Follow the animated body's yaw and vertical position.
            PlayerAnimBone body = RalteTixAnimations.transformed(
                    animations, new PlayerAnimBone("body"));
            if (body != null) {
                bodyYaw += (float) Math.toDegrees(body.rotation.y());
                // The animated body's position is in pixels and is converted to blocks here.
                bodyVerticalOffset = body.position.y() / 16.0f;
            }
        }

        // Off the ground: drop smoothed IK and let the ledge feet relax.
        if (!player.onGround() || player.isPassenger() || player.isSwimming() || player.isFallFlying()) {
            // Forgets the smoothed IK, so correction restarts from zero after landing instead of
            // resuming stale values.
            SMOOTHED_LEG_CORRECTIONS.remove(leftLeg);
            SMOOTHED_LEG_CORRECTIONS.remove(rightLeg);
            double time = player.tickCount + partialTick;
            applyLedgeFoot(leftLeg, stepState.leftFoot, List.of(),
                    renderX, renderZ, bodyYaw, time);
            applyLedgeFoot(rightLeg, stepState.rightFoot, List.of(),
                    renderX, renderZ, bodyYaw, time);
            return;
        }

        // The step weight is interpolated with the blend-aware partial tick and clamped to [0, 1].
        // It is zero when IK is off.
        float rawIkWeight = !RalteTixClientConfig.ikEnabled() ? 0.0f : Mth.clamp(Mth.lerp(
                stepBlendPartialTick(
                        stepState.previousBlendTicksRemaining,
                        stepState.blendTicksRemaining,
                        partialTick),
                stepState.previousIkWeight,
                stepState.ikWeight), 0.0f, 1.0f);
        // Smoothstep, 3w² - 2w³: a weight of 0.6 becomes 0.648 and 0.2 becomes 0.104, easing both
        // ends of the blend.
        float assistedStepIkWeight = rawIkWeight * rawIkWeight * (3.0f - 2.0f * rawIkWeight);
        float legSmoothing = LEG_IK_SMOOTHING;
        // The ledge body shift is added before sampling, so the feet look for ground under the
        // shifted body. The ledgeBody smoother is updated with the same time as in
        // applyLedgeBodySmoothing.
        FootSupport.Offset bodyOffset = ledgeBodyOffset(player, partialTick);
        renderX += bodyOffset.x();
        renderZ += bodyOffset.z();
        applyLeg(player, leftLeg, renderX, renderY + bodyVerticalOffset, renderZ,
                bodyYaw, assistedStepIkWeight, legSmoothing);
        applyLeg(player, rightLeg, renderX, renderY + bodyVerticalOffset, renderZ,
                bodyYaw, assistedStepIkWeight, legSmoothing);
        List<FootSupport.Surface> support = ledgeSupport(player, stepState);
        double time = player.tickCount + partialTick;
        applyLedgeFoot(leftLeg, stepState.leftFoot, support,
                renderX, renderZ, bodyYaw, time);
        applyLedgeFoot(rightLeg, stepState.rightFoot, support,
                renderX, renderZ, bodyYaw, time);
    }

    /**
     * Scans blocks from 1.5 below the feet to just above them. For minY 64.0 that is y 62 to 64.
     * Collision box tops under the footprint are collected. As soon as FootSupport.lowerFloor
     * reports any box, an empty list is returned.
     */
    private static List<FootSupport.Surface> supportingSurfaces(AbstractClientPlayer player) {
        AABB bounds = player.getBoundingBox();
        ArrayList<FootSupport.Surface> surfaces = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(bounds.minX), Mth.floor(bounds.minY - 1.5), Mth.floor(bounds.minZ),
                Mth.floor(bounds.maxX), Mth.floor(bounds.minY + 0.08), Mth.floor(bounds.maxZ))) {
            VoxelShape shape = player.level().getBlockState(pos)
                    .getCollisionShape(player.level(), pos, CollisionContext.of(player));
            for (AABB box : shape.toAabbs()) {
                FootSupport.Surface surface = new FootSupport.Surface(pos.getX() + box.minX,
                        pos.getZ() + box.minZ, pos.getX() + box.maxX, pos.getZ() + box.maxZ,
                        pos.getY() + box.maxY);
                if (FootSupport.lowerFloor(surface, bounds.minX, bounds.minZ,
                        bounds.maxX, bounds.maxZ, bounds.minY)) {
                    return List.of();
                }
                if (FootSupport.supports(surface, bounds.minX, bounds.minZ,
                        bounds.maxX, bounds.maxZ, bounds.minY)) {
                    surfaces.add(surface);
                }
            }
        }
        return surfaces;
    }

    private static void applyLedgeFoot(
            ModelPart leg, FootSupport.Smoother history, List<FootSupport.Surface> surfaces,
            double renderX, double renderZ, float bodyYaw, double time
    ) {
        double yaw = Math.toRadians(bodyYaw);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        // Built in ZYX order to match getEulerAnglesZYX below, so the angles read back in the same
        // convention.
        Quaternionf authored = new Quaternionf().rotateZYX(leg.zRot, leg.yRot, leg.xRot);
        // The leg's vertical scale stretches the endpoint, so scaled legs reach further.
        Vector3f endpoint = new Vector3f(0.0f, LEG_LENGTH_PIXELS * leg.yScale / 16.0f, 0.0f)
                .rotate(authored);
        double localX = leg.x / 16.0 + endpoint.x;
        double localZ = leg.z / 16.0 + endpoint.z;
        // The foot's level position uses the self-inverse body matrix. The history smoother then
        // eases the nearest surface offset over time.
        FootSupport.Offset target = FootSupport.nearest(surfaces,
                renderX + cos * localX + sin * localZ,
                renderZ + sin * localX - cos * localZ);
        FootSupport.Offset offset = history.update(target, time);
        // A negligible offset or a zero-length leg leaves the pose untouched and records no delta.
        if (offset.x() * offset.x() + offset.z() * offset.z() < 1.0e-12
                || endpoint.lengthSquared() < 1.0e-12) {
            return;
        }
        // The offset is turned back into body-local axes with the same matrix before the swing
        // toward support is computed.
        Quaternionf swing = FootSupport.rotationToSupport(endpoint,
                cos * offset.x() + sin * offset.z(), sin * offset.x() - cos * offset.z());
        Vector3f angles = swing.mul(authored).normalize().getEulerAnglesZYX(new Vector3f());
        // Only the change is stored, not the absolute angles, so resetLeg can subtract it even
        // when the authored rotation changes every frame.
        Vector3f delta = new Vector3f(angles).sub(leg.xRot, leg.yRot, leg.zRot);
        leg.xRot = angles.x;
        leg.yRot = angles.y;
        leg.zRot = angles.z;
        APPLIED_LEDGE_ROTATIONS.put(leg, delta);
    }

    public static void applyLandingIk(
            ModelPart leftLeg, ModelPart rightLeg, float compressionPixels
    ) {
        if (!RalteTixClientConfig.ikEnabled()) {
            return;
        }
        // Compression is negated and clamped to ±3.4 pixels, so a compression of 5 shifts each leg
        // by -3.4.
        float correction = Mth.clamp(-compressionPixels,
                -MAX_LANDING_LEG_SHIFT_PIXELS, MAX_LANDING_LEG_SHIFT_PIXELS);
        if (Math.abs(correction) < 0.001f) {
            return;
        }
        addVerticalCorrection(leftLeg, correction);
        addVerticalCorrection(rightLeg, correction);
    }

    /**
     * Adds to any correction already recorded for this leg, keeping its forward shift and
     * rotation, so resetLeg removes the total.
     */
    private static void addVerticalCorrection(ModelPart leg, float verticalShift) {
        leg.y += verticalShift;
        AppliedLegCorrection previous = APPLIED_LEG_CORRECTIONS.get(leg);
        APPLIED_LEG_CORRECTIONS.put(leg, previous == null
                ? new AppliedLegCorrection(verticalShift, 0.0f, 0.0f)
                : new AppliedLegCorrection(previous.verticalShift + verticalShift,
                        previous.forwardShift, previous.rotation));
    }

    /**
     * Compares the predicted foot height with the collision surface under it. The gap is closed
     * first by an extra xRot bend of at most 15 degrees, then by a vertical shift of what remains.
     * Both are scaled by the step weight and eased through applySmoothedLegCorrection.
     */
    private static void applyLeg(
            AbstractClientPlayer player, ModelPart leg, double renderX, double renderY,
            double renderZ, float bodyYawDegrees, float assistedStepIkWeight, float smoothing
    ) {
        // With no step weight the target is zero, so any earlier correction eases out rather than
        // vanishing.
        if (assistedStepIkWeight <= 0.0001f) {
            applySmoothedLegCorrection(leg, 0.0f, 0.0f, 0.0f, smoothing);
            return;
        }

        double yaw = Math.toRadians(bodyYawDegrees);

        // Project the authored foot endpoint into level space, preserving animation tilt.
        Vector3f endpoint = new Vector3f(0.0f, LEG_LENGTH_PIXELS / 16.0f, 0.0f)
                .rotate(new Quaternionf().rotateZYX(leg.zRot, leg.yRot, leg.xRot));
        // The pivot offset plus the rotated endpoint gives the foot in body space, in blocks.
        double localX = leg.x / 16.0 + endpoint.x;
        double localZ = leg.z / 16.0 + endpoint.z;
        double sampleX = renderX + Math.cos(yaw) * localX + Math.sin(yaw) * localZ;
        double sampleZ = renderZ + Math.sin(yaw) * localX - Math.cos(yaw) * localZ;

        // Slightly predict horizontal motion so the foot picks the upcoming surface.
        double predictionX = player.getDeltaMovement().x * FOOT_PREDICTION_TICKS;
        double predictionZ = player.getDeltaMovement().z * FOOT_PREDICTION_TICKS;
        double predictionLength = Math.hypot(predictionX, predictionZ);
        // A speed of 0.25 blocks per tick predicts 0.3125, which is scaled down to exactly 0.2.
        if (predictionLength > MAX_FOOT_PREDICTION) {
            double scale = MAX_FOOT_PREDICTION / predictionLength;
            predictionX *= scale;
            predictionZ *= scale;
        }
        sampleX += predictionX;
        sampleZ += predictionZ;

        double groundY = collisionSurfaceAt(player, sampleX, sampleZ);
        // NEGATIVE_INFINITY from collisionSurfaceAt means no usable surface, and the leg eases
        // back to no correction.
        if (!Double.isFinite(groundY)) {
            applySmoothedLegCorrection(leg, 0.0f, 0.0f, 0.0f, smoothing);
            return;
        }

        // The 0.15 floor keeps the later division by cosZ bounded for strongly rolled legs.
        float cosZ = Math.max(0.15f, Math.abs(Mth.cos(leg.zRot)));
        float currentVerticalLeg = LEG_LENGTH_PIXELS * Mth.cos(leg.xRot) * cosZ;
        float endpointDownPixels = leg.y + endpoint.y * 16.0f;
        double footY = renderY + (MODEL_FOOT_BASELINE_PIXELS - endpointDownPixels) / 16.0;
        // A positive value means the ground is above the foot, so the leg must rise.
        double verticalError = groundY + GROUND_TOLERANCE - footY;
        // Errors within 0.002 blocks are ignored, which avoids jitter on flat ground.
        if (Math.abs(verticalError) <= 0.002) {
            applySmoothedLegCorrection(leg, 0.0f, 0.0f, 0.0f, smoothing);
            return;
        }

        float desiredVerticalLeg = currentVerticalLeg - (float) verticalError * 16.0f;
        // Clamped to [0, 1] so acos is defined. If the ground needs a longer leg than a straight
        // one, the target angle becomes 0.
        float desiredCosX = Mth.clamp(desiredVerticalLeg / (LEG_LENGTH_PIXELS * cosZ), 0.0f, 1.0f);
        float desiredAbsAngle = (float) Math.acos(desiredCosX);
        // The existing bend direction is kept. A nearly straight leg bends toward negative xRot.
        float direction = Math.abs(leg.xRot) > 0.015f ? Math.signum(leg.xRot) : -1.0f;
        // Example for a straight leg, cosZ 1 and an error of 0.1 blocks (1.6 px): desired 10.4 px,
        // acos(0.8667) ≈ 0.522 rad, target -0.522, clamped to -0.2618.
        float correction = Mth.clamp(
                direction * desiredAbsAngle - leg.xRot, -MAX_IK_ROTATION, MAX_IK_ROTATION
        );
        correction *= assistedStepIkWeight;

        // Only the height left over after the rotation is translated.
        float correctedVerticalLeg = LEG_LENGTH_PIXELS * Mth.cos(leg.xRot + correction) * cosZ;
        float heightResolvedByRotation = currentVerticalLeg - correctedVerticalLeg;
        float remainingHeightPixels = (float) verticalError * 16.0f - heightResolvedByRotation;
        float verticalShift = Mth.clamp(
                -remainingHeightPixels, -MAX_UPWARD_LEG_SHIFT_PIXELS, MAX_DOWNWARD_LEG_SHIFT_PIXELS
        );
        verticalShift *= assistedStepIkWeight;
        float forwardShift = verticalShift < 0.0f ? verticalShift * FORWARD_SHIFT_PER_UP_PIXEL : 0.0f;
        applySmoothedLegCorrection(leg, verticalShift, forwardShift, correction, smoothing);
    }

    /**
     * Lerps each value from the leg's last smoothed value toward its target. When all targets are
     * zero and the results are below the thresholds, the entry is removed and nothing is written.
     * Otherwise the results are added to the part and recorded for resetLeg.
     */
    private static void applySmoothedLegCorrection(
            ModelPart leg, float targetVerticalShift, float targetForwardShift,
            float targetRotation, float smoothing
    ) {
        AppliedLegCorrection previous = SMOOTHED_LEG_CORRECTIONS.get(leg);
        float previousVerticalShift = previous == null ? 0.0f : previous.verticalShift;
        float previousForwardShift = previous == null ? 0.0f : previous.forwardShift;
        float previousRotation = previous == null ? 0.0f : previous.rotation;
        float verticalShift = Mth.lerp(smoothing, previousVerticalShift, targetVerticalShift);
        float forwardShift = Mth.lerp(smoothing, previousForwardShift, targetForwardShift);
        float rotation = Mth.lerp(smoothing, previousRotation, targetRotation);
        if (Math.abs(verticalShift) < 0.0005f
                && Math.abs(forwardShift) < 0.0005f
                && Math.abs(rotation) < 0.00005f
                && targetVerticalShift == 0.0f && targetForwardShift == 0.0f && targetRotation == 0.0f) {
            SMOOTHED_LEG_CORRECTIONS.remove(leg);
            return;
        }
        AppliedLegCorrection correction = new AppliedLegCorrection(verticalShift, forwardShift, rotation);
        SMOOTHED_LEG_CORRECTIONS.put(leg, correction);
        leg.y += verticalShift;
        leg.z += forwardShift;
        leg.xRot += rotation;
        APPLIED_LEG_CORRECTIONS.put(leg, correction);
    }

    /**
     * Scans one column from floor(y + 0.25) down to floor(y - 1.35); for y 64.0 that is blocks 64,
     * 63 and 62. It keeps the highest box top within 0.035 of the point that is no higher than
     * maxUpStep + 0.2 above the feet.
     */
    private static double collisionSurfaceAt(AbstractClientPlayer player, double worldX, double worldZ) {
        int topBlockY = Mth.floor(player.getY() + 0.25);
        int bottomBlockY = Mth.floor(player.getY() - 1.35);
        double best = Double.NEGATIVE_INFINITY;
        for (int blockY = topBlockY; blockY >= bottomBlockY; blockY--) {
            BlockPos pos = BlockPos.containing(worldX, blockY, worldZ);
            // Uses the overload without a player context, unlike supportingSurfaces.
            VoxelShape shape = player.level().getBlockState(pos).getCollisionShape(player.level(), pos);
            if (shape.isEmpty()) {
                continue;
            }
            double localX = worldX - pos.getX();
            double localZ = worldZ - pos.getZ();
            for (AABB box : shape.toAabbs()) {
                if (localX < box.minX - 0.035 || localX > box.maxX + 0.035
                        || localZ < box.minZ - 0.035 || localZ > box.maxZ + 0.035) {
                    continue;
                }
                double surface = pos.getY() + box.maxY;
                if (surface <= player.getY() + player.maxUpStep() + 0.2) {
                    best = Math.max(best, surface);
                }
            }
        }
        return best;
    }

    /**
     * The ledge delta was applied after the IK correction, so it is removed first, undoing the
     * changes in reverse order.
     */
    private static void resetLeg(ModelPart leg) {
        Vector3f ledge = APPLIED_LEDGE_ROTATIONS.remove(leg);
        if (ledge != null) {
            leg.xRot -= ledge.x;
            leg.yRot -= ledge.y;
            leg.zRot -= ledge.z;
        }
        AppliedLegCorrection correction = APPLIED_LEG_CORRECTIONS.remove(leg);
        if (correction != null) {
            leg.y -= correction.verticalShift;
            leg.z -= correction.forwardShift;
            leg.xRot -= correction.rotation;
        }
    }

    private record AppliedLegCorrection(float verticalShift, float forwardShift, float rotation) {
    }

    /**
     * Per-player data written by tick. Each previous* field pairs with a current one for render
     * interpolation.
     */
    private static final class StepState {
        /**
         * Compared by reference only, to detect a replaced player or level object behind the same
         * id.
         */
        private final Object playerIdentity;
        private final Object levelIdentity;
        /**
         * Starts at -1 so the first ledgeSupport call always gathers surfaces.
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
         * Non-zero from the start. It only becomes a divisor once a step has set it.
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

        private StepState(AbstractClientPlayer playerIdentity, double x, double y, double z, boolean onGround) {
            this.playerIdentity = playerIdentity;
            this.levelIdentity = playerIdentity.level();
            lastX = x;
            lastY = y;
            lastZ = z;
            wasOnGround = onGround;
        }
    }
}
