/*
 * Keeps cosmetic eye state for each player, keyed by UUID. tick advances it once per client tick,
 * and sample turns it into a Sample each time the eyes are drawn. tick mostly eases each value a
 * fixed fraction toward a goal set by health, damage, light jumps, pitch jumps, falling, aiming
 * and gaze. It also counts down the blink and light-pulse timers. tick and sample both create
 * missing state with a randomized first blink, while headDroop only reads it. When the game time
 * is a multiple of 200, tick removes entries it did not visit that tick, and reset clears them
 * all.
 */
package com.raltetix.universal.neoforge.fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Client-side cosmetic eye animation state per player. */
public final class PlayerEyeAnimation {
  /**
   * Mutable per-player state shared by tick, sample and headDroop; entries last until the periodic
   * prune in tick or reset.
   */
  private static final Map<UUID, State> STATES = new HashMap<>();
  private static final Random RANDOM = new Random();

  private PlayerEyeAnimation() {}

  public static void reset() {
    STATES.clear();
  }

  public static void tick(Iterable<? extends AbstractClientPlayer> players) {
    Minecraft client = Minecraft.getInstance();
    // With no level loaded, time reads as 0, so blink scheduling and the prune check then run
    // against tick 0.
    long now = client.level == null ? 0L : client.level.getGameTime();
    for (AbstractClientPlayer player : players) {
      PlayerEyeSettingsClient.Settings settings = PlayerEyeSettingsClient.forPlayer(player);
      State state = STATES.computeIfAbsent(player.getUUID(), id -> new State(nextBlink(now, settings)));
      state.lastSeenTick = now;

      // The floor of 1 avoids dividing by zero; for example 3 health of 20 gives 0.15, which is
      // under 0.18 and so counts as critical.
      float healthRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
      boolean critical = healthRatio < 0.18F;
      // A horizontal speed squared under 0.0004 means under 0.02 blocks per tick.
      boolean stationary = player.onGround()
          && player.getDeltaMovement().horizontalDistanceSqr() < 0.0004D
          && !player.isUsingItem();
      // idleTicks counts consecutive critical, still ticks; after 20 the droop eases toward 1 by
      // 10% per tick (0.1, 0.19, 0.271, ...), and any other tick resets it.
      state.idleTicks = critical && stationary ? state.idleTicks + 1 : 0;
      float droopTarget = state.idleTicks >= 20 ? 1.0F : 0.0F;
      state.headDroop += (droopTarget - state.headDroop) * 0.10F;

      // Players beyond 30 blocks, or with eyes disabled, keep head droop and lastSeenTick but skip
      // every eye value below.
      boolean animateEyes = settings.enabled()
          && (client.player == null
              || player == client.player
              || client.player.distanceToSqr(player) <= 30.0D * 30.0D);
      if (!animateEyes) {
        continue;
      }

      InteractionHand aimingHand = aimingHandForEyeClosure(player);
      HumanoidArm aimingArm = aimingHand == null ? null : actualArm(player, aimingHand);
      // Aiming with the right arm closes the left lid and the reverse.
      float leftAimTarget = aimingArm == HumanoidArm.RIGHT ? 1.0F : 0.0F;
      float rightAimTarget = aimingArm == HumanoidArm.LEFT ? 1.0F : 0.0F;
      state.leftAimLid = approachLid(state.leftAimLid, leftAimTarget);
      state.rightAimLid = approachLid(state.rightAimLid, rightAimTarget);

      // A blink starts only when none is running. blinkTicks is set to 5 and decremented in the
      // same tick, so sample sees 4, 3, 2, 1, 0 on successive ticks. The next blink falls min to
      // max ticks ahead, inclusive, with max raised to min if lower: min 60 and max 100 give
      // nextInt(41), so 60 to 100.
      if (now >= state.nextBlink && state.blinkTicks == 0) {
        state.blinkTicks = 5;
        int min = settings.blinkMinTicks();
        int max = Math.max(min, settings.blinkMaxTicks());
        state.nextBlink = now + min + (max == min ? 0 : RANDOM.nextInt(max - min + 1));
      }
      if (state.blinkTicks > 0) {
        state.blinkTicks--;
      }

      // While hurtTime is positive, the pupil contraction eases 38% per tick toward 0.48, then
      // relaxes back to 0 the same way.
      float targetDamage = player.hurtTime > 0 ? 0.48F : 0.0F;
      state.damageContraction += (targetDamage - state.damageContraction) * 0.38F;

      int light = player.level().getMaxLocalRawBrightness(player.blockPosition());
      // A reference of -1 marks the first reading. After that, only a jump of at least 6 from the
      // stored reference starts a pulse and moves the reference, so slow drifts build up until
      // they cross 6.
      if (state.referenceLight < 0) {
        state.referenceLight = light;
      } else {
        int delta = Math.abs(light - state.referenceLight);
        if (delta >= 6) {
          // Set to 6 and decremented at once, so sample first sees 5, its strongest case.
          state.lightPulseTicks = 6;
          state.referenceLight = light;
        }
      }
      if (state.lightPulseTicks > 0) {
        state.lightPulseTicks--;
      }

      float pitch = player.getXRot();
      // The first reading only stores the pitch. After that, a pitch change of at least 5 degrees
      // in one tick nudges verticalLook by delta/24 (12 degrees gives 0.5), clamped to -1..1, and
      // verticalLook decays 12% every tick.
      if (!state.pitchInitialized) {
        state.lastPitch = pitch;
        state.pitchInitialized = true;
      } else {
        float pitchDelta = pitch - state.lastPitch;
        if (Math.abs(pitchDelta) >= 5.0F) {
          state.verticalLook = Mth.clamp(
              state.verticalLook + pitchDelta / 24.0F, -1.0F, 1.0F);
        }
        state.lastPitch = pitch;
      }
      state.verticalLook *= 0.88F;

      float headEyeVerticalTarget = RalteTixAnimations.headLimitEyeVertical(player);
      state.headLimitEyeVertical += (headEyeVerticalTarget - state.headLimitEyeVertical) * 0.24F;

      // While critical, each tick has a 1-in-9 chance to set a twitch of 0.18 to 0.38; otherwise
      // the twitch decays by 32% per tick.
      if (critical && RANDOM.nextInt(9) == 0) {
        state.lowHealthTwitch = 0.18F + RANDOM.nextFloat() * 0.20F;
      } else {
        state.lowHealthTwitch *= 0.68F;
      }
      float lowLidTarget = critical ? 0.18F : 0.0F;
      state.lowHealthLid += (lowLidTarget - state.lowHealthLid) * 0.16F;

      // Falling faster than 0.72 blocks per tick contracts the pupil toward 0.34.
      float fallTarget = player.getDeltaMovement().y < -0.72D ? 0.34F : 0.0F;
      state.fallContraction += (fallTarget - state.fallContraction) * 0.22F;

      // At light 4 or less the whites ease toward 8% larger.
      float scleraTarget = light <= 4 ? 1.08F : 1.0F;
      state.scleraScale += (scleraTarget - state.scleraScale) * 0.10F;

      updateGaze(player, state);
    }

    // Drops players not passed to this tick call, including ones only ever sampled.
    if (now % 200L == 0L) {
      STATES.values().removeIf(state -> state.lastSeenTick != now);
    }
  }

  public static Sample sample(AbstractClientPlayer player) {
    PlayerEyeSettingsClient.Settings settings = PlayerEyeSettingsClient.forPlayer(player);
    long now = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
    // May create state for a player that tick has not yet visited.
    State state = STATES.computeIfAbsent(player.getUUID(), id -> new State(nextBlink(now, settings)));

    // The countdown 4, 3, 2, 1 maps to half closed, closed, closed, half closed.
    float blink = switch (state.blinkTicks) {
      case 1, 4 -> 0.55F;
      case 2, 3 -> 1.0F;
      default -> 0.0F;
    };
    // Each lid shows the largest of the aim closure, the blink and the low-health closure, which
    // is capped at 0.48; sleeping closes both lids fully.
    float distressLid = Math.min(0.48F, state.lowHealthLid + state.lowHealthTwitch);
    float leftLid = Math.max(lidCurve(state.leftAimLid), Math.max(blink, distressLid));
    float rightLid = Math.max(lidCurve(state.rightAimLid), Math.max(blink, distressLid));
    if (player.isSleeping()) {
      leftLid = 1.0F;
      rightLid = 1.0F;
    }

    // As the pulse counts down from 5, the contraction steps down from 0.30 to 0.
    float lightContraction = switch (state.lightPulseTicks) {
      case 1 -> 0.04F;
      case 2 -> 0.10F;
      case 3 -> 0.17F;
      case 4 -> 0.24F;
      case 5 -> 0.30F;
      default -> 0.0F;
    };
    // The pupil never shrinks below 0.32: a pulse at 5 (0.30) plus full damage (0.48) gives 0.22,
    // which is raised to 0.32.
    float pupilScale = Math.max(0.32F,
        1.0F - lightContraction - state.damageContraction - state.fallContraction);

    float renderedViewYaw = RalteTixAnimations.viewYaw(player, 1.0F);
    float renderedBodyYaw = RalteTixAnimations.effectiveRendererBodyYaw(player, 1.0F);
    // Head yaw relative to the body, negated and scaled so 55 degrees gives a full offset of -1 or
    // 1.
    float lookX = Mth.clamp(
        -Mth.wrapDegrees(renderedViewYaw - renderedBodyYaw) / 55.0F, -1.0F, 1.0F);
    // A gaze target replaces the horizontal head-turn offset but adds to the vertical look.
    float horizontal = state.hasGazeTarget ? state.gazeX : lookX;
    float vertical = state.verticalLook + (state.hasGazeTarget ? state.gazeY : 0.0F);
    boolean aiming = isAiming(player);
    // Aiming or the ambient idle centres the eyes, but the head-limit offset added next still
    // applies.
    if (aiming || RalteTixAnimations.isAmbientIdleActive(player)) {
      horizontal = 0.0F;
      vertical = 0.0F;
    }
    vertical += state.headLimitEyeVertical * 0.72F;

    // Only for the local player, free look shifts the pupils by its yaw and pitch divided by 50.
    if (player == Minecraft.getInstance().player && FreeLookClient.active()) {
      horizontal -= FreeLookClient.yaw() / 50.0F;
      vertical += FreeLookClient.pitch() / 50.0F;
    }

    return new Sample(leftLid, rightLid, pupilScale, horizontal * settings.horizontalMovement(),
        vertical * settings.verticalMovement(), state.scleraScale);
  }

  /**
   * Reads without creating state, returning 0 for players not yet seen.
   */
  public static float headDroop(AbstractClientPlayer player) {
    State state = STATES.get(player.getUUID());
    return state == null ? 0.0F : state.headDroop;
  }

  private static InteractionHand actualHand(
      AbstractClientPlayer player, InteractionHand hand) {
    return hand;
  }

  /**
   * The main hand maps to the player's main arm, and the off hand to the opposite arm.
   */
  private static HumanoidArm actualArm(
      AbstractClientPlayer player, InteractionHand hand) {
    return hand == InteractionHand.MAIN_HAND
        ? player.getMainArm()
        : player.getMainArm().getOpposite();
  }

  /**
   * Checks in order: a bow being drawn, a spyglass in use, then a charged crossbow while standing
   * still, main hand before off hand. Null leaves both aim lids opening.
   */
  private static InteractionHand aimingHandForEyeClosure(AbstractClientPlayer player) {
    if (player.isUsingItem() && player.getUseItem().getItem() instanceof BowItem) {
      return player.getUsedItemHand();
    }
    if (player.isUsingItem() && player.getUseItem().is(Items.SPYGLASS)) {
      return actualHand(player, player.getUsedItemHand());
    }
    if (stationaryForChargedCrossbow(player)) {
      if (player.getMainHandItem().getItem() instanceof CrossbowItem
          && CrossbowItem.isCharged(player.getMainHandItem())) {
        return InteractionHand.MAIN_HAND;
      }
      if (player.getOffhandItem().getItem() instanceof CrossbowItem
          && CrossbowItem.isCharged(player.getOffhandItem())) {
        return InteractionHand.OFF_HAND;
      }
    }
    return null;
  }

  /**
   * Lids close by 0.20 per tick and open by 0.34 without overshooting, so a full close takes 5
   * ticks and a full open 3.
   */
  private static float approachLid(float current, float target) {
    float step = target > current ? 0.20F : 0.34F;
    return current < target ? Math.min(target, current + step) : Math.max(target, current - step);
  }

  /**
   * Smoothstep easing, which eases in and out: 0.5 stays 0.5 and 0.2 becomes 0.104.
   */
  private static float lidCurve(float progress) {
    progress = Mth.clamp(progress, 0.0F, 1.0F);
    return progress * progress * (3.0F - 2.0F * progress);
  }

  /**
   * Only the local player gets a target: the eye position of the entity under the crosshair, or
   * the hit point on the block while use or attack is held. Other players ease back to a centred
   * gaze.
   */
  private static void updateGaze(AbstractClientPlayer player, State state) {
    Minecraft client = Minecraft.getInstance();
    Vec3 target = null;
    if (player == client.player && client.hitResult instanceof EntityHitResult entityHit) {
      Entity entity = entityHit.getEntity();
      target = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
    } else if (player == client.player
        && client.hitResult instanceof BlockHitResult blockHit
        && (client.options.keyUse.isDown()
            || (client.gameMode != null && client.gameMode.isDestroying()))) {
      target = blockHit.getLocation();
    }

    state.hasGazeTarget = target != null;
    float targetX = 0.0F;
    float targetY = 0.0F;
    if (target != null) {
      Vec3 delta = target.subtract(player.getEyePosition());
      double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
      // The target's yaw and pitch follow the game's angle signs; the offsets are taken against
      // head yaw over 45 degrees and view pitch over 35 degrees, each clamped to -1..1.
      float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
      float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
      targetX = Mth.clamp(
          -Mth.wrapDegrees(yaw - player.yHeadRot) / 45.0F, -1.0F, 1.0F);
      targetY = Mth.clamp((pitch - player.getXRot()) / 35.0F, -1.0F, 1.0F);
    }
    // Easing continues with no target, so the pupils drift back to centre.
    state.gazeX += (targetX - state.gazeX) * 0.22F;
    state.gazeY += (targetY - state.gazeY) * 0.22F;
  }

  /**
   * Wider than aimingHandForEyeClosure: any bow or crossbow use animation counts, and so does a
   * charged crossbow while moving.
   */
  private static boolean isAiming(AbstractClientPlayer player) {
    if (player.isUsingItem()) {
      var use = player.getUseItem().getUseAnimation();
      if (use == ItemUseAnimation.BOW || use == ItemUseAnimation.CROSSBOW) {
        return true;
      }
    }
    return (player.getMainHandItem().getItem() instanceof CrossbowItem
            && CrossbowItem.isCharged(player.getMainHandItem()))
        || (player.getOffhandItem().getItem() instanceof CrossbowItem
            && CrossbowItem.isCharged(player.getOffhandItem()));
  }

  private static boolean stationaryForChargedCrossbow(AbstractClientPlayer player) {
    return player.onGround()
        && player.getDeltaMovement().horizontalDistanceSqr() < 0.0004D;
  }

  public record Sample(float leftLid, float rightLid, float pupilScale, float pupilX, float pupilY,
      float scleraScale) {}

  /**
   * Same scheduling formula as the blink reset in tick.
   */
  private static long nextBlink(long now, PlayerEyeSettingsClient.Settings settings) {
    int min = settings.blinkMinTicks();
    int max = Math.max(min, settings.blinkMaxTicks());
    return now + min + (max == min ? 0 : RANDOM.nextInt(max - min + 1));
  }

  /**
   * Fields start at zero except referenceLight, where -1 means no reading yet, and scleraScale,
   * which starts at its neutral 1.
   */
  private static final class State {
    long lastSeenTick;
    long nextBlink;
    int blinkTicks;
    float damageContraction;
    int referenceLight = -1;
    int lightPulseTicks;
    boolean pitchInitialized;
    float lastPitch;
    float verticalLook;
    float lowHealthLid;
    float lowHealthTwitch;
    float fallContraction;
    float leftAimLid;
    float rightAimLid;
    float scleraScale = 1.0F;
    int idleTicks;
    float headDroop;
    float headLimitEyeVertical;
    boolean hasGazeTarget;
    float gazeX;
    float gazeY;

    State(long nextBlink) {
      this.nextBlink = nextBlink;
    }
  }
}
