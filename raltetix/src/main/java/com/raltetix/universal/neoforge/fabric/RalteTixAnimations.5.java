/*
 * Drives client-side player animation overlays and procedural body motion from per-player
 * MovementState records kept in MOVEMENT under each entity id. The tick methods read held items,
 * sprinting, item use and rowing, then switch named controller layers of the player animation
 * library between an action animation and NEUTRAL with eased fades, touching a controller only
 * when the wanted animation changes. Spring updates for motion inertia, stretch and leash pull
 * first copy each value into a previous field, so the render-time apply methods can interpolate
 * previous and current by partialTick. Those apply methods then transform the PoseStack or add to
 * model part rotations, and return early when no state exists for the player.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.easing.EasingType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.phys.Vec3;

public final class RalteTixAnimations {
    /**
     * Every fade built in this class uses this easing, so only the fade lengths differ between
     * overlays.
     */
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;

    /**
     * Each controller id names a layer looked up per player; when the lookup does not return a
     * PlayerAnimationController, the tick methods leave that overlay alone.
     */
    private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "movement");
    private static final Identifier ELYTRA_LANDING_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
        "elytra_landing");
    private static final Identifier CROSSBOW_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
        "crossbow_hold_overlay");
    private static final Identifier TORCH_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
        "torch_hold_overlay");
    private static final Identifier TORCH_RUN_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
        "torch_run_overlay");

    /**
     * Most overlay exits fade into NEUTRAL rather than stopping, so the leaving pose blends out
     * instead of snapping.
     */
    private static Identifier NEUTRAL = id("neutral");
    private static Identifier CROSSBOW_HOLD = id("crossbow_hold");
    private static Identifier CROSSBOW_SHOOT = id("crossbow_shoot");
    private static Identifier SPRINT_TORCH = id("torch");
    private static Identifier SPRINT_TORCH_LEFT = id("torch_left");
    private static Identifier TORCH_HOLD = id("torch_hold");
    private static Identifier ELYTRA_LANDING = id("landing");

    /**
     * Keyed by Entity.getId(); the apply methods do nothing for a player with no entry.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * The handler passed to the superclass returns null for every call, so what this controller
     * plays comes from the explicit replace calls in this class.
     */
    private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
        private PhaseAwarePlayerAnimationController(AbstractClientPlayer player) {
            super(player, (ignored, data, setter) -> null);
        }

        /**
         * Resets the tick count and moves the playback start to the given animation tick; a
         * negative phase is clamped so playback starts at the beginning, for example -3 becomes 0.
         */
        private void startAt(float animationTick) {
            this.tick = 0;
            this.startAnimFrom = Math.max(0.0F, animationTick);
        }
    }

    /**
     * Shared by the crossbow and torch overlays, so both agree on when the sprint overlay replaces
     * the hold pose.
     */
    static boolean useItemRunOverlay(Identifier movement, boolean sprinting, boolean usingItem) {
        return isRunAnimation(movement) && sprinting && !usingItem;
    }

    /**
     * The phase offset is applied after the replace so it targets the newly set animation; a plain
     * controller starts it from its default position instead.
     */
    private static void replaceItemRunOverlay(PlayerAnimationController controller, Identifier animation, float startTick) {
        controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(12, TRANSITION_EASING), animation);
        if (controller instanceof PhaseAwarePlayerAnimationController phaseAwareController) {
            phaseAwareController.startAt(startTick);
        }
    }

    /**
     * A countdown state machine: a landing retriggers the animation and sets
     * elytraLandingTicksRemaining, then each later tick decrements it. When 4 or fewer ticks
     * remain, a single 4-tick fade to NEUTRAL starts. On the first tick that finds the count at 0,
     * the controller is stopped if that fade ran. With a count of 29, the fade begins after the
     * 25th decrement and the stop comes one tick after the 29th.
     */
    private static void tickElytraLanding(
        AbstractClientPlayer player,
        MovementState state,
        boolean landedThisTick
    ) {
        IAnimation controllerLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ELYTRA_LANDING_CONTROLLER);
        if (!(controllerLayer instanceof PlayerAnimationController controller)) return;

        // Turning the option off mid-landing stops the animation at once and clears the countdown,
        // so re-enabling it never resumes a stale landing.
        if (!RalteTixClientConfig.elytraLandingAnimation()) {
            if (state.elytraLandingTicksRemaining > 0) {
                controller.stop();
            }
            state.elytraLandingTicksRemaining = 0;
            state.elytraLandingFadeStarted = false;
            return;
        }

        if (landedThisTick) {
            controller.unpause();
            // Removes fades still attached from an earlier exit, so the retriggered landing is not
            // blended out by them.
            controller.removeModifierIf(modifier -> (Object) modifier instanceof AbstractFadeModifier);
            controller.triggerAnimation(ELYTRA_LANDING, 0.0F);
            state.elytraLandingTicksRemaining = animationDurationTicks(ELYTRA_LANDING, 29);
            state.elytraLandingFadeStarted = false;
            return;
        }

        if (state.elytraLandingTicksRemaining <= 0) {
            if (state.elytraLandingFadeStarted) {
                controller.stop();
            }
            state.elytraLandingFadeStarted = false;
            return;
        }

        state.elytraLandingTicksRemaining--;
        if (!state.elytraLandingFadeStarted && state.elytraLandingTicksRemaining <= 4) {
            controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(4, TRANSITION_EASING), NEUTRAL);
            state.elytraLandingFadeStarted = true;
        }
    }

    /**
     * Detects a crossbow shot as a hand whose crossbow was charged last tick and is now held
     * uncharged, then decides whether the charged-hold pose should play. The main hand is checked
     * before the off hand for both the shot and the hold.
     */
    private static void tickCrossbowHold(AbstractClientPlayer player, MovementState state) {
        boolean mainCrossbow = AnimationRuleSet.matches("crossbow", player.getMainHandItem());
        boolean offCrossbow = AnimationRuleSet.matches("crossbow", player.getOffhandItem());
        boolean mainCharged = AnimationRuleSet.matches("crossbow_hold", player.getMainHandItem());
        boolean offCharged = AnimationRuleSet.matches("crossbow_hold", player.getOffhandItem());

        // On the first call there is no valid previous charge state, so no shot is inferred from
        // it.
        if (state.crossbowChargeInitialized) {
            // A shot needs the crossbow still in that hand; swapping a charged crossbow away
            // leaves mainCrossbow false and arms no shoot ticks.
            if (state.mainCrossbowCharged && mainCrossbow && !mainCharged) {
                state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
                state.crossbowShootHand = InteractionHand.MAIN_HAND;
            } else if (state.offCrossbowCharged && offCrossbow && !offCharged) {
                state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
                state.crossbowShootHand = InteractionHand.OFF_HAND;
            }
        }
        state.mainCrossbowCharged = mainCharged;
        state.offCrossbowCharged = offCharged;
        state.crossbowChargeInitialized = true;

        InteractionHand hand = null;
        if (mainCharged) hand = InteractionHand.MAIN_HAND;
        else if (offCharged) hand = InteractionHand.OFF_HAND;

        boolean sprintingWithCrossbow = useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem()) && (mainCrossbow || offCrossbow);
        boolean wanted = hand != null && !player.isUsingItem() && !sprintingWithCrossbow && !state.boatRowing;
        state.crossbowHolding = wanted;
        // The last charged hand is kept when neither hand is charged, so crossbowHoldHand still
        // names the hand while the hold fades out.
        if (hand != null) state.crossbowHoldHand = hand;

        IAnimation controllerLayer = PlayerAnimationAccess.getPlayerAnimationLayer(
            player,
            CROSSBOW_HOLD_CONTROLLER
        );

        if (!(controllerLayer instanceof PlayerAnimationController controller)) return;
        // Edge-triggered: the controller is only touched when the wanted state flips, so a fade is
        // not restarted on every tick.
        if (wanted == state.crossbowHoldPlaying) return;

        controller.unpause();
        if (wanted) {
            controller.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(actionFadeInTicks(4), TRANSITION_EASING),
                CROSSBOW_HOLD
            );
        } else {
            controller.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(actionFadeOutTicks(4), TRANSITION_EASING),
                NEUTRAL
            );
        }
        state.crossbowHoldPlaying = wanted;
    }

    /**
     * Drives two torch layers that never both want an animation: the hold needs the sprint overlay
     * off, and the run overlay needs it on. torchHolding reports either one. The run layer is
     * swapped only when its wanted animation id changes. While the same run animation continues,
     * only its speed modifier is refreshed each tick.
     */
    private static void tickTorchOverlay(AbstractClientPlayer player, MovementState state) {
        InteractionHand hand = heldTorchHand(player);
        boolean sprintingWithTorch = useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem()) && hand != null;
        // physicalArm maps the hand to an arm using the player's main-arm setting, so a
        // left-handed player's off-hand torch counts as the right arm and uses SPRINT_TORCH.
        boolean leftArm = hand != null && physicalArm(player, hand) == HumanoidArm.LEFT;
        boolean holdWanted = hand != null && !player.isUsingItem() && !sprintingWithTorch && !state.boatRowing;
        Identifier runWanted = sprintingWithTorch ? (leftArm ? SPRINT_TORCH_LEFT : SPRINT_TORCH) : null;
        state.torchHolding = holdWanted || runWanted != null;
        if (hand != null) state.torchHand = hand;

        IAnimation holdLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_HOLD_CONTROLLER);
        if (holdLayer instanceof PlayerAnimationController holdController && holdWanted != state.torchHoldPlaying) {
            holdController.unpause();
            holdController.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(holdWanted ? actionFadeInTicks(4) : actionFadeOutTicks(4), TRANSITION_EASING),
                holdWanted ? TORCH_HOLD : NEUTRAL
            );
            state.torchHoldPlaying = holdWanted;
        }

        IAnimation runLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_RUN_CONTROLLER);
        if (!(runLayer instanceof PlayerAnimationController runController)) return;
        // Objects.equals also handles null on either side; switching between the left and right
        // torch variants counts as a change.
        if (!Objects.equals(runWanted, state.torchRunAnimation)) {
            runController.unpause();
            // Drops the old speed modifier before a new one is added, so speeds do not stack on
            // the controller.
            runController.removeModifierIf(m -> m instanceof SpeedModifier);
            state.torchRunSpeed = null;
            if (runWanted == null) {
                replaceItemRunOverlay(runController, NEUTRAL, 0.0F);
            } else {
                // Start the run overlay in step with the current movement animation phase.
                float startTick = 0.0F;
                IAnimation movementLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
                if (movementLayer instanceof PlayerAnimationController movementController) {
                    float phase = normalizedMovementPhase(movementController, true);
                    Animation target = PlayerAnimResources.getAnimation(runWanted);
                    // A negative phase or an unknown animation keeps the start at 0; for example a
                    // phase of 0.25 on an animation of length 20 starts at tick 5.
                    if (phase >= 0.0F && target != null) startTick = phase * target.length();
                }
                replaceItemRunOverlay(runController, runWanted, startTick);
                state.torchRunSpeed = new SpeedModifier(state.playbackSpeed);
                runController.addModifierLast(state.torchRunSpeed);
            }
            state.torchRunAnimation = runWanted;
        } else if (runWanted != null && state.torchRunSpeed != null) {
            state.torchRunSpeed.speed = state.playbackSpeed;
        }
    }

    private static HumanoidArm physicalArm(AbstractClientPlayer player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }

    /**
     * Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends; progress is not clamped.
     */
    private static float sineEase(float progress) {
        return 0.5F - 0.5F * (float) Math.cos(Math.PI * progress);
    }

    /**
     * Clamps progress, so t runs from -1 to 0; progress 0 gives 0, progress 1 gives 1, and
     * progress 0.8 gives about 1.035, overshooting before it settles.
     */
    private static float backEaseOut(float progress) {
        float t = Mth.clamp(progress, 0.0F, 1.0F) - 1.0F;
        float overshoot = 1.35F;
        return 1.0F + (overshoot + 1.0F) * t * t * t + overshoot * t * t;
    }

    /**
     * Moves a smoothing fraction of the gap, capped at maximumStep; current 0, target 10,
     * smoothing 0.5, cap 2 gives a step of 5 clamped to 2.
     */
    private static float approachLimited(float current, float target, float smoothing, float maximumStep) {
        return current + Mth.clamp((target - current) * smoothing, -maximumStep, maximumStep);
    }

    private static float approachAngleLimited(float current, float target, float smoothing, float maximumStep) {
        // Wrapping the delta makes the turn go the short way: current 170 and target -170 give a
        // delta of 20 rather than -340.
        float delta = Mth.wrapDegrees(target - current);
        return Mth.wrapDegrees(current + Mth.clamp(delta * smoothing, -maximumStep, maximumStep));
    }

    /**
     * Projects this tick's acceleration onto the body's forward and right axes and drives springs
     * with the opposite sign, so the body leans against changes in speed. A sudden input stop also
     * adds the motion from before the stop, with a larger clamp, for a stronger lurch.
     */
    private static void updateMotionInertia(
        AbstractClientPlayer player,
        MovementState state,
        double motionX,
        double motionY,
        double motionZ,
        double accelerationX,
        double accelerationY,
        double accelerationZ,
        boolean suddenInputStop
    ) {
        // Copied first so the render methods can interpolate between last tick and this one.
        state.previousInertiaForward = state.inertiaForward;
        state.previousInertiaSide = state.inertiaSide;
        state.previousInertiaVertical = state.inertiaVertical;
        state.previousStretch = state.stretch;

        double yaw = Math.toRadians(player.yBodyRot);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        // With yBodyRot 0 the forward axis is +Z and the right axis is +X, so accelerationZ 0.05
        // gives forwardImpulse -(0.05)*16 = -0.8.
        float forwardImpulse = (float) -(accelerationX * forwardX + accelerationZ * forwardZ) * 16.0F;
        float sideImpulse = (float) -(accelerationX * rightX + accelerationZ * rightZ) * 16.0F;
        if (suddenInputStop) {
            double previousMotionX = motionX - accelerationX;
            double previousMotionZ = motionZ - accelerationZ;
            // Previous motion is rebuilt as motion minus acceleration; with motionZ 0.02 and
            // accelerationZ -0.26 that is 0.28, adding 2.24 to 4.16 for 6.4, which is clamped to
            // 3.
            float releaseForwardImpulse = (float) (previousMotionX * forwardX + previousMotionZ * forwardZ) * 8.0F;
            float releaseSideImpulse = (float) (previousMotionX * rightX + previousMotionZ * rightZ) * 8.0F;
            forwardImpulse += releaseForwardImpulse;
            sideImpulse += releaseSideImpulse;
        }
        float horizontalImpulseLimit = suddenInputStop ? 3.0F : 2.1F;
        forwardImpulse = Mth.clamp(forwardImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
        sideImpulse = Mth.clamp(sideImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
        float verticalImpulse = Mth.clamp((float) -accelerationY * 9.0F, -1.6F, 1.6F);

        state.inertiaForwardVelocity = MovementInertia.springVelocity(state.inertiaForward, state.inertiaForwardVelocity, forwardImpulse, 0.24F, 0.72F, 0.65F);
        state.inertiaSideVelocity = MovementInertia.springVelocity(state.inertiaSide, state.inertiaSideVelocity, sideImpulse, 0.24F, 0.72F, 0.65F);
        state.inertiaVerticalVelocity = MovementInertia.springVelocity(state.inertiaVertical, state.inertiaVerticalVelocity, verticalImpulse, 0.24F, 0.72F, 0.45F);
        state.inertiaForward = Mth.clamp(state.inertiaForward + state.inertiaForwardVelocity, -2.4F, 2.4F);
        state.inertiaSide = Mth.clamp(state.inertiaSide + state.inertiaSideVelocity, -2.4F, 2.4F);
        state.inertiaVertical = Mth.clamp(state.inertiaVertical + state.inertiaVerticalVelocity, -1.6F, 1.6F);

        // Limb inertia trails the body inertia of the previous tick.
        state.previousLimbInertiaForward = state.limbInertiaForward;
        // Each limb value eases 34% toward the body inertia saved before this tick's spring step,
        // so limbs lag behind the torso.
        state.previousLimbInertiaSide = state.limbInertiaSide;
        state.previousLimbInertiaVertical = state.limbInertiaVertical;
        state.limbInertiaForward += (state.previousInertiaForward - state.limbInertiaForward) * 0.34F;
        state.limbInertiaSide += (state.previousInertiaSide - state.limbInertiaSide) * 0.34F;
        state.limbInertiaVertical += (state.previousInertiaVertical - state.limbInertiaVertical) * 0.34F;

        float speed = (float) Math.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);
        // The target is 0 up to speed 0.22 and reaches 1 at 1.17; speed 0.695 gives 0.5.
        float targetStretch = Mth.clamp((speed - 0.22F) / 0.95F, 0.0F, 1.0F);
        state.stretchVelocity = springVelocity(state.stretch, state.stretchVelocity, targetStretch);
        // The clamp lets the spring overshoot slightly past 0 and 1.
        state.stretch = Mth.clamp(state.stretch + state.stretchVelocity, -0.08F, 1.08F);
    }

    private static float springVelocity(float value, float velocity, float target) {
        // Adds 24% of the gap to the velocity, then damps it by 0.68; from value 0 and velocity 0
        // toward target 0.5 this gives 0.0816.
        return (velocity + (target - value) * 0.24F) * 0.68F;
    }

    /**
     * Among rendered entities leashed to this player, picks the one with the highest tension,
     * which is 0 up to 3.5 blocks horizontally and 1 at 8. Tension must be strictly above 0, so
     * nearby entities never pull. On a tie, the first entity found is kept.
     */
    private static void updateLeashPull(AbstractClientPlayer player, MovementState state) {
        state.previousLeashForward = state.leashForward;
        state.previousLeashSide = state.leashSide;
        float targetForward = 0.0F;
        float targetSide = 0.0F;
        Vec3 strongest = null;
        double strongestTension = 0.0;
        ClientLevel level = (ClientLevel)player.level();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Leashable leashable && leashable.getLeashHolder() == player) {
                Vec3 delta = entity.position().subtract(player.position());
                double distance = delta.horizontalDistance();
                double tension = Mth.clamp((distance - 3.5) / 4.5, 0.0, 1.0);
                if (tension > strongestTension && distance > 0.0001) {
                    strongestTension = tension;
                    // Dividing by horizontal distance gives a unit horizontal direction in x and
                    // z, which are the only components used below.
                    strongest = delta.scale(1.0 / distance);
                }
            }
        }
        if (strongest != null) {
            double yaw = Math.toRadians(player.yBodyRot);
            double forwardX = -Math.sin(yaw);
            double forwardZ = Math.cos(yaw);
            double rightX = Math.cos(yaw);
            double rightZ = Math.sin(yaw);
            targetForward = (float)((strongest.x * forwardX + strongest.z * forwardZ) * strongestTension);
            targetSide = (float)((strongest.x * rightX + strongest.z * rightZ) * strongestTension);
        }
        // With no leash the targets stay 0, so the springs ease the pull back to rest instead of
        // cutting it off.
        state.leashForwardVelocity = (state.leashForwardVelocity + (targetForward - state.leashForward) * 0.2F) * 0.7F;
        state.leashSideVelocity = (state.leashSideVelocity + (targetSide - state.leashSide) * 0.2F) * 0.7F;
        state.leashForward = Mth.clamp(state.leashForward + state.leashForwardVelocity, -1.0F, 1.0F);
        state.leashSide = Mth.clamp(state.leashSide + state.leashSideVelocity, -1.0F, 1.0F);
    }

    /**
     * Adds to the current part rotations rather than setting them, so the pull layers over the
     * pose the parts already hold; the right arm and leg lean more than the left.
     */
    public static void applyLeashPull(AbstractClientPlayer player, PoseStack poses, ModelPart body, ModelPart leftArm, ModelPart rightArm, ModelPart leftLeg, ModelPart rightLeg, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) return;
        float forward = Mth.lerp(partialTick, state.previousLeashForward, state.leashForward);
        float side = Mth.lerp(partialTick, state.previousLeashSide, state.leashSide);
        float amount = (float)Math.hypot(forward, side);
        // Below this magnitude the pull is skipped, so a settled spring changes nothing.
        if (amount < 0.002F) return;
        // A full forward pull of 1 shifts the pose 0.018 along Z and pitches it by -3.5 degrees.
        poses.translate(-side * 0.025F, 0.0F, forward * 0.018F);
        poses.mulPose(Axis.XP.rotationDegrees(-forward * 3.5F));
        poses.mulPose(Axis.ZP.rotationDegrees(side * 4.0F));
        body.xRot -= (float)Math.toRadians(forward * 2.0F);
        body.zRot += (float)Math.toRadians(side * 2.4F);
        leftArm.xRot += (float)Math.toRadians(forward * 3.0F);
        rightArm.xRot += (float)Math.toRadians(forward * 4.0F);
        leftArm.zRot -= (float)Math.toRadians(side * 3.2F);
        rightArm.zRot -= (float)Math.toRadians(side * 4.1F);
        leftLeg.xRot += (float)Math.toRadians(forward * 1.8F);
        rightLeg.xRot += (float)Math.toRadians(forward * 2.5F);
        leftLeg.zRot -= (float)Math.toRadians(side * 1.5F);
        rightLeg.zRot -= (float)Math.toRadians(side * 2.1F);
    }

    public static void applyMotionStretch(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) return;
        // An active teleport squash replaces the stretch, even when stretch is turned off.
        if (state.teleportTicks > 0) {
            EntityTeleportAnimation.applySquash(poses, state.teleportTicks, partialTick);
            return;
        }
        if (!RalteTixClientConfig.motionStretch()) return;
        // Negative spring overshoot is clamped to 0, so the stretch never squashes the model.
        float stretch = Math.max(0.0F, Mth.lerp(partialTick, state.previousStretch, state.stretch))
            * RalteTixClientConfig.motionStretchStrength();
        if (stretch < 0.002F) return;
        // At stretch 1 the model is scaled to 0.915 wide and 1.16 tall.
        float thin = 1.0F - stretch * 0.085F;
        float tall = 1.0F + stretch * 0.16F;
        poses.scale(thin, tall, thin);
    }

    /**
     * Returns when both inertia options are off; otherwise the interpolated run weight scales all
     * three inertia axes.
     */
    public static void applyMotionInertiaRoot(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null
            || (!RalteTixClientConfig.runInertia() && !RalteTixClientConfig.walkInertia())) {
            return;
        }
        float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
        if (runWeight < 0.002F) return;
        float forward = Mth.lerp(partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
        float side = Mth.lerp(partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
        float vertical = Mth.lerp(partialTick, state.previousInertiaVertical, state.inertiaVertical) * runWeight;
        // With forward 1 and weight 1 the pose moves 0.052 along Z and pitches by -8.5 degrees.
        poses.translate(-side * 0.038F, vertical * 0.016F, forward * 0.052F);
        poses.mulPose(Axis.XP.rotationDegrees(-forward * 8.5F));
        poses.mulPose(Axis.ZP.rotationDegrees(side * 7.0F));
    }
}
