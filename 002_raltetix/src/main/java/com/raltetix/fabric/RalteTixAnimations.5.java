/*
 * Drives client-side player animation layers and pose offsets from per-player movement state kept
 * in a map keyed by the player's integer id. The crossbow and torch tick helpers compare what the
 * player holds or does this tick with flags remembered in that state, and call into a layer's
 * controller only when the wanted animation changes, fading to the named animation or back to
 * NEUTRAL. Inertia, stretch and leash values are advanced once per tick, and each keeps its
 * previous value beside it. The render-time apply methods interpolate between the two by partial
 * tick before moving the pose stack or model parts, and they return early when the player has no
 * state.
 */
package com.raltetix.fabric;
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_9817;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
  private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
  /**
   * Layer keys passed to PlayerAnimationAccess.getPlayerAnimationLayer; each layer is looked up
   * again on every tick rather than cached.
   */
  private static final class_2960 MOVEMENT_CONTROLLER = class_2960.method_60655("vivid_move", "movement");
  private static final class_2960 ELYTRA_LANDING_CONTROLLER = class_2960.method_60655(
      "vivid_move", "elytra_landing");
  private static final class_2960 CROSSBOW_HOLD_CONTROLLER = class_2960.method_60655(
      "vivid_move", "crossbow_hold_overlay");
  private static final class_2960 TORCH_HOLD_CONTROLLER = class_2960.method_60655(
      "vivid_move", "torch_hold_overlay");
  private static final class_2960 TORCH_RUN_CONTROLLER = class_2960.method_60655(
      "vivid_move", "torch_run_overlay");
  /**
   * Animation ids given to the controllers; NEUTRAL is the target each overlay fades to when it is
   * no longer wanted.
   */
  private static class_2960 NEUTRAL = id("neutral");
  private static class_2960 CROSSBOW_HOLD = id("crossbow_hold");
  private static class_2960 CROSSBOW_SHOOT = id("crossbow_shoot");
  private static class_2960 SPRINT_TORCH = id("torch");
  private static class_2960 SPRINT_TORCH_LEFT = id("torch_left");
  private static class_2960 TORCH_HOLD = id("torch_hold");
  private static class_2960 ELYTRA_LANDING = id("landing");
  /**
   * Per-player state keyed by player.method_5628(); the apply methods read it and do nothing for a
   * player without an entry.
   */
  private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

  /**
   * Plays the landing animation once on the tick landedThisTick is set, then counts down and fades
   * to NEUTRAL just before the animation's end.
   */
  private static void tickElytraLanding(class_742 player, MovementState state,
      boolean landedThisTick) {
    IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(
        player, ELYTRA_LANDING_CONTROLLER);
    // With no controller on the layer the state is left untouched, so a countdown resumes once the
    // layer appears.
    if (!(layer instanceof PlayerAnimationController controller)) {
      return;
    }
    if (!RalteTixClientConfig.elytraLandingAnimation()) {
      // The controller is stopped only when a landing is still counting down; the counters are
      // reset either way, so re-enabling the option starts clean.
      if (state.elytraLandingTicksRemaining > 0) {
        controller.stop();
      }
      state.elytraLandingTicksRemaining = 0;
      state.elytraLandingFadeStarted = false;
      return;
    }
    if (landedThisTick) {
      controller.unpause();
      // Leftover fade modifiers are removed so the new landing starts at tick 0 without being
      // blended from an earlier fade.
      controller.removeModifierIf(modifier -> modifier instanceof AbstractFadeModifier);
      controller.triggerAnimation(ELYTRA_LANDING, 0.0F);
      state.elytraLandingTicksRemaining = animationDurationTicks(ELYTRA_LANDING, 29);
      state.elytraLandingFadeStarted = false;
      return;
    }
    // A finished countdown stops the controller only if the fade to NEUTRAL was started, so a
    // layer that never played a landing is not stopped every tick.
    if (state.elytraLandingTicksRemaining <= 0) {
      if (state.elytraLandingFadeStarted) {
        controller.stop();
      }
      state.elytraLandingFadeStarted = false;
      return;
    }
    state.elytraLandingTicksRemaining--;
    // With a 29-tick countdown, the counter reaches 4 on the 25th tick after landing, and the
    // 4-tick fade then ends as it reaches 0. The stop on the next tick comes after the fade is
    // done.
    if (!state.elytraLandingFadeStarted && state.elytraLandingTicksRemaining <= 4) {
      // Explicitly leave the landing segment before it reaches its final frame.
      controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(4,
          TRANSITION_EASING), NEUTRAL);
      state.elytraLandingFadeStarted = true;
    }
  }

  /**
   * Records a crossbow shot when a hand loses its charge, and fades the hold overlay in or out
   * only when the wanted hold state differs from what is playing.
   */
  private static void tickCrossbowHold(class_742 player, MovementState state) {
    boolean mainCrossbow = AnimationRuleSet.matches("crossbow", player.method_6047());
    boolean offCrossbow = AnimationRuleSet.matches("crossbow", player.method_6079());
    boolean mainCharged = AnimationRuleSet.matches("crossbow_hold", player.method_6047());
    boolean offCharged = AnimationRuleSet.matches("crossbow_hold", player.method_6079());
    // A shot is a hand that was charged last tick, still holds a crossbow and is no longer
    // charged. The main hand is checked first, so if both fire on one tick only the main hand is
    // recorded. The check is skipped on the first tick, before any charge flags were stored.
    if (state.crossbowChargeInitialized) {
      if (state.mainCrossbowCharged && mainCrossbow && !mainCharged) {
        state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
        state.crossbowShootHand = class_1268.field_5808;
      } else if (state.offCrossbowCharged && offCrossbow && !offCharged) {
        state.crossbowShootTicks = animationFadeStartTicks(CROSSBOW_SHOOT, 7);
        state.crossbowShootHand = class_1268.field_5810;
      }
    }
    state.mainCrossbowCharged = mainCharged;
    state.offCrossbowCharged = offCharged;
    state.crossbowChargeInitialized = true;
    class_1268 hand = null;
    // The main hand wins when both crossbows are charged.
    if (mainCharged) {
      hand = class_1268.field_5808;
    } else if (offCharged) {
      hand = class_1268.field_5810;
    }
    // While the run item overlay would play with a crossbow in either hand, the hold pose is
    // suppressed.
    boolean sprintingWithCrossbow = useItemRunOverlay(
        state.animation, player.method_5624(), player.method_6115())
        && (mainCrossbow || offCrossbow);
    boolean wanted = hand != null
        && !player.method_6115()
        && !sprintingWithCrossbow
        && !state.boatRowing;
    // crossbowHolding is written even when the layer is missing, and crossbowHoldHand keeps the
    // last charged hand when neither hand is charged.
    state.crossbowHolding = wanted;
    if (hand != null) {
      state.crossbowHoldHand = hand;
    }

    IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(
        player, CROSSBOW_HOLD_CONTROLLER);
    // Nothing is called on the controller when the wanted state already matches
    // crossbowHoldPlaying, so the fade is issued once per change rather than every tick.
    if (!(layer instanceof PlayerAnimationController controller)
        || wanted == state.crossbowHoldPlaying) {
      return;
    }
    controller.unpause();
    if (wanted) {
      controller.replaceAnimationWithFade(
          AbstractFadeModifier.standardFadeIn(
              actionFadeInTicks(4), TRANSITION_EASING), CROSSBOW_HOLD);
    } else {
      controller.replaceAnimationWithFade(
          AbstractFadeModifier.standardFadeIn(
              actionFadeOutTicks(4), TRANSITION_EASING), NEUTRAL);
    }
    state.crossbowHoldPlaying = wanted;
  }

  /**
   * Manages two torch layers: a hold pose while standing or walking, and a sprint variant chosen
   * by the physical arm holding the torch. The sprint variant starts at the movement cycle's phase
   * and follows the playback speed.
   */
  private static void tickTorchOverlay(class_742 player, MovementState state) {
    class_1268 hand = heldTorchHand(player);
    boolean sprintingWithTorch = useItemRunOverlay(
        state.animation, player.method_5624(), player.method_6115()) && hand != null;
    // Uses the physical arm, so an off-hand torch held by a player whose main arm is right gets
    // the left variant.
    boolean leftArm = hand != null
        && physicalArm(player, hand) == class_1306.field_6182;
    boolean holdWanted = hand != null
        && !player.method_6115()
        && !sprintingWithTorch
        && !state.boatRowing;
    class_2960 runWanted = sprintingWithTorch
        ? (leftArm ? SPRINT_TORCH_LEFT : SPRINT_TORCH)
        : null;
    // torchHolding covers both the hold pose and the run variant.
    state.torchHolding = holdWanted || runWanted != null;
    if (hand != null) {
      state.torchHand = hand;
    }

    IAnimation holdLayer = PlayerAnimationAccess.getPlayerAnimationLayer(
        player, TORCH_HOLD_CONTROLLER);
    if (holdLayer instanceof PlayerAnimationController holdController
        && holdWanted != state.torchHoldPlaying) {
      holdController.unpause();
      holdController.replaceAnimationWithFade(
          AbstractFadeModifier.standardFadeIn(holdWanted
              ? actionFadeInTicks(4) : actionFadeOutTicks(4), TRANSITION_EASING),
          holdWanted ? TORCH_HOLD : NEUTRAL);
      state.torchHoldPlaying = holdWanted;
    }

    IAnimation runLayer = PlayerAnimationAccess.getPlayerAnimationLayer(
        player, TORCH_RUN_CONTROLLER);
    if (!(runLayer instanceof PlayerAnimationController runController)) {
      return;
    }
    // On a change of run variant, the old SpeedModifier is removed first so speed modifiers do not
    // pile up on the controller.
    if (!Objects.equals(runWanted, state.torchRunAnimation)) {
      runController.unpause();
      runController.removeModifierIf(modifier -> modifier instanceof SpeedModifier);
      state.torchRunSpeed = null;
      if (runWanted == null) {
        replaceItemRunOverlay(runController, NEUTRAL, 0.0F);
      } else {
        // Start offset is the movement phase times the target length. For example, phase 0.25 on a
        // 20-tick animation starts at tick 5, so the arm swing lines up with the legs. A negative
        // phase or an unknown animation starts at 0.
        float startTick = 0.0F;
        IAnimation movement = PlayerAnimationAccess.getPlayerAnimationLayer(
            player, MOVEMENT_CONTROLLER);
        if (movement instanceof PlayerAnimationController movementController) {
          float phase = normalizedMovementPhase(movementController, true);
          Animation target = PlayerAnimResources.getAnimation(runWanted);
          if (phase >= 0.0F && target != null) {
            startTick = phase * target.length();
          }
        }
        replaceItemRunOverlay(runController, runWanted, startTick);
        // The new speed modifier is kept in state so later ticks can update it in place.
        state.torchRunSpeed = new SpeedModifier(state.playbackSpeed);
        runController.addModifierLast(state.torchRunSpeed);
      }
      state.torchRunAnimation = runWanted;
    } else if (runWanted != null && state.torchRunSpeed != null) {
      state.torchRunSpeed.speed = state.playbackSpeed;
    }
  }

  /**
   * True only during a run movement animation while sprinting and not using an item; both the
   * crossbow and torch overlays use it to choose the run pose over the hold pose.
   */
  static boolean useItemRunOverlay(
      class_2960 movement, boolean sprinting, boolean usingItem) {
    return isRunAnimation(movement) && sprinting && !usingItem;
  }

  /**
   * Uses a 12-tick fade for both entering and leaving the run overlay. The start offset is applied
   * after the replace, and only on the phase-aware controller; other controllers ignore startTick.
   */
  private static void replaceItemRunOverlay(
      PlayerAnimationController controller, class_2960 animation, float startTick) {
    controller.replaceAnimationWithFade(
        AbstractFadeModifier.standardFadeIn(12, TRANSITION_EASING), animation);
    if (controller instanceof PhaseAwarePlayerAnimationController phaseController) {
      phaseController.startAt(startTick);
    }
  }

  /**
   * The main hand maps to the player's main arm, and the off hand to the other arm derived from
   * it.
   */
  private static class_1306 physicalArm(class_742 player, class_1268 hand) {
    return hand == class_1268.field_5808
        ? player.method_6068() : player.method_6068().method_5928();
  }

  /**
   * Maps 0, 0.5 and 1 to 0, 0.5 and 1, with zero slope at both ends.
   */
  private static float sineEase(float progress) {
    return 0.5F - 0.5F * (float) Math.cos(Math.PI * progress);
  }

  /**
   * Interpolates and eases the spread weight, then scales the configured degrees, converted to
   * radians, by the vertical-speed multiplier.
   */
  private static float runJumpLegSpreadRadians(MovementState state, float partialTick) {
    float weight = sineEase(class_3532.method_16439(
        partialTick, state.previousRunJumpLegSpread, state.runJumpLegSpread));
    double verticalSpeed = class_3532.method_16436(
        partialTick, state.previousRunJumpVerticalSpeed, state.runJumpVerticalSpeed);
    return (float) Math.toRadians(RalteTixClientConfig.runJumpLegSpreadDegrees())
        * weight * runJumpLegSpreadMultiplier(verticalSpeed);
  }

  /**
   * Slow vertical motion widens the legs and fast motion narrows them. At speed 0 the result is
   * 1.5, at |v| of 0.42 or more it is 0.4, and at 0.21 the eased weight is 0.5, giving 0.95.
   */
  static float runJumpLegSpreadMultiplier(double verticalSpeed) {
    float speedWeight = sineEase(class_3532.method_15363(
        (float)(Math.abs(verticalSpeed) / 0.42), 0.0F, 1.0F));
    return class_3532.method_16439(speedWeight, 1.5F, 0.4F);
  }

  /**
   * Zeroes the amplitude so any landing spring contributes nothing, and sets its tick counter to
   * 11.
   */
  private static void cancelLandingSpring(MovementState state) {
    state.landingAmplitude = 0.0F;
    state.landingTicks = 11;
  }

  /**
   * Overshoots past 1 before settling. Progress 0 gives 0, 1 gives 1, and 0.8 (t = -0.2) gives
   * about 1.035.
   */
  private static float backEaseOut(float progress) {
    float t = class_3532.method_15363(progress, 0.0F, 1.0F) - 1.0F;
    float overshoot = 1.35F;
    return 1.0F + (overshoot + 1.0F) * t * t * t + overshoot * t * t;
  }

  /**
   * The step is smoothing times the gap, capped at maximumStep. For example, current 0, target 10,
   * smoothing 0.5 and maximum 2 gives 2, not 5.
   */
  private static float approachLimited(
      float current, float target, float smoothing, float maximumStep) {
    return current + class_3532.method_15363(
        (target - current) * smoothing, -maximumStep, maximumStep);
  }

  private static float approachAngleLimited(
      float current, float target, float smoothing, float maximumStep) {
    // The difference is wrapped into one turn, so going from 170 to -170 steps through 20 degrees
    // instead of -340, and the result is wrapped again.
    float delta = class_3532.method_15393(target - current);
    return class_3532.method_15393(current + class_3532.method_15363(
        delta * smoothing, -maximumStep, maximumStep));
  }

  /**
   * Advances the root and limb inertia springs and the stretch spring by one tick. Current values
   * are copied to the previous fields first, for render-time interpolation.
   */
  private static void updateMotionInertia(
      class_742 player, MovementState state, double motionX, double motionY,
      double motionZ, double accelerationX, double accelerationY,
      double accelerationZ, boolean suddenInputStop) {
    state.previousInertiaForward = state.inertiaForward;
    state.previousInertiaSide = state.inertiaSide;
    state.previousInertiaVertical = state.inertiaVertical;
    state.previousStretch = state.stretch;
    double yaw = Math.toRadians(player.field_6283);
    // Forward and right axes in the world plane from the body yaw; a yaw of 0 gives forward along
    // +Z.
    double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
    double rightX = Math.cos(yaw), rightZ = Math.sin(yaw);
    // Acceleration is projected onto those axes and negated, so the body leans against the change
    // in velocity.
    float forwardImpulse = (float) -(
        accelerationX * forwardX + accelerationZ * forwardZ) * 16.0F;
    float sideImpulse = (float) -(
        accelerationX * rightX + accelerationZ * rightZ) * 16.0F;
    // motion minus acceleration recovers last tick's velocity. On a sudden stop, that velocity
    // adds a forward or side kick, and the limit rises from 2.1 to 3.
    if (suddenInputStop) {
      double previousMotionX = motionX - accelerationX;
      double previousMotionZ = motionZ - accelerationZ;
      forwardImpulse += (float) (
          previousMotionX * forwardX + previousMotionZ * forwardZ) * 8.0F;
      sideImpulse += (float) (
          previousMotionX * rightX + previousMotionZ * rightZ) * 8.0F;
    }
    float horizontalImpulseLimit = suddenInputStop ? 3.0F : 2.1F;
    forwardImpulse = class_3532.method_15363(
        forwardImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
    sideImpulse = class_3532.method_15363(
        sideImpulse, -horizontalImpulseLimit, horizontalImpulseLimit);
    float verticalImpulse = class_3532.method_15363(
        (float) -accelerationY * 9.0F, -1.6F, 1.6F);
    state.inertiaForwardVelocity = MovementInertia.springVelocity(
        state.inertiaForward, state.inertiaForwardVelocity, forwardImpulse,
        0.24F, 0.72F, 0.65F);
    state.inertiaSideVelocity = MovementInertia.springVelocity(
        state.inertiaSide, state.inertiaSideVelocity, sideImpulse,
        0.24F, 0.72F, 0.65F);
    state.inertiaVerticalVelocity = MovementInertia.springVelocity(
        state.inertiaVertical, state.inertiaVerticalVelocity, verticalImpulse,
        0.24F, 0.72F, 0.45F);
    // Positions are clamped at ±2.4 horizontally and ±1.6 vertically after the velocity is added.
    state.inertiaForward = class_3532.method_15363(
        state.inertiaForward + state.inertiaForwardVelocity, -2.4F, 2.4F);
    state.inertiaSide = class_3532.method_15363(
        state.inertiaSide + state.inertiaSideVelocity, -2.4F, 2.4F);
    state.inertiaVertical = class_3532.method_15363(
        state.inertiaVertical + state.inertiaVerticalVelocity, -1.6F, 1.6F);
    // Limbs chase the root's value from before this tick, closing 34% of the gap per tick, so they
    // trail it. A root at 1 with limbs at 0 moves the limbs to 0.34.
    state.previousLimbInertiaForward = state.limbInertiaForward;
    state.previousLimbInertiaSide = state.limbInertiaSide;
    state.previousLimbInertiaVertical = state.limbInertiaVertical;
    state.limbInertiaForward += (
        state.previousInertiaForward - state.limbInertiaForward) * 0.34F;
    state.limbInertiaSide += (
        state.previousInertiaSide - state.limbInertiaSide) * 0.34F;
    state.limbInertiaVertical += (
        state.previousInertiaVertical - state.limbInertiaVertical) * 0.34F;
    float speed = (float) Math.sqrt(
        motionX * motionX + motionY * motionY + motionZ * motionZ);
    // Speed 0.22 or below gives 0, and 1.17 or above gives 1; speed 0.695 gives 0.5.
    float targetStretch = class_3532.method_15363((speed - 0.22F) / 0.95F, 0.0F, 1.0F);
    state.stretchVelocity = springVelocity(state.stretch, state.stretchVelocity, targetStretch);
    // The range is slightly wider than the 0..1 target so the spring can overshoot a little.
    state.stretch = class_3532.method_15363(state.stretch + state.stretchVelocity, -0.08F, 1.08F);
  }

  /**
   * Adds 24% of the gap to the velocity, then keeps 68% of the sum. From value 0, velocity 0 and
   * target 1, the result is about 0.163.
   */
  private static float springVelocity(float value, float velocity, float target) {
    return (velocity + (target - value) * 0.24F) * 0.68F;
  }

  /**
   * Finds the most taut leash among level entities whose method_60952 returns this player, and
   * springs the leash values toward its direction. With no such entity the targets are 0, so the
   * values settle back.
   */
  private static void updateLeashPull(class_742 player, MovementState state) {
    state.previousLeashForward = state.leashForward;
    state.previousLeashSide = state.leashSide;
    float targetForward = 0.0F;
    float targetSide = 0.0F;
    class_243 strongest = null;
    double strongestTension = 0.0;
    class_638 level = (class_638)player.method_37908();
    for (class_1297 entity : level.method_18112()) {
      if (!(entity instanceof class_9817 leashable)
          || leashable.method_60952() != player) {
        continue;
      }
      class_243 delta = entity.method_19538().method_1020(player.method_19538());
      double distance = delta.method_37267();
      // Tension is 0 up to 3.5 blocks and 1 from 8 blocks; 5.75 blocks gives 0.5.
      double tension = class_3532.method_15350((distance - 3.5) / 4.5, 0.0, 1.0);
      // The distance guard keeps the division that normalizes delta away from near-zero lengths.
      // On equal tension, the first entity found is kept.
      if (tension > strongestTension && distance > 0.0001) {
        strongestTension = tension;
        strongest = delta.method_1021(1.0 / distance);
      }
    }
    if (strongest != null) {
      double yaw = Math.toRadians(player.field_6283);
      double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
      double rightX = Math.cos(yaw), rightZ = Math.sin(yaw);
      // The unit direction is projected onto the body's forward and right axes and weighted by
      // tension.
      targetForward = (float) ((strongest.field_1352 * forwardX
          + strongest.field_1350 * forwardZ) * strongestTension);
      targetSide = (float) ((strongest.field_1352 * rightX
          + strongest.field_1350 * rightZ) * strongestTension);
    }
    state.leashForwardVelocity = (state.leashForwardVelocity
        + (targetForward - state.leashForward) * 0.2F) * 0.7F;
    state.leashSideVelocity = (state.leashSideVelocity
        + (targetSide - state.leashSide) * 0.2F) * 0.7F;
    state.leashForward = class_3532.method_15363(
        state.leashForward + state.leashForwardVelocity, -1.0F, 1.0F);
    state.leashSide = class_3532.method_15363(
        state.leashSide + state.leashSideVelocity, -1.0F, 1.0F);
  }

  /**
   * Interpolates the leash values, then shifts and tilts the pose stack and adds degree offsets,
   * converted to radians, to the body, arm and leg rotations.
   */
  public static void applyLeashPull(
      class_742 player, class_4587 poses, class_630 body, class_630 leftArm,
      class_630 rightArm, class_630 leftLeg, class_630 rightLeg,
      float partialTick) {
    MovementState state = MOVEMENT.get(player.method_5628());
    if (state == null) {
      return;
    }
    float forward = class_3532.method_16439(
        partialTick, state.previousLeashForward, state.leashForward);
    float side = class_3532.method_16439(
        partialTick, state.previousLeashSide, state.leashSide);
    float amount = (float) Math.hypot(forward, side);
    // Leash values below 0.002 are skipped, so a resting player's pose is not touched.
    if (amount < 0.002F) {
      return;
    }
    poses.method_46416(-side * 0.025F, 0.0F, forward * 0.018F);
    poses.method_22907(class_7833.field_40714.rotationDegrees(-forward * 3.5F));
    poses.method_22907(class_7833.field_40718.rotationDegrees(side * 4.0F));
    body.field_3654 -= (float) Math.toRadians(forward * 2.0F);
    body.field_3674 += (float) Math.toRadians(side * 2.4F);
    leftArm.field_3654 += (float) Math.toRadians(forward * 3.0F);
    // Right limbs get larger factors than left ones, for example 4.0 against 3.0 on the arms.
    rightArm.field_3654 += (float) Math.toRadians(forward * 4.0F);
    leftArm.field_3674 -= (float) Math.toRadians(side * 3.2F);
    rightArm.field_3674 -= (float) Math.toRadians(side * 4.1F);
    leftLeg.field_3654 += (float) Math.toRadians(forward * 1.8F);
    rightLeg.field_3654 += (float) Math.toRadians(forward * 2.5F);
    leftLeg.field_3674 -= (float) Math.toRadians(side * 1.5F);
    rightLeg.field_3674 -= (float) Math.toRadians(side * 2.1F);
  }

  public static void applyMotionStretch(
      class_742 player, class_4587 poses, float partialTick) {
    MovementState state = MOVEMENT.get(player.method_5628());
    if (state == null) {
      return;
    }
    // The teleport squash takes precedence and runs even when motion stretch is disabled.
    if (state.teleportTicks > 0) {
      EntityTeleportAnimation.applySquash(poses, state.teleportTicks, partialTick);
      return;
    }
    if (!RalteTixClientConfig.motionStretch()) {
      return;
    }
    // A negative spring value is floored at 0, so overshoot below 0 never squashes the model.
    float stretch = Math.max(0.0F, class_3532.method_16439(
        partialTick, state.previousStretch, state.stretch))
        * RalteTixClientConfig.motionStretchStrength();
    if (stretch < 0.002F) {
      return;
    }
    // At stretch 1 the model is scaled to 0.915 across and 1.16 tall.
    float thin = 1.0F - stretch * 0.085F;
    float tall = 1.0F + stretch * 0.16F;
    poses.method_22905(thin, tall, thin);
  }

  /**
   * Either inertia option enables this path. All offsets are scaled by the interpolated run
   * inertia weight.
   */
  public static void applyMotionInertiaRoot(
      class_742 player, class_4587 poses, float partialTick) {
    MovementState state = MOVEMENT.get(player.method_5628());
    if (state == null
        || (!RalteTixClientConfig.runInertia()
        && !RalteTixClientConfig.walkInertia())) {
      return;
    }
    float runWeight = class_3532.method_16439(
        partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
    if (runWeight < 0.002F) {
      return;
    }
    float forward = class_3532.method_16439(
        partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
    float side = class_3532.method_16439(
        partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
    float vertical = class_3532.method_16439(
        partialTick, state.previousInertiaVertical, state.inertiaVertical) * runWeight;
    // Forward inertia of 1 at full weight moves the root 0.052 and tilts it -8.5 degrees.
    poses.method_46416(-side * 0.038F, vertical * 0.016F, forward * 0.052F);
    poses.method_22907(class_7833.field_40714.rotationDegrees(-forward * 8.5F));
    poses.method_22907(class_7833.field_40718.rotationDegrees(side * 7.0F));
  }

  /**
   * Controller whose animation start can be placed at a chosen tick, and which turns itself off
   * while a held-item mask is FULL or a Better Combat animation is active.
   */
  @Environment(EnvType.CLIENT)
  private static final class PhaseAwarePlayerAnimationController
      extends PlayerAnimationController {
    private final class_742 compatibilityPlayer;

    private PhaseAwarePlayerAnimationController(class_742 player) {
      // The state handler given to the superclass returns null for every call.
      super(player, (ignored, data, setter) -> null);
      compatibilityPlayer = player;
    }

    @Override
    public boolean isActive() {
      // When no player is stored, only the superclass decides.
      if (compatibilityPlayer == null) {
        return super.isActive();
      }
      return heldItemMask(compatibilityPlayer) != AnimationMask.FULL
          && !BetterCombatCompat.isAnimationActive(compatibilityPlayer)
          && super.isActive();
    }

    /**
     * Resets the playback tick and sets the start offset, clamping negative ticks to 0.
     */
    private void startAt(float animationTick) {
      tick = 0;
      startAnimFrom = Math.max(0.0F, animationTick);
    }
  }
}
