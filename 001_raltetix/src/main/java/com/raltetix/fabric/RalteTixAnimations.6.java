package com.raltetix.fabric;
import com.raltetix.RalteTix;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

public final class RalteTixAnimations {
    /**
     * These are per-tick exponential follow factors. 1 - e^-0.5 is about 0.393 of the remaining
     * gap per tick, and the idle value 1 - e^-0.25 is about 0.221, so the head trails more slowly
     * while idle.
     */
    private static final float HEAD_ROTATION_FOLLOW = 1.0F - (float) Math.exp(-0.5);
    private static final float IDLE_HEAD_ROTATION_FOLLOW = 1.0F - (float) Math.exp(-0.25);
    private static Identifier NEUTRAL = id("neutral");
    private static Identifier WALK = id("walk");
    private static Identifier WALK_BACK = id("walk_back");
    private static Identifier WALK_LEFT = id("walk_left");
    private static Identifier WALK_RIGHT = id("walk_right");
    private static Identifier RUN = id("run");
    private static Identifier RUN_2 = id("run2");
    private static Identifier IDLE = id("idle");
    private static Identifier JUMP = id("jump");
    private static Identifier JUMP_FRONT = id("jump_front");
    private static Identifier JUMP_LEFT = id("jump_left");
    private static Identifier JUMP_RIGHT = id("jump_right");
    private static Identifier JUMP_BACK = id("jump_back");
    private static Identifier JUMP_UP = id("jump_up");
    private static Identifier JUMP_DOWN = id("jump_down");
    private static Identifier JUMP_FRONT_DOWN = id("jump_front_down");
    private static Identifier JUMP_LEFT_DOWN = id("jump_left_down");
    private static Identifier JUMP_RIGHT_DOWN = id("jump_right_down");
    private static Identifier JUMP_BACK_DOWN = id("jump_back_down");
    private static Identifier EAT = id("eat");
    private static Identifier DRINK = id("drink");
    private static Identifier DRAW_SWORD = id("draw_sword");
    private static Identifier DRAW_SWORD_2 = id("draw_sword2");
    private static Identifier DRAW_TOOL = id("draw_tool");
    private static Identifier DRAW_TOOL_2 = id("draw_tool2");
    private static Identifier DRAW_BOW = id("draw_bow");
    private static Identifier DRAW_TRIDENT = id("draw_trident");
    private static Identifier SWIM_FORWARD = id("swin_forward");
    private static Identifier SWIM_BACK = id("swin_backward");
    private static Identifier SWIM_LEFT = id("swin_left");
    private static Identifier SWIM_RIGHT = id("swin_right");
    private static Identifier SWIM_SPRINT = id("sprint");
    private static Identifier FLOAT = id("float");
    private static Identifier FLOAT_UP = id("float_up");
    /**
     * Both maps are keyed by entity id.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap();

    private static void updateSmoothedHead(AbstractClientPlayer player, MovementState movement) {
        // The local player uses its own view yaw, while other players use the synced head yaw.
        float rawYaw = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        float rawPitch = player.getXRot();
        // A jump of more than half a turn means the raw yaw wrapped; snap instead of smoothing.
        boolean wrapped = movement.rawViewYawInitialized && Math.abs(rawYaw - movement.lastRawViewYaw) > 180.0F;
        movement.lastRawViewYaw = rawYaw;
        movement.rawViewYawInitialized = true;
        if (movement.smoothedHeadInitialized && !wrapped) {
            movement.previousSmoothedViewYaw = movement.smoothedViewYaw;
            movement.previousSmoothedViewPitch = movement.smoothedViewPitch;
            float blend = IDLE.equals(movement.animation) ? IDLE_HEAD_ROTATION_FOLLOW : HEAD_ROTATION_FOLLOW;
            // The delta is wrapped so smoothing takes the short way across ±180. Smoothed 170 and
            // raw -170 give a delta of 20, times 0.393, about 7.9, so the result is about 177.9.
            movement.smoothedViewYaw = Mth.wrapDegrees(movement.smoothedViewYaw + Mth.wrapDegrees(rawYaw - movement.smoothedViewYaw) * blend);
            movement.smoothedViewPitch += (rawPitch - movement.smoothedViewPitch) * blend;
        } else {
            movement.smoothedViewYaw = rawYaw;
            movement.previousSmoothedViewYaw = rawYaw;
            movement.smoothedViewPitch = rawPitch;
            movement.previousSmoothedViewPitch = rawPitch;
            movement.smoothedHeadInitialized = true;
            // Snapping invalidates the derived head state, so the relative head yaw and head
            // rotation reseed from the new value.
            movement.relativeHeadYawInitialized = false;
            movement.headRotationInitialized = false;
        }
    }

    private static void updateStableRelativeHeadYaw(AbstractClientPlayer player, MovementState movement) {
        movement.previousRelativeHeadYaw = movement.relativeHeadYaw;
        float bodyYaw = effectiveRendererBodyYaw(player, 1.0F);
        float raw = Mth.wrapDegrees(movement.smoothedViewYaw - bodyYaw);
        if (!movement.relativeHeadYawInitialized) {
            // On the first tick the value is clamped to ±85 and the previous value is seeded with
            // it, so no interpolation runs from a stale value.
            movement.relativeHeadYaw = Mth.clamp(raw, -85.0F, 85.0F);
            movement.previousRelativeHeadYaw = movement.relativeHeadYaw;
            movement.relativeHeadYawInitialized = true;
        } else {
            if (Math.abs(raw) <= 85.0F) {
                movement.relativeHeadYaw = raw;
            } else if (Math.abs(movement.relativeHeadYaw) >= 70.0F && Math.signum(raw) != Math.signum(movement.relativeHeadYaw)) {
                // Keep the head on its current side instead of flipping across the back.
                movement.relativeHeadYaw = Math.copySign(85.0F, movement.relativeHeadYaw);
            } else {
                // Past ±85 the head pins to the limit on the side raw points to.
                movement.relativeHeadYaw = Math.copySign(85.0F, raw);
            }

        }
    }

    private static boolean hasUpperBodyAnimation(AbstractClientPlayer player, MovementState movement) {
        // && binds tighter than ||, so the action term only counts when it is non-null and not
        // NEUTRAL.
        return ACTIVE.containsKey(player.getId()) || movement.crossbowHolding || movement.actionAnimation != null && !NEUTRAL.equals(movement.actionAnimation);
    }

    private static int randomAmbientDelay(AbstractClientPlayer player) {
        // Config seconds become ticks at 20 per second. A maximum below the minimum collapses to
        // the minimum, and nextInt(range + 1) makes the maximum reachable. For example, 10 and 20
        // seconds give 200..400 ticks.
        int minimum = RalteTixClientConfig.idleMinimumSeconds() * 20;
        int maximum = Math.max(minimum, RalteTixClientConfig.idleMaximumSeconds() * 20);
        return minimum + (maximum == minimum ? 0 : player.getRandom().nextInt(maximum - minimum + 1));
    }

    private static void updateMinecartFacing(AbstractClientPlayer player, MovementState movement, boolean inMinecart) {
        movement.previousMinecartBodyYaw = movement.minecartBodyYaw;
        if (!inMinecart) {
            movement.minecartFacingInitialized = false;
        } else {
            // inMinecart being true is taken to mean the vehicle is an AbstractMinecart, so the
            // cast fails otherwise.
            float track = VehiclePlacementAnimation.minecartTrackYaw((AbstractMinecart)player.getVehicle());
            float opposite = Mth.wrapDegrees(track + 180.0F);
            float view = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
            // Face whichever rail direction is closer to the view direction.
            float desired = Math.abs(Mth.wrapDegrees(view - track)) <= Math.abs(Mth.wrapDegrees(view - opposite)) ? track : opposite;
            if (!movement.minecartFacingInitialized) {
                movement.minecartBodyYaw = desired;
                movement.previousMinecartBodyYaw = desired;
                movement.minecartFacingInitialized = true;
            } else {
                movement.minecartBodyYaw = approachAngleLimited(movement.minecartBodyYaw, desired, 0.24F, 5.0F);
            }

        }
    }

    private static void updateIdleBodyFacing(AbstractClientPlayer player, MovementState movement, boolean idleMode) {
        float desired;
        if (idleMode) {
            // In idle mode the body follows the smoothed head, so body turns lag behind it.
            desired = movement.smoothedHeadInitialized ? movement.smoothedViewYaw : (player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot);
        } else {
            desired = player instanceof LocalPlayer ? player.getYRot() : player.yHeadRot;
        }

        if (!movement.idleFacingInitialized) {
            // The first call seeds body and legs from the vanilla body yaw, so there is no turn on
            // the first tick.
            movement.idleBodyYaw = player.yBodyRot;
            movement.previousIdleBodyYaw = movement.idleBodyYaw;
            movement.idleLegYaw = player.yBodyRot;
            movement.previousIdleLegYaw = movement.idleLegYaw;
            movement.idleFacingInitialized = true;
        } else {
            movement.previousIdleBodyYaw = movement.idleBodyYaw;
            movement.previousIdleLegYaw = movement.idleLegYaw;
            movement.previousIdleStep = movement.idleStep;
            movement.previousIdleStepPhase = movement.idleStepPhase;
            movement.previousIdleStepDirection = movement.idleStepDirection;
        }

        // During an ambient idle the facing is frozen and only the step fades.
        if (movement.ambientIdleActive) {
            movement.idleStep *= 0.45F;
        } else if (!idleMode) {
            movement.idleBodyYaw = approachAngleLimited(movement.idleBodyYaw, desired, 1.0F, 75.0F);
            movement.idleLegYaw = approachAngleLimited(movement.idleLegYaw, movement.idleBodyYaw, 1.0F, 70.0F);
            movement.idleStep *= 0.45F;
        } else {
            // The body only turns once the head is more than 55 degrees away, and the legs trail the body by up to 12.
            float headDelta = Mth.wrapDegrees(desired - movement.idleBodyYaw);
            // idleRetainedBodyYaw is held in radians and converted here, and the head offset is
            // measured with it removed.
            headDelta = Mth.wrapDegrees(headDelta - (float)Math.toDegrees((double)movement.idleRetainedBodyYaw));
            if (Math.abs(headDelta) > 55.0F) {
                // The target leaves the head exactly 55 degrees off the body. Desired 100, body 0
                // and no retained yaw give a delta of 100, so the target is 45.
                float targetBodyYaw = desired - (float)Math.toDegrees((double)movement.idleRetainedBodyYaw) - Math.copySign(55.0F, headDelta);
                movement.idleBodyYaw = approachAngleLimited(movement.idleBodyYaw, targetBodyYaw, 0.35F, 4.5F);
            }

            float bodyLegDelta = Mth.wrapDegrees(movement.idleBodyYaw - movement.idleLegYaw);
            if (Math.abs(bodyLegDelta) > 12.0F) {
                float targetLegYaw = movement.idleBodyYaw - Math.copySign(12.0F, bodyLegDelta);
                movement.idleLegYaw = approachAngleLimited(movement.idleLegYaw, targetLegYaw, 0.22F, 3.5F);
            }

            float turnVelocity = Math.abs(Mth.wrapDegrees(movement.idleBodyYaw - movement.previousIdleBodyYaw));
            if (turnVelocity > 0.05F) {
                // The step phase advances faster with faster turning. A 2-degree turn adds 0.34 +
                // 0.11 = 0.45. The step amount eases toward turn/3.5, capped at 1, so at 3.5
                // degrees per tick or more it aims for a full step.
                movement.idleStepPhase += (double)(0.34F + turnVelocity * 0.055F);
                movement.idleStep += (Math.min(1.0F, turnVelocity / 3.5F) - movement.idleStep) * 0.45F;
                movement.idleStepDirection = Math.signum(Mth.wrapDegrees(movement.idleBodyYaw - movement.previousIdleBodyYaw));
            } else {
                // The step fades out while the body is still turning less than 0.05 degrees per
                // tick.
                movement.idleStep *= 0.72F;
            }

        }
    }

    private static boolean preservesIdleFacing(MovementState movement) {
        // Facing is held for the first 6 ticks after an item switch and throughout eat, drink or
        // draw animations.
        return movement.itemSwitchTicks < 6 || EAT.equals(movement.actionAnimation) || DRINK.equals(movement.actionAnimation) || isDrawAnimation(movement.actionAnimation);
    }

    private static boolean isDrawAnimation(Identifier animation) {
        return DRAW_SWORD.equals(animation) || DRAW_SWORD_2.equals(animation) || DRAW_TOOL.equals(animation) || DRAW_TOOL_2.equals(animation) || DRAW_BOW.equals(animation) || DRAW_TRIDENT.equals(animation);
    }

    public static boolean isAmbientIdleActive(AbstractClientPlayer player) {
        MovementState movement = MOVEMENT.get(player.getId());
        return movement != null && movement.ambientIdleActive;
    }

    public static boolean hasHigherPriorityAnimation(AbstractClientPlayer player) {
        // ParCool is checked first and wins outright.
        if (ParCoolCompat.isAnimationActive(player)) {
            return true;
        } else {
            try {
                Iterator iterator = PlayerAnimationAccess.getPlayerAnimManager(player).getLayers().iterator();

                // Any active layer with a priority above -9000 takes precedence.
                while(iterator.hasNext()) {
                    Pair<Integer, IAnimation> layer = (Pair)iterator.next();
                    if ((Integer)layer.left() > -9000 && ((IAnimation)layer.right()).isActive()) {
                        return true;
                    }
                }

                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    /**
     * Diagonals reuse a straight animation and turn the root by rootYaw. For example, FRONT_LEFT
     * plays WALK turned by -45.
     */
    private static enum MovementDirection {
        NONE((Identifier)null, 0.0F),
        FORWARD(RalteTixAnimations.WALK, 0.0F),
        FRONT_LEFT(RalteTixAnimations.WALK, -45.0F),
        LEFT(RalteTixAnimations.WALK_LEFT, 0.0F),
        BACK_LEFT(RalteTixAnimations.WALK_BACK, 45.0F),
        BACK(RalteTixAnimations.WALK_BACK, 0.0F),
        BACK_RIGHT(RalteTixAnimations.WALK_BACK, -45.0F),
        RIGHT(RalteTixAnimations.WALK_RIGHT, 0.0F),
        FRONT_RIGHT(RalteTixAnimations.WALK, 45.0F);

        private final Identifier animation;
        private final float rootYaw;

        private MovementDirection(final Identifier animation, final float rootYaw) {
            this.animation = animation;
            this.rootYaw = rootYaw;
        }
    }

    private static MovementDirection direction8(boolean horizontal, double forward, double side) {
        // A combined input below 0.0015 counts as no movement.
        if (horizontal && !(Math.hypot(forward, side) < 0.0015)) {
            // Round the movement angle to the nearest of eight 45-degree sectors.
            int octant = (int)Math.round(Math.atan2(side, forward) / 0.7853981633974483);
            if (octant < 0) {
                octant += 8;
            }

            MovementDirection direction;
            switch (octant & 7) {
                case 0 -> direction = RalteTixAnimations.MovementDirection.FORWARD;
                case 1 -> direction = RalteTixAnimations.MovementDirection.FRONT_LEFT;
                case 2 -> direction = RalteTixAnimations.MovementDirection.LEFT;
                case 3 -> direction = RalteTixAnimations.MovementDirection.BACK_LEFT;
                case 4 -> direction = RalteTixAnimations.MovementDirection.BACK;
                case 5 -> direction = RalteTixAnimations.MovementDirection.BACK_RIGHT;
                case 6 -> direction = RalteTixAnimations.MovementDirection.RIGHT;
                default -> direction = RalteTixAnimations.MovementDirection.FRONT_RIGHT;
            }

            return direction;
        } else {
            return RalteTixAnimations.MovementDirection.NONE;
        }
    }

    private static Identifier airborneAnimation(MovementDirection direction, boolean descending) {
        Identifier identifier;
        switch (direction) {
            case NONE -> identifier = descending ? JUMP_DOWN : JUMP_UP;
            case FORWARD, FRONT_LEFT, FRONT_RIGHT -> identifier = descending ? JUMP_FRONT_DOWN : JUMP_FRONT;
            case LEFT -> identifier = descending ? JUMP_LEFT_DOWN : JUMP_LEFT;
            case BACK, BACK_LEFT, BACK_RIGHT -> identifier = descending ? JUMP_BACK_DOWN : JUMP_BACK;
            case RIGHT -> identifier = descending ? JUMP_RIGHT_DOWN : JUMP_RIGHT;
            default -> throw new MatchException((String)null, (Throwable)null);
        }

        return identifier;
    }

    private static boolean isForwardDirection(MovementDirection direction) {
        return direction == RalteTixAnimations.MovementDirection.FORWARD || direction == RalteTixAnimations.MovementDirection.FRONT_LEFT || direction == RalteTixAnimations.MovementDirection.FRONT_RIGHT;
    }

    private static Identifier selectedRunAnimation() {
        return RalteTixClientConfig.runStyle() == RalteTixClientConfig.RunStyle.STYLE_2 ? RUN_2 : RUN;
    }

    private static boolean isRunAnimation(Identifier animation) {
        return RUN.equals(animation) || RUN_2.equals(animation);
    }

    private static boolean isWalkAnimation(Identifier animation) {
        return WALK.equals(animation) || WALK_BACK.equals(animation) || WALK_LEFT.equals(animation) || WALK_RIGHT.equals(animation);
    }

    private static Identifier swimAnimation(MovementDirection direction) {
        Identifier identifier;
        switch (direction) {
            case NONE -> identifier = FLOAT;
            case FORWARD, FRONT_LEFT, FRONT_RIGHT -> identifier = SWIM_FORWARD;
            case LEFT -> identifier = SWIM_LEFT;
            case BACK, BACK_LEFT, BACK_RIGHT -> identifier = SWIM_BACK;
            case RIGHT -> identifier = SWIM_RIGHT;
            default -> throw new MatchException((String)null, (Throwable)null);
        }

        return identifier;
    }

    private static boolean sameAnimationFamily(Identifier first, Identifier second) {
        // null and IDLE never match any family, so switching to or from them always restarts at
        // phase 0.
        if (first != null && second != null && !IDLE.equals(first) && !IDLE.equals(second)) {
            boolean firstAir = isAirAnimation(first);
            boolean secondAir = isAirAnimation(second);
            boolean firstSwim = isSwimAnimation(first);
            boolean secondSwim = isSwimAnimation(second);
            // A swim animation only matches another swim animation. Otherwise ground and air
            // animations are separated by isAirAnimation.
            if (!firstSwim && !secondSwim) {
                return firstAir == secondAir;
            } else {
                return firstSwim && secondSwim;
            }
        } else {
            return false;
        }
    }

    private static boolean isAirAnimation(Identifier animation) {
        // Any path starting with "jump_" counts as airborne, which covers every directional and
        // descending jump.
        return JUMP.equals(animation) || animation != null && animation.getPath().startsWith("jump_");
    }

    private static boolean isSwimAnimation(Identifier animation) {
        return FLOAT.equals(animation) || FLOAT_UP.equals(animation) || SWIM_SPRINT.equals(animation) || SWIM_FORWARD.equals(animation) || SWIM_BACK.equals(animation) || SWIM_LEFT.equals(animation) || SWIM_RIGHT.equals(animation);
    }

    /**
     * -1 is the marker for "no phase to carry over".
     */
    private static float normalizedMovementPhase(PlayerAnimationController controller, boolean sameFamily) {
        if (!sameFamily) {
            return -1.0F;
        } else {
            Animation animation = controller.getCurrentAnimationInstance();
            if (animation != null && !((float)animation.length() <= 0.0F)) {
                float length = animation.length();
                float ticks = controller.getAnimationTicks();
                // The double modulo keeps negative tick counts in range. Ticks -5 with length 20
                // give 15, so the phase is 0.75.
                float wrapped = (ticks % length + length) % length;
                return wrapped / length;
            } else {
                return -1.0F;
            }
        }
    }

    private static void replaceMovement(PlayerAnimationController controller, Identifier key, float startProgress) {
        // A null key falls back to NEUTRAL.
        Identifier safeKey = key == null ? NEUTRAL : key;
        Animation animation = PlayerAnimResources.getAnimation(safeKey);
        if (animation == null) {
            RalteTix.LOGGER.warn("PAL movement animation {} was not found", safeKey);
        } else {
            int transitionDuration;
            MovementState movement;
            boolean currentAir;
            boolean nextAir;
            boolean swimTransition;
            boolean fastRunJumpTransition;
            MovementPoseBlendModifier blend = movementBlend(controller);
            if (blend != null) {
                // The shown pose is captured before the switch so the blend starts from what is on
                // screen.
                blend.captureDisplayedPose(IDLE.equals(safeKey));
            }

            movement = blend == null ? null : (MovementState)MOVEMENT.get(blend.player.getId());
            if (movement != null) {
                currentAir = isAirAnimation(movement.animation);
                nextAir = isAirAnimation(safeKey);
                swimTransition = isSwimAnimation(movement.animation) || isSwimAnimation(safeKey);
                fastRunJumpTransition = isRunAnimation(movement.animation) && nextAir && movement.runJumpTransitionPending;
                // Transition length in ticks is picked in this order: any swim side 15, pending
                // run-to-jump 7, landing 8, takeoff 2, into idle 4, otherwise 6. Leaving a run
                // adds one more tick, so run to walk is 7, run to jump with the pending flag is 8,
                // and without the flag it is 3.
                transitionDuration = swimTransition ? 15 : (fastRunJumpTransition ? 7 : (currentAir && !nextAir ? 8 : (!currentAir && nextAir ? 2 : (IDLE.equals(safeKey) ? 4 : 6))));
                if (isRunAnimation(movement.animation) && !isRunAnimation(safeKey)) {
                    ++transitionDuration;
                }

                movement.poseBlendDurationTicks = transitionDuration;
                movement.poseBlendTicks = 0;
                if (fastRunJumpTransition) {
                    // The run-jump flag is consumed by the first transition that uses it.
                    movement.runJumpTransitionPending = false;
                }
            }

            // Existing fade modifiers are removed before triggering, leaving the transition to the
            // pose blend captured above.
            controller.removeModifierIf((modifier) -> {
                return modifier instanceof AbstractFadeModifier;
            });
            // A startProgress of -1 from normalizedMovementPhase means a new family and starts at
            // tick 0. Otherwise the phase carries over, so 0.5 on a 20-tick animation starts at
            // tick 10.
            float startTick = startProgress >= 0.0F && (float)animation.length() > 0.0F ? startProgress * (float)animation.length() : 0.0F;
            controller.triggerAnimation(safeKey, startTick);
        }
    }

    /**
     * This returns the first MovementPoseBlendModifier on the controller, or null if none.
     */
    private static MovementPoseBlendModifier movementBlend(PlayerAnimationController controller) {
        Iterator iterator = controller.getModifiers().iterator();

        AbstractModifier modifier;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            modifier = (AbstractModifier)iterator.next();
        } while(!(modifier instanceof MovementPoseBlendModifier));

        return (MovementPoseBlendModifier)modifier;
    }

    /**
     * This returns the first AttackChainBlendModifier on the controller, or null if none.
     */
    private static AttackChainBlendModifier attackChainBlend(PlayerAnimationController controller) {
        Iterator iterator = controller.getModifiers().iterator();

        AbstractModifier modifier;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            modifier = (AbstractModifier)iterator.next();
        } while(!(modifier instanceof AttackChainBlendModifier));

        return (AttackChainBlendModifier)modifier;
    }

    private static float movementPlaybackSpeed(double horizontalSpeed, Identifier animation) {
        if (animation != null && !IDLE.equals(animation) && !isAirAnimation(animation)) {
            // Reference speeds are 0.156 for runs and 0.12 for walks. Within ±12% the speed stays
            // at 1.0, and beyond that it scales, clamped to 0.35..2.5. A walk at 0.06 plays at
            // 0.5, and one at 0.13 plays at 1.0.
            float normal = isRunAnimation(animation) ? 0.156F : 0.12F;
            float ratio = (float)horizontalSpeed / normal;
            if (ratio >= 0.88F && ratio <= 1.12F) {
                return 1.0F;
            } else {
                return Mth.clamp(ratio, 0.35F, 2.5F);
            }
        } else {
            return 1.0F;
        }
    }

    public static float movementRootYaw(AbstractClientPlayer player, float partialTick) {
        // Root yaw is 0 in the inventory preview and under a FULL mask.
        if (!isInventoryPlayerPreview() && heldItemMask(player) != RalteTixAnimations.AnimationMask.FULL) {
            MovementState movement = MOVEMENT.get(player.getId());
            // The value is interpolated between the last two ticks by partialTick, or 0 when no
            // state exists yet.
            return movement == null ? 0.0F : Mth.lerp(partialTick, movement.previousYaw, movement.yaw);
        } else {
            return 0.0F;
        }
    }

    public static boolean isInventoryPlayerPreview() {
        Screen screen = Minecraft.getInstance().gui.screen();
        return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
    }

    private static enum AnimationMask {
        NONE,
        HEAD_AND_HANDS,
        FULL;
    }
}
