/*
 * Decides on the client how strongly a layered player animation replaces the vanilla body and walk
 * pose, and turns the head so it follows the view direction inside an animated body. Per-player
 * state lives in two static maps keyed by entity id: MOVEMENT holds movement and blend state, and
 * ACTIVE holds the attack currently playing. prepareRenderFrame stores the frame's partial tick
 * for the layer-weight query, which takes no tick parameter. The head path converts the view
 * angles into the animated body's local frame, blends them with the animation's head pose, limits
 * the final pitch, caches the world rotation and writes back Euler angles chosen to stay close to
 * the previous frame.
 */
package com.raltetix.universal.neoforge.fabric;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalteTixAnimations {
    /**
     * Strength of the held-item override: FULL turns off landing compression and the body-yaw
     * override, and anything other than NONE turns off the view-facing head solver.
     */
    private enum AnimationMask { NONE, HEAD_AND_HANDS, FULL }

    private static final Identifier CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "combat");
    /**
     * Tick counts for the ParCool blend: while ParCool is active the weight falls by 1/8 per tick
     * toward 0, and otherwise it rises by 1/6 per tick toward 1.
     */
    private static final float PARCOOL_BLEND_IN_TICKS = 8.0f;
    private static final float PARCOOL_BLEND_OUT_TICKS = 6.0f;
    /**
     * Head pitch limits in degrees, used both to clamp the view pitch and to clamp the final
     * world-space forward pitch; they are also the end points of the eye-vertical ramp.
     */
    private static final float MAX_HEAD_PITCH = 65.0f;
    private static final float MIN_HEAD_PITCH = -55.0f;
    /**
     * Compared with the movement state's action animation to detect bow aiming.
     */
    private static Identifier BOW = id("bow");
    /**
     * Entity id to the attack in progress; having an entry forces the full body-yaw override.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Uses the cached emote flag when movement state exists, and otherwise asks Emotecraft
     * directly. Returns false while emoting, sitting or in a ParCool animation, and for remote
     * players when the config turns their animation off.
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
     * On the first call the weight snaps to its target with no fade, so a player first seen
     * mid-ParCool does not fade in. After that the old weight is kept as the previous value before
     * stepping, which lets rendering interpolate inside the tick.
     */
    private static void tickParCoolBlend(AbstractClientPlayer player, MovementState state) {
        boolean active = ParCoolCompat.isAnimationActive(player);
        if (!state.parCoolBlendInitialized) {
            state.parCoolBlendWeight = active ? 0.0f : 1.0f;
            state.previousParCoolBlendWeight = state.parCoolBlendWeight;
            state.parCoolBlendInitialized = true;
            return;
        }
        state.previousParCoolBlendWeight = state.parCoolBlendWeight;
        state.parCoolBlendWeight = parCoolBlendWeightStep(state.parCoolBlendWeight, active);
    }

    /**
     * Moves the weight one step toward 0 (ParCool active) or 1, and min/max stop it from
     * overshooting. Example: from 1 while active, 1 → 0.875 → … → 0 after 8 ticks; from 0 while
     * inactive, it reaches 1 after 6 ticks.
     */
    static float parCoolBlendWeightStep(float current, boolean parCoolActive) {
        float target = parCoolActive ? 0.0f : 1.0f;
        float step = 1.0f / (parCoolActive ? PARCOOL_BLEND_IN_TICKS : PARCOOL_BLEND_OUT_TICKS);
        if (current < target) return Math.min(target, current + step);
        if (current > target) return Math.max(target, current - step);
        return target;
    }

    /**
     * Emotes, sitting and disabled remote players give 0. Unlike playerAnimationsEnabled, an
     * active ParCool animation does not cut the layer off here once blend state exists. Instead
     * the weight is interpolated with the partial tick from prepareRenderFrame, clamped and eased,
     * so the layer fades. Without blend state it falls back to a hard 0 or 1.
     */
    private static float playerAnimationLayerWeight(AbstractClientPlayer player) {
        var state = MOVEMENT.get(player.getId());
        boolean emotePlaying = state != null ? state.emotePlaying : EmotecraftCompat.isPlayingEmote(player);
        if (emotePlaying || TakeASeatCompat.isSitting(player)
                || (!(player instanceof LocalPlayer) && !RalteTixClientConfig.animateOtherPlayers())) return 0.0f;
        if (state != null && state.parCoolBlendInitialized) {
            float weight = Mth.lerp(state.renderPartialTick, state.previousParCoolBlendWeight, state.parCoolBlendWeight);
            return sineEase(Mth.clamp(weight, 0.0f, 1.0f));
        }
        return ParCoolCompat.isAnimationActive(player) ? 0.0f : 1.0f;
    }

    /**
     * Has to run before playerAnimationLayerWeight in each frame; does nothing for players without
     * movement state.
     */
    public static void prepareRenderFrame(AbstractClientPlayer player, float partialTick) {
        var state = MOVEMENT.get(player.getId());
        if (state != null) state.renderPartialTick = partialTick;
    }

    /**
     * Sine arch over a 10-tick window scaled by the landing amplitude. Example: landingTicks 6
     * with partialTick 0 gives progress 0.5 and the full amplitude, and landingTicks 1 with
     * partialTick 0 gives 0.
     */
    public static float landingCompressionPixels(AbstractClientPlayer player, float partialTick) {
        if (heldItemMask(player) == AnimationMask.FULL) return 0.0f;
        var state = MOVEMENT.get(player.getId());
        if (state == null || state.landingAmplitude <= 0.0f || state.landingTicks >= 10) return 0.0f;
        float progress = Mth.clamp((state.landingTicks - 1.0f + partialTick) / 10.0f, 0.0f, 1.0f);
        return state.landingAmplitude * (float) Math.sin(Math.PI * progress);
    }

    /**
     * True while an attack plays or while the interpolated override weight is still above the
     * 0.001 threshold; a FULL held-item mask disables it.
     */
    public static boolean overridesVanillaBodyRotation(AbstractClientPlayer player) {
        if (heldItemMask(player) == AnimationMask.FULL) return false;
        var movement = MOVEMENT.get(player.getId());
        return ACTIVE.containsKey(player.getId())
                || movement != null && movement.bodyOverrideWeight > 0.001f;
    }

    /**
     * An active attack gives full weight; otherwise the previous and current override weights are
     * interpolated and clamped to [0, 1].
     */
    public static float bodyRotationOverrideWeight(AbstractClientPlayer player, float partialTick) {
        if (heldItemMask(player) == AnimationMask.FULL) return 0.0f;
        if (ACTIVE.containsKey(player.getId())) return 1.0f;
        var movement = MOVEMENT.get(player.getId());
        if (movement == null) return 0.0f;
        return Mth.clamp(Mth.lerp(partialTick, movement.previousBodyOverrideWeight, movement.bodyOverrideWeight), 0.0f, 1.0f);
    }

    /**
     * Complement of the body override, so the vanilla walk pose fades as the override grows; an
     * override of 0.25 leaves 0.75.
     */
    public static float vanillaWalkPoseWeight(AbstractClientPlayer player, float partialTick) {
        return 1.0f - bodyRotationOverrideWeight(player, partialTick);
    }

    /**
     * The local player uses the entity yaw and remote players use the head yaw; rotLerp
     * interpolates across the ±180 wrap.
     */
    public static float viewYaw(AbstractClientPlayer player, float partialTick) {
        return player instanceof LocalPlayer
                ? Mth.rotLerp(partialTick, player.yRotO, player.getYRot())
                : Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
    }

    /**
     * A cached relative head yaw wins when present. Otherwise the smoothed view yaw is
     * interpolated along the shortest arc, measured against effectiveRendererBodyYaw, wrapped and
     * clamped to ±85. Example: view 100 and body 0 give 85.
     */
    public static float viewFacingHeadYaw(AbstractClientPlayer player, float partialTick) {
        var state = MOVEMENT.get(player.getId());
        if (state != null && state.relativeHeadYawInitialized) {
            return Mth.lerp(partialTick, state.previousRelativeHeadYaw, state.relativeHeadYaw);
        }

        float delayedViewYaw = state != null && state.smoothedHeadInitialized
                ? state.previousSmoothedViewYaw + Mth.wrapDegrees(
                        state.smoothedViewYaw - state.previousSmoothedViewYaw) * partialTick
                : viewYaw(player, partialTick);
        return Mth.clamp(
                Mth.wrapDegrees(delayedViewYaw - effectiveRendererBodyYaw(player, partialTick)),
                -85.0f,
                85.0f);
    }

    /**
     * Smoothed pitch when available, otherwise vanilla pitch; callers clamp it.
     */
    public static float viewFacingHeadPitch(AbstractClientPlayer player, float partialTick) {
        var state = MOVEMENT.get(player.getId());
        return state != null && state.smoothedHeadInitialized
                ? Mth.lerp(partialTick, state.previousSmoothedViewPitch, state.smoothedViewPitch)
                : Mth.lerp(partialTick, player.xRotO, player.getXRot());
    }

    /**
     * Priority order: animations disabled returns vanilla yaw; riding a minecart with facing state
     * returns the minecart yaw at full strength; otherwise the authored yaw (view yaw, or idle leg
     * yaw) is blended from vanilla by the override weight. Example: vanilla 350, authored 10,
     * weight 0.5 gives 350 + 20 × 0.5 = 360.
     */
    public static float effectiveRendererBodyYaw(AbstractClientPlayer player, float partialTick) {
        float vanillaBodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        if (!playerAnimationsEnabled(player)) {
            return vanillaBodyYaw;
        }

        float viewYaw = viewYaw(player, partialTick);
        var movement = MOVEMENT.get(player.getId());
        if (movement != null
                && player.getVehicle() instanceof AbstractMinecart
                && movement.minecartFacingInitialized) {
            return movement.previousMinecartBodyYaw + Mth.wrapDegrees(
                    movement.minecartBodyYaw - movement.previousMinecartBodyYaw) * partialTick;
        }

        float authoredBodyYaw = viewYaw;
        if (movement != null && movement.idleFacingInitialized) {
            authoredBodyYaw = movement.previousIdleLegYaw
                    + Mth.wrapDegrees(movement.idleLegYaw - movement.previousIdleLegYaw)
                            * partialTick;
        }

        float weight = bodyRotationOverrideWeight(player, partialTick);
        return vanillaBodyYaw + Mth.wrapDegrees(authoredBodyYaw - vanillaBodyYaw) * weight;
    }

    /**
     * Each early exit resets the solver so that, when solving resumes, it starts from the
     * animation's head pose instead of stale cached angles. Three branches follow (running, aiming
     * or uppercut, default); each builds the body as parent, expresses the view direction in its
     * frame, blends, limits, caches and writes Euler angles.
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
        // Without movement state the head fully follows the view.
        float viewWeight = movement == null
                ? 1.0f
                : Mth.lerp(partialTick, movement.previousHeadViewWeight, movement.headViewWeight);
        float relativeViewYaw = viewFacingHeadYaw(player, partialTick);
        float viewPitch = viewFacingHeadPitch(player, partialTick);
        float limitedViewPitch = Mth.clamp(viewPitch, MIN_HEAD_PITCH, MAX_HEAD_PITCH);
        // Provisional eye-vertical value from the clamped view pitch; each branch below replaces
        // it with the pitch after the final limit.
        if (movement != null) {
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(limitedViewPitch);
        }
        var activeHeadAttack = ACTIVE.get(player.getId());
        // An uppercut is recognised by the playing animation's path ending in "upper".
        boolean uppercutHead = activeHeadAttack != null
                && activeHeadAttack.playbackAnimation.getPath().endsWith("upper");
        boolean aimingHead = movement != null
                && (BOW.equals(movement.actionAnimation) || movement.crossbowHolding);
        boolean runningHead = movement != null && isRunAnimation(movement.animation);

        if (runningHead) {
            float runViewPitch = viewPitch;
            float limitedRunViewPitch = Mth.clamp(runViewPitch, MIN_HEAD_PITCH, MAX_HEAD_PITCH);
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(limitedRunViewPitch);

            PlayerAnimBone runBody = transformed(manager, new PlayerAnimBone("body"));
            float bodyX = runBody == null ? 0.0f : runBody.rotation.x();
            float bodyY = runBody == null ? 0.0f : runBody.rotation.y();
            float bodyZ = runBody == null ? 0.0f : runBody.rotation.z();

            // Built in ZYX order from the bone's angles, matching the getEulerAnglesZYX convention
            // used to read the result back.
            Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
            Quaternionf desired = new Quaternionf()
                    .rotateY((float) Math.toRadians(relativeViewYaw))
                    .rotateX((float) Math.toRadians(limitedRunViewPitch));
            // For a unit quaternion the conjugate is its inverse, so this expresses the
            // world-space desired direction in the body's local frame.
            Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
            float weight = Mth.clamp(viewWeight, 0.0f, 1.0f);
            // Starts from the animation's head pose: blend weight 0 keeps the animation and 1
            // fully replaces it with the view target.
            Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
            displayed.slerp(local, weight).normalize();
            displayed = constrainFinalHeadForward(parent, displayed);
            storeFinalHeadRotation(movement, parent, displayed);
            // Recomputed from the constrained rotation, so the eye ramp reflects the pitch
            // actually shown.
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(
                    finalHeadForwardPitchDegrees(parent, displayed));
            // Previous rendered angles act as the continuity reference; the first solve uses the
            // animation's current angles instead.
            float referenceX =
                    movement.headRotationInitialized ? movement.renderedHeadX : head.xRot;
            float referenceY =
                    movement.headRotationInitialized ? movement.renderedHeadY : head.yRot;
            float referenceZ =
                    movement.headRotationInitialized ? movement.renderedHeadZ : head.zRot;
            Vector3f solved = continuousEulerZYX(
                    displayed, referenceX, referenceY, referenceZ);

            // The Euler extraction can yield non-finite angles; treat that as an
            // invalid head rotation instead of feeding NaNs into the render pipeline.
            if (Float.isFinite(solved.x) && Float.isFinite(solved.y)
                    && Float.isFinite(solved.z)) {
                head.xRot = solved.x;
                head.yRot = solved.y;
                head.zRot = solved.z;
                movement.renderedHeadX = solved.x;
                movement.renderedHeadY = solved.y;
                movement.renderedHeadZ = solved.z;
                movement.headRotationInitialized = true;
            } else {
                // On failure the head keeps the animation's angles, and the eye offset and
                // continuity cache are cleared.
                movement.headLimitEyeVertical = 0.0f;
                movement.headRotationInitialized = false;
            }
            return;
        }

        // Needs movement state because the tilt and aim fields are read from it.
        if (movement != null && (aimingHead || uppercutHead)) {
            PlayerAnimBone aimBody = transformed(manager, new PlayerAnimBone("body"));
            float bodyX = aimBody == null
                    ? 0.0f
                    : aimBody.rotation.x();
            float bodyY = aimBody == null
                    ? 0.0f
                    : aimBody.rotation.y();
            float bodyZ = aimBody == null
                    ? 0.0f
                    : aimBody.rotation.z();
            float tilt = Mth.lerp(
                    partialTick,
                    movement.previousAimHeadTilt,
                    movement.aimHeadTilt);
            // Aiming limits pitch to ±32 degrees; an uppercut keeps the usual −55..65 range.
            float aimingViewPitch = aimingHead
                    ? Mth.clamp(viewPitch, -32.0f, 32.0f)
                    : limitedViewPitch;
            // The 0.01 floor keeps at least a 1% blend toward the target even when the view weight
            // is zero.
            float weight = Math.max(viewWeight, 0.01f);

            Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
            // Aiming adds a roll of −8 degrees times the tilt, applied after yaw and pitch; a tilt
            // of 1 rolls the head 8 degrees.
            Quaternionf desired = new Quaternionf()
                    .rotateY((float) Math.toRadians(relativeViewYaw))
                    .rotateX((float) Math.toRadians(aimingViewPitch))
                    .rotateZ((float) Math.toRadians(aimingHead ? -8.0f * tilt : 0.0));
            Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
            Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
            displayed.slerp(local, Mth.clamp(weight, 0.0f, 1.0f)).normalize();
            displayed = constrainFinalHeadForward(parent, displayed);
            storeFinalHeadRotation(movement, parent, displayed);
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(
                    finalHeadForwardPitchDegrees(parent, displayed));
            float referenceX =
                    movement.headRotationInitialized ? movement.renderedHeadX : head.xRot;
            float referenceY =
                    movement.headRotationInitialized ? movement.renderedHeadY : head.yRot;
            float referenceZ =
                    movement.headRotationInitialized ? movement.renderedHeadZ : head.zRot;
            Vector3f solved = continuousEulerZYX(
                    displayed, referenceX, referenceY, referenceZ);
            if (Float.isFinite(solved.x) && Float.isFinite(solved.y)
                    && Float.isFinite(solved.z)) {
                head.xRot = solved.x;
                head.yRot = solved.y;
                head.zRot = solved.z;
                movement.renderedHeadX = solved.x;
                movement.renderedHeadY = solved.y;
                movement.renderedHeadZ = solved.z;
                movement.headRotationInitialized = true;
            } else {
                // The head is left as the animation set it; the eye offset from the constrained
                // pitch is kept.
                movement.headRotationInitialized = false;
            }
            return;
        }

        // Saved so the animation's pose can be written back if the solve fails.
        float originalX = head.xRot;
        float originalY = head.yRot;
        float originalZ = head.zRot;
        PlayerAnimBone animatedBody = transformed(manager, new PlayerAnimBone("body"));
        float bodyX = animatedBody == null ? 0.0f : animatedBody.rotation.x();
        float bodyY = animatedBody == null ? 0.0f : animatedBody.rotation.y();
        float bodyZ = animatedBody == null ? 0.0f : animatedBody.rotation.z();
        Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);

        // Rotate the requested direction into the animated body's local
        // frame, then replace only the internal head angles.
        Quaternionf desired = new Quaternionf()
                .rotateY((float) Math.toRadians(relativeViewYaw))
                .rotateX((float) Math.toRadians(limitedViewPitch));
        Quaternionf localTarget = new Quaternionf(parent).conjugate().mul(desired).normalize();
        Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
        displayed.slerp(localTarget, Mth.clamp(viewWeight, 0.0f, 1.0f)).normalize();
        displayed = constrainFinalHeadForward(parent, displayed);
        storeFinalHeadRotation(movement, parent, displayed);
        // Movement state can be absent in this branch, so each state write is guarded.
        if (movement != null) {
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(
                    finalHeadForwardPitchDegrees(parent, displayed));
        }

        float referenceX =
                movement != null && movement.headRotationInitialized ? movement.renderedHeadX : head.xRot;
        float referenceY =
                movement != null && movement.headRotationInitialized ? movement.renderedHeadY : head.yRot;
        float referenceZ =
                movement != null && movement.headRotationInitialized ? movement.renderedHeadZ : head.zRot;
        Vector3f solved =
                continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);

        // The conversion from quaternion to Euler angles can produce
        // non-finite angles; in that case fall back to the animation-authored head.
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
            if (movement != null) {
                movement.headRotationInitialized = false;
            }
        }
    }

    /**
     * Clearing these flags also makes viewFacingHeadFinalRotation return null until the next
     * successful solve.
     */
    public static void resetHeadSolver(AbstractClientPlayer player) {
        var movement = MOVEMENT.get(player.getId());
        if (movement != null) {
            movement.headRotationInitialized = false;
            movement.finalHeadRotationInitialized = false;
            movement.relativeHeadYawInitialized = false;
            movement.headLimitEyeVertical = 0.0f;
        }
    }

    /**
     * Caches the world-space head rotation (parent times local) as four floats; a non-finite
     * result marks the cache invalid instead of storing it.
     */
    private static void storeFinalHeadRotation(
            MovementState movement,
            Quaternionf parent,
            Quaternionf local) {
        if (movement == null) return;
        Quaternionf rotation = new Quaternionf(parent).mul(local).normalize();
        if (Float.isFinite(rotation.x) && Float.isFinite(rotation.y)
                && Float.isFinite(rotation.z) && Float.isFinite(rotation.w)) {
            movement.finalHeadRotationX = rotation.x;
            movement.finalHeadRotationY = rotation.y;
            movement.finalHeadRotationZ = rotation.z;
            movement.finalHeadRotationW = rotation.w;
            movement.finalHeadRotationInitialized = true;
        } else {
            movement.finalHeadRotationInitialized = false;
        }
    }

    /**
     * Each call returns a new quaternion built from the cached components, or null when there is
     * no valid cache.
     */
    public static Quaternionf viewFacingHeadFinalRotation(AbstractClientPlayer player) {
        var movement = MOVEMENT.get(player.getId());
        if (movement != null && movement.finalHeadRotationInitialized) {
            return new Quaternionf(
                    movement.finalHeadRotationX,
                    movement.finalHeadRotationY,
                    movement.finalHeadRotationZ,
                    movement.finalHeadRotationW);
        }
        return null;
    }

    /**
     * Shifts the angle by a multiple of 2π so it lies within π of the reference. Example: angle
     * −3.1 with reference 3.1 gives a raw difference of −6.2, which wraps to about 0.083,
     * returning about 3.183.
     */
    private static float unwrapRadians(float angle, float reference) {
        return reference
                + (float) Math.atan2(
                        Math.sin(angle - reference),
                        Math.cos(angle - reference));
    }

    /**
     * getEulerAnglesZYX yields one branch, and (x + π, π − y, z + π) is the other branch for the
     * same rotation; both are unwrapped near the reference. Example: reference (0, 0, 0) and base
     * (0.1, 0.2, 0.3) give branch-two pitch 0.1 − π, about −3.04. That is beyond a quarter turn
     * while branch one's 0.1 is not, so branch one is returned.
     */
    private static Vector3f continuousEulerZYX(
            Quaternionf rotation,
            float referenceX,
            float referenceY,
            float referenceZ) {
        Vector3f base = rotation.getEulerAnglesZYX(new Vector3f());
        float x1 = unwrapRadians(base.x, referenceX);
        float y1 = unwrapRadians(base.y, referenceY);
        float z1 = unwrapRadians(base.z, referenceZ);

        // The two Euler branches represent the same rotation. Select the
        // branch with the smaller distance to the previous model state so
        // the head does not snap between branches.
        float x2 = unwrapRadians(base.x + (float) Math.PI, referenceX);
        float y2 = unwrapRadians((float) Math.PI - base.y, referenceY);
        float z2 = unwrapRadians(base.z + (float) Math.PI, referenceZ);

        float pitchDelta1 = Math.abs(x1 - referenceX);
        float pitchDelta2 = Math.abs(x2 - referenceX);

        // Prefer the primary branch when only it keeps the pitch within a
        // quarter turn of the reference.
        if (pitchDelta2 > (float) (Math.PI / 2.0) && pitchDelta1 <= (float) (Math.PI / 2.0)) {
            return new Vector3f(x1, y1, z1);
        }

        // With no quarter-turn rule deciding, the branch with the smaller squared distance wins,
        // and ties go to the primary branch.
        float distance1 = square(x1 - referenceX)
                + square(y1 - referenceY)
                + square(z1 - referenceZ);
        float distance2 = square(x2 - referenceX)
                + square(y2 - referenceY)
                + square(z2 - referenceZ);

        return distance2 < distance1
                ? new Vector3f(x2, y2, z2)
                : new Vector3f(x1, y1, z1);
    }

    private static float square(float value) {
        return value * value;
    }

    /**
     * Measures the world forward vector (−Z) and, when its pitch is out of range, rotates it about
     * the horizontal axis perpendicular to forward by the clamped pitch minus the actual pitch.
     * Example: 70 degrees gets a −5 degree correction. It is premultiplied so it acts in world
     * space, and the result goes back to the body's local frame. Near-vertical forwards
     * (horizontal ≤ 1e-6) are left alone because that axis is undefined.
     */
    private static Quaternionf constrainFinalHeadForward(
            Quaternionf parent,
            Quaternionf local) {
        Quaternionf finalRotation = new Quaternionf(parent).mul(local).normalize();
        Vector3f forward = finalRotation.transform(new Vector3f(0.0f, 0.0f, -1.0f));
        float horizontal = (float) Math.hypot(forward.x, forward.z);
        float pitch = (float) Math.atan2(forward.y, horizontal);
        float maximum = (float) Math.toRadians(MAX_HEAD_PITCH);
        float minimum = (float) Math.toRadians(MIN_HEAD_PITCH);

        if ((pitch > maximum || pitch < minimum) && horizontal > 1.0e-6f) {
            float rightX = -forward.z / horizontal;
            float rightZ = forward.x / horizontal;
            float limitedPitch = Mth.clamp(pitch, minimum, maximum);
            Quaternionf correction = new Quaternionf()
                    .rotationAxis(limitedPitch - pitch, rightX, 0.0f, rightZ);
            finalRotation = correction.mul(finalRotation).normalize();
        }

        return new Quaternionf(parent).conjugate().mul(finalRotation).normalize();
    }

    /**
     * The same forward-pitch measure in degrees with no clamping, positive when forward points
     * toward +Y.
     */
    private static float finalHeadForwardPitchDegrees(
            Quaternionf parent,
            Quaternionf local) {
        Vector3f forward = new Quaternionf(parent).mul(local).normalize()
                .transform(new Vector3f(0.0f, 0.0f, -1.0f));
        return (float) Math.toDegrees(
                Math.atan2(forward.y, Math.hypot(forward.x, forward.z)));
    }

    /**
     * Maps final pitch to [−1, 1] with a dead band from −32 to 38 degrees. Example: 51.5 gives
     * 13.5 / 27 = 0.5, and −43.5 gives −11.5 / 23 = −0.5.
     */
    private static float headLimitEyeVerticalAmount(float finalPitchDegrees) {
        // Ramp from 38 degrees up to the 65 degree clamp, and from -32
        // degrees down to the -55 degree clamp.
        if (finalPitchDegrees > 38.0f) {
            return Mth.clamp((finalPitchDegrees - 38.0f) / 27.0f, 0.0f, 1.0f);
        }
        if (finalPitchDegrees < -32.0f) {
            return Mth.clamp((finalPitchDegrees - -32.0f) / 23.0f, -1.0f, 0.0f);
        }
        return 0.0f;
    }

    /**
     * Null when no attack is playing for this player.
     */
    public static ActiveAttack localAttack(AbstractClientPlayer player) { return ACTIVE.get(player.getId()); }

    /**
     * Returns the draw revision only for the main hand, with no attack playing, draw ticks
     * remaining and the draw animation matching the current action animation; −1 otherwise.
     */
    public static int drawTrailRevision(AbstractClientPlayer player, InteractionHand hand) {
        var movement = MOVEMENT.get(player.getId());
        return hand == InteractionHand.MAIN_HAND
                && !ACTIVE.containsKey(player.getId())
                && movement != null
                && movement.drawTicks > 0
                && movement.drawAnimation != null
                && movement.drawAnimation.equals(movement.actionAnimation)
                ? movement.drawRevision
                : -1;
    }

    public static Identifier controllerId() { return CONTROLLER; }
}
