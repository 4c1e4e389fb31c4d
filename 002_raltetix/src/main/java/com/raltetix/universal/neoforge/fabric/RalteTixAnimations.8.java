/*
 * Drives client-side player animation overrides: it blends the rendered body yaw toward an
 * authored facing and turns the animated head toward the camera view on top of the body bone's
 * pose. Per-player state lives in two static maps keyed by entity id; MOVEMENT supplies
 * interpolation values and receives the solver's outputs. Those outputs are the last rendered
 * Euler angles, the final head quaternion and an eye-limit amount, read later through the public
 * getters. PalHeadAnimation feeds the head solver from the animation layer, and
 * applyViewFacingHead feeds it from a model part. Both share resetHeadSolver when a pose is not
 * solved.
 */
package com.raltetix.universal.neoforge.fabric;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalteTixAnimations {
    private static final ResourceLocation CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "combat");
    private static ResourceLocation BOW = id("bow");
    private static ResourceLocation SPEAR = id("spear");
    private static ResourceLocation SPEAR_ELEYTRA = id("spear_eleytra");
    /**
     * Attack and movement state per player entity id. Lookups may miss; every reader here checks
     * for null, except localAttack, which passes null on to its caller.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Only NONE is compared in this class; any other mask turns the head solver off and
     * deactivates the head layer.
     */
    private enum AnimationMask {
        NONE,
        HEAD_AND_HANDS,
        FULL
    }

    /**
     * Returns the body yaw the renderer should use, in degrees. With animations off it is the
     * vanilla interpolated yaw. In a minecart with initialized facing, it interpolates the stored
     * minecart yaw, ignoring the override weight. Otherwise it blends vanilla yaw toward the view
     * yaw, or toward the idle leg yaw when that has been set.
     */
    public static float effectiveRendererBodyYaw(final AbstractClientPlayer player, final float partialTick) {
        final float vanillaBodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        if (!playerAnimationsEnabled(player)) {
            return vanillaBodyYaw;
        }
        final float viewYaw = viewYaw(player, partialTick);
        final MovementState movement = MOVEMENT.get(player.getId());
        if (movement != null
                && player.getVehicle() instanceof AbstractMinecart
                && movement.minecartFacingInitialized) {
            // wrapDegrees takes the short way round: previous 170 and current -170 give a delta of
            // 20, so partialTick 0.5 yields 180 rather than 0.
            return movement.previousMinecartBodyYaw
                    + Mth.wrapDegrees(movement.minecartBodyYaw - movement.previousMinecartBodyYaw) * partialTick;
        }
        float authoredBodyYaw = viewYaw;
        if (movement != null && movement.idleFacingInitialized) {
            authoredBodyYaw = movement.previousIdleLegYaw
                    + Mth.wrapDegrees(movement.idleLegYaw - movement.previousIdleLegYaw) * partialTick;
        }
        final float weight = bodyRotationOverrideWeight(player, partialTick);
        // Weight 0 keeps vanilla yaw and 1 reaches the authored yaw. For vanilla 10, authored 50
        // and weight 0.25, the result is 20.
        return vanillaBodyYaw + Mth.wrapDegrees(authoredBodyYaw - vanillaBodyYaw) * weight;
    }

    /**
     * Copies the model part's Euler angles into a vector so the shared solver can edit them in
     * place, then writes the result back.
     */
    public static void applyViewFacingHead(
            final AbstractClientPlayer player, final ModelPart head, final float partialTick) {
        final Vector3f rotation = new Vector3f(head.xRot, head.yRot, head.zRot);
        solveViewFacingHead(player, rotation, partialTick);
        head.xRot = rotation.x;
        head.yRot = rotation.y;
        head.zRot = rotation.z;
    }

    /**
     * Rotates the head, given as ZYX Euler radians in the vector, toward the view direction
     * relative to the animated body. It returns early and resets solver state while an item mask
     * or higher-priority animation applies, or while the manager is inactive. Three branches
     * (running, aiming or uppercut, default) follow the same steps with different pitch limits and
     * weights.
     */
    private static void solveViewFacingHead(
            final AbstractClientPlayer player, final Vector3f head, final float partialTick) {
        if (heldItemMask(player) != AnimationMask.NONE) {
            resetHeadSolver(player);
            return;
        }
        if (hasHigherPriorityAnimation(player)) {
            resetHeadSolver(player);
            return;
        }
        final PlayerAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
        if (!manager.isActive()) {
            resetHeadSolver(player);
            return;
        }
        final MovementState movement = MOVEMENT.get(player.getId());
        // Without movement state the head follows the view fully.
        final float viewWeight = movement == null
                ? 1.0F
                : Mth.lerp(partialTick, movement.previousHeadViewWeight, movement.headViewWeight);
        final float relativeViewYaw = viewFacingHeadYaw(player, partialTick);
        final float viewPitch = viewFacingHeadPitch(player, partialTick);
        // Same range in degrees as the world-space limits in constrainFinalHeadForward.
        final float limitedViewPitch = Mth.clamp(viewPitch, -55.0F, 65.0F);
        if (movement != null) {
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(limitedViewPitch);
        }
        final ActiveAttack activeHeadAttack = ACTIVE.get(player.getId());
        final boolean uppercutHead = activeHeadAttack != null
                && activeHeadAttack.playbackAnimation.getPath().endsWith("upper");
        final boolean aimingHead = movement != null
                && (BOW.equals(movement.actionAnimation) || movement.crossbowHolding);
        final boolean runningHead = movement != null && isRunAnimation(movement.animation);
        if (runningHead) {
            final float runViewPitch = viewPitch;
            final float limitedRunViewPitch = Mth.clamp(runViewPitch, -55.0F, 65.0F);
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(limitedRunViewPitch);
            final PlayerAnimBone runBody = manager.get3DTransform(new PlayerAnimBone("body"));
            final float bodyX = runBody == null ? 0.0F : runBody.getRotX();
            final float bodyY = runBody == null ? 0.0F : runBody.getRotY();
            final float bodyZ = runBody == null ? 0.0F : runBody.getRotZ();
            // The body bone's rotation is the head's parent. Conjugating it and multiplying by the
            // desired rotation gives a local rotation where parent times local equals the desired
            // orientation, whatever pose the body takes.
            final Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
            final Quaternionf desired = new Quaternionf()
                    .rotateY((float) Math.toRadians(relativeViewYaw))
                    .rotateX((float) Math.toRadians(limitedRunViewPitch));
            final Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
            final float weight = Mth.clamp(viewWeight, 0.0F, 1.0F);
            // Slerp from the incoming animated head toward the target: weight 0 keeps the
            // animation and 1 reaches the view.
            Quaternionf displayed = new Quaternionf().rotateZYX(head.z, head.y, head.x);
            displayed.slerp(local, weight).normalize();
            displayed = constrainFinalHeadForward(parent, displayed);
            storeFinalHeadRotation(movement, parent, displayed);
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(
                    finalHeadForwardPitchDegrees(parent, displayed));
            // Unwrapping against last frame's rendered angles rather than the raw animation keeps
            // the Euler output from jumping by 2π between frames.
            final float referenceX = movement.headRotationInitialized ? movement.renderedHeadX : head.x;
            final float referenceY = movement.headRotationInitialized ? movement.renderedHeadY : head.y;
            final float referenceZ = movement.headRotationInitialized ? movement.renderedHeadZ : head.z;
            final Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
            if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
                head.x = solved.x;
                head.y = solved.y;
                head.z = solved.z;
                movement.renderedHeadX = solved.x;
                movement.renderedHeadY = solved.y;
                movement.renderedHeadZ = solved.z;
                movement.headRotationInitialized = true;
            } else {
                movement.headLimitEyeVertical = 0.0F;
                movement.headRotationInitialized = false;
            }
            return;
        }
        if (movement != null && (aimingHead || uppercutHead)) {
            final PlayerAnimBone aimBody = manager.get3DTransform(new PlayerAnimBone("body"));
            final float bodyX = aimBody == null ? 0.0F : aimBody.getRotX();
            final float bodyY = aimBody == null ? 0.0F : aimBody.getRotY();
            final float bodyZ = aimBody == null ? 0.0F : aimBody.getRotZ();
            final float tilt = Mth.lerp(partialTick, movement.previousAimHeadTilt, movement.aimHeadTilt);
            // Aiming limits pitch to ±32 degrees; an uppercut keeps the wider -55 to 65 range.
            final float aimingViewPitch = aimingHead ? Mth.clamp(viewPitch, -32.0F, 32.0F) : limitedViewPitch;
            // The floor of 0.01 keeps the head moving slightly toward the aim target even when the
            // view weight is zero.
            final float weight = Math.max(viewWeight, 0.01F);
            final Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
            // While aiming, the head also rolls slightly with the aim tilt.
            final Quaternionf desired = new Quaternionf()
                    .rotateY((float) Math.toRadians(relativeViewYaw))
                    .rotateX((float) Math.toRadians(aimingViewPitch))
                    .rotateZ((float) Math.toRadians(aimingHead ? -8.0F * tilt : 0.0));
            final Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
            Quaternionf displayed = new Quaternionf().rotateZYX(head.z, head.y, head.x);
            displayed.slerp(local, Mth.clamp(weight, 0.0F, 1.0F)).normalize();
            displayed = constrainFinalHeadForward(parent, displayed);
            storeFinalHeadRotation(movement, parent, displayed);
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(
                    finalHeadForwardPitchDegrees(parent, displayed));
            final float referenceX = movement.headRotationInitialized ? movement.renderedHeadX : head.x;
            final float referenceY = movement.headRotationInitialized ? movement.renderedHeadY : head.y;
            final float referenceZ = movement.headRotationInitialized ? movement.renderedHeadZ : head.z;
            final Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
            if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
                head.x = solved.x;
                head.y = solved.y;
                head.z = solved.z;
                movement.renderedHeadX = solved.x;
                movement.renderedHeadY = solved.y;
                movement.renderedHeadZ = solved.z;
                movement.headRotationInitialized = true;
            } else {
                movement.headRotationInitialized = false;
            }
            return;
        }
        // Kept so a failed solve can put the head back as it arrived.
        final float originalX = head.x;
        final float originalY = head.y;
        final float originalZ = head.z;
        final PlayerAnimBone animatedBody = manager.get3DTransform(new PlayerAnimBone("body"));
        final float bodyX = animatedBody == null ? 0.0F : animatedBody.getRotX();
        final float bodyY = animatedBody == null ? 0.0F : animatedBody.getRotY();
        final float bodyZ = animatedBody == null ? 0.0F : animatedBody.getRotZ();
        final Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
        final Quaternionf desired = new Quaternionf()
                .rotateY((float) Math.toRadians(relativeViewYaw))
                .rotateX((float) Math.toRadians(limitedViewPitch));
        final Quaternionf localTarget = new Quaternionf(parent).conjugate().mul(desired).normalize();
        Quaternionf displayed = new Quaternionf().rotateZYX(head.z, head.y, head.x);
        displayed.slerp(localTarget, Mth.clamp(viewWeight, 0.0F, 1.0F)).normalize();
        displayed = constrainFinalHeadForward(parent, displayed);
        // Movement may be null here; storeFinalHeadRotation and the guarded blocks below allow
        // that.
        storeFinalHeadRotation(movement, parent, displayed);
        if (movement != null) {
            movement.headLimitEyeVertical = headLimitEyeVerticalAmount(
                    finalHeadForwardPitchDegrees(parent, displayed));
        }
        final float referenceX = movement != null && movement.headRotationInitialized
                ? movement.renderedHeadX : head.x;
        final float referenceY = movement != null && movement.headRotationInitialized
                ? movement.renderedHeadY : head.y;
        final float referenceZ = movement != null && movement.headRotationInitialized
                ? movement.renderedHeadZ : head.z;
        final Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
        if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
            head.x = solved.x;
            head.y = solved.y;
            head.z = solved.z;
            if (movement != null) {
                movement.renderedHeadX = head.x;
                movement.renderedHeadY = head.y;
                movement.renderedHeadZ = head.z;
                movement.headRotationInitialized = true;
            }
            return;
        }
        // The solve produced a non-finite result: keep the incoming rotation.
        head.x = originalX;
        head.y = originalY;
        head.z = originalZ;
        if (movement != null) {
            movement.headRotationInitialized = false;
        }
    }

    /**
     * Animation layer that changes only the bone named "head"; every other bone, or any bone while
     * inactive, is returned unchanged.
     */
    private static final class PalHeadAnimation implements IAnimation {
        private final AbstractClientPlayer player;

        private PalHeadAnimation(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public boolean isActive() {
            // All four conditions must hold: the config switch, animations enabled for this
            // player, no held-item mask, and no higher-priority animation.
            return RalteTixClientConfig.palHeadCompatibility()
                    && playerAnimationsEnabled(this.player)
                    && heldItemMask(this.player) == AnimationMask.NONE
                    && !hasHigherPriorityAnimation(this.player);
        }

        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            if (bone == null || !"head".equals(bone.getName()) || !this.isActive()) {
                return bone;
            }
            final MovementState movement = MOVEMENT.get(this.player.getId());
            // The layer receives no partial tick, so it uses the one stored in movement state, or
            // 0 without state.
            final float partialTick = movement == null ? 0.0F : movement.renderPartialTick;
            HitFeedbackClient.applyPalHead(this.player.getId(), bone);
            final Vector3f solved = new Vector3f(bone.getRotX(), bone.getRotY(), bone.getRotZ());
            // View-facing is solved only with no screen open and while not riding; otherwise stale
            // continuity state is cleared so the next solve starts fresh.
            if (Minecraft.getInstance().screen == null && !this.player.isPassenger()) {
                solveViewFacingHead(this.player, solved, partialTick);
            } else {
                resetHeadSolver(this.player);
            }
            // The droop factor scales a 12-degree forward pitch, so a droop of 0.5 adds 6 degrees
            // to the x rotation after solving.
            solved.x += (float) Math.toRadians(12.0)
                    * PlayerEyeAnimation.headDroop(this.player);
            bone.updateRotation(solved.x, solved.y, solved.z);
            // The head drops by 4.2 units scaled by the crouch pose delta, so a full crouch lowers
            // it 4.2.
            bone.setPosY(bone.getPosY() - 4.2F * vanillaCrouchPoseDelta(this.player, partialTick));
            // The rotation and position set above are enabled explicitly on advanced bones.
            if (bone instanceof AdvancedPlayerAnimBone advanced) {
                advanced.setRotEnabled(true);
                advanced.setPositionEnabled(true);
            }
            return bone;
        }
    }

    /**
     * Clears the initialized flags so the next solve unwraps against the incoming animation angles
     * and the final-rotation getter returns null. It also zeroes the eye-limit amount. It does
     * nothing when the player has no movement state.
     */
    public static void resetHeadSolver(final AbstractClientPlayer player) {
        final MovementState movement = MOVEMENT.get(player.getId());
        if (movement != null) {
            movement.headRotationInitialized = false;
            movement.finalHeadRotationInitialized = false;
            movement.relativeHeadYawInitialized = false;
            movement.headLimitEyeVertical = 0.0F;
        }
    }

    private static void storeFinalHeadRotation(
            final MovementState movement,
            final Quaternionf parent,
            final Quaternionf local) {
        if (movement == null) {
            return;
        }
        // Stores the world-relative result, parent times local, as four floats; a non-finite
        // product clears the flag instead.
        final Quaternionf finalRotation = new Quaternionf(parent).mul(local).normalize();
        if (!Float.isFinite(finalRotation.x)
                || !Float.isFinite(finalRotation.y)
                || !Float.isFinite(finalRotation.z)
                || !Float.isFinite(finalRotation.w)) {
            movement.finalHeadRotationInitialized = false;
            return;
        }
        movement.finalHeadRotationX = finalRotation.x;
        movement.finalHeadRotationY = finalRotation.y;
        movement.finalHeadRotationZ = finalRotation.z;
        movement.finalHeadRotationW = finalRotation.w;
        movement.finalHeadRotationInitialized = true;
    }

    /**
     * Returns a new quaternion built from the stored components, or null when none is stored or
     * the last store failed.
     */
    public static Quaternionf viewFacingHeadFinalRotation(
            final AbstractClientPlayer player) {
        final MovementState movement = MOVEMENT.get(player.getId());
        if (movement == null || !movement.finalHeadRotationInitialized) {
            return null;
        }
        return new Quaternionf(
                movement.finalHeadRotationX,
                movement.finalHeadRotationY,
                movement.finalHeadRotationZ,
                movement.finalHeadRotationW);
    }

    /**
     * Returns the angle shifted by whole turns into the half-open interval (reference - π,
     * reference + π]. For angle 3.0 and reference -3.0, atan2 of the 6.0 difference gives about
     * -0.283, so the result is about -3.283, which equals 3.0 - 2π.
     */
    private static float unwrapRadians(final float angle, final float reference) {
        return reference + (float) Math.atan2(
                Math.sin(angle - reference), Math.cos(angle - reference));
    }

    // Picks whichever of the two equivalent ZYX Euler solutions lies closest to the reference angles.
    private static Vector3f continuousEulerZYX(
            final Quaternionf rotation,
            final float referenceX,
            final float referenceY,
            final float referenceZ) {
        final Vector3f base = rotation.getEulerAnglesZYX(new Vector3f());
        final float x1 = unwrapRadians(base.x, referenceX);
        final float y1 = unwrapRadians(base.y, referenceY);
        final float z1 = unwrapRadians(base.z, referenceZ);
        // (x + π, π - y, z + π) is the alternate ZYX triple describing the same rotation.
        final float x2 = unwrapRadians(base.x + (float) Math.PI, referenceX);
        final float y2 = unwrapRadians((float) Math.PI - base.y, referenceY);
        final float z2 = unwrapRadians(base.z + (float) Math.PI, referenceZ);
        final float pitchDelta1 = Math.abs(x1 - referenceX);
        final float pitchDelta2 = Math.abs(x2 - referenceX);
        // If only the first solution keeps pitch within 90 degrees of the reference, it wins
        // outright before distances are compared.
        if (pitchDelta2 > (float) (Math.PI * 0.5)
                && pitchDelta1 <= (float) (Math.PI * 0.5)) {
            return new Vector3f(x1, y1, z1);
        }
        final float distance1 = square(x1 - referenceX)
                + square(y1 - referenceY)
                + square(z1 - referenceZ);
        final float distance2 = square(x2 - referenceX)
                + square(y2 - referenceY)
                + square(z2 - referenceZ);
        // On equal distances the first solution is kept.
        return distance2 < distance1
                ? new Vector3f(x2, y2, z2)
                : new Vector3f(x1, y1, z1);
    }

    private static float square(final float value) {
        return value * value;
    }

    // Limits the world-space pitch of the head's forward vector, then returns the rotation relative to the parent.
    private static Quaternionf constrainFinalHeadForward(
            final Quaternionf parent, final Quaternionf local) {
        Quaternionf finalRotation = new Quaternionf(parent).mul(local).normalize();
        // Forward is local -Z; its pitch is atan2 of its height over its horizontal length, so
        // positive means it points up.
        final Vector3f forward = finalRotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        final float horizontal = (float) Math.hypot(forward.x, forward.z);
        final float pitch = (float) Math.atan2(forward.y, horizontal);
        final float maximum = (float) Math.toRadians(65.0);
        final float minimum = (float) Math.toRadians(-55.0);
        // When forward is nearly vertical the horizontal right axis cannot be normalized, so no
        // correction is applied.
        if ((pitch > maximum || pitch < minimum) && horizontal > 0.000001F) {
            // (-forward.z, 0, forward.x) divided by the horizontal length is a unit horizontal
            // axis perpendicular to forward, and positive rotation about it raises forward.
            final float rightX = -forward.z / horizontal;
            final float rightZ = forward.x / horizontal;
            final float limitedPitch = net.minecraft.util.Mth.clamp(pitch, minimum, maximum);
            // A pitch of 80 degrees is clamped to 65, giving a -15-degree world-space correction
            // applied before the existing rotation.
            final Quaternionf correction = new Quaternionf()
                    .rotationAxis(limitedPitch - pitch, rightX, 0.0F, rightZ);
            finalRotation = correction.mul(finalRotation).normalize();
        }
        // Converted back to a rotation relative to the parent, so callers keep composing parent
        // times local.
        return new Quaternionf(parent).conjugate().mul(finalRotation).normalize();
    }

    /**
     * Gives the same world-space forward pitch as constrainFinalHeadForward, in degrees.
     */
    private static float finalHeadForwardPitchDegrees(
            final Quaternionf parent, final Quaternionf local) {
        final Vector3f forward = new Quaternionf(parent).mul(local).normalize()
                .transform(new Vector3f(0.0F, 0.0F, -1.0F));
        return (float) Math.toDegrees(Math.atan2(
                forward.y, Math.hypot(forward.x, forward.z)));
    }

    /**
     * Returns 0 between -32 and 38 degrees. It ramps linearly to 1 at 65 and to -1 at -55,
     * matching the head pitch limits. For example 51.5 gives 13.5 / 27 = 0.5 and -43.5 gives -11.5
     * / 23 = -0.5.
     */
    private static float headLimitEyeVerticalAmount(final float finalPitchDegrees) {
        if (finalPitchDegrees > 38.0F) {
            return net.minecraft.util.Mth.clamp((finalPitchDegrees - 38.0F) / 27.0F, 0.0F, 1.0F);
        }
        if (finalPitchDegrees < -32.0F) {
            return net.minecraft.util.Mth.clamp(
                    (finalPitchDegrees + 32.0F) / 23.0F, -1.0F, 0.0F);
        }
        return 0.0F;
    }

    public static ActiveAttack localAttack(final AbstractClientPlayer player) {
        return ACTIVE.get(player.getId());
    }

    /**
     * Returns the draw revision only for the main hand, with no active attack and draw ticks
     * remaining, when the draw animation is also the current action animation; otherwise -1.
     */
    public static int drawTrailRevision(
            final AbstractClientPlayer player, final InteractionHand hand) {
        final MovementState movement = MOVEMENT.get(player.getId());
        return hand == InteractionHand.MAIN_HAND
                && !ACTIVE.containsKey(player.getId())
                && movement != null
                && movement.drawTicks > 0
                && movement.drawAnimation != null
                && movement.drawAnimation.equals(movement.actionAnimation)
                ? movement.drawRevision
                : -1;
    }

    public static boolean isChainTrailDelayed(final AbstractClientPlayer player) {
        final ActiveAttack attack = ACTIVE.get(player.getId());
        return attack != null && chainTrailDelayActive(attack.chained, attack.ageTicks);
    }

    /**
     * True while a pose blend has not reached its duration or action transition or fade ticks
     * remain. It is also true while an active attack is younger than its fade-in or has begun
     * fading out.
     */
    public static boolean isTrailTransitioning(final AbstractClientPlayer player) {
        final MovementState movement = MOVEMENT.get(player.getId());
        if (movement != null
                && (movement.poseBlendTicks < movement.poseBlendDurationTicks
                        || movement.actionTransitionTicks > 0
                        || movement.actionFadeTicks > 0)) {
            return true;
        }
        final ActiveAttack attack = ACTIVE.get(player.getId());
        return attack != null
                && (attack.ageTicks < attack.fadeInTicks || attack.fadeOutStarted);
    }

    public static ResourceLocation controllerId() {
        return CONTROLLER;
    }

    /**
     * Returns the last amount stored by the head solver, or 0 when animations are off or the
     * player has no movement state.
     */
    public static float headLimitEyeVertical(final AbstractClientPlayer player) {
        if (!playerAnimationsEnabled(player)) {
            return 0.0F;
        }
        final MovementState movement = MOVEMENT.get(player.getId());
        return movement == null ? 0.0F : movement.headLimitEyeVertical;
    }

    /**
     * With an active attack or no action animation, only the main arm uses the item bone.
     * Otherwise it is the arm holding the action: an off-hand action on a player whose main arm is
     * left selects the right arm.
     */
    public static boolean usesItemBoneForArm(
            final AbstractClientPlayer player, final HumanoidArm arm) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }
        if (ACTIVE.containsKey(player.getId())) {
            return arm == player.getMainArm();
        }
        final MovementState movement = MOVEMENT.get(player.getId());
        if (movement == null || movement.actionAnimation == null) {
            return arm == player.getMainArm();
        }
        final HumanoidArm actionArm = movement.actionHand == InteractionHand.MAIN_HAND
                ? player.getMainArm()
                : player.getMainArm().getOpposite();
        return arm == actionArm;
    }

    /**
     * True only while the player is using a spear stack and the current action animation is one of
     * the two spear animations, for the arm chosen by usesItemBoneForArm.
     */
    public static boolean replacesVanillaSpearItemTransform(
            final AbstractClientPlayer player,
            final HumanoidArm arm,
            final ItemStack stack) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }
        if (!player.isUsingItem() || !isSpear(stack)) {
            return false;
        }
        final MovementState movement = MOVEMENT.get(player.getId());
        if (movement == null
                || !(SPEAR.equals(movement.actionAnimation)
                        || SPEAR_ELEYTRA.equals(movement.actionAnimation))) {
            return false;
        }
        return usesItemBoneForArm(player, arm);
    }
}
