package com.raltetix.fabric;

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
    private static final Identifier SIMPLE_ATTACK = id("simple_attack");
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();
    private static Identifier WALK = id("walk");
    private static Identifier WALK_BACK = id("walk_back");
    private static Identifier WALK_LEFT = id("walk_left");
    private static Identifier WALK_RIGHT = id("walk_right");
    private static Identifier SHIELD = id("shield");
    private static Identifier SPEAR = id("spear");
    private static Identifier SPEAR_ELEYTRA = id("spear_eleytra");

    public static float headLimitEyeVertical(AbstractClientPlayer player) {
        if (!playerAnimationsEnabled(player)) return 0.0F;
        MovementState state = MOVEMENT.get(player.getId());
        return state == null ? 0.0F : state.headLimitEyeVertical;
    }

    public static boolean usesItemBoneForArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (!playerAnimationsEnabled(player)) return false;
        // While an attack is active, the item bone always drives the main arm, whatever actionHand
        // says.
        if (ACTIVE.containsKey(player.getId())) return arm == player.getMainArm();
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null || state.actionAnimation == null) return arm == player.getMainArm();
        // Maps the logical hand to the physical arm, so an off-hand action on a left-handed player
        // uses the right arm.
        HumanoidArm interactionArm = state.actionHand == InteractionHand.MAIN_HAND ? player.getMainArm()
                : player.getMainArm().getOpposite();
        return arm == interactionArm;
    }

  public static boolean replacesVanillaSpearItemTransform(
      final AbstractClientPlayer player, final HumanoidArm arm, final ItemStack stack) {
    if (!playerAnimationsEnabled(player)) return false;
    // Vanilla spear placement is replaced only mid-use, during a spear or elytra-spear action, and
    // only on the arm that carries the item bone.
    if (player.isUsingItem() && isSpear(stack)) {
      final MovementState state = MOVEMENT.get(player.getId());
      return state != null
          && (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation))
          && usesItemBoneForArm(player, arm);
    }
    return false;
  }

  public static boolean replacesVanillaShieldItemTransform(
      final AbstractClientPlayer player, final HumanoidArm arm, final ItemStack stack) {
    // Covers any stack with the BLOCK use animation, for either arm, whether or not it is being
    // used.
    return playerAnimationsEnabled(player)
        && stack != null
        && stack.getUseAnimation() == ItemUseAnimation.BLOCK;
  }

  public static boolean smoothsVanillaShieldPose(final AbstractClientPlayer player) {
    // Smoothing requires the shield animation to be loaded, so with no resource the vanilla pose
    // stays.
    return playerAnimationsEnabled(player)
        && player.isUsingItem()
        && player.getUseItem().getUseAnimation() == ItemUseAnimation.BLOCK
        && PlayerAnimResources.getAnimation(SHIELD) != null;
  }

  public static boolean replacesVanillaSpearAttackItemTransform(
      final AbstractClientPlayer player, final HumanoidArm arm, final ItemStack stack) {
    if (!playerAnimationsEnabled(player)) return false;
    if (!isSpear(stack) || !usesItemBoneForArm(player, arm)) return false;
    final MovementState state = MOVEMENT.get(player.getId());
    // The attack case needs no use state: an active attack is enough, provided the arm carries the
    // item bone.
    return ACTIVE.containsKey(player.getId())
        || (state != null
            && (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation)));
  }

  public static float vanillaCrouchPoseDelta(
      final AbstractClientPlayer player, final float partialTick) {
    if (!playerAnimationsEnabled(player)) return 0.0F;
    final float smooth = smoothedCrouchPoseWeight(player, partialTick);
    // Positive when the smoothed pose is more crouched than vanilla, negative when less. For
    // example, crouching with a smoothed weight of 0.6 gives -0.4.
    return smooth - (player.isCrouching() ? 1.0F : 0.0F);
  }

  public static float smoothedCrouchPoseWeight(
      final AbstractClientPlayer player, final float partialTick) {
    if (!playerAnimationsEnabled(player)) return 0.0F;
    // With the transition disabled, this is exactly the vanilla 0/1 value, so
    // vanillaCrouchPoseDelta returns 0.
    if (!RalteTixClientConfig.crouchTransition()) return player.isCrouching() ? 1.0F : 0.0F;
    final MovementState state = MOVEMENT.get(player.getId());
    // Without tracked state there is nothing to smooth, so the vanilla value is used.
    return state == null
        ? (player.isCrouching() ? 1.0F : 0.0F)
        : crouchPoseWeight(player, state, partialTick);
  }

  private static float crouchPoseWeight(
      final AbstractClientPlayer player, final MovementState state, final float partialTick) {
    // Interpolates between the last two tick values so the crouch weight changes smoothly between
    // ticks.
    final float smooth = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
    final ActiveAttack attack = ACTIVE.get(player.getId());
    // A full uppercut (weight 1) cancels the crouch pose entirely, and half weight halves it.
    return smooth * (1.0F - uppercutWeight(attack, partialTick));
  }

  // Blend weight of an active uppercut attack; the crouch pose is reduced in proportion to it.
  static float uppercutWeight(final ActiveAttack attack, final float partialTick) {
    // Only a playback id whose path ends in "upper" counts. When the simple attack animation is
    // enabled, every attack plays SIMPLE_ATTACK, so this weight stays 0.
    if (attack == null || !attack.playbackAnimation.getPath().endsWith("upper")) return 0.0F;
    // Fade-in is measured one tick behind ageTicks and interpolated by partialTick, clamped at 0.
    // For example, ageTicks 3 at partialTick 0.5 gives 2.5; with fadeInTicks 5 that is 0.5 before
    // easing.
    final float elapsed = Math.max(0.0F, (float) attack.ageTicks - 1.0F + partialTick);
    final float fadeIn = sineEase(Math.min(1.0F, elapsed / (float) attack.fadeInTicks));
    // Fade-out spans 8 ticks and counts down smoothly within a tick. For example,
    // fadeTicksRemaining 4 at partialTick 0.5 gives 4.5 / 8 = 0.5625. It is capped at 1, and the
    // Math.max below floors it at 0.
    final float remaining =
        attack.fadeOutStarted
            ? Math.min(1.0F, ((float) attack.fadeTicksRemaining + 1.0F - partialTick) / 8.0F)
            : 1.0F;
    return fadeIn * sineEase(Math.max(0.0F, remaining));
  }

  // Shifts the player root vertically by the difference between the smoothed and vanilla crouch pose.
  public static void applyCrouchRootTransition(
      final AbstractClientPlayer player, final PoseStack poses, final float partialTick) {
    final float delta = vanillaCrouchPoseDelta(player, partialTick);
    // Skips the pose-stack push when the smoothed and vanilla poses already agree, including
    // whenever animations or the crouch transition are off.
    if (Math.abs(delta) < 0.0001F) return;
    // A full crouch difference of 1 moves the root by 0.125 blocks, so a delta of -0.4 moves it
    // down 0.05.
    poses.translate(0.0F, delta * 0.125F, 0.0F);
  }

  public static boolean applyThirdPersonItem(
      final AbstractClientPlayer player, final PoseStack poses) {
    if (!playerAnimationsEnabled(player)) return false;
    final AvatarAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
    // Returning false leaves the caller to apply its own item transform.
    if (!manager.isActive()) return false;
    final PlayerAnimBone item = transformed(manager, new PlayerAnimBone("item"));
    if (item == null) return false;
    ItemAnimationTransform.apply(poses, item, RalteTixClientConfig.itemAnimationScaling());
    return true;
  }

  /**
   * Writes the transform into the given bone and returns that same instance.
   */
  public static PlayerAnimBone transformed(final IAnimation animation, final PlayerAnimBone bone) {
    animation.get3DTransform(bone);
    return bone;
  }

  private static PlayerAnimBone posed(final PlayerAnimationController controller, final String name) {
    final AdvancedPlayerAnimBone bone = controller.getBone(name);
    // Null when the controller has no bone of that name.
    if (bone == null) return null;
    controller.get3DTransform(bone);
    return bone;
  }

  private static void applyWeightedBone(
      final PoseStack poses, final PlayerAnimBone bone, final float weight) {
    // Bone positions are in model pixels, so dividing by 16 gives blocks. The weight scales both
    // offset and rotation, so 0 leaves the pose unchanged.
    poses.translate(
        bone.position.x() * weight / 16.0F,
        bone.position.y() * weight / 16.0F,
        bone.position.z() * weight / 16.0F);
    poses.mulPose(
        new Quaternionf()
            .rotateZYX(
                bone.rotation.z() * weight, bone.rotation.y() * weight, bone.rotation.x() * weight));
  }

  private static void applyParentAroundChild(
      final PoseStack poses,
      final PlayerAnimBone bone,
      final Vector3f pivotToHand,
      final float weight) {
    // Rotations are applied in Z, Y, X order, the same as in applyWeightedBone.
    final Quaternionf rotation =
        new Quaternionf()
            .rotateZYX(
                bone.rotation.z() * weight, bone.rotation.y() * weight, bone.rotation.x() * weight);
    final Vector3f movedHand = new Vector3f(pivotToHand).rotate(rotation);
    // Adds to the weighted bone offset the displacement that the rotation gives pivotToHand, in
    // pixels divided by 16.
    poses.translate(
        (bone.position.x() * weight + movedHand.x - pivotToHand.x) / 16.0F,
        (bone.position.y() * weight + movedHand.y - pivotToHand.y) / 16.0F,
        (bone.position.z() * weight + movedHand.z - pivotToHand.z) / 16.0F);
    poses.mulPose(rotation);
  }

  private static float activeBlend(final AbstractClientPlayer player) {
    final ActiveAttack active = ACTIVE.get(player.getId());
    if (active == null) return 0.0F;
    // Unlike uppercutWeight, this uses whole ticks with no partial-tick interpolation. The
    // fade-out also spans 8 ticks, so 4 remaining gives 0.5 before easing.
    final float fadeIn = sineEase(Math.min(1.0F, (float) active.ageTicks / active.fadeInTicks));
    final float fadeOutProgress =
        active.fadeOutStarted ? Math.max(0.0F, (float) active.fadeTicksRemaining / 8.0F) : 1.0F;
    return fadeIn * sineEase(fadeOutProgress);
  }

  /**
   * Per-player tracking keyed by entity id. Most values come in previous/current pairs so
   * rendering can interpolate between ticks.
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
    private float finalHeadRotationW = 1.0F;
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
     * Holds one entry per armor slot.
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
    private float previousCrouchWeight;
    private float crouchWeight;
    private float crouchFrom;
    private float crouchTarget;
    private int crouchBlendTicks = 5;
    private ItemStack lastHeldItem = ItemStack.EMPTY;
    private boolean heldItemInitialized;
    /**
     * Starts at -1, which no hotbar slot equals, so the first selected slot always differs.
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

  private static final class CrossbowHoldPitchModifier extends AbstractModifier {
    private final AbstractClientPlayer player;

    private CrossbowHoldPitchModifier(final AbstractClientPlayer player) {
      this.player = player;
    }

    @Override
    public void get3DTransform(final PlayerAnimBone bone) {
      // The pitch is added on top of the underlying transform, so the parent must run first.
      super.get3DTransform(bone);
      final PlayerAnimBone transformed = bone;
      if (transformed == null) return;
      final MovementState state = MOVEMENT.get(player.getId());
      // Only arm bones are tilted, and only while the crossbow hold is active.
      if (state == null || !state.crossbowHolding) return;
      if (!"right_arm".equals(transformed.getName()) && !"left_arm".equals(transformed.getName())) {
        return;
      }
      // Pitch is clamped to ±90° and scaled by 0.8888889, so looking straight down tilts the arms
      // 80°.
      final float pitch = Mth.clamp(player.getXRot(), -90.0F, 90.0F);
      transformed
          .rotation
          .add((float) Math.toRadians(pitch * 0.8888889F), 0.0F, 0.0F);
    }
  }

  private static final class TorchHoldMirrorModifier extends MirrorModifier {
    private final AbstractClientPlayer player;

    private TorchHoldMirrorModifier(final AbstractClientPlayer player) {
      this.player = player;
    }

    @Override
    public void get3DTransform(final PlayerAnimBone bone) {
      // enabled is recomputed on every call, so the mirroring follows the current torch hand.
      final MovementState state = MOVEMENT.get(player.getId());
      final InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.torchHand;
      // With no state, mirroring is off even for a left-handed player.
      enabled = state != null && physicalArm(player, hand) == HumanoidArm.LEFT;
      super.get3DTransform(bone);
    }
  }

  public static final class ActiveAttack {
    private int freezeTick;
    private final Identifier animation;
    private final Identifier playbackAnimation;
    private float range;
    private float arcDegrees;
    private int maxTargets;
    private boolean released;
    private SpeedModifier chargeSpeed;
    private boolean fadeOutStarted;
    private int fadeTicksRemaining;
    private int ageTicks;
    private int fadeInTicks;
    private boolean chained;

    private ActiveAttack(
        final Identifier animation,
        final int freezeTick,
        final float range,
        final float arcDegrees,
        final int maxTargets) {
      this.animation = animation;
      // The playback id is fixed when the attack is created, so later config changes do not affect
      // an attack already running. animation keeps the requested id.
      this.playbackAnimation =
          RalteTixClientConfig.enableSimpleAttackAnimation() ? SIMPLE_ATTACK : animation;
      this.freezeTick = freezeTick;
      this.range = range;
      this.arcDegrees = arcDegrees;
      this.maxTargets = maxTargets;
      // The fade-in length is derived from the clip that actually plays, not from the requested
      // one.
      fadeInTicks = attackFadeInTicks(playbackAnimation, false);
    }

    public float range() { return range; }

    public float arcDegrees() { return arcDegrees; }

    public int maxTargets() { return maxTargets; }

    /**
     * The trail is shown only between release and the start of fade-out.
     */
    public boolean emitsSwordTrail() { return released && !fadeOutStarted; }
  }

  private enum MovementDirection {
    /**
     * NONE has no clip. Diagonals reuse the forward or back clip and turn the root by ±45°.
     */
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

    MovementDirection(final Identifier animation, final float rootYaw) {
      this.animation = animation;
      this.rootYaw = rootYaw;
    }
  }

  // Controller that can restart playback from a given animation tick.
  private static final class PhaseAwarePlayerAnimationController
      extends PlayerAnimationController {
    private PhaseAwarePlayerAnimationController(final AbstractClientPlayer player) {
      super(player, (ignored, data, setter) -> null);
    }

    /**
     * Restarts from tick 0 with a start offset, and negative requests start at 0.
     */
    private void startAt(final float animationTick) {
      tick = 0;
      startAnimFrom = Math.max(0.0F, animationTick);
    }
  }

  private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
    private final AbstractClientPlayer player;

    private CrossbowHoldMirrorModifier(final AbstractClientPlayer player) {
      this.player = player;
    }

    @Override
    public void get3DTransform(final PlayerAnimBone bone) {
      final MovementState state = MOVEMENT.get(player.getId());
      // Unlike the torch mirror, missing state falls back to the main hand, so a left-handed
      // player is still mirrored.
      final InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.crossbowHoldHand;
      final HumanoidArm arm =
          hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
      enabled = arm == HumanoidArm.LEFT;
      super.get3DTransform(bone);
    }
  }
}
