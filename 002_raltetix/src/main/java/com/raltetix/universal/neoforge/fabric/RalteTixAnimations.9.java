/*
 * Drives client-side player animation choices from two static maps keyed by entity id: one holds
 * the player's active attack and one holds per-player movement state. The public query methods
 * read those maps to decide whether vanilla shield and spear item transforms and the crouch pose
 * are replaced or smoothed, and they return vanilla-equivalent values when no state is tracked.
 * Crouch blending interpolates stored weights by partial tick and damps them with an uppercut fade
 * computed from the attack's age and fade-out counters. Pose helpers turn bone offsets in
 * sixteenths of a block and ZYX Euler rotations into PoseStack operations. Modifier subclasses
 * read the same movement map on every bone query to set mirroring and arm pitch.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalteTixAnimations {
    /**
     * Every attack plays this instead of its own animation when simple attack animations are
     * enabled in config (see the ActiveAttack constructor).
     */
    private static final ResourceLocation SIMPLE_ATTACK = id("simple_attack");
    /**
     * Walk clips referenced by MovementDirection; diagonal directions reuse these with a root yaw
     * offset.
     */
    private static ResourceLocation WALK = id("walk");
    private static ResourceLocation WALK_BACK = id("walk_back");
    private static ResourceLocation WALK_LEFT = id("walk_left");
    private static ResourceLocation WALK_RIGHT = id("walk_right");
    /**
     * smoothsVanillaShieldPose only returns true while this animation is loaded in
     * PlayerAnimResources, so a missing resource leaves the vanilla pose untouched.
     */
    private static ResourceLocation SHIELD = id("shield");
    /**
     * Both spear ids are compared against MovementState.actionAnimation when deciding whether the
     * spear item transform is replaced.
     */
    private static ResourceLocation SPEAR = id("spear");
    private static ResourceLocation SPEAR_ELEYTRA = id("spear_eleytra");
    /**
     * Presence of an entry means the player has an attack in progress; the spear check, the crouch
     * damping and activeBlend all read it by player id.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * When a player has no entry here, the crouch queries fall back to the plain 0 or 1 vanilla
     * value and the modifiers fall back to the main hand.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * A null stack yields false; the test looks only at the stack's use animation, not at whether
     * the player is currently using it.
     */
    public static boolean replacesVanillaShieldItemTransform(AbstractClientPlayer player, HumanoidArm arm, ItemStack stack) {
        return playerAnimationsEnabled(player)
            && stack != null
            && stack.getUseAnimation() == UseAnim.BLOCK;
    }

    /**
     * Unlike the item-transform check, this requires the player to be actively using a blocking
     * item and the shield animation to be loaded.
     */
    public static boolean smoothsVanillaShieldPose(AbstractClientPlayer player) {
        return playerAnimationsEnabled(player)
            && player.isUsingItem()
            && player.getUseItem().getUseAnimation() == UseAnim.BLOCK
            && PlayerAnimResources.getAnimation(SHIELD) != null;
    }

    /**
     * True only for a spear on an arm that uses the item bone, and then while either any attack is
     * active for this player or the current action animation is one of the two spear clips.
     */
    public static boolean replacesVanillaSpearAttackItemTransform(AbstractClientPlayer player, HumanoidArm arm, ItemStack stack) {
        if (!playerAnimationsEnabled(player)) return false;
        if (!isSpear(stack) || !usesItemBoneForArm(player, arm)) return false;
        MovementState state = MOVEMENT.get(player.getId());
        return ACTIVE.containsKey(player.getId())
            || state != null && (SPEAR.equals(state.actionAnimation) || SPEAR_ELEYTRA.equals(state.actionAnimation));
    }

    /**
     * Offset between the smoothed crouch weight and vanilla's binary crouch; for example crouching
     * with a smoothed 0.4 gives -0.6, and standing with a smoothed 0.3 gives 0.3. Zero when player
     * animations are off.
     */
    public static float vanillaCrouchPoseDelta(AbstractClientPlayer player, float partialTick) {
        if (!playerAnimationsEnabled(player)) return 0.0F;
        float smooth = smoothedCrouchPoseWeight(player, partialTick);
        return smooth - (player.isCrouching() ? 1.0F : 0.0F);
    }

    /**
     * Returns the binary 0 or 1 when the crouch transition is disabled in config or no movement
     * state exists yet, so callers always get a value in the vanilla range.
     */
    public static float smoothedCrouchPoseWeight(AbstractClientPlayer player, float partialTick) {
        if (!playerAnimationsEnabled(player)) return 0.0F;
        if (!RalteTixClientConfig.crouchTransition()) return player.isCrouching() ? 1.0F : 0.0F;
        MovementState state = MOVEMENT.get(player.getId());
        return state == null ? (player.isCrouching() ? 1.0F : 0.0F) : crouchPoseWeight(player, state, partialTick);
    }

    private static float crouchPoseWeight(AbstractClientPlayer player, MovementState state, float partialTick) {
        // Previous and current weights are stored per tick; lerping by partialTick gives a
        // frame-smooth value, for example previous 0.5, current 1.0, partial 0.5 gives 0.75.
        float smooth = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
        ActiveAttack attack = ACTIVE.get(player.getId());
        // The crouch is scaled down while an uppercut plays; with an uppercut weight of 0.4 the
        // 0.75 above becomes 0.45, and with no attack the weight is 0 so nothing changes.
        return smooth * (1.0F - uppercutWeight(attack, partialTick));
    }

    static float uppercutWeight(ActiveAttack attack, float partialTick) {
        // Only attacks whose playback animation path ends with "upper" produce a weight; every
        // other attack, and no attack, returns 0.
        if (attack == null || !attack.playbackAnimation.getPath().endsWith("upper")) return 0.0F;
        // Age is shifted back one tick and advanced by partialTick, clamped at zero; for example
        // age 3 at partial 0.5 gives 2.5, and with 5 fade-in ticks that is 0.5 before easing.
        float elapsed = Math.max(0.0F, attack.ageTicks - 1 + partialTick);
        float fadeIn = sineEase(Math.min(1.0F, elapsed / attack.fadeInTicks));
        // Once fade-out starts, the remaining fraction runs over 8 ticks; 4 ticks left at partial
        // 0.5 gives 4.5 / 8 = 0.5625, capped at 1.
        float remaining = attack.fadeOutStarted
            ? Math.min(1.0F, (attack.fadeTicksRemaining + 1 - partialTick) / 8.0F)
            : 1.0F;
        // The clamp at zero keeps a negative remaining fraction from reaching the easing curve.
        return fadeIn * sineEase(Math.max(0.0F, remaining));
    }

    /**
     * Shifts the model root vertically by the crouch delta times 0.125 blocks, for example a delta
     * of -0.6 moves it down 0.075.
     */
    public static void applyCrouchRootTransition(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        float delta = vanillaCrouchPoseDelta(player, partialTick);
        // Deltas below 0.0001 in size are treated as no change, which skips the translate whenever
        // smoothing matches vanilla.
        if (Math.abs(delta) < 0.0001F) return;
        poses.translate(0.0F, delta * 0.125F, 0.0F);
    }

    /**
     * Returns false so the caller keeps the vanilla item transform when animations are off, the
     * manager is inactive, or no "item" bone transform exists; otherwise the bone is applied with
     * the configured scaling.
     */
    public static boolean applyThirdPersonItem(AbstractClientPlayer player, PoseStack poses) {
        if (!playerAnimationsEnabled(player)) return false;
        PlayerAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
        if (!manager.isActive()) return false;
        PlayerAnimBone item = manager.get3DTransform(new PlayerAnimBone("item"));
        if (item == null) return false;
        ItemAnimationTransform.apply(poses, item, RalteTixClientConfig.itemAnimationScaling());
        return true;
    }

    /**
     * Returns null when the controller has no bone of that name, so callers must check before use.
     */
    private static PlayerAnimBone posed(PlayerAnimationController controller, String name) {
        AdvancedPlayerAnimBone bone = controller.getBone(name);
        return bone == null ? null : controller.get3DTransform(bone);
    }

    /**
     * Bone positions are divided by 16 to convert pixel units to blocks and scaled by weight, as
     * are the rotations applied in Z, Y, X order; for example posY 8 at weight 0.5 translates 0.25
     * blocks.
     */
    private static void applyWeightedBone(PoseStack poses, PlayerAnimBone bone, float weight) {
        poses.translate(bone.getPosX() * weight / 16.0F, bone.getPosY() * weight / 16.0F, bone.getPosZ() * weight / 16.0F);
        poses.mulPose(new Quaternionf().rotateZYX(
            bone.getRotZ() * weight,
            bone.getRotY() * weight,
            bone.getRotX() * weight
        ));
    }

    /**
     * Adds to the weighted bone offset the displacement of pivotToHand under the weighted
     * rotation, that is the rotated vector minus the original, then applies the rotation; with
     * zero rotation the displacement vanishes and the result equals applyWeightedBone.
     */
    private static void applyParentAroundChild(
        PoseStack poses,
        PlayerAnimBone bone,
        Vector3f pivotToHand,
        float weight
    ) {
        Quaternionf rotation = new Quaternionf().rotateZYX(
            bone.getRotZ() * weight,
            bone.getRotY() * weight,
            bone.getRotX() * weight
        );
        // Copying first leaves the caller's pivotToHand vector unchanged so it can still be
        // subtracted below.
        Vector3f movedHand = new Vector3f(pivotToHand).rotate(rotation);
        poses.translate(
            (bone.getPosX() * weight + movedHand.x - pivotToHand.x) / 16.0F,
            (bone.getPosY() * weight + movedHand.y - pivotToHand.y) / 16.0F,
            (bone.getPosZ() * weight + movedHand.z - pivotToHand.z) / 16.0F
        );
        poses.mulPose(rotation);
    }

    /**
     * Tick-resolution counterpart of uppercutWeight for any active attack: no partial tick, no
     * one-tick shift, and no type filter; for example age 2 with 4 fade-in ticks eases 0.5, and 2
     * fade ticks left eases 0.25.
     */
    private static float activeBlend(AbstractClientPlayer player) {
        ActiveAttack active = ACTIVE.get(player.getId());
        if (active == null) return 0.0F;
        float fadeIn = sineEase(Math.min(1.0F, (float) active.ageTicks / active.fadeInTicks));
        float fadeOutProgress = active.fadeOutStarted
            ? Math.max(0.0F, (float) active.fadeTicksRemaining / 8.0F)
            : 1.0F;
        return fadeIn * sineEase(fadeOutProgress);
    }

    /**
     * Per-player attack record holding the requested animation, the animation actually played, hit
     * parameters exposed through the accessors, and the release, fade-in and fade-out counters the
     * blend functions read.
     */
    public static final class ActiveAttack {
        private int freezeTick;
        private final ResourceLocation animation;
        private final ResourceLocation playbackAnimation;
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
            ResourceLocation animation,
            int freezeTick,
            float range,
            float arcDegrees,
            int maxTargets
        ) {
            this.animation = animation;
            // The choice is made once at construction and kept in a final field, so toggling the
            // config mid-attack does not change the running animation.
            this.playbackAnimation = RalteTixClientConfig.enableSimpleAttackAnimation()
                ? SIMPLE_ATTACK
                : animation;
            this.freezeTick = freezeTick;
            this.range = range;
            this.arcDegrees = arcDegrees;
            this.maxTargets = maxTargets;
            // Fade-in length comes from the playback animation, so substituting the simple attack
            // also changes how long the attack takes to blend in.
            this.fadeInTicks = attackFadeInTicks(playbackAnimation, false);
        }

        public float range() {
            return range;
        }

        public float arcDegrees() {
            return arcDegrees;
        }

        public int maxTargets() {
            return maxTargets;
        }

        /**
         * No trail before release; after release the trail continues into fade-out unless the
         * config disables it during the transition.
         */
        public boolean emitsSwordTrail() {
            return released && (
                !RalteTixClientConfig.swordTrailTransitionDisable() || !fadeOutStarted
            );
        }
    }

    /**
     * Maps eight movement directions onto four walk clips plus a root yaw in degrees: diagonals
     * reuse the forward or back clip turned 45 degrees either way, and NONE has no clip.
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

        private final ResourceLocation animation;
        private final float rootYaw;

        MovementDirection(ResourceLocation animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    /**
     * Per-player state kept across ticks; many fields come in previous/current pairs, the pattern
     * crouchPoseWeight uses to interpolate by partial tick.
     */
    private static final class MovementState {
        private Object playerIdentity;
        private long lastSeenTick;
        private boolean emotePlaying;
        private boolean parCoolBlendInitialized;
        private float previousParCoolBlendWeight = 1.0F;
        private float parCoolBlendWeight = 1.0F;
        private MovementDirection direction = MovementDirection.NONE;
        private ResourceLocation animation;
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
        private boolean passiveGroundAirTransition;
        private boolean holdingGroundPose;
        private int takeoffTicksRemaining;
        private int runJumpTicksRemaining;
        private float runJumpAdvanceRemaining;
        private float runJumpAdvancePreviousTick;
        private boolean runJumpTransitionPending;
        private int runJumpLegReboundTicks = -1;
        private float previousRunJumpLegSpread;
        private float runJumpLegSpread;
        private double previousRunJumpVerticalSpeed;
        private double runJumpVerticalSpeed;
        private double lastAirVerticalVelocity;
        private float landingAmplitude;
        private int landingTicks = 11;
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
        private float previousRunningTurnTilt;
        private float runningTurnTilt;
        private float lastRunningTurnYaw;
        private float previousUpperBodyTurnYaw;
        private float upperBodyTurnYaw;
        private boolean runningTurnYawInitialized;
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
         * The pair read by crouchPoseWeight; crouchFrom, crouchTarget and crouchBlendTicks sit
         * beside it.
         */
        private float previousCrouchWeight;
        private float crouchWeight;
        private float crouchFrom;
        private float crouchTarget;
        private int crouchBlendTicks = 5;
        private ItemStack lastHeldItem = ItemStack.EMPTY;
        private boolean heldItemInitialized;
        private int lastSelectedSlot = -1;
        private int itemSwitchTicks = 6;
        private int drawTicks;
        private int drawRevision;
        private ResourceLocation drawAnimation;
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
         * Compared against SPEAR and SPEAR_ELEYTRA in replacesVanillaSpearAttackItemTransform.
         */
        private ResourceLocation actionAnimation;
        private ResourceLocation fadingActionAnimation;
        private int actionFadeTicks;
        private int actionTransitionTicks;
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
        private ResourceLocation torchRunAnimation;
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
        private ResourceLocation ambientIdleAnimation;
    }

    /**
     * Mirrors the crossbow hold animation when the holding hand resolves to the left physical arm,
     * with the main hand mapped through the player's main arm.
     */
    private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;

        private CrossbowHoldMirrorModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // The enabled flag is reset on every bone query before delegating, so a hand change
            // between frames takes effect at once; without state the main hand is assumed.
            MovementState state = MOVEMENT.get(player.getId());
            InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.crossbowHoldHand;
            HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? player.getMainArm()
                : player.getMainArm().getOpposite();
            enabled = arm == HumanoidArm.LEFT;
            return super.get3DTransform(bone);
        }
    }

    /**
     * Adds the player's view pitch to both arm bones while a crossbow is being held, so the arms
     * follow where the player looks.
     */
    private static final class CrossbowHoldPitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private CrossbowHoldPitchModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // The wrapped chain runs first; a null result passes straight through, as does every
            // bone when no crossbow is held.
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) return null;
            MovementState state = MOVEMENT.get(player.getId());
            if (state == null || !state.crossbowHolding) return transformed;
            if ("right_arm".equals(transformed.getName()) || "left_arm".equals(transformed.getName())) {
                // Pitch is clamped to ±90 degrees and scaled by 0.8888889, so the arms turn at
                // most 80 degrees; a 45 degree pitch adds 40 degrees, about 0.698 radians, on the
                // X axis.
                float pitch = Mth.clamp(player.getXRot(), -90.0F, 90.0F);
                transformed.addRot((float) Math.toRadians(pitch * 0.8888889F), 0.0F, 0.0F);
            }
            return transformed;
        }
    }

    /**
     * Same per-query mirroring as the crossbow modifier but for the torch hand, resolved through
     * physicalArm; with no movement state mirroring is switched off.
     */
    private static final class TorchHoldMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;

        private TorchHoldMirrorModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.getId());
            InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.torchHand;
            enabled = state != null && physicalArm(player, hand) == HumanoidArm.LEFT;
            return super.get3DTransform(bone);
        }
    }
}
