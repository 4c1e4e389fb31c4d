/*
 * Reshapes player-animation bone transforms on the client through two modifier layers that look up
 * per-player state by the player's method_5628 value. The movement modifier captures the pose on
 * screen before a pose change. It eases from that pose to the new animation over
 * poseBlendDurationTicks, then stacks root yaw, air tilt, inertia, idle footwork, jump rebound,
 * ELEYTRA flutter and crouch arm offsets on top. The attack modifier captures the pose when a
 * chained attack starts and mixes the outgoing and incoming poses, each as an offset from the
 * unmodified input, until fade-in ends. BonePose and BoneValues are immutable snapshots whose
 * rotations interpolate along the shortest angular path.
 */
package com.raltetix.fabric;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
  /**
   * Compared against movement.animation to switch on the idle footwork layer and the ELEYTRA
   * flutter layer in get3DTransform.
   */
  private static class_2960 IDLE = id("idle");
  private static class_2960 ELEYTRA = id("eleytra");

  /**
   * Head is absent here, so sourcePose never holds it and the movement cross-fade leaves head
   * rotation alone; the combat list includes it.
   */
  private static final String[] MOVEMENT_POSE_BONES = {"body", "right_arm", "left_arm", "right_leg", "left_leg", "item"};
  private static final String[] COMBAT_POSE_BONES = {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg", "item"};

  /**
   * Both maps are keyed by entity id and only read here. A missing MOVEMENT entry makes the
   * modifiers use partial tick 1.0 and skip every state-driven layer; a missing ACTIVE entry ends
   * an attack transfer.
   */
  private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
  private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

  @Environment(EnvType.CLIENT)
  private record BoneValues(float posX, float posY, float posZ, float rotX, float rotY, float rotZ,
      float scaleX, float scaleY, float scaleZ, float bend) {
    /**
     * Copies all ten channels, including scale and bend, which BonePose does not carry.
     */
    private static BoneValues capture(PlayerAnimBone bone) {
      return new BoneValues(bone.getPosX(), bone.getPosY(), bone.getPosZ(), bone.getRotX(),
          bone.getRotY(), bone.getRotZ(), bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(),
          bone.getBend());
    }

    /**
     * Writes every channel back, so any scale or bend set on the bone in between is overwritten.
     */
    private void restore(PlayerAnimBone bone) {
      bone.updatePosition(posX, posY, posZ);
      bone.updateRotation(rotX, rotY, rotZ);
      bone.updateScale(scaleX, scaleY, scaleZ);
      bone.setBend(bend);
    }

    /**
     * Builds the snapshot alpha of the way from this toward target and writes it onto bone; alpha
     * 0 restores this, alpha 1 restores target.
     */
    private void blendTo(BoneValues target, PlayerAnimBone bone, float alpha) {
      new BoneValues(
          class_3532.method_16439(alpha, posX, target.posX),
          class_3532.method_16439(alpha, posY, target.posY),
          class_3532.method_16439(alpha, posZ, target.posZ),
          lerpRadians(rotX, target.rotX, alpha),
          lerpRadians(rotY, target.rotY, alpha),
          lerpRadians(rotZ, target.rotZ, alpha),
          class_3532.method_16439(alpha, scaleX, target.scaleX),
          class_3532.method_16439(alpha, scaleY, target.scaleY),
          class_3532.method_16439(alpha, scaleZ, target.scaleZ),
          class_3532.method_16439(alpha, bend, target.bend)).restore(bone);
    }

    /**
     * atan2(sin d, cos d) wraps the difference into [-π, π]: from 3.0 to -3.0 gives delta about
     * 0.283 rather than -6.0, so alpha 0.5 yields about 3.14. The result is not re-wrapped.
     */
    private static float lerpRadians(float from, float to, float alpha) {
      float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
      return from + delta * alpha;
    }
  }


  @Environment(EnvType.CLIENT)
  private static final class MovementPoseBlendModifier extends AbstractModifier {
    private final class_742 player;
    /**
     * Last captured on-screen pose, stored without the layers get3DTransform adds after blending,
     * so those layers are not counted twice while fading.
     */
    private final Map<String, BonePose> sourcePose = new HashMap<>();

    private MovementPoseBlendModifier(class_742 player) {
      this.player = player;
    }

    /**
     * Runs each bone through this modifier's own get3DTransform, so the capture already includes
     * any blend in progress. It then strips what get3DTransform re-adds after blending: leg
     * spread, air pitch and roll, landing compression and body root yaw.
     */
    private void captureDisplayedPose(boolean idleTarget) {
      Map<String, BonePose> captured = new HashMap<>();
      MovementState movement = MOVEMENT.get(player.method_5628());
      // Without movement state, partial tick 1.0 takes the current-tick values.
      float renderPartialTick = movement == null ? 1.0F : movement.renderPartialTick;
      float directionalRootYaw = (float) Math.toRadians(movementRootYaw(player, renderPartialTick));

      for (String boneName : MOVEMENT_POSE_BONES) {
        AdvancedPlayerAnimBone input = new AdvancedPlayerAnimBone(boneName);
        input.setPositionEnabled(true);
        input.setRotEnabled(true);
        PlayerAnimBone displayed = get3DTransform(input);
        if (displayed != null) {
          BonePose pose = BonePose.from(displayed);
          // Pulls pitch toward zero by the spread, undoing step 258: rotX 0.5 with spread 0.1
          // becomes 0.4. Zero pitch is skipped there as well, so both steps match.
          if (!isInventoryPlayerPreview() && movement != null && pose.rotX != 0.0F
              && ("left_leg".equals(boneName) || "right_leg".equals(boneName))) {
            float spread = runJumpLegSpreadRadians(movement, renderPartialTick);
            pose = new BonePose(pose.posX, pose.posY, pose.posZ,
                pose.rotX - Math.copySign(spread, pose.rotX), pose.rotY, pose.rotZ);
          }
          if ("body".equals(boneName)) {
            float airPitch = movement == null ? 0.0F : class_3532.method_16439(
                renderPartialTick, movement.previousAirPitch, movement.airPitch);
            float airRoll = movement == null ? 0.0F : class_3532.method_16439(
                renderPartialTick, movement.previousAirRoll, movement.airRoll);
            // Inverse of the body step at 143–154: air tilt is subtracted and landing compression
            // added back.
            pose = new BonePose(
                pose.posX,
                pose.posY + landingCompressionPixels(player, renderPartialTick),
                pose.posZ,
                pose.rotX - (float) Math.toRadians(airPitch),
                pose.rotY,
                pose.rotZ - (float) Math.toRadians(airRoll));
            float authoredBodyYaw = pose.rotY - directionalRootYaw;
            // For an idle target, body yaw clamped to ±55° is kept in idleRetainedBodyYaw and also
            // removed from the source. With rotY 1.2 rad, it stores 0.96 rad and subtracts it
            // along with root yaw.
            if (idleTarget && movement != null) {
              movement.idleRetainedBodyYaw = class_3532.method_15363(
                  pose.rotY, (float) Math.toRadians(-55.0), (float) Math.toRadians(55.0));
              authoredBodyYaw -= movement.idleRetainedBodyYaw;
            }
            pose = pose.withRotY(authoredBodyYaw);
          }
          captured.put(boneName, pose);
        }
      }

      // The map is replaced only after the loop because get3DTransform reads sourcePose for every
      // bone captured above.
      sourcePose.clear();
      sourcePose.putAll(captured);
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
      // Input position saved before super runs, so the crouch step can pull arm positions back
      // toward it.
      float previousPosX = bone.getPosX();
      float previousPosY = bone.getPosY();
      float previousPosZ = bone.getPosZ();
      PlayerAnimBone transformed = super.get3DTransform(bone);
      if (transformed == null) return null;
      MovementState movement = MOVEMENT.get(player.method_5628());
      float renderPartialTick = movement == null ? 1.0F : movement.renderPartialTick;
      float alpha = 1.0F;
      // Progress is 0 on tick 0, else (ticks − 1 + partial) / duration: ticks 2, partial 0.5,
      // duration 4 gives 0.375, which is clamped then eased. Once ticks reach the duration, alpha
      // stays 1 and no blend runs.
      if (movement != null && movement.poseBlendTicks < movement.poseBlendDurationTicks) {
        float progress = (movement.poseBlendTicks == 0 ? 0.0F : movement.poseBlendTicks - 1.0F + renderPartialTick)
            / movement.poseBlendDurationTicks;
        alpha = sineEase(class_3532.method_15363(progress, 0.0F, 1.0F));
      }

      BonePose source = sourcePose.get(transformed.getName());
      // At alpha 1 the blend is done; a bone with no captured source, such as head, is not
      // blended.
      if (source != null && alpha < 1.0F) {
        BonePose target = BonePose.from(transformed);
        source.lerpTo(target, alpha).applyTo(transformed);
      }

      boolean inventoryPreview = isInventoryPlayerPreview();
      // Root yaw and air tilt are added after the blend, so they show at full strength during a
      // cross-fade.
      if ("body".equals(transformed.getName())) {
        transformed.setRotY(transformed.getRotY()
            + (float) Math.toRadians(movementRootYaw(player, renderPartialTick)));
        if (movement != null) {
          float airPitch = class_3532.method_16439(
              renderPartialTick, movement.previousAirPitch, movement.airPitch);
          float airRoll = class_3532.method_16439(
              renderPartialTick, movement.previousAirRoll, movement.airRoll);
          transformed.setRotX(transformed.getRotX() + (float) Math.toRadians(airPitch));
          transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(airRoll));
          transformed.setPosY(transformed.getPosY()
              - landingCompressionPixels(player, renderPartialTick));
        }
      }

      // Either config flag enables inertia. Weights below 0.002 skip it. Offsets are degrees per
      // unit: forward 1 at rate 0.5 tilts the body +3.1°, head −1.6° and left arm −4.75°.
      if (movement != null && (RalteTixClientConfig.runInertia()
          || RalteTixClientConfig.walkInertia())) {
        float rate = class_3532.method_16439(
            renderPartialTick, movement.previousRunInertiaWeight, movement.runInertiaWeight);
        if (rate > 0.002F) {
          float forward = class_3532.method_16439(
              renderPartialTick, movement.previousLimbInertiaForward, movement.limbInertiaForward)
              * rate;
          float side = class_3532.method_16439(
              renderPartialTick, movement.previousLimbInertiaSide, movement.limbInertiaSide)
              * rate;
          float vertical = class_3532.method_16439(
              renderPartialTick, movement.previousLimbInertiaVertical, movement.limbInertiaVertical)
              * rate;
          float pelvisForward = class_3532.method_16439(
              renderPartialTick, movement.previousInertiaForward, movement.inertiaForward) * rate;
          float pelvisSide = class_3532.method_16439(
              renderPartialTick, movement.previousInertiaSide, movement.inertiaSide) * rate;

          // The legs are driven mostly by the pelvis values with a small share of limb inertia;
          // head and arms counter the body's tilt.
          switch (transformed.getName()) {
            case "body" -> {
              transformed.setRotX(transformed.getRotX() + (float) Math.toRadians(forward * 6.2F));
              transformed.setRotZ(transformed.getRotZ() - (float) Math.toRadians(side * 5.5F));
              transformed.setPosY(transformed.getPosY() + vertical * 0.52F);
            }
            case "head" -> {
              transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(forward * 3.2F));
              transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(side * 2.8F));
            }
            case "left_arm" -> {
              transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(forward * 9.5F));
              transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(side * 7.8F));
            }
            case "right_arm" -> {
              transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(forward * 8.6F));
              transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(side * 7.0F));
            }
            case "left_leg" -> {
              transformed.setPosX(transformed.getPosX() + pelvisSide * 0.52F);
              transformed.setPosZ(transformed.getPosZ() - pelvisForward * 0.7F);
              transformed.setRotX(transformed.getRotX()
                  + (float) Math.toRadians(pelvisForward * 7.2F + forward * 1.2F));
              transformed.setRotZ(transformed.getRotZ()
                  - (float) Math.toRadians(pelvisSide * 5.8F + side * 0.8F));
            }
            case "right_leg" -> {
              transformed.setPosX(transformed.getPosX() + pelvisSide * 0.52F);
              transformed.setPosZ(transformed.getPosZ() - pelvisForward * 0.7F);
              transformed.setRotX(transformed.getRotX()
                  + (float) Math.toRadians(pelvisForward * 6.8F + forward * 1.0F));
              transformed.setRotZ(transformed.getRotZ()
                  - (float) Math.toRadians(pelvisSide * 5.4F + side * 0.7F));
            }
            default -> {
            }
          }
        }
      }

      // Idle footwork outside the inventory preview. Yaws are interpolated via the wrapped
      // difference, and leg lag is clamped to ±28° with 72% applied: a 40° lag becomes 28° and
      // then 20.16°.
      if (!inventoryPreview && movement != null && IDLE.equals(movement.animation)
          && ("left_leg".equals(transformed.getName())
              || "right_leg".equals(transformed.getName()))) {
        float bodyYaw = movement.previousIdleBodyYaw + class_3532.method_15393(
            movement.idleBodyYaw - movement.previousIdleBodyYaw) * renderPartialTick;
        float legYaw = movement.previousIdleLegYaw + class_3532.method_15393(
            movement.idleLegYaw - movement.previousIdleLegYaw) * renderPartialTick;
        float lag = class_3532.method_15363(class_3532.method_15393(legYaw - bodyYaw), -28.0F, 28.0F);
        transformed.setRotY(transformed.getRotY() + (float) Math.toRadians(lag * 0.72F));
        float step = class_3532.method_16439(
            renderPartialTick, movement.previousIdleStep, movement.idleStep);
        double phase = IdleTurnAnimation.phase(
            movement.previousIdleStepPhase, movement.idleStepPhase, renderPartialTick);
        float stepDirection = IdleTurnAnimation.direction(
            movement.previousIdleStepDirection, movement.idleStepDirection, renderPartialTick);
        float cycle = (float) Math.sin(phase);
        // The left leg steps when sin(phase) and direction share a sign, otherwise the right;
        // thisMoving marks whether the current bone is that leg.
        boolean leftMoving = cycle * stepDirection > 0.0F;
        boolean thisMoving = leftMoving == "left_leg".equals(transformed.getName());
        if (thisMoving) {
          // The stepping leg pitches 18° and yaws 10° × direction per unit of lift, rising 1.85
          // and moving back 1.35.
          float lift = IdleTurnAnimation.movement(phase, step, stepDirection);
          transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(lift * 18.0F));
          transformed.setRotY(transformed.getRotY()
              + (float) Math.toRadians(stepDirection * 10.0F * lift));
          transformed.setPosY(transformed.getPosY() + lift * 1.85F);
          transformed.setPosZ(transformed.getPosZ() - lift * 1.35F);
        } else {
          // The planted leg counter-yaws by the lag scaled by plant, and shifts so it turns about
          // a point 2 units to its side instead of its own origin.
          float plant = IdleTurnAnimation.movement(phase, step, stepDirection);
          float anchoredYaw = (float) Math.toRadians(-lag * 0.72F * plant);
          float footX = "left_leg".equals(transformed.getName()) ? 2.0F : -2.0F;
          transformed.setRotY(transformed.getRotY() + anchoredYaw);
          transformed.setPosX(transformed.getPosX()
              + footX * ((float) Math.cos(anchoredYaw) - 1.0F));
          transformed.setPosZ(transformed.getPosZ() - footX * (float) Math.sin(anchoredYaw));
        }
      }

      // Adds spread away from zero on nonzero pitch, mirroring the subtraction in
      // captureDisplayedPose.
      if (!inventoryPreview && movement != null && ("left_leg".equals(transformed.getName())
          || "right_leg".equals(transformed.getName()))) {
        float forwardPitch = transformed.getRotX();
        if (forwardPitch != 0.0F) {
          float spread = runJumpLegSpreadRadians(movement, renderPartialTick);
          transformed.setRotX(forwardPitch + Math.copySign(spread, forwardPitch));
        }
      }

      // Rebound runs over 5 ticks: it dips to −1.35 by 22%, rises to 0.297 by 68%, then settles to
      // 0, each segment eased. Ticks 2 with partial 0.5 gives progress 0.3, in the rising segment.
      if (movement != null && movement.runJumpLegReboundTicks >= 0
          && ("left_leg".equals(transformed.getName())
              || "right_leg".equals(transformed.getName()))) {
        float rebound = class_3532.method_15363(
            (movement.runJumpLegReboundTicks - 1.0F + renderPartialTick) / 5.0F, 0.0F, 1.0F);
        float offset;
        if (rebound < 0.22F) {
          offset = -1.35F * sineEase(rebound / 0.22F);
        } else if (rebound < 0.68F) {
          offset = class_3532.method_16439(sineEase((rebound - 0.22F) / 0.46F), -1.35F, 0.297F);
        } else {
          offset = class_3532.method_16439(sineEase((rebound - 0.68F) / 0.32F), 0.297F, 0.0F);
        }
        transformed.setPosY(transformed.getPosY() + offset);
      }

      // The inventory preview gets only the lag yaw, without stepping, spread or planting.
      if (inventoryPreview && movement != null && IDLE.equals(movement.animation)
          && ("left_leg".equals(transformed.getName())
              || "right_leg".equals(transformed.getName()))) {
        float bodyYaw = movement.previousIdleBodyYaw + class_3532.method_15393(
            movement.idleBodyYaw - movement.previousIdleBodyYaw) * renderPartialTick;
        float legYaw = movement.previousIdleLegYaw + class_3532.method_15393(
            movement.idleLegYaw - movement.previousIdleLegYaw) * renderPartialTick;
        float lag = class_3532.method_15363(class_3532.method_15393(legYaw - bodyYaw), -28.0F, 28.0F);
        transformed.setRotY(transformed.getRotY() + (float) Math.toRadians(lag * 0.72F));
      }

      // Flutter amplitude is 0.7 + 1.8 × inertia degrees, so 2.5 at inertia 1. Its phase advances
      // 0.72 per tick from player.field_6012 plus the partial tick, and the arms take opposite
      // flutter signs.
      if (movement != null && ELEYTRA.equals(movement.animation)) {
        float inertia = class_3532.method_16439(
            renderPartialTick, movement.previousElytraInertia, movement.elytraInertia);
        float phase = (player.field_6012 + renderPartialTick) * 0.72F;
        float flutter = (float) Math.sin(phase * 2.7F) * (0.7F + inertia * 1.8F);
        float turnCounter = class_3532.method_16439(
            renderPartialTick, movement.previousElytraTurn, movement.elytraTurn);
        switch (transformed.getName()) {
          case "body" -> {
            transformed.setPosY(transformed.getPosY() + (float) Math.sin(phase) * 0.12F);
            transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(flutter * 0.45F));
          }
          case "left_arm" -> {
            transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(turnCounter * 16.0F));
            transformed.setRotZ(transformed.getRotZ()
                + (float) Math.toRadians(-flutter - turnCounter * 13.0F));
            transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turnCounter * 18.0F));
          }
          case "right_arm" -> {
            transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(turnCounter * 16.0F));
            transformed.setRotZ(transformed.getRotZ()
                + (float) Math.toRadians(flutter - turnCounter * 13.0F));
            transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turnCounter * 18.0F));
          }
          case "left_leg" -> {
            // The legs move in opposite Z and flutter directions, while turnCounter yaws and rolls
            // both the same way.
            transformed.setPosZ(transformed.getPosZ() + inertia * 0.08F);
            transformed.setRotX(transformed.getRotX()
                + (float) Math.toRadians(flutter * 0.55F + turnCounter * 14.0F));
            transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turnCounter * 12.0F));
            transformed.setRotZ(transformed.getRotZ() - (float) Math.toRadians(turnCounter * 7.0F));
          }
          case "right_leg" -> {
            transformed.setPosZ(transformed.getPosZ() - inertia * 0.08F);
            transformed.setRotX(transformed.getRotX()
                - (float) Math.toRadians(flutter * 0.55F - turnCounter * 14.0F));
            transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turnCounter * 12.0F));
            transformed.setRotZ(transformed.getRotZ() - (float) Math.toRadians(turnCounter * 7.0F));
          }
          default -> {
          }
        }
      }

      // Crouch weight pulls arm positions back toward the input saved at 122: 1 restores it fully,
      // 0.5 goes halfway. Rotations are untouched.
      if (movement != null && RalteTixClientConfig.crouchTransition()
          && ("left_arm".equals(transformed.getName()) || "right_arm".equals(transformed.getName()))) {
        float arms = class_3532.method_16439(
            renderPartialTick, movement.previousCrouchWeight, movement.crouchWeight);
        if (arms > 0.0001F) {
          transformed.updatePosition(
              class_3532.method_16439(arms, transformed.getPosX(), previousPosX),
              class_3532.method_16439(arms, transformed.getPosY(), previousPosY),
              class_3532.method_16439(arms, transformed.getPosZ(), previousPosZ));
        }
      }
      return transformed;
    }

    private static void addBonePosition(PlayerAnimBone bone, float x, float y, float z) {
      bone.setPosX(bone.getPosX() + x);
      bone.setPosY(bone.getPosY() + y);
      bone.setPosZ(bone.getPosZ() + z);
    }
  }

  @Environment(EnvType.CLIENT)
  private static final class AttackChainBlendModifier extends AbstractModifier {
    private final class_742 player;
    private final Map<String, BonePose> sourcePose = new HashMap<>();
    /**
     * True only from a beginTransfer with a captured pose until the chained attack ends or fades
     * in.
     */
    private boolean transferring;

    private AttackChainBlendModifier(class_742 player) {
      this.player = player;
    }

    /**
     * Captures through this modifier's get3DTransform, so an ongoing transfer is included, then
     * swaps the map in after the loop.
     */
    private void captureDisplayedPose() {
      Map<String, BonePose> captured = new HashMap<>();
      for (String boneName : COMBAT_POSE_BONES) {
        AdvancedPlayerAnimBone bone = new AdvancedPlayerAnimBone(boneName);
        bone.setPositionEnabled(true);
        bone.setRotEnabled(true);
        PlayerAnimBone displayed = get3DTransform(bone);
        if (displayed != null) {
          captured.put(boneName, BonePose.from(displayed));
        }
      }
      sourcePose.clear();
      sourcePose.putAll(captured);
    }

    private void beginTransfer() {
      // An empty source leaves transferring false, so captureDisplayedPose must run before this.
      transferring = !sourcePose.isEmpty();
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
      // The pre-modifier snapshot is taken before super runs, so combineRelative can measure both
      // poses as offsets from it.
      BonePose base = BonePose.from(bone);
      PlayerAnimBone transformed = super.get3DTransform(bone);
      if (transformed == null || !transferring) return transformed;

      ActiveAttack active = ACTIVE.get(player.method_5628());
      // A missing or unchained attack ends the transfer and drops the captured pose.
      if (active == null || !active.chained) {
        transferring = false;
        sourcePose.clear();
        return transformed;
      }

      MovementState movement = MOVEMENT.get(player.method_5628());
      float renderPartialTick = movement == null ? 1.0F : movement.renderPartialTick;
      // Elapsed is floored at 0: age 3 with partial 0.25 gives 2.25.
      float elapsed = Math.max(0.0F, active.ageTicks - 1.0F + renderPartialTick);
      float outgoingWeight = chainedAttackOutgoingWeight(elapsed);
      float incomingWeight = chainedAttackIncomingWeight(elapsed);
      BonePose source = sourcePose.get(transformed.getName());
      // Bones with no captured source keep the incoming pose unchanged.
      if (source != null) {
        BonePose target = BonePose.from(transformed);
        BonePose.combineRelative(base, source, outgoingWeight, target, incomingWeight)
            .applyTo(transformed);
      }

      // The transfer ends once elapsed reaches fadeInTicks, so later frames return the plain
      // transform.
      if (elapsed >= active.fadeInTicks) {
        transferring = false;
        sourcePose.clear();
      }
      return transformed;
    }
  }

  @Environment(EnvType.CLIENT)
  private record BonePose(float posX, float posY, float posZ, float rotX, float rotY, float rotZ) {
    private static BonePose from(PlayerAnimBone bone) {
      return new BonePose(bone.getPosX(), bone.getPosY(), bone.getPosZ(), bone.getRotX(),
          bone.getRotY(), bone.getRotZ());
    }

    private BonePose withRotY(float value) {
      return new BonePose(posX, posY, posZ, rotX, value, rotZ);
    }

    private BonePose lerpTo(BonePose target, float alpha) {
      return new BonePose(
          class_3532.method_16439(alpha, posX, target.posX),
          class_3532.method_16439(alpha, posY, target.posY),
          class_3532.method_16439(alpha, posZ, target.posZ),
          lerpRadians(rotX, target.rotX, alpha),
          lerpRadians(rotY, target.rotY, alpha),
          lerpRadians(rotZ, target.rotZ, alpha));
    }

    /**
     * Each channel is base + (source − base) × sourceWeight + (target − base) × targetWeight: base
     * 0, source 2 at 0.25 and target 4 at 0.75 give 3.5. The weights are not normalised here.
     */
    private static BonePose combineRelative(BonePose base, BonePose source, float sourceWeight,
        BonePose target, float targetWeight) {
      return new BonePose(
          base.posX + (source.posX - base.posX) * sourceWeight
              + (target.posX - base.posX) * targetWeight,
          base.posY + (source.posY - base.posY) * sourceWeight
              + (target.posY - base.posY) * targetWeight,
          base.posZ + (source.posZ - base.posZ) * sourceWeight
              + (target.posZ - base.posZ) * targetWeight,
          combineRadians(base.rotX, source.rotX, sourceWeight, target.rotX, targetWeight),
          combineRadians(base.rotY, source.rotY, sourceWeight, target.rotY, targetWeight),
          combineRadians(base.rotZ, source.rotZ, sourceWeight, target.rotZ, targetWeight));
    }

    private static float combineRadians(float base, float source, float sourceWeight,
        float target, float targetWeight) {
      // Each delta is wrapped into [-π, π] so the offsets add along the shortest turn.
      float sourceDelta = (float) Math.atan2(Math.sin(source - base), Math.cos(source - base));
      float targetDelta = (float) Math.atan2(Math.sin(target - base), Math.cos(target - base));
      return base + sourceDelta * sourceWeight + targetDelta * targetWeight;
    }

    /**
     * Only position and rotation are written; scale and bend stay as they were on the bone.
     */
    private void applyTo(PlayerAnimBone bone) {
      bone.updatePosition(posX, posY, posZ);
      bone.updateRotation(rotX, rotY, rotZ);
    }

    /**
     * Same wrapped interpolation as in BoneValues: 3.0 toward −3.0 at 0.5 gives about 3.14.
     */
    private static float lerpRadians(float from, float to, float alpha) {
      float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
      return from + delta * alpha;
    }
  }
}
