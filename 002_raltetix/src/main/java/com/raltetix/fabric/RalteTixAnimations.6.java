/*
 * Keeps client-side animation state for each player, keyed by entity id: a MovementState in
 * MOVEMENT and an attack entry in ACTIVE. Per-tick update methods smooth the view yaw and pitch,
 * keep a bounded head yaw relative to the body, ease idle body and leg facing, drive a running
 * turn tilt and turn minecart riders toward the rail. Public queries read those maps so rendering
 * code can roll the pose stack or yield to higher-priority animations. Static helpers map an input
 * vector to one of eight directions and then to a walk, jump or swim animation id, and speed up
 * run playback toward the next jump take-off tick.
 */
package com.raltetix.fabric;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.Animation;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1688;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
	/**
	 * Share of the remaining view gap the smoothed head closes per update: 1 - e^-0.5 ≈ 0.39, so
	 * about 61% of the gap is left after each step.
	 */
	private static final float HEAD_ROTATION_FOLLOW = 1.0f - (float) Math.exp(-0.5);

	/**
	 * Slower follow, ≈ 0.22 per update, used while the IDLE animation plays.
	 */
	private static final float IDLE_HEAD_ROTATION_FOLLOW = 1.0f - (float) Math.exp(-0.25);

	/**
	 * The animation ids below are compared with equals against the animation and actionAnimation
	 * fields of each MovementState.
	 */
	private static class_2960 NEUTRAL = id("neutral");

	private static class_2960 WALK = id("walk");

	private static class_2960 WALK_BACK = id("walk_back");

	private static class_2960 WALK_LEFT = id("walk_left");

	private static class_2960 WALK_RIGHT = id("walk_right");

	private static class_2960 RUN = id("run");

	private static class_2960 RUN_2 = id("run2");

	private static class_2960 IDLE = id("idle");

	private static class_2960 JUMP = id("jump");

	private static class_2960 JUMP_FRONT = id("jump_front");

	private static class_2960 JUMP_LEFT = id("jump_left");

	private static class_2960 JUMP_RIGHT = id("jump_right");

	private static class_2960 JUMP_BACK = id("jump_back");

	private static class_2960 JUMP_UP = id("jump_up");

	private static class_2960 JUMP_DOWN = id("jump_down");

	private static class_2960 JUMP_FRONT_DOWN = id("jump_front_down");

	private static class_2960 JUMP_LEFT_DOWN = id("jump_left_down");

	private static class_2960 JUMP_RIGHT_DOWN = id("jump_right_down");

	private static class_2960 JUMP_BACK_DOWN = id("jump_back_down");

	private static class_2960 EAT = id("eat");

	private static class_2960 DRINK = id("drink");

	private static class_2960 DRAW_SWORD = id("draw_sword");

	private static class_2960 DRAW_SWORD_2 = id("draw_sword2");

	private static class_2960 DRAW_TOOL = id("draw_tool");

	private static class_2960 DRAW_TOOL_2 = id("draw_tool2");

	private static class_2960 DRAW_BOW = id("draw_bow");

	private static class_2960 DRAW_TRIDENT = id("draw_trident");

	private static class_2960 SWIM_FORWARD = id("swin_forward");

	private static class_2960 SWIM_BACK = id("swin_backward");

	private static class_2960 SWIM_LEFT = id("swin_left");

	private static class_2960 SWIM_RIGHT = id("swin_right");

	private static class_2960 SWIM_SPRINT = id("sprint");

	private static class_2960 FLOAT = id("float");

	private static class_2960 FLOAT_UP = id("float_up");

	/**
	 * Keyed by entity id; hasUpperBodyAnimation only checks whether a key is present.
	 */
	private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();

	/**
	 * Keyed by entity id. When a player has no entry, applyRunningTurnTilt does nothing,
	 * isAmbientIdleActive reports false and isIdleMovement reports true.
	 */
	private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

	/**
	 * Each direction pairs a clip with a root yaw offset. Diagonals reuse the forward or back clip
	 * and turn the root by 45 degrees. NONE has no clip.
	 */
	@Environment(EnvType.CLIENT)
	private enum MovementDirection {
		NONE(null, 0.0f),
		FORWARD(WALK, 0.0f),
		FRONT_LEFT(WALK, -45.0f),
		LEFT(WALK_LEFT, 0.0f),
		BACK_LEFT(WALK_BACK, 45.0f),
		BACK(WALK_BACK, 0.0f),
		BACK_RIGHT(WALK_BACK, -45.0f),
		RIGHT(WALK_RIGHT, 0.0f),
		FRONT_RIGHT(WALK, 45.0f);

		private final class_2960 animation;

		private final float rootYaw;

		MovementDirection(class_2960 animation, float rootYaw) {
			this.animation = animation;
			this.rootYaw = rootYaw;
		}
	}

	/**
	 * Runs once per update. It saves the previous tilt for render interpolation, measures how far
	 * the view yaw turned since the last sample, and eases both the upper-body turn lead and the
	 * whole-body tilt toward targets derived from that turn.
	 */
	private static void updateRunningTurnTilt(class_742 player, MovementState state, class_2960 wanted, boolean resetSample) {
		state.previousRunningTurnTilt = state.runningTurnTilt;
		float viewYaw = player instanceof class_746 ? player.method_36454() : player.field_6241;
		// On the first sample, or when the caller asks for a reset, the baseline is moved to the
		// current yaw so that the measured delta is zero and no tilt spike appears.
		if (!state.runningTurnYawInitialized || resetSample) {
			state.lastRunningTurnYaw = viewYaw;
			state.runningTurnYawInitialized = true;
		}

		// The difference is wrapped so that a turn across the seam counts as small: going from 170
		// to -170 gives a raw -340, which wraps to 20.
		float yawDelta = class_3532.method_15393(viewYaw - state.lastRunningTurnYaw);
		state.lastRunningTurnYaw = viewYaw;

		// Track the signed upper-body turn lead separately from the whole-body tilt.
		state.previousUpperBodyTurnYaw = state.upperBodyTurnYaw;
		// A delta of 10 gives a target of 4.5, and a delta of 20 gives 9, which is clamped to 6.
		// Deltas of 90 or more are treated as snaps and give 0.
		float upperBodyTurnTarget = Math.abs(yawDelta) < 90.0f
				? class_3532.method_15363(
						yawDelta * 0.45f,
						-6.0f,
						6.0f)
				: 0.0f;
		// The lead eases in at 0.55 while there is a target and relaxes at 0.3. The snap below
		// 0.01 lets it reach exactly zero instead of decaying forever.
		float upperBodyTurnResponse = Math.abs(upperBodyTurnTarget) > 0.01f ? 0.55f : 0.3f;
		state.upperBodyTurnYaw += (upperBodyTurnTarget - state.upperBodyTurnYaw) * upperBodyTurnResponse;
		if (Math.abs(state.upperBodyTurnYaw) < 0.01f && upperBodyTurnTarget == 0.0f) {
			state.upperBodyTurnYaw = 0.0f;
		}

		// The tilt is only wanted when on the ground, when method_5765 is false and when the
		// wanted animation is one of the run clips.
		boolean runningOnGround = player.method_24828() && !player.method_5765() && isRunAnimation(wanted)
		;
		float maximum = RalteTixClientConfig.runningTiltMaxDegrees();
		// A yaw delta of ±15 reaches full tilt; jumps of 90 degrees or more give no tilt.
		float target = RalteTixClientConfig.runningTilt() && runningOnGround && Math.abs(yawDelta) < 90.0f
				? class_3532.method_15363(yawDelta / 15.0f, -1.0f, 1.0f) * maximum
				: 0.0f;
		// Fade in briskly, recover at a calmer rate, and converge fully to vertical.
		float response = Math.abs(target) > Math.abs(state.runningTurnTilt) ? 0.65f : 0.28f;
		// With a maximum of 10 and a yaw delta of 7.5, the target is 5, so from 0 the tilt moves
		// to 3.25 in one update. The clamp that follows holds the tilt within a maximum that may
		// have been lowered in the config.
		state.runningTurnTilt += (target - state.runningTurnTilt) * response;
		state.runningTurnTilt = class_3532.method_15363(state.runningTurnTilt, -maximum, maximum);
		if (Math.abs(state.runningTurnTilt) < 0.02f && target == 0.0f) {
			state.runningTurnTilt = 0.0f;
		}
	}

	/**
	 * Interpolates between the previous and current tilt by partialTick and rolls the pose stack
	 * by the negated angle. It does nothing when the feature is off, when the player has no state,
	 * or when the tilt is under 0.02 degrees.
	 */
	public static void applyRunningTurnTilt(class_742 player, class_4587 poses, float partialTick) {
		if (!RalteTixClientConfig.runningTilt()) {
			return;
		}

		MovementState state = MOVEMENT.get(player.method_5628());
		if (state == null) {
			return;
		}

		float tilt = class_3532.method_16439(partialTick, state.previousRunningTurnTilt, state.runningTurnTilt);
		if (Math.abs(tilt) < 0.02f) {
			return;
		}

		// Roll the whole body around the root pivot.
		poses.method_22907(class_7833.field_40718.rotationDegrees(-tilt));
	}

	/**
	 * The local player uses method_36454, while other players use field_6241. The first call, or a
	 * raw jump of more than 180 degrees, snaps both the current and previous values to the target.
	 * It then clears the relative-head and head-rotation flags so that those values restart from
	 * the new view.
	 */
	private static void updateSmoothedHead(class_742 player, MovementState state) {
		float targetYaw = player instanceof class_746 ? player.method_36454() : player.field_6241;
		float targetPitch = player.method_36455();
		// A raw jump of more than 180 degrees restarts the smoothing instead of spinning the head.
		boolean yawDiscontinuity = state.rawViewYawInitialized && Math.abs(targetYaw - state.lastRawViewYaw) > 180.0f;
		state.lastRawViewYaw = targetYaw;
		state.rawViewYawInitialized = true;
		if (state.smoothedHeadInitialized && !yawDiscontinuity) {
			state.previousSmoothedViewYaw = state.smoothedViewYaw;
			state.previousSmoothedViewPitch = state.smoothedViewPitch;
			// The smoothed yaw is advanced by the wrapped gap. From 350 toward 10, the gap wraps
			// to 20, a step of 0.39 times 20 is about 7.9, and the result is 357.9, which wraps to
			// -2.1. Pitch is not wrapped.
			float follow = IDLE.equals(state.animation) ? IDLE_HEAD_ROTATION_FOLLOW : HEAD_ROTATION_FOLLOW;
			state.smoothedViewYaw = class_3532.method_15393(state.smoothedViewYaw
					+ class_3532.method_15393(targetYaw - state.smoothedViewYaw) * follow);
			state.smoothedViewPitch += (targetPitch - state.smoothedViewPitch) * follow;
			return;
		}

		state.smoothedViewYaw = targetYaw;
		state.previousSmoothedViewYaw = targetYaw;
		state.smoothedViewPitch = targetPitch;
		state.previousSmoothedViewPitch = targetPitch;
		state.smoothedHeadInitialized = true;
		state.relativeHeadYawInitialized = false;
		state.headRotationInitialized = false;
	}

	/**
	 * True when an attack entry exists, when a crossbow is held, or when an action animation other
	 * than NEUTRAL is set.
	 */
	private static boolean hasUpperBodyAnimation(class_742 player, MovementState state) {
		return ACTIVE.containsKey(player.method_5628()) || state.crossbowHolding
				|| state.actionAnimation != null && !NEUTRAL.equals(state.actionAnimation);
	}

	/**
	 * Reads smoothedViewYaw, so it must run after updateSmoothedHead in the same update.
	 */
	private static void updateStableRelativeHeadYaw(class_742 player, MovementState state) {
		state.previousRelativeHeadYaw = state.relativeHeadYaw;

		float bodyYaw = effectiveRendererBodyYaw(player, 1.0f);
		float raw = class_3532.method_15393(state.smoothedViewYaw - bodyYaw);
		// The first sample is clamped to ±85 and copied into the previous value so that
		// interpolation does not start from a stale angle.
		if (!state.relativeHeadYawInitialized) {
			state.relativeHeadYaw = class_3532.method_15363(
					raw,
					-85.0f,
					85.0f);
			state.previousRelativeHeadYaw = state.relativeHeadYaw;
			state.relativeHeadYawInitialized = true;
			return;
		}

		// Past the limit, a head already turned far to one side stays on that side
		// when the raw angle flips sign behind the body.
		float target;
		// Example: relative 80, then raw -170 after the view swings behind the body. Because |80|
		// ≥ 70 and the signs differ, the target stays at 85 instead of flipping to -85. From a
		// relative yaw of 30, it would go to -85.
		if (Math.abs(raw) <= 85.0f) {
			target = raw;
		} else if (Math.abs(state.relativeHeadYaw) >= 70.0f
				&& Math.signum(raw) != Math.signum(state.relativeHeadYaw)) {
			target = Math.copySign(85.0f, state.relativeHeadYaw);
		} else {
			target = Math.copySign(85.0f, raw);
		}
		state.relativeHeadYaw = target;
	}

	/**
	 * True during the first 6 counted ticks after an item switch, and while eating, drinking or
	 * drawing.
	 */
	private static boolean preservesIdleFacing(MovementState state) {
		return state.itemSwitchTicks < 6
				|| EAT.equals(state.actionAnimation)
				|| DRINK.equals(state.actionAnimation)
				|| isDrawAnimation(state.actionAnimation)
		;
	}

	private static boolean isDrawAnimation(class_2960 animation) {
		return DRAW_SWORD.equals(animation)
				|| DRAW_SWORD_2.equals(animation)
				|| DRAW_TOOL.equals(animation)
				|| DRAW_TOOL_2.equals(animation)
				|| DRAW_BOW.equals(animation)
				|| DRAW_TRIDENT.equals(animation)
		;
	}

	public static boolean isAmbientIdleActive(class_742 player) {
		MovementState state = MOVEMENT.get(player.method_5628());
		return state != null && state.ambientIdleActive;
	}

	/**
	 * A player without state, or with no current animation, counts as idle.
	 */
	public static boolean isIdleMovement(class_742 player) {
		MovementState state = MOVEMENT.get(player.method_5628());
		return state == null || state.animation == null || IDLE.equals(state.animation);
	}

	/**
	 * Compatibility checks come first. After that, any animation layer counts when it is not a
	 * PalHeadAnimation, its left value is above -9000, and it is active.
	 */
	public static boolean hasHigherPriorityAnimation(class_742 player) {
		if (BetterCombatCompat.isAnimationActive(player) || ParCoolCompat.isAnimationActive(player)) {
			return true;
		}
		try {
			return PlayerAnimationAccess.getPlayerAnimManager(player).getLayers().stream()
					.anyMatch(layer -> !(layer.right() instanceof PalHeadAnimation)
							&& layer.left() > -9000
							&& layer.right().isActive());
		} catch (IllegalArgumentException ignored) {
			// No animation manager is attached to this player.
			return false;
		}
	}

	/**
	 * Seconds are turned into ticks at 20 per second. With a minimum of 10 and a maximum of 30,
	 * the result is 200 plus a random offset from 0 to 400. A maximum below the minimum is raised
	 * to the minimum, which gives a fixed delay.
	 */
	private static int randomAmbientDelay(class_742 player) {
		int minimum = RalteTixClientConfig.idleMinimumSeconds() * 20;
		int maximum = Math.max(minimum, RalteTixClientConfig.idleMaximumSeconds() * 20);
		return minimum + (maximum == minimum ? 0 : player.method_59922().method_43048(maximum - minimum + 1));
	}

	/**
	 * Picks whichever of the rail yaw and its reverse lies closer to the view. With rail 90 and
	 * view 200, the rail is 110 away and the reverse is 70 away, so the reverse wins. Leaving the
	 * cart clears the flag, so the next ride snaps straight to the desired yaw.
	 */
	private static void updateMinecartFacing(class_742 player, MovementState state, boolean minecartPassenger) {
		state.previousMinecartBodyYaw = state.minecartBodyYaw;
		if (!minecartPassenger) {
			state.minecartFacingInitialized = false;
			return;
		}

		float railYaw = VehiclePlacementAnimation.minecartTrackYaw((class_1688) player.method_5854());
		float reverseYaw = class_3532.method_15393(railYaw + 180.0f);
		float view = player instanceof class_746 ? player.method_36454() : player.field_6241;
		float desired = Math.abs(class_3532.method_15393(view - railYaw))
				<= Math.abs(class_3532.method_15393(view - reverseYaw))
				? railYaw : reverseYaw;

		if (!state.minecartFacingInitialized) {
			state.minecartBodyYaw = desired;
			state.previousMinecartBodyYaw = desired;
			state.minecartFacingInitialized = true;
		} else {
			// Turn toward the rail direction nearest the view at a limited rate.
			state.minecartBodyYaw = approachAngleLimited(state.minecartBodyYaw, desired, 0.24f, 5.0f);
		}
	}

	/**
	 * While idle, the head target is the smoothed view yaw once it exists; while moving, it is the
	 * raw view yaw. The first call seeds the body and legs from field_6283. Later calls first save
	 * the previous values for interpolation.
	 */
	private static void updateIdleBodyFacing(class_742 player, MovementState state, boolean idle) {
		float viewYaw = idle
				? state.smoothedHeadInitialized ? state.smoothedViewYaw : (player instanceof class_746 ? player.method_36454() : player.field_6241)
				: player instanceof class_746 ? player.method_36454() : player.field_6241;
		if (!state.idleFacingInitialized) {
			state.idleBodyYaw = player.field_6283;
			state.previousIdleBodyYaw = state.idleBodyYaw;
			state.idleLegYaw = player.field_6283;
			state.previousIdleLegYaw = state.idleLegYaw;
			state.idleFacingInitialized = true;
		} else {
			state.previousIdleBodyYaw = state.idleBodyYaw;
			state.previousIdleLegYaw = state.idleLegYaw;
			state.previousIdleStep = state.idleStep;
			state.previousIdleStepPhase = state.idleStepPhase;
			state.previousIdleStepDirection = state.idleStepDirection;
		}

		if (state.ambientIdleActive) {
			// The ambient idle animation drives the body; only let the step fade.
			state.idleStep *= 0.45f;
			return;
		}
		if (!idle) {
			// While moving, body and legs follow the view almost immediately.
			state.idleBodyYaw = approachAngleLimited(state.idleBodyYaw, viewYaw, 1.0f, 75.0f);
			state.idleLegYaw = approachAngleLimited(state.idleLegYaw, state.idleBodyYaw, 1.0f, 70.0f);
			state.idleStep *= 0.45f;
			return;
		}

		// The gap is measured after removing the retained body offset. Once it exceeds 55, the
		// body is pulled so that the head sits 55 from it. For example, with view 100, body 0 and
		// no offset, the target becomes 45.
		float headDelta = class_3532.method_15393(viewYaw - state.idleBodyYaw);
		headDelta = class_3532.method_15393(headDelta - (float) Math.toDegrees(state.idleRetainedBodyYaw));
		if (Math.abs(headDelta) > 55.0f) {
			float targetYaw = viewYaw - (float) Math.toDegrees(state.idleRetainedBodyYaw)
					- Math.copySign(55.0f, headDelta);
			state.idleBodyYaw = approachAngleLimited(state.idleBodyYaw, targetYaw, 0.35f, 4.5f);
		}

		// The legs lag the body by up to 12 degrees before they are pulled after it, more slowly
		// than the body.
		float bodyLegDelta = class_3532.method_15393(state.idleBodyYaw - state.idleLegYaw);
		if (Math.abs(bodyLegDelta) > 12.0f) {
			float targetLegYaw = state.idleBodyYaw - Math.copySign(12.0f, bodyLegDelta);
			state.idleLegYaw = approachAngleLimited(state.idleLegYaw, targetLegYaw, 0.22f, 3.5f);
		}

		// Turn speed drives the step. At 3.5 degrees per update the step target reaches 1, and the
		// phase advances by 0.34 + 3.5 × 0.055 ≈ 0.53.
		float turnVelocity = Math.abs(class_3532.method_15393(state.idleBodyYaw - state.previousIdleBodyYaw));
		if (turnVelocity > 0.05f) {
			state.idleStepPhase += 0.34f + turnVelocity * 0.055f;
			state.idleStep += (Math.min(1.0f, turnVelocity / 3.5f) - state.idleStep) * 0.45f;
			state.idleStepDirection = Math.signum(class_3532.method_15393(
					state.idleBodyYaw - state.previousIdleBodyYaw));
		} else {
			// Keep the step phase when the turn stops, but let the step fade quickly.
			state.idleStep *= 0.72f;
		}
	}

	/**
	 * Rounds atan2(side, forward) to the nearest 45 degrees; positive side values count as left.
	 * Forward 1 with side 1 gives octant 1, FRONT_LEFT. Forward -1 gives 4, BACK. Side -1 alone
	 * gives -2, shifted to 6, RIGHT. Inputs shorter than 0.0015 give NONE.
	 */
	private static MovementDirection direction8(boolean moving, double forward, double side) {
		if (!moving || Math.hypot(forward, side) < 0.0015) {
			return MovementDirection.NONE;
		}
		int octant = (int) Math.round(Math.atan2(side, forward) / (Math.PI / 4.0));
		if (octant < 0) {
			octant += 8;
		}

		return switch (octant & 7) {
			case 0 -> MovementDirection.FORWARD;
			case 1 -> MovementDirection.FRONT_LEFT;
			case 2 -> MovementDirection.LEFT;
			case 3 -> MovementDirection.BACK_LEFT;
			case 4 -> MovementDirection.BACK;
			case 5 -> MovementDirection.BACK_RIGHT;
			case 6 -> MovementDirection.RIGHT;
			default -> MovementDirection.FRONT_RIGHT;
		};
	}

	/**
	 * Diagonals fold into the front or back jump. The down flag picks the falling variant.
	 */
	private static class_2960 airborneAnimation(MovementDirection direction, boolean down) {
		return switch (direction) {
			case NONE -> down ? JUMP_DOWN : JUMP_UP;
			case FORWARD, FRONT_LEFT, FRONT_RIGHT -> down ? JUMP_FRONT_DOWN : JUMP_FRONT;
			case LEFT -> down ? JUMP_LEFT_DOWN : JUMP_LEFT;
			case BACK_LEFT, BACK, BACK_RIGHT -> down ? JUMP_BACK_DOWN : JUMP_BACK;
			case RIGHT -> down ? JUMP_RIGHT_DOWN : JUMP_RIGHT;
		};
	}

	private static boolean isForwardDirection(MovementDirection direction) {
		return direction == MovementDirection.FORWARD
				|| direction == MovementDirection.FRONT_LEFT
				|| direction == MovementDirection.FRONT_RIGHT;
	}

	private static class_2960 selectedRunAnimation() {
		return RalteTixClientConfig.runStyle() == RalteTixClientConfig.RunStyle.STYLE_2
				? RUN_2 : RUN;
	}

	private static boolean isRunAnimation(class_2960 animation) {
		return RUN.equals(animation) || RUN_2.equals(animation);
	}

	private static boolean isWalkAnimation(class_2960 animation) {
		return WALK.equals(animation) || WALK_BACK.equals(animation)
				|| WALK_LEFT.equals(animation) || WALK_RIGHT.equals(animation);
	}

	/**
	 * Sneaking only counts as movement once the actual horizontal speed exceeds 0.0015.
	 */
	static boolean localGroundMovementActive(boolean movementInput, boolean sneaking,
												double actualHorizontalSpeed) {
		return movementInput && (!sneaking || actualHorizontalSpeed > 0.0015);
	}

	private static class_2960 swimAnimation(MovementDirection direction) {
		return switch (direction) {
			case NONE -> FLOAT;
			case FORWARD, FRONT_LEFT, FRONT_RIGHT -> SWIM_FORWARD;
			case LEFT -> SWIM_LEFT;
			case BACK_LEFT, BACK, BACK_RIGHT -> SWIM_BACK;
			case RIGHT -> SWIM_RIGHT;
		};
	}

	/**
	 * A null or idle animation is never in the same family as anything. Swim clips only match
	 * other swim clips. Otherwise two clips match when both are airborne or both are grounded, so
	 * walk and run share a family.
	 */
	private static boolean sameAnimationFamily(class_2960 current, class_2960 next) {
		if (current == null || next == null || IDLE.equals(current) || IDLE.equals(next)) {
			return false;
		}
		boolean currentAir = isAirAnimation(current);
		boolean nextAir = isAirAnimation(next);
		boolean currentSwim = isSwimAnimation(current);
		boolean nextSwim = isSwimAnimation(next);
		if (currentSwim || nextSwim) {
			return currentSwim && nextSwim;
		}
		return currentAir == nextAir;
	}

	/**
	 * Any id whose method_12832 string starts with "jump_" counts as airborne, as well as JUMP
	 * itself.
	 */
	private static boolean isAirAnimation(class_2960 animation) {
		return JUMP.equals(animation)
				|| animation != null && animation.method_12832().startsWith("jump_");
	}

	private static boolean isSwimAnimation(class_2960 animation) {
		return FLOAT.equals(animation)
				|| FLOAT_UP.equals(animation)
				|| SWIM_SPRINT.equals(animation)
				|| SWIM_FORWARD.equals(animation)
				|| SWIM_BACK.equals(animation)
				|| SWIM_LEFT.equals(animation)
				|| SWIM_RIGHT.equals(animation)
		;
	}

	// Returns the next take-off point of the running cycle: tick 5.8 or 11.6,
	// or the current tick when both have passed.
	static float runJumpStartTick(float animationTicks, float length) {
		// A non-positive length returns the input unchanged. With length 23.2 and 30 ticks, the
		// wrapped value is 6.8, so the result is 11.6. Past 11.6 the wrapped tick is returned,
		// which leaves no distance to catch up.
		if (length <= 0.0f) {
			return animationTicks;
		}
		float wrapped = animationTicks % length;
		if (wrapped < 0.0f) {
			wrapped += length;
		}
		if (wrapped < 5.8f) {
			return 5.8f;
		}
		if (wrapped < 11.6f) {
			return 11.6f;
		}
		return wrapped;
	}

	/**
	 * Example: 2 ticks remaining gives a speed of 1.5, 0.4 remaining gives 0.4, and nothing
	 * remaining keeps airborneSpeed.
	 */
	static float runJumpAdvanceSpeed(float remainingTicks, float airborneSpeed) {
		// While ticks remain, catch up at no more than 1.5 ticks per tick.
		return remainingTicks > 0.0001f ? Math.min(1.5f, remainingTicks) : airborneSpeed;
	}

	/**
	 * On the starting call, the remaining distance is set to the gap to the next take-off tick.
	 * Later calls subtract the progress made, and playback speed follows runJumpAdvanceSpeed.
	 * Without a held run or a usable animation, the remaining distance is cleared.
	 */
	private static void updateRunJumpAdvance(PlayerAnimationController controller,
											 MovementState state,
											 boolean starting,
											 boolean holdingRun) {
		Animation current = controller.getCurrentAnimationInstance();
		if (!holdingRun || current == null || current.length() <= 0.0f) {
			state.runJumpAdvanceRemaining = 0.0f;
			return;
		}

		float length = current.length();
		float phaseTick = controller.getAnimationTicks() % length;
		if (phaseTick < 0.0f) {
			phaseTick += length;
		}
		if (starting) {
			state.runJumpAdvanceRemaining = Math.max(0.0f,
					runJumpStartTick(phaseTick, length) - phaseTick);
		} else if (state.runJumpAdvanceRemaining > 0.0f) {
			// Progress since the last sample, wrapping around the cycle end.
			float elapsed = phaseTick - state.runJumpAdvancePreviousTick;
			// Example: previous 22, now 1, length 23.2, so elapsed is -21 + 23.2 = 2.2.
			if (elapsed < 0.0f) {
				elapsed += length;
			}
			state.runJumpAdvanceRemaining = Math.max(0.0f,
					state.runJumpAdvanceRemaining - elapsed);
		}
		state.runJumpAdvancePreviousTick = phaseTick;
		// With nothing remaining, the existing playbackSpeed is returned, so the speed is left
		// unchanged.
		state.playbackSpeed = runJumpAdvanceSpeed(state.runJumpAdvanceRemaining, state.playbackSpeed);
		// Pushes the speed to the attached modifier when there is one.
		if (state.speedModifier != null) {
			state.speedModifier.speed = state.playbackSpeed;
		}
	}

	/**
	 * Returns -1 when no phase is available; otherwise it returns the cycle fraction from 0 up to
	 * 1. The double modulo handles negative ticks: -3 with length 20 gives 17, which is 0.85.
	 */
	private static float normalizedMovementPhase(PlayerAnimationController controller, boolean synchronize) {
		if (!synchronize) {
			return -1.0f;
		}
		Animation current = controller.getCurrentAnimationInstance();
		if (current == null || current.length() <= 0.0f) {
			return -1.0f;
		}
		float length = current.length();
		float ticks = controller.getAnimationTicks();
		float wrapped = ((ticks % length) + length) % length;
		return wrapped / length;
	}
}
