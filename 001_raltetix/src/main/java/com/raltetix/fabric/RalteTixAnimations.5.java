package com.raltetix.fabric;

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

/**
 * Per-player movement animation logic. State lives in MOVEMENT, keyed by entity id; tick helpers
 * advance it, and the apply methods read it while rendering.
 */
public final class RalteTixAnimations {
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;

    private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "movement");
    private static final Identifier ELYTRA_LANDING_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "elytra_landing");
    private static final Identifier CROSSBOW_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "crossbow_hold_overlay");
    private static final Identifier TORCH_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "torch_hold_overlay");
    private static final Identifier TORCH_RUN_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "torch_run_overlay");

    private static Identifier NEUTRAL = id("neutral");
    private static Identifier CROSSBOW_HOLD = id("crossbow_hold");
    private static Identifier CROSSBOW_SHOOT = id("crossbow_shoot");
    private static Identifier SPRINT_TORCH = id("torch");
    private static Identifier SPRINT_TORCH_LEFT = id("torch_left");
    private static Identifier TORCH_HOLD = id("torch_hold");
    private static Identifier ELYTRA_LANDING = id("landing");
    /**
     * Keyed by player.getId(). The render-time apply methods do nothing for a player with no
     * entry.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Controller that can begin playback partway through an animation; its bone lambda always
     * returns null.
     */
    private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
        private PhaseAwarePlayerAnimationController(AbstractClientPlayer player) {
            super(player, (playerForBone, data, setter) -> null);
        }

        /**
         * Restarts the tick count and plays from animationTick; negative values clamp to frame 0.
         */
        private void startAt(float animationTick) {
            this.tick = 0;
            this.startAnimFrom = Math.max(0.0F, animationTick);
        }

    }

    /**
     * The landing plays for a counted number of ticks. With 4 ticks left it fades to NEUTRAL over
     * 4 ticks, and the controller is stopped on the first tick after the counter reaches zero.
     */
    private static void tickElytraLanding(AbstractClientPlayer player, MovementState state, boolean landedThisTick) {
        var layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ELYTRA_LANDING_CONTROLLER);
        if (!(layer instanceof PlayerAnimationController controller)) return;

        if (!RalteTixClientConfig.elytraLandingAnimation()) {
            // Only stop a landing that is still running; otherwise just clear the state.
            if (state.elytraLandingTicksRemaining > 0) controller.stop();
            state.elytraLandingTicksRemaining = 0;
            state.elytraLandingFadeStarted = false;
            return;
        }

        if (landedThisTick) {
            controller.unpause();
            // Drop any fade still pending from an earlier landing so a new one starts at full
            // weight.
            controller.removeModifierIf(m -> m instanceof AbstractFadeModifier);
            controller.triggerAnimation(ELYTRA_LANDING, 0.0F);
            state.elytraLandingTicksRemaining = animationDurationTicks(ELYTRA_LANDING, 29);
            state.elytraLandingFadeStarted = false;
            return;
        }

        if (state.elytraLandingTicksRemaining <= 0) {
            if (state.elytraLandingFadeStarted) controller.stop();
            state.elytraLandingFadeStarted = false;
            return;
        }

        state.elytraLandingTicksRemaining--;

        // The 4-tick threshold matches the 4-tick fade, so the fade ends as the counter runs out.
        if (!state.elytraLandingFadeStarted && state.elytraLandingTicksRemaining <= 4) {
            controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(4, TRANSITION_EASING), NEUTRAL);
            state.elytraLandingFadeStarted = true;
        }
    }

    private static void tickCrossbowHold(AbstractClientPlayer player, MovementState state) {
        boolean mainCrossbow = AnimationRuleSet.matches("crossbow", player.getMainHandItem());
        boolean offCrossbow = AnimationRuleSet.matches("crossbow", player.getOffhandItem());
        boolean mainCharged = AnimationRuleSet.matches("crossbow_hold", player.getMainHandItem());
        boolean offCharged = AnimationRuleSet.matches("crossbow_hold", player.getOffhandItem());
        // A crossbow that was charged last tick and no longer is has just been fired.
        if (state.crossbowChargeInitialized) {
            // Main hand is checked first; if both crossbows fire on the same tick, only the main
            // hand is recorded.
            if (state.mainCrossbowCharged && mainCrossbow && !mainCharged) {
                state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
                state.crossbowShootHand = InteractionHand.MAIN_HAND;
            } else if (state.offCrossbowCharged && offCrossbow && !offCharged) {
                state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
                state.crossbowShootHand = InteractionHand.OFF_HAND;
            }
        }
        // Stored after the comparison so the next tick compares against this one.
        state.mainCrossbowCharged = mainCharged;
        state.offCrossbowCharged = offCharged;
        // The first call only records a baseline, so an uncharged crossbow seen on the first tick
        // is not taken as a shot.
        state.crossbowChargeInitialized = true;

        InteractionHand hand = null;
        // Main hand wins when both crossbows are charged.
        if (mainCharged) {
            hand = InteractionHand.MAIN_HAND;
        } else if (offCharged) {
            hand = InteractionHand.OFF_HAND;
        }
        boolean sprintingWithCrossbow = useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem())
            && (mainCrossbow || offCrossbow);
        boolean wanted = hand != null && !player.isUsingItem() && !sprintingWithCrossbow && !state.boatRowing;
        state.crossbowHolding = wanted;
        // Keep the last charged hand when none is charged, so the fade-out still knows which arm
        // it belonged to.
        if (hand != null) {
            state.crossbowHoldHand = hand;
        }

        var layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CROSSBOW_HOLD_CONTROLLER);
        // Acts only on a change. If the layer is missing, crossbowHoldPlaying stays as it was and
        // the switch is retried next tick.
        if (!(layer instanceof PlayerAnimationController controller) || wanted == state.crossbowHoldPlaying) return;
        controller.unpause();
        if (wanted) {
            controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(actionFadeInTicks(4), TRANSITION_EASING), CROSSBOW_HOLD);
        } else {
            controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(actionFadeOutTicks(4), TRANSITION_EASING), NEUTRAL);
        }
        state.crossbowHoldPlaying = wanted;
    }

    private static void tickTorchOverlay(AbstractClientPlayer player, MovementState state) {
        InteractionHand hand = heldTorchHand(player);
        // Hold and run are exclusive: hold needs !sprintingWithTorch and run needs it.
        // torchHolding covers either.
        boolean sprintingWithTorch = useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem()) && hand != null;
        // The physical arm depends on the player's main-arm setting, so an off-hand torch may be
        // on either side.
        boolean leftArm = hand != null && physicalArm(player, hand) == HumanoidArm.LEFT;
        boolean holdWanted = hand != null && !player.isUsingItem() && !sprintingWithTorch && !state.boatRowing;
        Identifier runWanted = sprintingWithTorch ? (leftArm ? SPRINT_TORCH_LEFT : SPRINT_TORCH) : null;
        state.torchHolding = holdWanted || runWanted != null;
        if (hand != null) {
            state.torchHand = hand;
        }

        var holdLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_HOLD_CONTROLLER);
        if (holdLayer instanceof PlayerAnimationController holdController && holdWanted != state.torchHoldPlaying) {
            holdController.unpause();
            holdController.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(holdWanted ? actionFadeInTicks(4) : actionFadeOutTicks(4), TRANSITION_EASING),
                holdWanted ? TORCH_HOLD : NEUTRAL
            );
            state.torchHoldPlaying = holdWanted;
        }

        var runLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_RUN_CONTROLLER);
        if (!(runLayer instanceof PlayerAnimationController runController)) return;
        // Restart only when the wanted run animation changes. The old SpeedModifier is removed
        // first so modifiers never stack.
        if (!Objects.equals(runWanted, state.torchRunAnimation)) {
            runController.unpause();
            runController.removeModifierIf(m -> m instanceof SpeedModifier);
            state.torchRunSpeed = null;
            if (runWanted == null) {
                replaceItemRunOverlay(runController, NEUTRAL, 0.0F);
            } else {
                // Start the run overlay in step with the current movement animation.
                float startTick = 0.0F;
                var movementLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
                if (movementLayer instanceof PlayerAnimationController movementController) {
                    // A negative phase means no usable phase, and the overlay then starts at tick
                    // 0. Example: phase 0.25 on a 20-tick torch animation starts at tick 5.
                    float phase = normalizedMovementPhase(movementController, true);
                    Animation torchAnimation = PlayerAnimResources.getAnimation(runWanted);
                    if (phase >= 0.0F && torchAnimation != null) {
                        startTick = phase * torchAnimation.length();
                    }
                }
                replaceItemRunOverlay(runController, runWanted, startTick);
                // This modifier reference is kept so later ticks can retune its speed without
                // adding another.
                state.torchRunSpeed = new SpeedModifier(state.playbackSpeed);
                runController.addModifierLast(state.torchRunSpeed);
            }
            state.torchRunAnimation = runWanted;
        } else if (runWanted != null && state.torchRunSpeed != null) {
            // Same animation as last tick: only follow the current playback speed.
            state.torchRunSpeed.speed = state.playbackSpeed;
        }
    }

    static boolean useItemRunOverlay(Identifier movement, boolean sprinting, boolean usingItem) {
        return isRunAnimation(movement) && sprinting && !usingItem;
    }

    /**
     * Always a 12-tick fade. Only PhaseAwarePlayerAnimationController honours startTick, and
     * startAt runs after the replace so the chosen start is what remains.
     */
    private static void replaceItemRunOverlay(PlayerAnimationController controller, Identifier animation, float startTick) {
        controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(12, TRANSITION_EASING), animation);
        if (controller instanceof PhaseAwarePlayerAnimationController phaseController) {
            phaseController.startAt(startTick);
        }
    }

    private static HumanoidArm physicalArm(AbstractClientPlayer player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }

    /**
     * Maps 0, 0.5 and 1 to 0, 0.5 and 1, easing in and out.
     */
    private static float sineEase(float progress) {
        return 0.5F - 0.5F * (float) Math.cos(Math.PI * progress);
    }

    /**
     * Input is clamped to [0, 1]. It returns 0 at 0 and 1 at 1, but overshoots in between.
     * Example: progress 0.8 gives about 1.035.
     */
    private static float backEaseOut(float progress) {
        float t = Mth.clamp(progress, 0.0F, 1.0F) - 1.0F;
        float overshoot = 1.35F;
        return 1.0F + (overshoot + 1.0F) * t * t * t + overshoot * t * t;
    }

    /**
     * Moves a fraction of the gap, capped per call. Example: current 0, target 10, smoothing 0.5,
     * max 2 gives 2.
     */
    private static float approachLimited(float current, float target, float smoothing, float maximumStep) {
        return current + Mth.clamp((target - current) * smoothing, -maximumStep, maximumStep);
    }

    /**
     * Works on the wrapped difference, so it turns the short way. From 170 toward -170 the delta
     * is 20, not -340.
     */
    private static float approachAngleLimited(float current, float target, float smoothing, float maximumStep) {
        float delta = Mth.wrapDegrees(target - current);
        return Mth.wrapDegrees(current + Mth.clamp(delta * smoothing, -maximumStep, maximumStep));
    }

    private static void updateMotionInertia(AbstractClientPlayer player, MovementState state, double motionX,
            double motionY, double motionZ, double accelerationX, double accelerationY, double accelerationZ,
            boolean suddenInputStop) {
        // Previous values are saved first; the render methods interpolate between previous and
        // current with partialTick.
        state.previousInertiaForward = state.inertiaForward;
        state.previousInertiaSide = state.inertiaSide;
        state.previousInertiaVertical = state.inertiaVertical;
        state.previousStretch = state.stretch;

        // Project the acceleration onto the body's forward and right axes.
        double yaw = Math.toRadians(player.yBodyRot);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        // The impulse opposes acceleration, so the body lags behind speed changes. Example: 0.1
        // forward acceleration gives -1.6, inside the ±2.1 limit.
        float forwardImpulse = (float) -(accelerationX * forwardX + accelerationZ * forwardZ) * 16.0F;
        float sideImpulse = (float) -(accelerationX * rightX + accelerationZ * rightZ) * 16.0F;
        // On a sudden stop, last tick's velocity (motion minus acceleration) is added at ×8 and
        // the limit rises to 3.0, giving a stronger lurch.
        if (suddenInputStop) {
            double previousMotionX = motionX - accelerationX;
            double previousMotionZ = motionZ - accelerationZ;
            forwardImpulse += (float) (previousMotionX * forwardX + previousMotionZ * forwardZ) * 8.0F;
            sideImpulse += (float) (previousMotionX * rightX + previousMotionZ * rightZ) * 8.0F;
        }
        float horizontalImpulseLimit = suddenInputStop ? 3.0F : 2.1F;
        forwardImpulse = Mth.clamp(forwardImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
        sideImpulse = Mth.clamp(sideImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
        float verticalImpulse = Mth.clamp((float) -accelerationY * 9.0F, -1.6F, 1.6F);

        state.inertiaForwardVelocity = MovementInertia.springVelocity(state.inertiaForward,
            state.inertiaForwardVelocity, forwardImpulse, 0.24F, 0.72F, 0.65F);
        state.inertiaSideVelocity = MovementInertia.springVelocity(state.inertiaSide, state.inertiaSideVelocity,
            sideImpulse, 0.24F, 0.72F, 0.65F);
        state.inertiaVerticalVelocity = MovementInertia.springVelocity(state.inertiaVertical,
            state.inertiaVerticalVelocity, verticalImpulse, 0.24F, 0.72F, 0.45F);
        // Hard bounds keep the spring from drifting however large the impulses get.
        state.inertiaForward = Mth.clamp(state.inertiaForward + state.inertiaForwardVelocity, -2.4F, 2.4F);
        state.inertiaSide = Mth.clamp(state.inertiaSide + state.inertiaSideVelocity, -2.4F, 2.4F);
        state.inertiaVertical = Mth.clamp(state.inertiaVertical + state.inertiaVerticalVelocity, -1.6F, 1.6F);

        // Limbs trail the body inertia by one tick.
        state.previousLimbInertiaForward = state.limbInertiaForward;
        state.previousLimbInertiaSide = state.limbInertiaSide;
        state.previousLimbInertiaVertical = state.limbInertiaVertical;
        // Limbs chase the body's value from the previous tick at 34% per tick, so they trail the
        // body.
        state.limbInertiaForward += (state.previousInertiaForward - state.limbInertiaForward) * 0.34F;
        state.limbInertiaSide += (state.previousInertiaSide - state.limbInertiaSide) * 0.34F;
        state.limbInertiaVertical += (state.previousInertiaVertical - state.limbInertiaVertical) * 0.34F;

        float speed = (float) Math.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);
        // Zero below 0.22 blocks per tick, full at 1.17. Example: speed 0.695 gives 0.5.
        float targetStretch = Mth.clamp((speed - 0.22F) / 0.95F, 0.0F, 1.0F);
        state.stretchVelocity = springVelocity(state.stretch, state.stretchVelocity, targetStretch);
        // Slightly wider bounds let the spring overshoot. Render clamps negatives to zero.
        state.stretch = Mth.clamp(state.stretch + state.stretchVelocity, -0.08F, 1.08F);
    }

    /**
     * Spring step with stiffness 0.24 and damping 0.68 per tick.
     */
    private static float springVelocity(float value, float velocity, float target) {
        return (velocity + (target - value) * 0.24F) * 0.68F;
    }

    private static void updateLeashPull(AbstractClientPlayer player, MovementState state) {
        state.previousLeashForward = state.leashForward;
        state.previousLeashSide = state.leashSide;
        float targetForward = 0.0F;
        float targetSide = 0.0F;

        // Find the leashed entity pulling hardest on the player.
        Vec3 strongest = null;
        double strongestTension = 0.0;
        // Assumes the player is in a client level.
        ClientLevel level = (ClientLevel) player.level();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Leashable leashable && leashable.getLeashHolder() == player) {
                Vec3 delta = entity.position().subtract(player.position());
                double distance = delta.horizontalDistance();
                // No pull within 3.5 blocks; full pull at 8 blocks or more.
                double tension = Mth.clamp((distance - 3.5) / 4.5, 0.0, 1.0);
                // The distance floor avoids dividing by a near-zero length in the scale below.
                if (tension > strongestTension && distance > 0.0001) {
                    strongestTension = tension;
                    // Scaled by horizontal distance only; later steps read just x and z.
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
            targetForward = (float) ((strongest.x * forwardX + strongest.z * forwardZ) * strongestTension);
            targetSide = (float) ((strongest.x * rightX + strongest.z * rightZ) * strongestTension);
        }
        // Same spring form as the inertia, with stiffness 0.2 and damping 0.7; it eases back to
        // zero when nothing pulls.
        state.leashForwardVelocity = (state.leashForwardVelocity + (targetForward - state.leashForward) * 0.2F) * 0.7F;
        state.leashSideVelocity = (state.leashSideVelocity + (targetSide - state.leashSide) * 0.2F) * 0.7F;
        state.leashForward = Mth.clamp(state.leashForward + state.leashForwardVelocity, -1.0F, 1.0F);
        state.leashSide = Mth.clamp(state.leashSide + state.leashSideVelocity, -1.0F, 1.0F);
    }

    /**
     * Adds to the model part angles already set. Right-side parts get larger factors, so the pose
     * is deliberately uneven.
     */
    public static void applyLeashPull(AbstractClientPlayer player, PoseStack poses, ModelPart body, ModelPart leftArm,
            ModelPart rightArm, ModelPart leftLeg, ModelPart rightLeg, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) return;
        float forward = Mth.lerp(partialTick, state.previousLeashForward, state.leashForward);
        float side = Mth.lerp(partialTick, state.previousLeashSide, state.leashSide);
        float amount = (float) Math.hypot(forward, side);
        // Below this the offset would not be visible.
        if (amount < 0.002F) return;

        poses.translate(-side * 0.025F, 0.0F, forward * 0.018F);
        poses.mulPose(Axis.XP.rotationDegrees(-forward * 3.5F));
        poses.mulPose(Axis.ZP.rotationDegrees(side * 4.0F));
        body.xRot -= (float) Math.toRadians(forward * 2.0F);
        body.zRot += (float) Math.toRadians(side * 2.4F);
        leftArm.xRot += (float) Math.toRadians(forward * 3.0F);
        rightArm.xRot += (float) Math.toRadians(forward * 4.0F);
        leftArm.zRot -= (float) Math.toRadians(side * 3.2F);
        rightArm.zRot -= (float) Math.toRadians(side * 4.1F);
        leftLeg.xRot += (float) Math.toRadians(forward * 1.8F);
        rightLeg.xRot += (float) Math.toRadians(forward * 2.5F);
        leftLeg.zRot -= (float) Math.toRadians(side * 1.5F);
        rightLeg.zRot -= (float) Math.toRadians(side * 2.1F);
    }

    public static void applyMotionStretch(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null) return;
        // While a teleport plays, its squash replaces the stretch entirely.
        if (state.teleportTicks > 0) {
            EntityTeleportAnimation.applySquash(poses, state.teleportTicks, partialTick);
            return;
        }
        if (!RalteTixClientConfig.motionStretch()) return;
        float stretch = Math.max(0.0F, Mth.lerp(partialTick, state.previousStretch, state.stretch))
            * RalteTixClientConfig.motionStretchStrength();
        if (stretch < 0.002F) return;
        // Example: stretch 1 scales width to 0.915 and height to 1.16.
        float thin = 1.0F - stretch * 0.085F;
        float tall = 1.0F + stretch * 0.16F;
        poses.scale(thin, tall, thin);
    }

    public static void applyMotionInertiaRoot(AbstractClientPlayer player, PoseStack poses, float partialTick) {
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null || !(RalteTixClientConfig.runInertia() || RalteTixClientConfig.walkInertia())) return;
        float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
        // runInertiaWeight scales the whole effect; near zero it is skipped.
        if (runWeight < 0.002F) return;
        float forward = Mth.lerp(partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
        float side = Mth.lerp(partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
        float vertical = Mth.lerp(partialTick, state.previousInertiaVertical, state.inertiaVertical) * runWeight;
        poses.translate(-side * 0.038F, vertical * 0.016F, forward * 0.052F);
        poses.mulPose(Axis.XP.rotationDegrees(-forward * 8.5F));
        poses.mulPose(Axis.ZP.rotationDegrees(side * 7.0F));
    }
}
