/*
 * Drives client-side overlay animations for a player: the elytra landing clip, crossbow hold and
 * shot timing, torch hold and torch sprint overlays, and spring-smoothed values for body inertia,
 * run-jump leg spread and leash pull. Each tick method reads the player's items and movement,
 * compares the result with flags kept in a MovementState, and calls an animation controller only
 * when the wanted clip changes, then records what is now playing. Layers are looked up by
 * controller id, and a method skips that layer when it is not a PlayerAnimationController. Spring
 * updates copy the current values into the previous fields first, so rendering can interpolate
 * between them by partial tick.
 */
package com.raltetix.universal.neoforge.fabric;

import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.easing.EasingType;
import java.util.Objects;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.phys.Vec3;

public final class RalteTixAnimations {
    /**
     * One easing curve shared by every fade this class starts, so all transitions blend the same
     * way.
     */
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
    /**
     * Layer ids passed to PlayerAnimationAccess.getPlayerAnimationLayer; the movement layer is
     * only read here, to take its phase when a torch run clip starts.
     */
    private static final ResourceLocation MOVEMENT_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "movement");
    private static final ResourceLocation ELYTRA_LANDING_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "elytra_landing");
    private static final ResourceLocation CROSSBOW_HOLD_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "crossbow_hold_overlay");
    private static final ResourceLocation TORCH_HOLD_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "torch_hold_overlay");
    private static final ResourceLocation TORCH_RUN_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "torch_run_overlay");

    /**
     * Clip ids used by triggerAnimation and replaceAnimationWithFade; NEUTRAL is the clip each
     * overlay fades into once it is no longer wanted.
     */
    private static ResourceLocation NEUTRAL = id("neutral");
    private static ResourceLocation CROSSBOW_HOLD = id("crossbow_hold");
    private static ResourceLocation CROSSBOW_SHOOT = id("crossbow_shoot");
    private static ResourceLocation SPRINT_TORCH = id("torch");
    private static ResourceLocation SPRINT_TORCH_LEFT = id("torch_left");
    private static ResourceLocation TORCH_HOLD = id("torch_hold");
    private static ResourceLocation ELYTRA_LANDING = id("landing");

    /**
     * Controller that can restart a clip from a chosen tick, and that reports itself inactive
     * while the held-item mask is FULL or BetterCombatCompat reports an active animation.
     */
    private static final class PhaseAwarePlayerAnimationController
            extends PlayerAnimationController {
        private final AbstractClientPlayer compatibilityPlayer;

        private PhaseAwarePlayerAnimationController(AbstractClientPlayer player) {
            // The handler lambda returns null for every call; clips in this class start through
            // the explicit trigger and replace calls.
            super(player, (controller, playerId, type) -> null);
            this.compatibilityPlayer = player;
        }

        @Override
        public boolean isActive() {
            // With no player, the base activity check is used unchanged.
            if (compatibilityPlayer == null) {
                return super.isActive();
            }
            // All three conditions must hold, so either the full item mask or a combat animation
            // alone switches this overlay off.
            return heldItemMask(compatibilityPlayer) != AnimationMask.FULL
                    && !BetterCombatCompat.isAnimationActive(compatibilityPlayer)
                    && super.isActive();
        }

        // Restarts playback from the given tick so the overlay stays in phase with the movement layer.
        private void startAt(float animationTick) {
            // Resetting tick and clamping the start offset at zero means a negative phase, such as
            // -0.5, starts the clip at tick 0.
            tick = 0;
            startAnimFrom = Math.max(0.0F, animationTick);
        }
    }

    /**
     * The main hand is tested first, so a crossbow in both hands yields MAIN_HAND; null means
     * neither hand matches.
     */
    private static InteractionHand heldCrossbowHand(AbstractClientPlayer player) {
        if (AnimationRuleSet.matches("crossbow", player.getMainHandItem()))
            return InteractionHand.MAIN_HAND;
        if (AnimationRuleSet.matches("crossbow", player.getOffhandItem())) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * Same priority as the crossbow check: main hand before off hand, null when neither holds a
     * torch.
     */
    private static InteractionHand heldTorchHand(AbstractClientPlayer player) {
        if (AnimationRuleSet.matches("torch", player.getMainHandItem())) return InteractionHand.MAIN_HAND;
        if (AnimationRuleSet.matches("torch", player.getOffhandItem())) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * Tick at which a clip's fade-out should start: the clip length rounded up, minus
     * actionFadeOutTicks(3), never below 1. A 9.2-tick clip gives 10 minus those fade ticks. A
     * missing clip, or a non-finite or non-positive length, returns fallbackTicks.
     */
    private static int animationFadeStartTicks(ResourceLocation animation, int fallbackTicks) {
        Animation clip = PlayerAnimResources.getAnimation(animation);
        return clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0f ? fallbackTicks : Math.max(1,
                (int) Math.ceil(clip.length()) - actionFadeOutTicks(3));
    }

    /**
     * Clip length rounded up to whole ticks and at least 1, so 28.3 gives 29; the same invalid
     * cases as above return fallbackTicks.
     */
    private static int animationDurationTicks(ResourceLocation animation, int fallbackTicks) {
        Animation clip = PlayerAnimResources.getAnimation(animation);
        return clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0f ? fallbackTicks : Math.max(1,
                (int) Math.ceil(clip.length()));
    }

    /**
     * True only on the first grounded tick after a glide: some fall-flying time was counted
     * before, and the player is now on the ground, not gliding and not riding.
     */
    static boolean shouldStartElytraLanding(int previousTicks, boolean fallFlying, boolean onGround,
                                            boolean passenger) {
        return previousTicks > 0 && !fallFlying && onGround && !passenger;
    }

    private static void tickElytraLanding(AbstractClientPlayer player, MovementState state, boolean landedThisTick) {
        IAnimation iAnimation = PlayerAnimationAccess.getPlayerAnimationLayer(player, ELYTRA_LANDING_CONTROLLER);
        if (!(iAnimation instanceof PlayerAnimationController controller)) return;
        // When the config turns landings off, stop is called only if a landing was still counting
        // down, and both fields reset so a later landing starts clean.
        if (!RalteTixClientConfig.elytraLandingAnimation()) {
            if (state.elytraLandingTicksRemaining > 0) {
                controller.stop();
            }
            state.elytraLandingTicksRemaining = 0;
            state.elytraLandingFadeStarted = false;
            return;
        }
        // A new landing unpauses the layer and removes leftover fade modifiers so an old fade
        // cannot blend into the fresh clip, plays it from tick 0, and counts down its duration (29
        // ticks if the clip is unavailable).
        if (landedThisTick) {
            controller.unpause();
            controller.removeModifierIf(modifier -> (Object) modifier instanceof AbstractFadeModifier);
            controller.triggerAnimation(ELYTRA_LANDING, 0f);
            state.elytraLandingTicksRemaining = animationDurationTicks(ELYTRA_LANDING, 29);
            state.elytraLandingFadeStarted = false;
        } else if (state.elytraLandingTicksRemaining <= 0) {
            // Once the countdown is over, stop runs only if the fade had begun; clearing the flag
            // afterwards keeps stop from being called again on later ticks.
            if (state.elytraLandingFadeStarted) {
                controller.stop();
            }
            state.elytraLandingFadeStarted = false;
        } else {
            // With a 29-tick countdown, the 4-tick fade into NEUTRAL begins on the 25th tick after
            // landing, when 4 ticks remain, and the flag keeps it from restarting.
            state.elytraLandingTicksRemaining--;
            if (!state.elytraLandingFadeStarted && state.elytraLandingTicksRemaining <= 4) {
                controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(4, TRANSITION_EASING),
                        NEUTRAL);
                state.elytraLandingFadeStarted = true;
            }
        }
    }

    private static void tickCrossbowHold(AbstractClientPlayer player, MovementState state) {
        boolean mainCrossbow = AnimationRuleSet.matches("crossbow", player.getMainHandItem());
        boolean offCrossbow = AnimationRuleSet.matches("crossbow", player.getOffhandItem());
        boolean mainCharged = AnimationRuleSet.matches("crossbow_hold", player.getMainHandItem());
        boolean offCharged = AnimationRuleSet.matches("crossbow_hold", player.getOffhandItem());
        // A shot is inferred when a hand was charged last tick, still holds a crossbow, and no
        // longer matches crossbow_hold; the main hand is checked first and only one hand is
        // recorded per tick. The first call only stores the charge flags, because there is no
        // earlier tick to compare with.
        if (state.crossbowChargeInitialized) {
            if (state.mainCrossbowCharged && mainCrossbow && !mainCharged) {
                state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
                state.crossbowShootHand = InteractionHand.MAIN_HAND;
            } else if (state.offCrossbowCharged && offCrossbow && !offCharged) {
                state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
                state.crossbowShootHand = InteractionHand.OFF_HAND;
            }
        }
        // Stored after the comparison above, which needs last tick's values.
        state.mainCrossbowCharged = mainCharged;
        state.offCrossbowCharged = offCharged;
        state.crossbowChargeInitialized = true;
        InteractionHand hand = null;
        // A charged main hand takes priority over a charged off hand.
        if (mainCharged) hand = InteractionHand.MAIN_HAND;
        else if (offCharged) hand = InteractionHand.OFF_HAND;
        boolean sprintingWithCrossbow =
                useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem())
                && (mainCrossbow || offCrossbow);
        // The hold pose is wanted only while a crossbow is charged, no item is in use, the
        // crossbow run overlay is not playing and the player is not rowing.
        boolean wanted = hand != null && !player.isUsingItem() && !sprintingWithCrossbow && !state.boatRowing;
        state.crossbowHolding = wanted;
        // When no hand is charged, the last known hand is kept.
        if (hand != null) state.crossbowHoldHand = hand;
        IAnimation iAnimation = PlayerAnimationAccess.getPlayerAnimationLayer(player, CROSSBOW_HOLD_CONTROLLER);
        // The layer is touched only when wanted differs from what is playing, so a fade is not
        // restarted every tick; without a controller, crossbowHoldPlaying is left unchanged.
        if (!(iAnimation instanceof PlayerAnimationController controller)
                || wanted == state.crossbowHoldPlaying) return;
        controller.unpause();
        if (wanted) {
            controller.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(actionFadeInTicks(4), TRANSITION_EASING), CROSSBOW_HOLD);
        } else {
            // Releasing the pose uses a fade-in into NEUTRAL, timed by actionFadeOutTicks(4).
            controller.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(actionFadeOutTicks(4), TRANSITION_EASING), NEUTRAL);
        }
        state.crossbowHoldPlaying = wanted;
    }

    private static void tickTorchOverlay(AbstractClientPlayer player, MovementState state) {
        InteractionHand hand = heldTorchHand(player);
        boolean sprintingWithTorch =
                useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem()) && hand != null;
        // Uses the physical arm, so a left-handed player holding a torch in the main hand gets the
        // left-arm run clip.
        boolean leftArm = hand != null && physicalArm(player, hand) == HumanoidArm.LEFT;
        boolean holdWanted = hand != null && !player.isUsingItem() && !sprintingWithTorch && !state.boatRowing;
        ResourceLocation runWanted = sprintingWithTorch ? (leftArm ? SPRINT_TORCH_LEFT : SPRINT_TORCH) : null;
        // torchHolding is true while either the hold pose or a run clip is wanted.
        state.torchHolding = holdWanted || runWanted != null;
        if (hand != null) state.torchHand = hand;
        IAnimation iAnimation = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_HOLD_CONTROLLER);
        // The hold layer is updated only when holdWanted changes, fading to TORCH_HOLD or back to
        // NEUTRAL.
        if (iAnimation instanceof
                    PlayerAnimationController controller
                && holdWanted != state.torchHoldPlaying) {
            controller.unpause();
            controller.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(
                            holdWanted ? actionFadeInTicks(4) : actionFadeOutTicks(4), TRANSITION_EASING),
                    holdWanted ? TORCH_HOLD : NEUTRAL);
            state.torchHoldPlaying = holdWanted;
        }
        iAnimation = PlayerAnimationAccess.getPlayerAnimationLayer(player, TORCH_RUN_CONTROLLER);
        if (!(iAnimation instanceof PlayerAnimationController controller)) return;
        // A run-clip change removes the old SpeedModifier and starts the new clip in step with the
        // movement layer: a phase of 0.25 on a 20-tick clip starts it at tick 5. A negative phase
        // or a missing clip leaves the start at tick 0.
        if (!Objects.equals(runWanted, state.torchRunAnimation)) {
            controller.unpause();
            controller.removeModifierIf(modifier -> modifier instanceof SpeedModifier);
            state.torchRunSpeed = null;
            if (runWanted == null) {
                replaceItemRunOverlay(controller, NEUTRAL, 0f);
            } else {
                float startTick = 0f;
                IAnimation iMovement = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
                if (iMovement instanceof PlayerAnimationController movementController) {
                    float phase = normalizedMovementPhase(movementController, true);
                    Animation target = PlayerAnimResources.getAnimation(runWanted);
                    if (phase >= 0 && target != null) startTick = phase * target.length();
                }
                replaceItemRunOverlay(controller, runWanted, startTick);
                // The new speed modifier is added last, using the current playbackSpeed.
                state.torchRunSpeed = new SpeedModifier(state.playbackSpeed);
                controller.addModifierLast(state.torchRunSpeed);
            }
            state.torchRunAnimation = runWanted;
        } else if (runWanted != null && state.torchRunSpeed != null) {
            state.torchRunSpeed.speed = state.playbackSpeed;
        }
    }

    /**
     * True only when the movement clip is a run clip, the player is sprinting and no item is in
     * use.
     */
    static boolean useItemRunOverlay(ResourceLocation movementAnimation, boolean sprinting, boolean usingItem) {
        return isRunAnimation(movementAnimation) && sprinting && !usingItem;
    }

    private static void replaceItemRunOverlay(PlayerAnimationController controller, ResourceLocation animation,
                                              float startTick) {
        // Run overlays blend over 12 ticks; startTick takes effect only on the phase-aware
        // controller and is ignored by any other.
        controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(12, TRANSITION_EASING),
                animation);
        if (controller instanceof PhaseAwarePlayerAnimationController phaseAware)
            phaseAware.startAt(startTick);
    }

    private static HumanoidArm physicalArm(AbstractClientPlayer player, InteractionHand hand) {
        // The off hand maps to the arm opposite the player's main arm.
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }

    /**
     * Smoothstep-like curve with zero slope at both ends: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
     */
    private static float sineEase(float value) {
        return 0.5f - 0.5f * (float) Math.cos(Math.PI * value);
    }

    private static float runJumpLegSpreadRadians(MovementState state, float partialTick) {
        // Spread and vertical speed are both interpolated by partialTick, then the eased blend
        // scales the configured angle, converted to radians, by the speed multiplier.
        float blend = sineEase(Mth.lerp(partialTick, state.previousRunJumpLegSpread, state.runJumpLegSpread));
        double vertical = Mth.lerp(partialTick, state.previousRunJumpVerticalSpeed,
                state.runJumpVerticalSpeed);
        return (float) Math.toRadians(RalteTixClientConfig.runJumpLegSpreadDegrees()) * blend
                * runJumpLegSpreadMultiplier(vertical);
    }

    /**
     * Wider legs near the top of a jump: speed 0 gives 1.5, |speed| of 0.42 or more gives 0.4, and
     * 0.21 gives weight 0.5 and so 0.95.
     */
    static float runJumpLegSpreadMultiplier(double verticalSpeed) {
        float weight = sineEase(Mth.clamp((float) (Math.abs(verticalSpeed) / 0.42d), 0f, 1f));
        return Mth.lerp(weight, 1.5f, 0.4f);
    }

    private static void cancelLandingSpring(MovementState state) {
        // Sets the amplitude to zero and landingTicks to 11, the value of ceil(11f).
        state.landingAmplitude = 0f;
        state.landingTicks = (int) Math.ceil(11f);
    }

    private static float backEaseOut(float value) {
        // Eases out with an overshoot: input 0 gives 0 and input 1 gives 1, but 0.8 gives about
        // 1.035, so the value passes 1 before settling.
        float t = Mth.clamp(value, 0f, 1f) - 1f;
        float s = 1.35f;
        return 1f + (s + 1f) * t * t * t + s * t * t;
    }

    private static float approachLimited(float current, float target, float factor, float maxStep) {
        // Moves a fraction of the gap, with the step capped: from 0 toward 10 with factor 0.5 and
        // cap 2, the result is 2.
        return current + Mth.clamp((target - current) * factor, -maxStep, maxStep);
    }

    private static float approachAngleLimited(float currentDegrees, float targetDegrees, float factor,
                                              float maxStepDegrees) {
        // Wrapping the delta makes the turn take the shorter way: from 170 toward -170 the delta
        // is +20, so with factor 0.5 and cap 5 the result is 175.
        float delta = Mth.wrapDegrees(targetDegrees - currentDegrees);
        return Mth.wrapDegrees(currentDegrees + Mth.clamp(delta * factor, -maxStepDegrees,
                maxStepDegrees));
    }

    private static void updateMotionInertia(AbstractClientPlayer player, MovementState state, double vx,
                                            double vy, double vz, double dx, double dy, double dz,
                                            boolean suddenInput) {
        // Previous values are saved before anything changes, so render code can interpolate
        // between ticks.
        state.previousInertiaForward = state.inertiaForward;
        state.previousInertiaSide = state.inertiaSide;
        state.previousInertiaVertical = state.inertiaVertical;
        state.previousStretch = state.stretch;
        double bodyYaw = Math.toRadians(player.yBodyRot);
        double forwardX = -Math.sin(bodyYaw);
        double forwardZ = Math.cos(bodyYaw);
        double rightX = Math.cos(bodyYaw);
        double rightZ = Math.sin(bodyYaw);
        // Forward and right unit vectors come from body yaw, and the impulse opposes the tick's
        // change: a forward dx of 0.1 gives -1.6. Sudden input adds the projection of vx - dx at
        // half that gain and raises the clamp from 2.1 to 3.0.
        float forwardImpulse = (float) -(dx * forwardX + dz * forwardZ) * 16.0f;
        float sideImpulse = (float) -(dx * rightX + dz * rightZ) * 16.0f;
        if (suddenInput) {
            double pvx = vx - dx;
            double pvz = vz - dz;
            forwardImpulse += (float) (pvx * forwardX + pvz * forwardZ) * 8.0f;
            sideImpulse += (float) (pvx * rightX + pvz * rightZ) * 8.0f;
        }
        float impulseLimit = suddenInput ? 3.0f : 2.1f;
        forwardImpulse = Mth.clamp(forwardImpulse, -impulseLimit, impulseLimit);
        sideImpulse = Mth.clamp(sideImpulse, -impulseLimit, impulseLimit);
        float verticalImpulse = Mth.clamp((float) -dy * 9.0f, -1.6f, 1.6f);
        state.inertiaForwardVelocity = MovementInertia.springVelocity(state.inertiaForward, state.inertiaForwardVelocity, forwardImpulse, 0.24f, 0.72f, 0.65f);
        state.inertiaSideVelocity = MovementInertia.springVelocity(state.inertiaSide, state.inertiaSideVelocity, sideImpulse, 0.24f, 0.72f, 0.65f);
        state.inertiaVerticalVelocity = MovementInertia.springVelocity(state.inertiaVertical, state.inertiaVerticalVelocity, verticalImpulse, 0.24f, 0.72f, 0.45f);
        // Positions integrate their spring velocities and stay within ±2.4 horizontally and ±1.6
        // vertically.
        state.inertiaForward = Mth.clamp(state.inertiaForward + state.inertiaForwardVelocity, -2.4f, 2.4f);
        state.inertiaSide = Mth.clamp(state.inertiaSide + state.inertiaSideVelocity, -2.4f, 2.4f);
        state.inertiaVertical = Mth.clamp(state.inertiaVertical + state.inertiaVerticalVelocity, -1.6f, 1.6f);
        // The limb values move 34% toward the body values saved at the start of this call, so the
        // limbs trail the body by about a tick.
        state.previousLimbInertiaForward = state.limbInertiaForward;
        state.previousLimbInertiaSide = state.limbInertiaSide;
        state.previousLimbInertiaVertical = state.limbInertiaVertical;
        state.limbInertiaForward += (state.previousInertiaForward - state.limbInertiaForward) * 0.34f;
        state.limbInertiaSide += (state.previousInertiaSide - state.limbInertiaSide) * 0.34f;
        state.limbInertiaVertical += (state.previousInertiaVertical - state.limbInertiaVertical) * 0.34f;
        // Stretch targets 0 at speeds up to 0.22 and 1 from 1.17 up, so 0.695 gives 0.5; the clamp
        // allows a small overshoot past either end.
        float speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        float targetStretch = Mth.clamp((speed - 0.22f) / 0.95f, 0f, 1f);
        state.stretchVelocity = springVelocity(state.stretch, state.stretchVelocity, targetStretch);
        state.stretch = Mth.clamp(state.stretch + state.stretchVelocity, -0.08f, 1.08f);
    }

    /**
     * Adds 24% of the gap to the velocity, then damps by 0.68: from 0 toward 1 at rest the new
     * velocity is 0.1632.
     */
    private static float springVelocity(float current, float previousVelocity, float target) {
        return (previousVelocity + (target - current) * 0.24f) * 0.68f;
    }

    private static void updateLeashPull(AbstractClientPlayer player, MovementState state) {
        state.previousLeashForward = state.leashForward;
        state.previousLeashSide = state.leashSide;
        float targetForward = 0f;
        float targetSide = 0f;
        Vec3 bestDirection = null;
        double bestTension = 0d;
        // Only entities leashed to this player count. Tension is 0 within 3.5 blocks of horizontal
        // distance and 1 at 8 or more, so 5.75 gives 0.5. The most taut leash wins, and the
        // distance check avoids dividing by zero.
        for (Entity entity : ((ClientLevel) player.level()).entitiesForRendering()) {
            if (!(entity instanceof Leashable leashable) || leashable.getLeashHolder() != player) continue;
            Vec3 delta = entity.position().subtract(player.position());
            double distance = delta.horizontalDistance();
            double tension = Mth.clamp((distance - 3.5d) / 4.5d, 0d, 1d);
            if (tension > bestTension && distance > 1.0E-4d) {
                bestTension = tension;
                bestDirection = delta.scale(1.0d / distance);
            }
        }
        // With no taut leash the targets stay at 0, so the pull springs back to rest.
        if (bestDirection != null) {
            double bodyYaw = Math.toRadians(player.yBodyRot);
            double forwardX = -Math.sin(bodyYaw);
            double forwardZ = Math.cos(bodyYaw);
            double rightX = Math.cos(bodyYaw);
            double rightZ = Math.sin(bodyYaw);
            targetForward = (float) ((bestDirection.x * forwardX + bestDirection.z * forwardZ) * bestTension);
            targetSide = (float) ((bestDirection.x * rightX + bestDirection.z * rightZ) * bestTension);
        }
        // Spring with gain 0.2 and damping 0.7; both outputs are clamped to ±1.
        state.leashForwardVelocity = (state.leashForwardVelocity + (targetForward - state.leashForward) * 0.2f) * 0.7f;
        state.leashSideVelocity = (state.leashSideVelocity + (targetSide - state.leashSide) * 0.2f) * 0.7f;
        state.leashForward = Mth.clamp(state.leashForward + state.leashForwardVelocity, -1f, 1f);
        state.leashSide = Mth.clamp(state.leashSide + state.leashSideVelocity, -1f, 1f);
    }

}
