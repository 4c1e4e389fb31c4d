/*
 * Drives client-side combat and movement animation on top of the playeranim library, keeping
 * per-player state in two static maps keyed by the integer each player returns from method_5628:
 * ACTIVE holds the current ActiveAttack and MOVEMENT holds a MovementState. The public queries
 * read those maps to tell renderers whether to replace vanilla item and shield transforms, which
 * arm follows the item bone, whether sword trails should draw, and how far the crouch pose has
 * blended. PalHeadAnimation is a layered animation that rewrites only the head bone, using the
 * movement state's partial tick and the head-solver flags that resetHeadSolver clears. Quaternion
 * helpers compose parent and local head rotations, limit the final forward pitch to between -55
 * and 65 degrees, and keep Euler angles continuous from frame to frame.
 */
package com.raltetix.fabric;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
    /**
     * Controller id built directly in the "vivid_move" namespace; every other animation id below
     * goes through id().
     */
    private static final class_2960 CONTROLLER = class_2960.method_60655("vivid_move", "combat");
    private static final class_2960 SIMPLE_ATTACK = id("simple_attack");
    private static class_2960 WALK = id("walk");
    private static class_2960 WALK_BACK = id("walk_back");
    private static class_2960 WALK_LEFT = id("walk_left");
    private static class_2960 WALK_RIGHT = id("walk_right");
    private static class_2960 SHIELD = id("shield");
    private static class_2960 SPEAR = id("spear");
    private static class_2960 SPEAR_ELEYTRA = id("spear_eleytra");
    /**
     * Both maps are static and shared by all players, keyed by method_5628; a player with no entry
     * gets the neutral answer from each query below.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    @Environment(EnvType.CLIENT)
    private static final class PalHeadAnimation implements IAnimation {
        private final class_742 player;

        private PalHeadAnimation(class_742 player) {
            this.player = player;
        }

        @Override
        public boolean isActive() {
            // Active only with the compatibility option on, player animations enabled, no
            // held-item mask and no higher-priority animation.
            return RalteTixClientConfig.palHeadCompatibility()
                    && playerAnimationsEnabled(player)
                    && heldItemMask(player) == AnimationMask.NONE
                    && !hasHigherPriorityAnimation(player);
        }

        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // The bone is changed in place and the same object is returned, so callers see the
            // edits on the bone they passed in.
            PlayerAnimBone transformed = bone;
            // isActive is checked again per bone, so the head is left untouched on any frame where
            // the conditions lapse.
            if (bone != null && "head".equals(bone.getName()) && this.isActive()) {
                MovementState state = MOVEMENT.get(this.player.method_5628());
                // With no movement state yet, the solver and crouch offset are evaluated at
                // partial tick 0.
                float partialTick = state == null ? 0.0F : state.renderPartialTick;
                // Hit feedback is applied to the bone before its rotation is read, so the solver
                // starts from the rotation that includes it.
                HitFeedbackClient.applyPalHead(this.player.method_5628(), bone);
                Vector3f rotation = new Vector3f(bone.getRotX(), bone.getRotY(), bone.getRotZ());
                // The view-facing solver runs only when field_1755 is null and method_5765 is
                // false; otherwise the solver state is reset so it starts fresh when it resumes.
                if (class_310.method_1551().field_1755 == null && !this.player.method_5765()) {
                    solveViewFacingHead(this.player, rotation, partialTick);
                } else {
                    resetHeadSolver(this.player);
                }

                // Adds up to 12 degrees of downward pitch scaled by the droop amount; a droop of
                // 0.5 adds 6 degrees.
                rotation.x += (float) Math.toRadians(12.0) * PlayerEyeAnimation.headDroop(this.player);
                bone.updateRotation(rotation.x, rotation.y, rotation.z);
                // Offsets the head by the crouch delta; with a smoothed weight of 0.25 while
                // sneaking the delta is -0.75, raising posY by 3.15.
                bone.setPosY(bone.getPosY() - 4.2F * vanillaCrouchPoseDelta(this.player, partialTick));
                // Rotation and position are enabled explicitly so the edits above take effect on
                // advanced bones.
                if (bone instanceof AdvancedPlayerAnimBone advanced) {
                    advanced.setRotEnabled(true);
                    advanced.setPositionEnabled(true);
                }
            }

            return transformed;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum AnimationMask {
        /**
         * Mask levels returned by heldItemMask; the head layer runs only at NONE.
         */
        NONE,
        HEAD_AND_HANDS,
        FULL
    }

    public static void resetHeadSolver(class_742 player) {
        // Clearing the three initialized flags makes the next solve and the next stored final
        // rotation start over instead of blending from stale values; without state there is
        // nothing to clear.
        MovementState state = MOVEMENT.get(player.method_5628());
        if (state != null) {
            state.headRotationInitialized = false;
            state.finalHeadRotationInitialized = false;
            state.relativeHeadYawInitialized = false;
            state.headLimitEyeVertical = 0.0F;
        }
    }

    private static void storeFinalHeadRotation(MovementState state, Quaternionf parent, Quaternionf local) {
        // No movement state means there is nowhere to keep the result, so the call is a no-op.
        if (state == null) {
            return;
        }

        Quaternionf rotation = new Quaternionf(parent).mul(local).normalize();
        // A non-finite composition marks the stored rotation invalid, so
        // viewFacingHeadFinalRotation returns null rather than NaN components.
        if (!Float.isFinite(rotation.x) || !Float.isFinite(rotation.y) || !Float.isFinite(rotation.z) || !Float.isFinite(rotation.w)) {
            state.finalHeadRotationInitialized = false;
            return;
        }

        state.finalHeadRotationX = rotation.x;
        state.finalHeadRotationY = rotation.y;
        state.finalHeadRotationZ = rotation.z;
        state.finalHeadRotationW = rotation.w;
        state.finalHeadRotationInitialized = true;
    }

    public static Quaternionf viewFacingHeadFinalRotation(class_742 player) {
        MovementState state = MOVEMENT.get(player.method_5628());
        // Null until a finite final rotation has been stored since the last reset.
        if (state == null || !state.finalHeadRotationInitialized) {
            return null;
        }

        // A fresh quaternion is built from the stored components, so callers can modify it without
        // touching the state.
        return new Quaternionf(
                state.finalHeadRotationX,
                state.finalHeadRotationY,
                state.finalHeadRotationZ,
                state.finalHeadRotationW
        );
    }

    private static float unwrapRadians(float angle, float reference) {
        // Picks the angle equal to angle modulo a full turn that lies within half a turn of
        // reference; angle -3.0 against reference 3.0 wraps the -6.0 difference to about 0.283,
        // giving about 3.283.
        return reference + (float) Math.atan2(Math.sin(angle - reference), Math.cos(angle - reference));
    }

    // Returns the representation of the final three-axis rotation closest to the previous frame.
    private static Vector3f continuousEulerZYX(Quaternionf rotation, float referenceX, float referenceY, float referenceZ) {
        // ZYX Euler angles have two equivalent solutions, (x, y, z) and (x + pi, pi - y, z + pi);
        // both are unwrapped against the previous frame's values.
        Vector3f base = rotation.getEulerAnglesZYX(new Vector3f());
        float x1 = unwrapRadians(base.x, referenceX);
        float y1 = unwrapRadians(base.y, referenceY);
        float z1 = unwrapRadians(base.z, referenceZ);
        float x2 = unwrapRadians(base.x + (float) Math.PI, referenceX);
        float y2 = unwrapRadians((float) Math.PI - base.y, referenceY);
        float z2 = unwrapRadians(base.z + (float) Math.PI, referenceZ);

        float pitchDelta1 = Math.abs(x1 - referenceX);
        float pitchDelta2 = Math.abs(x2 - referenceX);
        // 1.5707964 is a quarter turn in radians.
        if (pitchDelta2 > 1.5707964F && pitchDelta1 <= 1.5707964F) {
            // Prefer the representation whose pitch stays within a quarter turn of the reference.
            return new Vector3f(x1, y1, z1);
        }

        // Otherwise the solution with the smaller squared distance to the reference wins, with
        // ties going to the first.
        float distance1 = square(x1 - referenceX) + square(y1 - referenceY) + square(z1 - referenceZ);
        float distance2 = square(x2 - referenceX) + square(y2 - referenceY) + square(z2 - referenceZ);
        return distance2 < distance1 ? new Vector3f(x2, y2, z2) : new Vector3f(x1, y1, z1);
    }

    private static float square(float value) {
        return value * value;
    }

    private static Quaternionf constrainFinalHeadForward(Quaternionf parent, Quaternionf local) {
        // Works on the combined head rotation, parent times local, and measures pitch from where
        // it sends the -Z forward vector.
        Quaternionf finalRotation = new Quaternionf(parent).mul(local).normalize();
        Vector3f forward = finalRotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        float horizontal = (float) Math.hypot(forward.x, forward.z);
        float pitch = (float) Math.atan2(forward.y, horizontal);
        float upLimit = (float) Math.toRadians(65.0);
        float downLimit = (float) Math.toRadians(-55.0);

        // The horizontal check skips nearly vertical forward vectors, where the right axis below
        // would divide by almost zero.
        if ((pitch > upLimit || pitch < downLimit) && horizontal > 0.000001F) {
            // Right axis is the horizontal forward direction turned a quarter turn; for forward
            // (0, 0, -1) it is (1, 0, 0).
            float rightX = -forward.z / horizontal;
            float rightZ = forward.x / horizontal;
            float limitedPitch = class_3532.method_15363(pitch, downLimit, upLimit);
            // Rotates about the right axis by exactly the excess; a pitch of 80 degrees is turned
            // by -15 degrees to land on the 65-degree limit.
            Quaternionf correction = new Quaternionf().rotationAxis(limitedPitch - pitch, rightX, 0.0F, rightZ);
            finalRotation = correction.mul(finalRotation).normalize();
        }

        // Multiplying by the conjugate of parent turns the corrected final rotation back into a
        // local rotation under the same parent.
        return new Quaternionf(parent).conjugate().mul(finalRotation).normalize();
    }

    private static float finalHeadForwardPitchDegrees(Quaternionf parent, Quaternionf local) {
        // Same forward-vector pitch as constrainFinalHeadForward, returned in degrees instead of
        // radians.
        Vector3f forward = new Quaternionf(parent).mul(local).normalize().transform(new Vector3f(0.0F, 0.0F, -1.0F));
        return (float) Math.toDegrees(Math.atan2(forward.y, Math.hypot(forward.x, forward.z)));
    }

    private static float headLimitEyeVerticalAmount(float finalPitchDegrees) {
        // Ramps from 0 at 38 degrees to 1 at 65 degrees, the upward pitch limit; 51.5 degrees
        // gives (51.5 - 38) / 27 = 0.5.
        if (finalPitchDegrees > 38.0F) {
            return class_3532.method_15363((finalPitchDegrees - 38.0F) / 27.0F, 0.0F, 1.0F);
        }

        // Downward ramp runs from 0 at -32 degrees to -1 at -55 degrees, the downward limit; -43.5
        // degrees gives -0.5.
        if (finalPitchDegrees < -32.0F) {
            return class_3532.method_15363((finalPitchDegrees - -32.0F) / 23.0F, -1.0F, 0.0F);
        }

        return 0.0F;
    }

    public static ActiveAttack localAttack(class_742 player) {
        return ACTIVE.get(player.method_5628());
    }

    public static int drawTrailRevision(class_742 player, class_1268 hand) {
        MovementState state = MOVEMENT.get(player.method_5628());
        // Returns the draw revision only for hand field_5808, with no active attack and a running
        // draw whose animation is the current action animation; -1 means no draw trail.
        return hand == class_1268.field_5808
                && !ACTIVE.containsKey(player.method_5628())
                && state != null
                && state.drawTicks > 0
                && state.drawAnimation != null
                && state.drawAnimation.equals(state.actionAnimation)
                ? state.drawRevision
                : -1;
    }

    public static boolean isChainTrailDelayed(class_742 player) {
        ActiveAttack attack = ACTIVE.get(player.method_5628());
        // The delay rule itself lives in chainTrailDelayActive, fed the attack's chained flag and
        // age.
        return attack != null && chainTrailDelayActive(attack.chained, attack.ageTicks);
    }

    public static boolean isTrailTransitioning(class_742 player) {
        MovementState state = MOVEMENT.get(player.method_5628());
        // Transitioning covers an unfinished pose blend, pending action transition or fade ticks,
        // and an attack still fading in or already fading out.
        if (state != null
                && (state.poseBlendTicks < state.poseBlendDurationTicks
                || state.actionTransitionTicks > 0
                || state.actionFadeTicks > 0)) {
            return true;
        }

        ActiveAttack attack = ACTIVE.get(player.method_5628());
        return attack != null && (attack.ageTicks < attack.fadeInTicks || attack.fadeOutStarted);
    }

    public static class_2960 controllerId() {
        return CONTROLLER;
    }

    public static float headLimitEyeVertical(class_742 player) {
        if (!playerAnimationsEnabled(player)) {
            return 0.0F;
        }

        MovementState state = MOVEMENT.get(player.method_5628());
        return state == null ? 0.0F : state.headLimitEyeVertical;
    }

    public static boolean usesItemBoneForArm(class_742 player, class_1306 arm) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }

        // During an attack, and when no action animation is set, the item bone follows the
        // method_6068 arm.
        if (ACTIVE.containsKey(player.method_5628())) {
            return arm == player.method_6068();
        }

        MovementState state = MOVEMENT.get(player.method_5628());
        if (state == null || state.actionAnimation == null) {
            return arm == player.method_6068();
        }

        // For an action, hand field_5808 maps to the method_6068 arm and any other hand to its
        // method_5928.
        class_1306 interactionArm = state.actionHand == class_1268.field_5808
                ? player.method_6068()
                : player.method_6068().method_5928();
        return arm == interactionArm;
    }

    public static boolean replacesVanillaSpearItemTransform(class_742 player, class_1306 arm, class_1799 stack) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }

        // Requires method_6115 to be true and the stack to be a spear before the state is read.
        if (!player.method_6115() || !isSpear(stack)) {
            return false;
        }

        MovementState state = MOVEMENT.get(player.method_5628());
        return state != null
                && (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation))
                && usesItemBoneForArm(player, arm);
    }

    public static boolean replacesVanillaShieldItemTransform(class_742 player, class_1306 arm, class_1799 stack) {
        // Only the stack's method_7976 is checked, so the arm and whether the item is in use do
        // not matter; a null stack returns false.
        return playerAnimationsEnabled(player)
                && stack != null
                && stack.method_7976() == class_1839.field_8949;
    }

    /**
     * True while the player is blocking with a shield and the shield animation is loaded.
     */
    public static boolean smoothsVanillaShieldPose(class_742 player) {
        // method_6030 is read only after method_6115 has passed, through short-circuit evaluation.
        return playerAnimationsEnabled(player)
                && player.method_6115()
                && player.method_6030().method_7976() == class_1839.field_8949
                && PlayerAnimResources.getAnimation(SHIELD) != null;
    }

    public static boolean replacesVanillaSpearAttackItemTransform(class_742 player, class_1306 arm, class_1799 stack) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }

        // Unlike replacesVanillaSpearItemTransform this does not require method_6115, so an active
        // attack with a spear is enough.
        if (!isSpear(stack) || !usesItemBoneForArm(player, arm)) {
            return false;
        }

        MovementState state = MOVEMENT.get(player.method_5628());
        return ACTIVE.containsKey(player.method_5628())
                || state != null && (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation));
    }

    public static float vanillaCrouchPoseDelta(class_742 player, float partialTick) {
        if (!playerAnimationsEnabled(player)) {
            return 0.0F;
        }

        float smooth = smoothedCrouchPoseWeight(player, partialTick);
        // Difference between the smoothed weight and the instant 0 or 1 sneak value; it is 0 once
        // smoothing has caught up, and negative while still blending into a crouch.
        return smooth - (player.method_18276() ? 1.0F : 0.0F);
    }

    public static float smoothedCrouchPoseWeight(class_742 player, float partialTick) {
        if (!playerAnimationsEnabled(player)) {
            return 0.0F;
        }

        // With the transition option off, or without state, the weight jumps straight to 0 or 1.
        if (!RalteTixClientConfig.crouchTransition()) {
            return player.method_18276() ? 1.0F : 0.0F;
        }

        MovementState state = MOVEMENT.get(player.method_5628());
        return state == null ? (player.method_18276() ? 1.0F : 0.0F) : crouchPoseWeight(player, state, partialTick);
    }

    private static float crouchPoseWeight(class_742 player, MovementState state, float partialTick) {
        // method_16439 is given the partial tick with the previous and current crouch weights
        // stored in the state.
        float smooth = class_3532.method_16439(partialTick, state.previousCrouchWeight, state.crouchWeight);
        ActiveAttack attack = ACTIVE.get(player.method_5628());
        // An uppercut suppresses the crouch: a full uppercut weight of 1 makes the crouch weight
        // 0.
        return smooth * (1.0F - uppercutWeight(attack, partialTick));
    }

    /**
     * Returns the fade-in/fade-out blend of an active uppercut attack, or zero for any other attack.
     */
    static float uppercutWeight(ActiveAttack attack, float partialTick) {
        // Only attacks whose played animation's method_12832 string ends in "upper" count, so the
        // simple-attack substitute never does.
        if (attack == null || !attack.playbackAnimation.method_12832().endsWith("upper")) {
            return 0.0F;
        }

        // Elapsed time lags ageTicks by one tick; ageTicks 3, partial 0.5 and fadeInTicks 5 give
        // elapsed 2.5 and a fade-in ratio of 0.5.
        float elapsed = Math.max(0.0F, (float) (attack.ageTicks - 1) + partialTick);
        float fadeIn = sineEase(Math.min(1.0F, elapsed / attack.fadeInTicks));
        // Fade-out spans 8 ticks; 3 ticks remaining at partial 0.5 give (3 + 1 - 0.5) / 8 = 0.4375
        // before easing.
        float remaining = attack.fadeOutStarted
                ? Math.min(1.0F, (((float) attack.fadeTicksRemaining + 1.0F - partialTick) / 8.0F))
                : 1.0F;
        return fadeIn * sineEase(Math.max(0.0F, remaining));
    }

    public static void applyCrouchRootTransition(class_742 player, class_4587 poses, float partialTick) {
        float delta = vanillaCrouchPoseDelta(player, partialTick);
        // Near-zero deltas skip the pose change entirely.
        if (Math.abs(delta) < 0.0001F) {
            return;
        }

        // Passes delta * 0.125 as the second offset; a delta of -0.6 gives -0.075.
        poses.method_46416(0.0F, delta * 0.125F, 0.0F);
    }

    public static boolean applyThirdPersonItem(class_742 player, class_4587 poses) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }

        PlayerAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
        if (!manager.isActive()) {
            return false;
        }

        // Asks the manager for the transform of a new bone named "item"; a null result leaves
        // vanilla item rendering alone.
        PlayerAnimBone item = manager.get3DTransform(new PlayerAnimBone("item"));
        if (item == null) {
            return false;
        }

        ItemAnimationTransform.apply(poses, item, RalteTixClientConfig.itemAnimationScaling());
        return true;
    }

    private static PlayerAnimBone posed(PlayerAnimationController controller, String name) {
        AdvancedPlayerAnimBone bone = controller.getBone(name);
        // Null when the controller has no bone of that name.
        return bone == null ? null : controller.get3DTransform(bone);
    }

    private static void applyWeightedBone(class_4587 poses, PlayerAnimBone bone, float weight) {
        // Position and rotation are both scaled by weight, and positions are divided by 16; weight
        // 0 gives no offset and an identity rotation.
        poses.method_46416(bone.getPosX() * weight / 16.0F, bone.getPosY() * weight / 16.0F, bone.getPosZ() * weight / 16.0F);
        poses.method_22907(new Quaternionf().rotateZYX(bone.getRotZ() * weight, bone.getRotY() * weight, bone.getRotX() * weight));
    }

    private static void applyParentAroundChild(class_4587 poses, PlayerAnimBone bone, Vector3f pivotToHand, float weight) {
        Quaternionf rotation = new Quaternionf().rotateZYX(
                bone.getRotZ() * weight,
                bone.getRotY() * weight,
                bone.getRotX() * weight
        );
        // The translation adds how far the hand offset moves under the weighted rotation, scaled
        // by 1/16 like the bone position.
        Vector3f movedHand = new Vector3f(pivotToHand).rotate(rotation);
        poses.method_46416(
                (bone.getPosX() * weight + movedHand.x - pivotToHand.x) / 16.0F,
                (bone.getPosY() * weight + movedHand.y - pivotToHand.y) / 16.0F,
                (bone.getPosZ() * weight + movedHand.z - pivotToHand.z) / 16.0F
        );
        poses.method_22907(rotation);
    }

    private static float activeBlend(class_742 player) {
        ActiveAttack active = ACTIVE.get(player.method_5628());
        if (active == null) {
            return 0.0F;
        }
        // Unlike uppercutWeight this uses whole ticks with no lag; ageTicks 2 with fadeInTicks 4
        // eases 0.5.
        float fadeIn = sineEase(Math.min(1.0F, (float) active.ageTicks / active.fadeInTicks));
        // Fade-out uses the same 8-tick span as uppercutWeight, without partial ticks.
        float fadeOutProgress = active.fadeOutStarted ? Math.max(0.0F, active.fadeTicksRemaining / 8.0F) : 1.0F;
        float fadeOut = sineEase(fadeOutProgress);
        return fadeIn * fadeOut;
    }

    @Environment(EnvType.CLIENT)
    public static final class ActiveAttack {
        /**
         * Attack animation that was requested, kept even when a different one is played.
         */
        private final class_2960 animation;
        /** Animation actually played: the simple attack when that option is enabled. */
        private final class_2960 playbackAnimation;
        private int freezeTick;
        private float range;
        private float arcDegrees;
        private int maxTargets;
        private boolean released;
        private SpeedModifier chargeSpeed;
        private boolean fadeOutStarted;
        private int fadeTicksRemaining;
        private int ageTicks;
        private int fadeInTicks;
        /** Whether this attack is chained from a previous hit. */
        private boolean chained;

        private ActiveAttack(class_2960 animation, int freezeTick, float range, float arcDegrees, int maxTargets) {
            this.animation = animation;
            // The choice is fixed when the attack is created, so changing the option mid-attack
            // does not switch animations.
            this.playbackAnimation = RalteTixClientConfig.enableSimpleAttackAnimation()
                    ? SIMPLE_ATTACK
                    : animation;
            this.freezeTick = freezeTick;
            this.range = range;
            this.arcDegrees = arcDegrees;
            this.maxTargets = maxTargets;
            // Fade-in length comes from the played animation, not the requested one.
            this.fadeInTicks = attackFadeInTicks(this.playbackAnimation, false);
        }

        public float range() {
            return this.range;
        }

        public float arcDegrees() {
            return this.arcDegrees;
        }

        public int maxTargets() {
            return this.maxTargets;
        }

        /**
         * The trail is drawn once the attack is released; with the transition trail disabled it stops when the
         * fade-out starts.
         */
        public boolean emitsSwordTrail() {
            return this.released
                    && (!RalteTixClientConfig.swordTrailTransitionDisable() || !this.fadeOutStarted);
        }
    }

    @Environment(EnvType.CLIENT)
    private enum MovementDirection {
        /**
         * NONE has no walk animation; the diagonals reuse the forward and backward clips and turn
         * the root by 45 degrees.
         */
        NONE(null, 0.0F),
        FORWARD(WALK, 0.0F),
        FRONT_LEFT(WALK, -45.0F),
        LEFT(WALK_LEFT, 0.0F),
        /**
         * Backward diagonals use the opposite yaw sign from forward ones on the same side, since
         * the backward clip faces the other way.
         */
        BACK_LEFT(WALK_BACK, 45.0F),
        BACK(WALK_BACK, 0.0F),
        BACK_RIGHT(WALK_BACK, -45.0F),
        RIGHT(WALK_RIGHT, 0.0F),
        FRONT_RIGHT(WALK, 45.0F);

        private final class_2960 animation;
        /**
         * Root yaw offset in degrees applied alongside the chosen clip.
         */
        private final float rootYaw;

        MovementDirection(class_2960 animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }
}
