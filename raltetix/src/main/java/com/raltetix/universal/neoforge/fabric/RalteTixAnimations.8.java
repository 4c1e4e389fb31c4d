/*
 * Answers render-time questions about animated players from two static per-player maps keyed by
 * entity id: ACTIVE holds attacks in progress and MOVEMENT holds per-player MovementState records.
 * Most public queries first check playerAnimationsEnabled and then read these maps to choose an
 * arm, decide whether a vanilla spear or shield item transform is replaced, or compute a crouch
 * weight eased across the partial tick. Attack blend weights come from ActiveAttack's age and fade
 * counters shaped by sineEase. The nested modifiers look up MOVEMENT each time a bone is
 * transformed, so they follow the player's current hand and crossbow state.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalteTixAnimations {
    /**
     * Used as the playback clip for every attack when the simple attack option is on (see
     * ActiveAttack).
     */
    private static final Identifier SIMPLE_ATTACK = id("simple_attack");
    private static Identifier WALK = id("walk");
    private static Identifier WALK_BACK = id("walk_back");
    private static Identifier WALK_LEFT = id("walk_left");
    private static Identifier WALK_RIGHT = id("walk_right");
    private static Identifier SHIELD = id("shield");
    private static Identifier SPEAR = id("spear");
    private static Identifier SPEAR_ELEYTRA = id("spear_eleytra");
    /**
     * An entry exists only while an attack is running, and several queries treat containsKey alone
     * as "attacking", whatever the attack's fade state.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * When a player has no entry, each query falls back to a neutral answer: 0 head limit, binary
     * crouch weight, main arm.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Returns the value stored on the player's state, or 0 when animations are off for this player
     * or no state exists yet.
     */
    public static float headLimitEyeVertical(AbstractClientPlayer player) {
        if (!playerAnimationsEnabled(player)) {
            return 0.0F;
        }
        MovementState state = MOVEMENT.get(player.getId());
        return state == null ? 0.0F : state.headLimitEyeVertical;
    }

    /**
     * Picks the arm that carries the item bone in three steps. An active attack wins and uses the
     * main arm. Otherwise a running action animation uses the arm holding actionHand. Otherwise
     * the main arm is used. Example: for a left-handed player whose action uses the off hand, the
     * main arm is LEFT, so RIGHT is returned.
     */
    public static boolean usesItemBoneForArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }
        if (ACTIVE.containsKey(player.getId())) {
            return arm == player.getMainArm();
        }
        MovementState state = MOVEMENT.get(player.getId());
        if (state != null && state.actionAnimation != null) {
            HumanoidArm interactionArm = state.actionHand == InteractionHand.MAIN_HAND
                    ? player.getMainArm() : player.getMainArm().getOpposite();
            return arm == interactionArm;
        }
        return arm == player.getMainArm();
    }

    /**
     * True only while an item is in use, the stack passes isSpear, the current action animation is
     * SPEAR or SPEAR_ELEYTRA, and the arm is the one usesItemBoneForArm picks for this player.
     */
    public static boolean replacesVanillaSpearItemTransform(AbstractClientPlayer player,
                                                            HumanoidArm arm,
                                                            ItemStack stack) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }
        if (!player.isUsingItem() || !isSpear(stack)) {
            return false;
        }
        MovementState state = MOVEMENT.get(player.getId());
        return state != null && (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation))
                && usesItemBoneForArm(player, arm);
    }

    /**
     * Ignores the arm and whether the player is using anything: any non-null stack whose use
     * animation is BLOCK qualifies. A null stack gives false through short-circuiting before
     * getUseAnimation is called.
     */
    public static boolean replacesVanillaShieldItemTransform(AbstractClientPlayer player,
                                                             HumanoidArm arm,
                                                             ItemStack stack) {
        return playerAnimationsEnabled(player)
                && stack != null
                && stack.getUseAnimation() == ItemUseAnimation.BLOCK;
    }

    /**
     * Also requires the SHIELD clip to be loaded in PlayerAnimResources, so without that resource
     * the vanilla shield pose is left alone.
     */
    public static boolean smoothsVanillaShieldPose(AbstractClientPlayer player) {
        return playerAnimationsEnabled(player)
                && player.isUsingItem()
                && player.getUseItem().getUseAnimation() == ItemUseAnimation.BLOCK
                && PlayerAnimResources.getAnimation(SHIELD) != null;
    }

    /**
     * Unlike the use-time spear check, this does not need isUsingItem, and a running attack alone
     * is enough once the arm matches.
     */
    public static boolean replacesVanillaSpearAttackItemTransform(AbstractClientPlayer player,
                                                                  HumanoidArm arm,
                                                                  ItemStack stack) {
        if (!playerAnimationsEnabled(player)) {
            return false;
        }
        if (!isSpear(stack) || !usesItemBoneForArm(player, arm)) {
            return false;
        }
        MovementState state = MOVEMENT.get(player.getId());
        // && binds tighter than ||, so the null check guards only the action-animation half.
        return ACTIVE.containsKey(player.getId())
                || state != null && (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation));
    }

    /**
     * Difference between the smoothed crouch weight and vanilla's binary one. Example: crouching
     * with a smoothed weight of 0.4 gives 0.4 - 1 = -0.6. When transitions are off or no state
     * exists, both sides match and the delta is 0.
     */
    public static float vanillaCrouchPoseDelta(AbstractClientPlayer player, float partialTick) {
        if (!playerAnimationsEnabled(player)) return 0.0F;
        float smooth = smoothedCrouchPoseWeight(player, partialTick);
        return smooth - (player.isCrouching() ? 1.0F : 0.0F);
    }

    public static float smoothedCrouchPoseWeight(AbstractClientPlayer player, float partialTick) {
        if (!playerAnimationsEnabled(player)) return 0.0F;
        // With the crouch transition disabled, returns exactly the vanilla 0/1 weight, so
        // vanillaCrouchPoseDelta becomes 0.
        if (!RalteTixClientConfig.crouchTransition()) return player.isCrouching() ? 1.0F : 0.0F;
        MovementState state = MOVEMENT.get(player.getId());
        return state == null ? (player.isCrouching() ? 1.0F : 0.0F)
                : crouchPoseWeight(player, state, partialTick);
    }

    /**
     * Interpolates between last tick's and this tick's weight, then takes away the uppercut share.
     * Example: previous 0.2, current 0.6 and partialTick 0.5 give 0.4. An uppercut weight of 0.5
     * then leaves 0.2.
     */
    private static float crouchPoseWeight(AbstractClientPlayer player, MovementState state, float partialTick) {
        float smooth = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
        ActiveAttack attack = ACTIVE.get(player.getId());
        return smooth * (1.0F - uppercutWeight(attack, partialTick));
    }

    /**
     * Non-zero only for attacks whose playback path ends in "upper". With the simple attack option
     * on, the path is "simple_attack", so this returns 0.
     */
    static float uppercutWeight(ActiveAttack attack, float partialTick) {
        if (attack == null || !attack.playbackAnimation.getPath().endsWith("upper")) return 0.0F;
        // Shifts age back one tick and adds the partial tick, so the ramp is continuous between
        // ticks. Example: ageTicks 3 and partialTick 0.5 give 2.5; with fadeInTicks 4, sineEase
        // receives 0.625.
        float elapsed = Math.max(0.0F, attack.ageTicks - 1 + partialTick);
        float fadeIn = sineEase(Math.min(1.0F, elapsed / (float) attack.fadeInTicks));
        // Fade-out is spread over 8 ticks and capped at 1. Example: fadeTicksRemaining 3 and
        // partialTick 0.5 give 3.5 / 8 = 0.4375.
        float remaining = attack.fadeOutStarted
                ? Math.min(1.0F, (float) (attack.fadeTicksRemaining + 1 - partialTick) / 8.0F)
                : 1.0F;
        // The lower clamp keeps a negative remainder in the last partial tick from reaching
        // sineEase.
        return fadeIn * sineEase(Math.max(0.0F, remaining));
    }

    /**
     * Moves the whole model vertically by the crouch delta scaled by 0.125 blocks. Example: a
     * delta of -0.6 translates by -0.075. Near-zero deltas are skipped so the pose stack is
     * untouched in the common case.
     */
    public static void applyCrouchRootTransition(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        float delta = vanillaCrouchPoseDelta(player, partialTick);
        if (Math.abs(delta) < 0.0001F) return;
        poses.translate(0.0F, delta * 0.125F, 0.0F);
    }

    /**
     * Returns true only after the item bone's animated transform has been applied to poses with
     * the configured scaling. Callers then know the pose stack was changed.
     */
    public static boolean applyThirdPersonItem(AbstractClientPlayer player, PoseStack poses) {
        if (!playerAnimationsEnabled(player)) return false;
        AvatarAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
        if (!manager.isActive()) return false;
        PlayerAnimBone item = transformed(manager, new PlayerAnimBone("item"));
        if (item == null) return false;
        ItemAnimationTransform.apply(poses, item, RalteTixClientConfig.itemAnimationScaling());
        return true;
    }

    /**
     * Fills the supplied bone in place and returns the same instance, so a bone can be created and
     * read in one expression.
     */
    public static PlayerAnimBone transformed(IAnimation animation, PlayerAnimBone bone) {
        animation.get3DTransform(bone);
        return bone;
    }

    /**
     * Returns null when the controller has no bone of that name. Otherwise the controller's own
     * bone object is posed in place and returned.
     */
    private static PlayerAnimBone posed(PlayerAnimationController controller, String name) {
        AdvancedPlayerAnimBone bone = controller.getBone(name);
        if (bone == null) return null;
        controller.get3DTransform(bone);
        return bone;
    }

    /**
     * Position is in pixels and is divided by 16 to get blocks. Every component is scaled by
     * weight, so 0 leaves the pose unchanged and 1 applies it fully. Example: x = 8 at weight 0.5
     * translates 0.25. Rotation is applied in Z, Y, X order.
     */
    private static void applyWeightedBone(PoseStack poses, PlayerAnimBone bone, float weight) {
        poses.translate(bone.position.x() * weight / 16.0F,
                bone.position.y() * weight / 16.0F,
                bone.position.z() * weight / 16.0F);
        poses.mulPose(new Quaternionf().rotateZYX(bone.rotation.z() * weight,
                bone.rotation.y() * weight, bone.rotation.x() * weight));
    }

    /**
     * Rotates the bone around the hand rather than its own pivot. pivotToHand is in pixels. The
     * extra translation is the opposite of how far the hand would move under this rotation, and
     * it is applied before the rotation.
     */
    private static void applyParentAroundChild(PoseStack poses, PlayerAnimBone bone,
                                               Vector3f pivotToHand, float weight) {
        Quaternionf rotation = new Quaternionf().rotateZYX(bone.rotation.z() * weight,
                bone.rotation.y() * weight, bone.rotation.x() * weight);
        // Example: pivotToHand (0, -10, 0) under a half turn about X becomes (0, 10, 0). With no
        // bone position, the y translation is (-10 - 10) / 16 = -1.25.
        Vector3f movedHand = new Vector3f(pivotToHand).rotate(rotation);
        poses.translate((bone.position.x() * weight + pivotToHand.x - movedHand.x) / 16.0F,
                (bone.position.y() * weight + pivotToHand.y - movedHand.y) / 16.0F,
                (bone.position.z() * weight + pivotToHand.z - movedHand.z) / 16.0F);
        poses.mulPose(rotation);
    }

    /**
     * Coarser than uppercutWeight: it uses whole ticks with no partial-tick term or one-tick
     * offset. Example: ageTicks 2 and fadeInTicks 4 give 0.5 before easing. A fade-out with 4
     * ticks left gives 4 / 8 = 0.5.
     */
    private static float activeBlend(AbstractClientPlayer player) {
        ActiveAttack active = ACTIVE.get(player.getId());
        if (active == null) return 0.0F;
        float fadeIn = sineEase(Math.min(1.0F, (float) active.ageTicks / active.fadeInTicks));
        return fadeIn * sineEase(active.fadeOutStarted
                ? Math.max(0.0F, (float) active.fadeTicksRemaining / 8.0F) : 1.0F);
    }

    /**
     * Per-player record stored in MOVEMENT. Many values come in previous/current pairs so render
     * code can interpolate across the partial tick, as crouchPoseWeight does with the crouch pair.
     */
    private static final class MovementState {
        private Object playerIdentity;
        private long lastSeenTick;
        private boolean emotePlaying;
        private boolean parCoolBlendInitialized;
        private float previousParCoolBlendWeight = 1.0F;
        private float parCoolBlendWeight = 1.0F;
        private MovementDirection direction = MovementDirection.NONE;
        private Identifier animation;
        private SpeedModifier speedModifier;
        private float playbackSpeed = 1.0F;
        private float previousBodyOverrideWeight = 1.0F;
        private float bodyOverrideWeight = 1.0F;
        private float bodyOverrideFrom = 1.0F;
        private float bodyOverrideTarget = 1.0F;
        private int bodyOverrideBlendTicks = 6;
        private float previousYaw;
        private float yaw;
        private float yawFrom;
        private float yawTarget;
        private int yawBlendTicks = 6;
        private boolean controllerInitialized;
        private boolean hadLocalMovementInput;
        private boolean airDown;
        private int airDownCandidateTicks;
        private boolean idleFacingInitialized;
        private float previousIdleBodyYaw;
        private float idleBodyYaw;
        private float previousIdleLegYaw;
        private float idleLegYaw;
        private float idleRetainedBodyYaw;
        private float previousIdleStep;
        private float idleStep;
        private double previousIdleStepPhase;
        private double idleStepPhase;
        private float previousIdleStepDirection = 1.0F;
        private float idleStepDirection = 1.0F;
        private boolean smoothedHeadInitialized;
        private boolean rawViewYawInitialized;
        private float lastRawViewYaw;
        private float previousSmoothedViewYaw;
        private float smoothedViewYaw;
        private float previousSmoothedViewPitch;
        private float smoothedViewPitch;
        private boolean relativeHeadYawInitialized;
        private float previousRelativeHeadYaw;
        private float relativeHeadYaw;
        private float renderPartialTick = 1.0F;
        private int poseBlendTicks = 6;
        private int poseBlendDurationTicks = 6;
        private float previousAirPitch;
        private float airPitch;
        private float previousAirRoll;
        private float airRoll;
        private float previousAirTiltWeight;
        private float airTiltWeight;
        private boolean wasAirborne;
        private boolean wasFallFlying;
        private int elytraLandingPendingTicks;
        private int elytraLandingTicksRemaining;
        private boolean elytraLandingFadeStarted;
        private final GroundAirTransition groundAir = new GroundAirTransition();
        private boolean holdingGroundPose;
        private int takeoffTicksRemaining;
        private int runJumpTicksRemaining;
        private boolean runJumpTransitionPending;
        private int runJumpLegReboundTicks = -1;
        private double lastAirVerticalVelocity;
        private float landingAmplitude;
        private int landingTicks = 10;
        private boolean headRotationInitialized;
        private float renderedHeadX;
        private float renderedHeadY;
        private float renderedHeadZ;
        private boolean finalHeadRotationInitialized;
        private float finalHeadRotationX;
        private float finalHeadRotationY;
        private float finalHeadRotationZ;
        /**
         * With x, y and z left at 0, a w of 1 makes the stored final head rotation start as the
         * identity quaternion.
         */
        private float finalHeadRotationW = 1.0F;
        /**
         * Returned by headLimitEyeVertical.
         */
        private float headLimitEyeVertical;
        private boolean positionInitialized;
        private boolean wasPassenger;
        private Object levelIdentity;
        private int teleportTicks;
        private double lastX;
        private double lastY;
        private double lastZ;
        private double lastMotionX;
        private double lastMotionY;
        private double lastMotionZ;
        private float previousElytraInertia;
        private float elytraInertia;
        private float previousElytraTurn;
        private float elytraTurn;
        private float elytraTurnVelocity;
        private float lastElytraYaw;
        private boolean elytraYawInitialized;
        /**
         * One slot per armor item, four in total.
         */
        private final Item[] armorItems = new Item[4];
        private boolean armorInitialized;
        private int armorEquipTicks = 8;
        private float previousInertiaForward;
        private float inertiaForward;
        private float inertiaForwardVelocity;
        private float previousInertiaSide;
        private float inertiaSide;
        private float inertiaSideVelocity;
        private float previousInertiaVertical;
        private float inertiaVertical;
        private float inertiaVerticalVelocity;
        private float previousLimbInertiaForward;
        private float limbInertiaForward;
        private float previousLimbInertiaSide;
        private float limbInertiaSide;
        private float previousLimbInertiaVertical;
        private float limbInertiaVertical;
        private float previousRunInertiaWeight;
        private float runInertiaWeight;
        private int runInertiaHoldTicks;
        private float previousStretch;
        private float stretch;
        private float stretchVelocity;
        private float previousLeashForward;
        private float leashForward;
        private float leashForwardVelocity;
        private float previousLeashSide;
        private float leashSide;
        private float leashSideVelocity;
        /**
         * previousCrouchWeight and crouchWeight are the endpoints crouchPoseWeight interpolates
         * between.
         */
        private float previousCrouchWeight;
        private float crouchWeight;
        private float crouchFrom;
        private float crouchTarget;
        private int crouchBlendTicks = 5;
        /**
         * Starts as ItemStack.EMPTY rather than null, so comparisons need no null check.
         */
        private ItemStack lastHeldItem = ItemStack.EMPTY;
        private boolean heldItemInitialized;
        /**
         * Starts at -1, which matches no hotbar index (0 to 8).
         */
        private int lastSelectedSlot = -1;
        private int itemSwitchTicks = 6;
        private int drawTicks;
        private int drawRevision;
        private Identifier drawAnimation;
        private int throwTicks;
        private int throwRevision;
        private int appliedThrowRevision;
        private int wearTicks;
        private int wearRevision;
        private int appliedWearRevision;
        private int dropTicks;
        private int dropRevision;
        private int appliedDropRevision;
        private boolean wasUsingBow;
        private int bowChargeTicks;
        private int bowReleaseTicks;
        private InteractionHand bowUseHand = InteractionHand.MAIN_HAND;
        private boolean wasUsingTrident;
        private int tridentChargeTicks;
        private int tridentThrowTicks;
        private InteractionHand tridentUseHand = InteractionHand.MAIN_HAND;
        private int placeTicks;
        private int placeRevision;
        private int appliedPlaceRevision;
        private int mineGestureTicks;
        private int blockBrokenGestureTicks;
        private int mineRevision;
        private int appliedMineRevision;
        private boolean wasSwinging;
        /**
         * A non-null value sends usesItemBoneForArm to actionHand's arm. The spear checks compare
         * it against SPEAR and SPEAR_ELEYTRA.
         */
        private Identifier actionAnimation;
        private Identifier fadingActionAnimation;
        private int actionFadeTicks;
        private SpeedModifier actionSpeed;
        private InteractionHand actionHand = InteractionHand.MAIN_HAND;
        private float previousHeadViewWeight = 1.0F;
        private float headViewWeight = 1.0F;
        private boolean boatRowing;
        private boolean crossbowHolding;
        private boolean crossbowHoldPlaying;
        /**
         * Read by CrossbowHoldMirrorModifier to decide whether to mirror.
         */
        private InteractionHand crossbowHoldHand = InteractionHand.MAIN_HAND;
        private boolean torchHolding;
        private boolean torchHoldPlaying;
        private Identifier torchRunAnimation;
        private SpeedModifier torchRunSpeed;
        private InteractionHand torchHand = InteractionHand.MAIN_HAND;
        private float previousAimHeadTilt;
        private float aimHeadTilt;
        private boolean crossbowChargeInitialized;
        private boolean mainCrossbowCharged;
        private boolean offCrossbowCharged;
        private int crossbowShootTicks;
        private InteractionHand crossbowShootHand = InteractionHand.MAIN_HAND;

        private int fishingTicks;
        private boolean fishingPull;
        private boolean minecartFacingInitialized;
        private float previousMinecartBodyYaw;
        private float minecartBodyYaw;

        private int ambientIdleTicks = 300;
        private boolean ambientIdleActive;
        private boolean ambientIdleLoop;
        private boolean interruptAmbientIdle;
        private boolean ambientIdleEnding;
        private int ambientIdleRemaining;
        private Identifier ambientIdleAnimation;
    }

    /**
     * Mirrors the clip only when the crossbow hand resolves to the physical left arm. This is
     * re-evaluated on each bone, so it follows hand changes, and it falls back to the main hand
     * when no state exists.
     */
    private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;

        private CrossbowHoldMirrorModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.getId());
            InteractionHand hand = state == null
                    ? InteractionHand.MAIN_HAND : state.crossbowHoldHand;
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                    ? player.getMainArm()
                    : player.getMainArm().getOpposite();
            // enabled must be set before delegating, because the superclass reads it for this
            // bone.
            this.enabled = arm == HumanoidArm.LEFT;
            super.get3DTransform(bone);
        }
    }

    /**
     * While a crossbow is held, tilts both arms along with the player's pitch,
     * clamped to +/-90 degrees and scaled by 160/180.
     */
    private static final class CrossbowHoldPitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private CrossbowHoldPitchModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // The wrapped animation is applied first, so the pitch is added on top of its arm
            // rotation.
            super.get3DTransform(bone);
            if (bone == null) {
                return;
            }
            MovementState state = MOVEMENT.get(player.getId());
            if (state == null || !state.crossbowHolding) {
                return;
            }
            if ("right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName())) {
                float pitch = Mth.clamp(player.getXRot(), -90.0F, 90.0F);
                // Example: a pitch of 45 degrees becomes 40 degrees, about 0.698 radians, added to
                // the X rotation.
                bone.rotation.add((float) Math.toRadians(pitch * 160.0F / 180.0F), 0.0F, 0.0F);
            }
        }
    }

    /**
     * Mirrors when the torch hand resolves to the left arm. Unlike the crossbow modifier, it stays
     * disabled when the player has no state.
     */
    private static final class TorchHoldMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;

        private TorchHoldMirrorModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.getId());
            InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.torchHand;
            this.enabled = state != null
                    && physicalArm(player, hand) == HumanoidArm.LEFT;
            super.get3DTransform(bone);
        }
    }

    /**
     * Built with a handler that ignores its arguments and returns null; playback is started
     * through startAt.
     */
    private static final class PhaseAwarePlayerAnimationController
            extends PlayerAnimationController {
        private PhaseAwarePlayerAnimationController(AbstractClientPlayer player) {
            super(player, (ignored, data, setter) -> null);
        }

        /**
         * Resets the inherited tick counter and stores a non-negative start offset. A request for
         * -3 starts at 0.
         */
        private void startAt(float animationTick) {
            this.tick = 0;
            this.startAnimFrom = Math.max(0.0F, animationTick);
        }
    }

    /**
     * One running attack, stored in ACTIVE under the attacker's id. Its age and fade counters feed
     * activeBlend and uppercutWeight.
     */
    public static final class ActiveAttack {
        private final Identifier animation;
        private final Identifier playbackAnimation;
        private int ageTicks;
        private int freezeTick;
        private int fadeInTicks;
        private boolean fadeOutStarted;
        private int fadeTicksRemaining;
        private float range;
        private float arcDegrees;
        private int maxTargets;
        private boolean released;
        private boolean chained;
        private SpeedModifier chargeSpeed;

        private ActiveAttack(Identifier animation,
                             int freezeTick,
                             float range,
                             float arcDegrees,
                             int maxTargets) {
            this.animation = animation;
            // The config is read once here, so toggling it affects only attacks created
            // afterwards.
            this.playbackAnimation = RalteTixClientConfig.enableSimpleAttackAnimation()
                    ? SIMPLE_ATTACK : animation;
            this.freezeTick = freezeTick;
            this.range = range;
            this.arcDegrees = arcDegrees;
            this.maxTargets = maxTargets;
            // Derived from the playback clip rather than the requested one, so it matches what is
            // actually played.
            this.fadeInTicks = attackFadeInTicks(this.playbackAnimation, false);
        }

        public float range() { return this.range; }
        public float arcDegrees() { return this.arcDegrees; }
        public int maxTargets() {
            return this.maxTargets;
        }

        /**
         * Only between release and the start of the fade-out.
         */
        public boolean emitsSwordTrail() {
            return this.released && !this.fadeOutStarted;
        }
    }

    /**
     * Diagonals reuse a straight clip and turn the root by 45 degrees, while pure sideways
     * movement has its own clips with no turn. The sign flips for backward clips: FRONT_LEFT turns
     * -45 on WALK, but BACK_LEFT turns +45 on WALK_BACK. NONE has no clip.
     */
    private enum MovementDirection {
        NONE(null, 0.0F),
        FORWARD(WALK, 0.0F),
        FRONT_LEFT(WALK, -45.0F),
        LEFT(WALK_LEFT, 0.0F),
        BACK_LEFT(WALK_BACK, 45.0F),
        BACK(WALK_BACK, 0.0F),
        BACK_RIGHT(WALK_BACK, -45.0F),
        RIGHT(WALK_RIGHT, 0.0F),
        FRONT_RIGHT(WALK, 45.0F);

        private final Identifier animation;
        private final float rootYaw;
        MovementDirection(Identifier animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }

    }

}
