/*
 * Client-side per-player animation state plus the bone modifiers and controller that read it while
 * a layered player animation is evaluated. MOVEMENT maps the integer from each player's
 * method_5628 to one MovementState, and every modifier here only reads that map on each
 * get3DTransform call, with its own default when a player has no entry. Most modifiers run
 * super.get3DTransform first and then adjust the returned bone. The two mask modifiers instead
 * snapshot the bone before super, so they can restore or blend it afterwards. heldItemMask feeds
 * both the per-bone masking and whether the custom controller reports itself active.
 */
package com.raltetix.fabric;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
    /**
     * Action identifiers checked against MovementState.actionAnimation: AimPitchModifier reacts
     * only to BOW and THROW, and InteractionMirrorModifier treats SHIELD as a special case.
     */
    private static class_2960 BOW = id("bow");
    private static class_2960 SHIELD = id("shield");
    private static class_2960 THROW = id("throw");

    /**
     * Keyed by the player's method_5628 integer. A lookup that finds nothing yields null, and each
     * modifier below handles that null itself instead of creating an entry.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Eight movement directions plus NONE, each naming the animation to play and a root yaw offset
     * in degrees. Diagonals reuse the straight forward or back animation and turn it by 45
     * degrees. The back diagonals take the opposite sign to the front ones, so FRONT_LEFT is -45
     * while BACK_LEFT is +45.
     */
    @Environment(EnvType.CLIENT)
    private enum MovementDirection {
        /**
         * NONE carries no animation, so anything reading its animation field has to expect null.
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

        private final class_2960 animation;
        private final float rootYaw;

        MovementDirection(class_2960 animation, float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    /**
     * Mutable per-player record read by the modifiers through MOVEMENT. Many values are stored as
     * previous/current pairs. Fields without a modifier reader here keep their initial values
     * until other code changes them.
     */
    @Environment(EnvType.CLIENT)
    private static final class MovementState {
        private Object playerIdentity;
        private long lastSeenTick;
        private boolean emotePlaying;
        private boolean parCoolBlendInitialized;
        private float previousParCoolBlendWeight = 1.0F;
        private float parCoolBlendWeight = 1.0F;
        private MovementDirection direction = MovementDirection.NONE;
        private class_2960 animation;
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
        /**
         * Fraction of the current tick, combined with itemSwitchTicks to turn the item-switch tick
         * count into a continuous progress value.
         */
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
        private final class_1792[] armorItems = new class_1792[4];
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
        private float previousCrouchWeight;
        private float crouchWeight;
        private float crouchFrom;
        private float crouchTarget;
        private int crouchBlendTicks = 5;
        private class_1799 lastHeldItem = class_1799.field_8037;
        private boolean heldItemInitialized;
        private int lastSelectedSlot = -1;
        /**
         * Starts at 6, the value ItemSwitchModifier treats as finished, so a new state plays no
         * switch effect until this is set below 6.
         */
        private int itemSwitchTicks = 6;
        private int drawTicks;
        private int drawRevision;
        /**
         * ItemSwitchModifier checks only whether this is non-null and passes that flag on to
         * ItemSwitchAnimation.
         */
        private class_2960 drawAnimation;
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
        private class_1268 bowUseHand = class_1268.field_5808;
        private boolean wasUsingTrident;
        private int tridentChargeTicks;
        private int tridentThrowTicks;
        private class_1268 tridentUseHand = class_1268.field_5808;
        private int placeTicks;
        private int placeRevision;
        private int appliedPlaceRevision;
        private int mineGestureTicks;
        private int blockBrokenGestureTicks;
        private int mineRevision;
        private int appliedMineRevision;
        private boolean wasSwinging;
        /**
         * The current action, consulted before fadingActionAnimation. InteractionMirrorModifier
         * falls back to the fading one only when this is null.
         */
        private class_2960 actionAnimation;
        private class_2960 fadingActionAnimation;
        private int actionFadeTicks;
        private int actionTransitionTicks;
        private SpeedModifier actionSpeed;
        /**
         * Logical hand of the action. Modifiers convert it to a physical arm by comparing it with
         * field_5808 and the player's method_6068.
         */
        private class_1268 actionHand = class_1268.field_5808;
        private float previousHeadViewWeight = 1.0F;
        private float headViewWeight = 1.0F;
        private boolean boatRowing;
        /**
         * Gate for CrossbowHoldPitchModifier: arm pitch is added only while this is true.
         */
        private boolean crossbowHolding;
        private boolean crossbowHoldPlaying;
        /**
         * Read by CrossbowHoldMirrorModifier on every bone to choose whether the hold pose is
         * mirrored.
         */
        private class_1268 crossbowHoldHand = class_1268.field_5808;
        private boolean torchHolding;
        private boolean torchHoldPlaying;
        private class_2960 torchRunAnimation;
        private SpeedModifier torchRunSpeed;
        /**
         * Read by TorchHoldMirrorModifier through physicalArm to decide mirroring.
         */
        private class_1268 torchHand = class_1268.field_5808;
        private float previousAimHeadTilt;
        private float aimHeadTilt;
        private boolean crossbowChargeInitialized;
        private boolean mainCrossbowCharged;
        private boolean offCrossbowCharged;
        private int crossbowShootTicks;
        private class_1268 crossbowShootHand = class_1268.field_5808;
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
        private class_2960 ambientIdleAnimation;
    }

    /**
     * Mirrors the crossbow hold pose when the holding hand maps to the field_6182 arm.
     */
    @Environment(EnvType.CLIENT)
    private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
        private final class_742 player;

        private CrossbowHoldMirrorModifier(class_742 player) {
            this.player = player;
        }

        /**
         * Sets enabled before delegating, so the mirror decision is made again for every bone with
         * the latest state.
         */
        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.method_5628());
            // With no state the hand defaults to field_5808, so mirroring then follows the
            // player's method_6068 alone.
            class_1268 hand = state == null ? class_1268.field_5808 : state.crossbowHoldHand;
            // field_5808 takes method_6068 directly; the other hand takes method_5928 applied to
            // that result.
            class_1306 arm = hand == class_1268.field_5808 ? player.method_6068() : player.method_6068().method_5928();
            this.enabled = arm == class_1306.field_6182;
            return super.get3DTransform(bone);
        }
    }

    /**
     * Adds a pitch-driven X rotation to both arms while a crossbow is held.
     */
    @Environment(EnvType.CLIENT)
    private static final class CrossbowHoldPitchModifier extends AbstractModifier {
        private final class_742 player;

        private CrossbowHoldPitchModifier(class_742 player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // The lower layers are evaluated first, and a null result passes through untouched.
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }

            MovementState state = MOVEMENT.get(player.method_5628());
            if (state == null || !state.crossbowHolding) {
                return transformed;
            }
            if ("right_arm".equals(transformed.getName()) || "left_arm".equals(transformed.getName())) {
                // The method_36455 value is passed through method_15363 with bounds -90 and 90
                // before scaling.
                float pitch = class_3532.method_15363(player.method_36455(), -90.0F, 90.0F);
                // Scales pitch by 0.8888889 and converts degrees to radians. For example, a pitch
                // of 45 adds 40 degrees, about 0.698 radians, to each arm's X rotation.
                transformed.addRot((float) Math.toRadians(pitch * 0.8888889F), 0.0F, 0.0F);
            }
            return transformed;
        }
    }

    /**
     * Mirrors the torch hold pose when the torch hand maps to the field_6182 arm.
     */
    @Environment(EnvType.CLIENT)
    private static final class TorchHoldMirrorModifier extends MirrorModifier {
        private final class_742 player;

        private TorchHoldMirrorModifier(class_742 player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.method_5628());
            class_1268 hand = state == null ? class_1268.field_5808 : state.torchHand;
            // Unlike the crossbow mirror, a missing state here turns mirroring off instead of
            // falling back to the default hand.
            this.enabled = state != null && physicalArm(player, hand) == class_1306.field_6182;
            return super.get3DTransform(bone);
        }
    }

    /**
     * Controller that yields to held-item masking and to Better Combat. It also exposes a way to
     * restart playback from a chosen animation tick.
     */
    @Environment(EnvType.CLIENT)
    private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
        private final class_742 compatibilityPlayer;

        private PhaseAwarePlayerAnimationController(class_742 player) {
            // The handler lambda always returns null, so this controller has no
            // animation-selection callback of its own.
            super(player, (ignored, data, setter) -> null);
            this.compatibilityPlayer = player;
        }

        @Override
        public boolean isActive() {
            // The checks short-circuit in order: a FULL held-item mask or an active Better Combat
            // animation makes the controller inactive before super.isActive is consulted. With a
            // null player only super.isActive decides.
            return compatibilityPlayer == null
                    ? super.isActive()
                    : (heldItemMask(compatibilityPlayer) != AnimationMask.FULL
                            && !BetterCombatCompat.isAnimationActive(compatibilityPlayer)
                            && super.isActive());
        }

        /**
         * Resets the controller's tick counter and starts the animation from the given tick,
         * floored at zero. For example, -3 starts from 0, while 12.5 starts from 12.5.
         */
        private void startAt(float animationTick) {
            this.tick = 0;
            this.startAnimFrom = Math.max(0.0F, animationTick);
        }
    }

    /**
     * Chooses mirroring per bone for interaction animations, with separate rules for the combat
     * layer, shield actions and all other actions.
     */
    @Environment(EnvType.CLIENT)
    private static final class InteractionMirrorModifier extends MirrorModifier {
        private final class_742 player;
        private final boolean combatLayer;

        private InteractionMirrorModifier(class_742 player, boolean combatLayer) {
            this.player = player;
            this.combatLayer = combatLayer;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.method_5628());
            // The combat layer ignores MovementState entirely and mirrors whenever method_6068 is
            // field_6182.
            if (this.combatLayer) {
                this.enabled = player.method_6068() == class_1306.field_6182;
            } else if (state != null && SHIELD.equals(state.actionAnimation != null
                    ? state.actionAnimation : state.fadingActionAnimation)) {
                class_1306 physicalArm = state.actionHand == class_1268.field_5808 ? player.method_6068()
                        : player.method_6068().method_5928();
                // Shield is the inverted case: it mirrors on the field_6183 arm, while every other
                // action mirrors on field_6182. For example, a fading SHIELD with a null current
                // action still takes this branch.
                this.enabled = physicalArm == class_1306.field_6183;
            } else if (state != null) {
                class_1306 physicalArm = state.actionHand == class_1268.field_5808 ? player.method_6068()
                        : player.method_6068().method_5928();
                this.enabled = physicalArm == class_1306.field_6182;
            } else {
                // No state means no mirroring for non-combat layers.
                this.enabled = false;
            }
            return super.get3DTransform(bone);
        }
    }

    /**
     * Adds a short flick to the main-hand arm and a scale and spin to the item bone while an item
     * switch is in progress.
     */
    @Environment(EnvType.CLIENT)
    private static final class ItemSwitchModifier extends AbstractModifier {
        private final class_742 player;

        private ItemSwitchModifier(class_742 player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            MovementState state = MOVEMENT.get(player.method_5628());
            // A switch counts as running only while itemSwitchTicks is below 6, giving a six-tick
            // window.
            if (state == null || state.itemSwitchTicks >= 6) {
                return transformed;
            }
            // Progress is (ticks - 1 + partial) / 6 with bounds 0 and 1. For example, ticks 3 and
            // partial 0.5 give 2.5 / 6, about 0.417. Ticks 3 with partial 1 give exactly 0.5.
            float progress = class_3532.method_15363(
                    (state.itemSwitchTicks - 1.0F + state.renderPartialTick) / 6.0F, 0.0F, 1.0F);
            // The arm that flicks is left_arm when method_6068 is field_6182 and right_arm
            // otherwise.
            String handBone = player.method_6068() == class_1306.field_6182 ? "left_arm" : "right_arm";
            if (handBone.equals(transformed.getName())) {
                // sin(pi * progress) is 0 at both ends and 1 at progress 0.5. At that peak the arm
                // gets -7 degrees of X rotation and 2.5 degrees of Z rotation, with Z negated for
                // left_arm.
                float flick = (float) Math.sin(Math.PI * progress);
                transformed.addRot(
                        (float) Math.toRadians(-7.0F * flick),
                        0.0F,
                        (float) Math.toRadians((player.method_6068() == class_1306.field_6182 ? -2.5F : 2.5F)
                                * flick));
            } else if ("item".equals(transformed.getName())) {
                // Whether a draw animation is set changes the scale and spin curves that
                // ItemSwitchAnimation returns.
                boolean authoredDraw = state.drawAnimation != null;
                float scale = ItemSwitchAnimation.scale(progress, authoredDraw);
                transformed.mulScale(scale, scale, scale);
                float spin = ItemSwitchAnimation.rotation(progress, authoredDraw);
                // The spin applies fully on Y and at -0.35 times on X. For example, a spin of 20
                // gives 20 degrees of Y and -7 degrees of X.
                transformed.addRot((float) Math.toRadians(-spin * 0.35F), (float) Math.toRadians(spin), 0.0F);
            }
            return transformed;
        }
    }

    /**
     * Bends arms, and for throws also the body, to follow view pitch during BOW and THROW actions.
     */
    @Environment(EnvType.CLIENT)
    private static final class AimPitchModifier extends AbstractModifier {
        private final class_742 player;

        private AimPitchModifier(class_742 player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            MovementState state = MOVEMENT.get(player.method_5628());
            // Because && binds tighter than ||, this returns early when the state is null or when
            // the action is neither BOW nor THROW.
            if (state == null || BOW.equals(state.actionAnimation) == false
                    && THROW.equals(state.actionAnimation) == false) {
                return transformed;
            }
            // Pitch is bounded to -89..89 through method_15363 before either branch uses it.
            float pitch = class_3532.method_15363(player.method_36455(), -89.0F, 89.0F);
            if (BOW.equals(state.actionAnimation)) {
                // For example, a pitch of -45 gives a normalized value of 0.5, so right_arm gains
                // 30 degrees of Z rotation and left_arm gains 22.5 degrees of X rotation.
                float normalizedPitch = -pitch / 90.0F;
                if ("right_arm".equals(transformed.getName())) {
                    transformed.addRot(0.0F, 0.0F, (float) Math.toRadians(60.0F * normalizedPitch));
                } else if ("left_arm".equals(transformed.getName())) {
                    transformed.addRot((float) Math.toRadians(45.0F * normalizedPitch), 0.0F, 0.0F);
                }
            } else {
                // The body takes at most 8 degrees either way and the arms take the rest. A pitch
                // of 30 gives body 8 and arms 22, while a pitch of 5 gives body 5 and arms 0.
                float bodyPitch = class_3532.method_15363(pitch, -8.0F, 8.0F);
                float armPitch = pitch - bodyPitch;
                if ("body".equals(transformed.getName())) {
                    applyParentSpacePitch(transformed, (float) Math.toRadians(bodyPitch));
                } else if ("right_arm".equals(transformed.getName())
                        || "left_arm".equals(transformed.getName())) {
                    applyParentSpacePitch(transformed, (float) Math.toRadians(armPitch));
                }
            }
            return transformed;
        }

        /**
         * Adds an X rotation in the parent's frame rather than to the bone's X Euler angle. This
         * matters when the authored bone also has Y or Z rotation.
         */
        private static void applyParentSpacePitch(PlayerAnimBone bone, float radians) {
            // Rebuilds the authored rotation from the bone's Euler angles in Z, Y, X order,
            // matching the order the result is decomposed into below.
            org.joml.Quaternionf authored = new org.joml.Quaternionf()
                    .rotateZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
            // Pre-multiplying by the X rotation applies it outside the authored rotation, which is
            // what puts it in parent space. The product is then split back into ZYX Euler angles.
            org.joml.Vector3f solved = new org.joml.Quaternionf()
                    .rotateX(radians).mul(authored).getEulerAnglesZYX(new org.joml.Vector3f());
            // Writes the recomputed angles back in place of the originals, so the bone's previous
            // X, Y and Z values are replaced, not added to.
            bone.updateRotation(solved.x, solved.y, solved.z);
        }
    }

    /**
     * Disables upper-body bones so vanilla posing shows through when the player is in a
     * vanilla-driven state and no higher layer is playing.
     */
    @Environment(EnvType.CLIENT)
    private static final class VanillaUpperBodyPassThroughModifier extends AbstractModifier {
        private final class_742 player;

        private VanillaUpperBodyPassThroughModifier(class_742 player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            PlayerAnimBone transformed = super.get3DTransform(bone);
            // Only AdvancedPlayerAnimBone instances can be switched off, so other bone types pass
            // through unchanged even when vanilla owns the upper body.
            if (transformed instanceof AdvancedPlayerAnimBone advanced
                    && vanillaOwnsUpperBody() && isUpperBodyBone(transformed.getName())) {
                advanced.setEnabled(false);
            }
            return transformed;
        }

        private boolean vanillaOwnsUpperBody() {
            // Requires field_6252 or method_6115 to be true, and also that no active layer sits
            // above the movement priority.
            return (this.player.field_6252 || this.player.method_6115())
                    && !hasActiveAnimationAboveMovement();
        }

        private boolean hasActiveAnimationAboveMovement() {
            try {
                for (Pair<Integer, IAnimation> layer
                        : PlayerAnimationAccess.getPlayerAnimManager(this.player).getLayers()) {
                    // PalHeadAnimation layers are skipped, so an active head layer never blocks
                    // the vanilla pass-through.
                    if (layer.right() instanceof PalHeadAnimation) {
                        continue;
                    }
                    // Only layers with a priority above -10000 count. The loop stops at the first
                    // active one.
                    if (layer.left() > -10000 && layer.right().isActive()) {
                        return true;
                    }
                }
                return false;
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        /**
         * Upper body here means body, head, both arms and the item bone; the legs keep their
         * animation.
         */
        private static boolean isUpperBodyBone(String name) {
            return "body".equals(name)
                    || "head".equals(name)
                    || "right_arm".equals(name)
                    || "left_arm".equals(name)
                    || "item".equals(name);
        }
    }

    /**
     * Undoes this layer's changes on bones that the held-item mask excludes.
     */
    @Environment(EnvType.CLIENT)
    private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
        private final class_742 player;

        private HeldItemAnimationMaskModifier(class_742 player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // The snapshot must be taken before super runs so that the pre-layer values can be
            // restored onto the returned bone.
            BoneValues incoming = BoneValues.capture(bone);
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            AnimationMask mask = heldItemMask(this.player);
            // FULL restores every bone, HEAD_AND_HANDS restores only head, arm and item bones, and
            // NONE leaves the animated result as it is.
            if (mask == AnimationMask.FULL
                    || (mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(transformed.getName()))) {
                incoming.restore(transformed);
            }
            return transformed;
        }

        private static boolean isHeadOrHandBone(String name) {
            return "head".equals(name)
                    || "left_arm".equals(name)
                    || "right_arm".equals(name)
                    || "item".equals(name);
        }
    }

    /**
     * Scales this layer's effect on every bone by the weight from playerAnimationLayerWeight.
     */
    @Environment(EnvType.CLIENT)
    private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
        private final class_742 player;

        private OtherPlayerAnimationMaskModifier(class_742 player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // As in the held-item mask, the bone is captured before super so the untouched values
            // stay available.
            BoneValues incoming = BoneValues.capture(bone);
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            // A weight at or below 0 drops the layer completely and a weight of 1 or more keeps it
            // fully. Only values strictly between 0 and 1 are blended.
            float weight = playerAnimationLayerWeight(this.player);
            if (weight <= 0.0F) {
                incoming.restore(transformed);
            } else if (weight < 1.0F) {
                // Blends from the captured incoming values toward a fresh capture of the animated
                // result and writes the blend into transformed.
                incoming.blendTo(BoneValues.capture(transformed), transformed, weight);
            }
            return transformed;
        }
    }

    /**
     * Either hand can trigger a mask, and a full-body match in one hand outranks a head-and-hands
     * match in the other. For example, a main hand that disables head and hands with an off hand
     * that disables full body gives FULL.
     */
    private static AnimationMask heldItemMask(class_742 player) {
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();
        if (RalteTixClientConfig.disablesFullBody(main) || RalteTixClientConfig.disablesFullBody(off)) {
            return AnimationMask.FULL;
        }
        return RalteTixClientConfig.disablesHeadAndHands(main) || RalteTixClientConfig.disablesHeadAndHands(off)
                ? AnimationMask.HEAD_AND_HANDS
                : AnimationMask.NONE;
    }

    /**
     * Ordered by how much animation is suppressed. FULL also makes
     * PhaseAwarePlayerAnimationController report itself inactive.
     */
    @Environment(EnvType.CLIENT)
    private enum AnimationMask {
        NONE,
        HEAD_AND_HANDS,
        FULL
    }
}
