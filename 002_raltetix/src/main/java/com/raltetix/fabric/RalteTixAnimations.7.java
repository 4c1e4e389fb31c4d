/*
 * Client-side driver for the player animation layer: it picks and crossfades movement clips,
 * scales their playback speed, and blends body yaw, landing compression, the ParCool layer weight
 * and a head that faces the view. Per-player data lives in two static maps keyed by the entity's
 * method_5628 value: movement state in MOVEMENT and running attacks in ACTIVE. replaceMovement
 * sets the pose blend length on the stored state before triggering a clip. Render-side getters
 * interpolate between previous and current state fields with the partial tick, and
 * prepareRenderFrame must run first so the stored partial tick is current. When no state exists,
 * most getters return zero, the vanilla values or a direct compat query.
 */
package com.raltetix.fabric;

import com.raltetix.RalteTix;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1688;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
	/**
	 * Fallback clip used by replaceMovement when it is given a null target.
	 */
	private static net.minecraft.class_2960 NEUTRAL = id("neutral");
	/**
	 * Idle is special-cased in several places: a shorter crossfade, a flag for the pose capture,
	 * and no yaw follow in the upper body.
	 */
	private static net.minecraft.class_2960 IDLE = id("idle");
	/**
	 * Compared against the state's action animation to decide whether the head solver uses its
	 * aiming branch.
	 */
	private static net.minecraft.class_2960 BOW = id("bow");
    /**
     * Running attacks keyed by entity id; while a key is present, body rotation override weight is
     * forced to 1.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Per-player movement state keyed by entity id; a missing entry makes the getters below fall
     * back to vanilla or default values.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Result of heldItemMask: FULL turns off root yaw, landing compression and body override, and
     * the head solver only runs when the mask is NONE.
     */
    @Environment(EnvType.CLIENT)
private enum AnimationMask { NONE, HEAD_AND_HANDS, FULL }

    /**
     * Swaps the movement clip on the controller; if the clip cannot be found it logs a warning and
     * returns before touching the modifiers or the state.
     */
    private static void replaceMovement(PlayerAnimationController controller, net.minecraft.class_2960 target, float normalizedProgress) {
		target = target == null ? NEUTRAL : target;
		net.minecraft.class_2960 wanted = target;
		var animation = PlayerAnimResources.getAnimation(wanted);
		if (animation == null) {
			RalteTix.LOGGER.warn("PAL movement animation {} was not found", wanted);
			return;
		}
		// The currently displayed pose is captured before the new clip starts, so the pose blend
		// has a starting point; it is told whether the new target is idle.
		var poseBlend = movementBlend(controller);
		if (poseBlend != null) poseBlend.captureDisplayedPose(IDLE.equals(wanted));
		// State is only looked up through the pose blend modifier's player, so without that
		// modifier no crossfade length is set.
		var state = poseBlend == null ? null : MOVEMENT.get(poseBlend.player.method_5628());
		if (state != null) {
			boolean fromAir = isAirAnimation(state.animation);
			boolean toAir = isAirAnimation(wanted);
			boolean swimCrossfade = isSwimAnimation(state.animation) || isSwimAnimation(wanted);
			boolean runJumpCrossfade = isRunAnimation(state.animation) && toAir && state.runJumpTransitionPending;
			// The first matching case wins: swimming 15, a pending run-to-air switch 7, landing 8,
			// take-off 6 or 2, otherwise 4 for idle and 6 for the rest. Example: run to walk on
			// the ground gives 6, plus 1 for leaving run, plus 1 below, for 8 ticks.
			if (swimCrossfade) state.poseBlendDurationTicks = 15;
			else if (runJumpCrossfade) state.poseBlendDurationTicks = 7;
			else if (fromAir && !toAir) state.poseBlendDurationTicks = 8;
			else if (!fromAir && toAir) state.poseBlendDurationTicks = state.passiveGroundAirTransition ? 6 : 2;
			else state.poseBlendDurationTicks = IDLE.equals(wanted) ? 4 : 6;
			if (isRunAnimation(state.animation) && !isRunAnimation(wanted)) state.poseBlendDurationTicks++;
			// Every transition gets one extra tick on top of the chosen length.
			state.poseBlendDurationTicks++;
			// Restarts the blend counter so the new duration is measured from this switch.
			state.poseBlendTicks = 0;
			// Clears the pending flag, so only the first run-to-air switch after it was set gets
			// the 7-tick blend.
			if (runJumpCrossfade) state.runJumpTransitionPending = false;
		}
			// Fade modifiers are removed before triggering, leaving the crossfade to the pose
			// blend state set above.
			controller.removeModifierIf(modifier -> modifier instanceof AbstractFadeModifier);
			// Converts normalised progress to a tick. Example: 0.5 on a 40-tick clip starts at
			// tick 20, while negative progress or a zero-length clip starts at 0.
			float startTick = normalizedProgress >= 0 && animation.length() > 0 ? normalizedProgress * animation.length() : 0f;
			controller.triggerAnimation(wanted, startTick);
	}

    /**
     * Returns the first MovementPoseBlendModifier on the controller, or null if there is none.
     */
    private static MovementPoseBlendModifier movementBlend(PlayerAnimationController controller) {
		for (var modifier : controller.getModifiers()) if (modifier instanceof MovementPoseBlendModifier result) return result;
		return null;
    }

/**
 * Same lookup as movementBlend but for the attack chain blend modifier.
 */
private static AttackChainBlendModifier attackChainBlend(PlayerAnimationController controller) {
		for (var modifier : controller.getModifiers()) {
			if (modifier instanceof AttackChainBlendModifier result) return result;
		}
		return null;
	}

	/**
	 * Scales walk or run playback to horizontal speed, while null, idle and air clips always play
	 * at 1. Example: walking at 0.18 gives a ratio of 1.5 against the 0.12 baseline, which is then
	 * passed with bounds 0.35 and 2.5, or 1 for walking on ice.
	 */
	private static float movementPlaybackSpeed(double horizontalSpeed, net.minecraft.class_2960 animation, boolean onIce) {
		if (animation == null || IDLE.equals(animation) || isAirAnimation(animation)) return 1;
		float baseline = isRunAnimation(animation) ? 0.156f : 0.12f;
		float ratio = (float) horizontalSpeed / baseline;
		// A dead band of plus or minus 12 percent keeps playback at exactly 1, so 0.125 against
		// 0.12, a ratio of about 1.04, does not change the speed.
		if (ratio >= 0.88f && ratio <= 1.12f) return 1;
		float maximum = onIce && isWalkAnimation(animation) ? 1f : 2.5f;
		return class_3532.method_15363(ratio, 0.35f, maximum);
	}

	/**
	 * Root yaw is zero in the inventory preview, under a FULL mask or without state; otherwise it
	 * interpolates previousYaw to yaw with the partial tick.
	 */
	public static float movementRootYaw(class_742 player, float partialTick) {
		if (isInventoryPlayerPreview() || heldItemMask(player) == AnimationMask.FULL) return 0;
		var state = MOVEMENT.get(player.method_5628());
		if (state == null) return 0;
		return class_3532.method_16439(partialTick, state.previousYaw, state.yaw);
	}

	/**
	 * Both class_490 and class_481 screens count as the inventory preview.
	 */
	public static boolean isInventoryPlayerPreview() {
		class_437 screen = class_310.method_1551().field_1755;
		return screen instanceof class_490 || screen instanceof class_481;
	}

	/**
	 * Every condition must pass. Emote status comes from the cached state flag when state exists,
	 * otherwise from a live Emotecraft query, and players other than the local class_746 also need
	 * animateOtherPlayers.
	 */
	public static boolean playerAnimationsEnabled(class_742 player) {
		var state = MOVEMENT.get(player.method_5628());
		boolean playingEmote = state == null ? EmotecraftCompat.isPlayingEmote(player) : state.emotePlaying;
		return !playingEmote && heldItemMask(player) != AnimationMask.FULL && !BetterCombatCompat.isAnimationActive(player) && !TakeASeatCompat.isSitting(player) && !ParCoolCompat.isAnimationActive(player) && (player instanceof class_746 || RalteTixClientConfig.animateOtherPlayers());
	}

	/**
	 * On the first call the weight snaps straight to its target with no easing; after that,
	 * previous is copied before stepping so render code can interpolate between the two.
	 */
	private static void tickParCoolBlend(class_742 player, MovementState state) {
		boolean parcool = ParCoolCompat.isAnimationActive(player);
		if (!state.parCoolBlendInitialized) {
			state.parCoolBlendWeight = parcool ? 0f : 1f;
			state.previousParCoolBlendWeight = state.parCoolBlendWeight;
			state.parCoolBlendInitialized = true;
			return;
		}
		state.previousParCoolBlendWeight = state.parCoolBlendWeight;
		state.parCoolBlendWeight = parCoolBlendWeightStep(state.parCoolBlendWeight, parcool);
	}

	/** Moves the ParCool blend weight one tick toward 0 (ParCool active) or 1 (inactive). */
	static float parCoolBlendWeightStep(float current, boolean parcool) {
		float target = parcool ? 0f : 1f;
		// ParCool turning on takes 8 ticks to go from 1 to 0 in steps of 0.125, and turning off
		// takes 6 ticks back; the min and max calls stop a step from overshooting the target.
		float step = 1f / (parcool ? 8 : 6);
		if (current < target) return Math.min(target, current + step);
		if (current > target) return Math.max(target, current - step);
		return target;
	}

	/**
	 * Weight of the player animation layer: zero while emotes, Better Combat or sitting
	 * take over, otherwise the eased ParCool blend weight.
	 */
	private static float playerAnimationLayerWeight(class_742 player) {
		var state = MOVEMENT.get(player.method_5628());
		boolean playingEmote = state == null ? EmotecraftCompat.isPlayingEmote(player) : state.emotePlaying;
		// Same gating as playerAnimationsEnabled, except the held-item mask and ParCool do not
		// force zero here, because ParCool is eased below instead.
		if (playingEmote || BetterCombatCompat.isAnimationActive(player) || TakeASeatCompat.isSitting(player) || !(player instanceof class_746) && !RalteTixClientConfig.animateOtherPlayers()) return 0;
		// Before the blend has been ticked once, the weight is a hard 0 or 1 from a direct ParCool
		// query.
		if (state == null || !state.parCoolBlendInitialized) return ParCoolCompat.isAnimationActive(player) ? 0 : 1;
		// Uses the partial tick stored by prepareRenderFrame, because this method has no partial
		// tick parameter.
		float linear = class_3532.method_16439(state.renderPartialTick, state.previousParCoolBlendWeight, state.parCoolBlendWeight);
		return sineEase(class_3532.method_15363(linear, 0, 1));
	}

	/**
	 * Must be called before the frame's layer weight is read, or the ParCool blend interpolates
	 * with a stale partial tick.
	 */
	public static void prepareRenderFrame(class_742 player, float partialTick) {
		var state = MOVEMENT.get(player.method_5628());
		if (state != null) state.renderPartialTick = partialTick;
	}

	/**
	 * Offset equals amplitude times the configured spring strength times the envelope; it is zero
	 * with a FULL mask, without state, with non-positive amplitude or after tick 10.
	 */
	public static float landingCompressionPixels(class_742 player, float partialTick) {
		if (heldItemMask(player) == AnimationMask.FULL) return 0;
		var state = MOVEMENT.get(player.method_5628());
		if (state == null || state.landingAmplitude <= 0.0f || state.landingTicks > 10) return 0;
		return state.landingAmplitude * RalteTixClientConfig.landingSpringStrength() * landingSpringEnvelope(state.landingTicks, partialTick);
	}

	/**
	 * Example: tick 3 with partial 0.5 gives progress 0.25 and sin of a quarter pi, about 0.707;
	 * tick 6 with partial 0 gives 0.5 and the peak of 1; tick 1 with partial 0 gives 0.
	 */
	static float landingSpringEnvelope(int landingTicks, float partialTick) {
		if (landingTicks < 1 || landingTicks > 10) return 0f;
		float progress = class_3532.method_15363((landingTicks - 1f + partialTick) / 10f, 0f, 1f);
		// Half a sine wave: rises and falls back to zero over the ten landing ticks.
		return (float) Math.sin(Math.PI * progress);
	}

	/**
	 * The 0.001 threshold keeps a nearly finished fade from holding the override on.
	 */
	public static boolean overridesVanillaBodyRotation(class_742 player) {
		if (heldItemMask(player) == AnimationMask.FULL) return false;
		var state = MOVEMENT.get(player.method_5628());
		return ACTIVE.containsKey(player.method_5628()) || state != null && state.bodyOverrideWeight > 0.001f;
	}

	/**
	 * An active attack forces full weight; otherwise previous and current override weights are
	 * interpolated and bounded to 0 and 1.
	 */
	public static float bodyRotationOverrideWeight(class_742 player, float partialTick) {
		if (heldItemMask(player) == AnimationMask.FULL) return 0;
		if (ACTIVE.containsKey(player.method_5628())) return 1;
		var state = MOVEMENT.get(player.method_5628());
		if (state == null) return 0;
		float weight = class_3532.method_16439(partialTick, state.previousBodyOverrideWeight, state.bodyOverrideWeight);
		return class_3532.method_15363(weight, 0, 1);
	}

	/**
	 * Complement of the override, so the vanilla walk pose fades out exactly as the animated body
	 * rotation fades in.
	 */
	public static float vanillaWalkPoseWeight(class_742 player, float partialTick) {
		return 1f - bodyRotationOverrideWeight(player, partialTick);
	}

	public static float viewYaw(class_742 player, float partialTick) {
		// The local player and other players read different field pairs, both passed through
		// method_17821 with the partial tick.
		return player instanceof class_746 local ? class_3532.method_17821(partialTick, local.field_5982, local.method_36454()) : class_3532.method_17821(partialTick, player.field_6259, player.field_6241);
	}

	/**
	 * Sources in order: the stored relative head yaw once initialised, which skips the 85-degree
	 * bound; otherwise the smoothed view yaw, or the live view yaw, taken relative to the
	 * effective body yaw and bounded to plus or minus 85.
	 */
	public static float viewFacingHeadYaw(class_742 player, float partialTick) {
		var state = MOVEMENT.get(player.method_5628());
		if (state != null && state.relativeHeadYawInitialized) return class_3532.method_16439(partialTick, state.previousRelativeHeadYaw, state.relativeHeadYaw);
		float orientationYaw = state != null && state.smoothedHeadInitialized ? state.previousSmoothedViewYaw + class_3532.method_15393(state.smoothedViewYaw - state.previousSmoothedViewYaw) * partialTick : viewYaw(player, partialTick);
		float relativeDegrees = class_3532.method_15393(orientationYaw - effectiveRendererBodyYaw(player, partialTick));
		return class_3532.method_15363(relativeDegrees, -85f, 85f);
	}

	/**
	 * Uses the smoothed pitch once initialised, otherwise the player's field_6004 and method_36455
	 * pair.
	 */
	public static float viewFacingHeadPitch(class_742 player, float partialTick) {
		var state = MOVEMENT.get(player.method_5628());
		return state != null && state.smoothedHeadInitialized ? class_3532.method_16439(partialTick, state.previousSmoothedViewPitch, state.smoothedViewPitch) : class_3532.method_16439(partialTick, player.field_6004, player.method_36455());
	}

	/**
	 * Turns the body, arms and (unless PAL head compatibility is enabled) head slightly
	 * toward the view pitch and, outside idle, toward the view yaw plus the turn lead.
	 */
	public static void applyUpperBodyViewFollow(class_742 player, class_630 body, class_630 head, class_630 leftArm, class_630 rightArm, float partialTick) {
		var state = MOVEMENT.get(player.method_5628());
		if (state == null) return;
		float headPitchDegrees = viewFacingHeadPitch(player, partialTick);
		float pitchDegrees = upperBodyPitchDegrees(headPitchDegrees);
		// Idle adds no yaw; other clips add 12 percent of the head yaw plus the interpolated turn
		// lead, computed with an idle offset of 0.
		float idleYawDegrees = IDLE.equals(state.animation) ? 0f : upperBodyYawDegrees(viewFacingHeadYaw(player, partialTick), 0f, class_3532.method_16439(partialTick, state.previousUpperBodyTurnYaw, state.upperBodyTurnYaw));
		// When both angles are under 0.01 degrees the parts are left untouched.
		if (Math.abs(pitchDegrees) < 0.01f && Math.abs(idleYawDegrees) < 0.01f) return;
		float pitch = (float) Math.toRadians(pitchDegrees);
		float yaw = (float) Math.toRadians(idleYawDegrees);
		applyUpperBodyRotation(body, pitch, yaw);
		// With PAL head compatibility on, the head keeps its own rotation and only the body and
		// arms follow.
		if (!RalteTixClientConfig.palHeadCompatibility()) applyUpperBodyRotation(head, pitch, yaw);
		applyUpperBodyRotation(leftArm, pitch, yaw);
		applyUpperBodyRotation(rightArm, pitch, yaw);
	}

	static float upperBodyPitchDegrees(float headPitchDegrees) {
		// Example: a head pitch of 40 degrees gives 4.8, and 80 gives 9.6 before the -6 and 8
		// bounds are applied, so looking down leans further than looking up.
		return class_3532.method_15363(headPitchDegrees * 0.12f, -6f, 8f);
	}

	static float upperBodyYawDegrees(float headYawDegrees, float idleYawDegrees, float displayedLeadYawDegrees) {
		// Example: a head yaw of 50 degrees gives 6 of follow, and adding a 3-degree lead gives 9;
		// the total is bounded to plus or minus 45.
		float followYaw = class_3532.method_15363(headYawDegrees * 0.12f, -10f, 10f);
		return class_3532.method_15363(idleYawDegrees + followYaw + displayedLeadYawDegrees, -45f, 45f);
	}

	/**
	 * Adds to the rotation already on the part rather than replacing it, so it layers on top of
	 * the pose set before it is called.
	 */
	private static void applyUpperBodyRotation(class_630 part, float pitch, float yaw) {
		part.field_3654 += pitch;
		part.field_3675 += yaw;
	}

	/**
	 * Returns the vanilla yaw when animations are disabled. In a class_1688 with initialised
	 * facing it uses the stored minecart yaw; otherwise it blends from vanilla toward the idle leg
	 * yaw, or the live view yaw, by the override weight. Example: vanilla 10, baseline 30 and
	 * weight 0.5 give 20.
	 */
	public static float effectiveRendererBodyYaw(class_742 player, float partialTick) {
		float vanilla = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
		if (!playerAnimationsEnabled(player)) return vanilla;
		float live = viewYaw(player, partialTick);
		var state = MOVEMENT.get(player.method_5628());
		if (state != null && player.method_5854() instanceof class_1688 && state.minecartFacingInitialized) {
			return state.previousMinecartBodyYaw + class_3532.method_15393(state.minecartBodyYaw - state.previousMinecartBodyYaw) * partialTick;
		}
		float baseline = state != null && state.idleFacingInitialized ? state.previousIdleLegYaw + class_3532.method_15393(state.idleLegYaw - state.previousIdleLegYaw) * partialTick : live;
		float override = bodyRotationOverrideWeight(player, partialTick);
		return vanilla + class_3532.method_15393(baseline - vanilla) * override;
	}

	public static void applyViewFacingHead(class_742 player, class_630 head, float partialTick) {
		// The head angles are copied into a vector, solved, and written back, so the solver can
		// work on one vector.
		Vector3f rotation = new Vector3f(head.field_3654, head.field_3675, head.field_3674);
		solveViewFacingHead(player, rotation, partialTick);
		head.field_3654 = rotation.x;
		head.field_3675 = rotation.y;
		head.field_3674 = rotation.z;
	}

	private static void solveViewFacingHead(class_742 player, Vector3f head, float partialTick) {
		// Each early exit resets the solver, so a later frame starts fresh instead of reusing
		// stale rendered angles.
		if (heldItemMask(player) != AnimationMask.NONE) { resetHeadSolver(player); return; }
		if (hasHigherPriorityAnimation(player)) { resetHeadSolver(player); return; }
		PlayerAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
		if (!manager.isActive()) { resetHeadSolver(player); return; }
		var state = MOVEMENT.get(player.method_5628());
		// Without state the head follows the view fully; otherwise availability is the
		// interpolated head view weight.
		float availability = state == null ? 1f : class_3532.method_16439(partialTick, state.previousHeadViewWeight, state.headViewWeight);
		float relativeYaw = viewFacingHeadYaw(player, partialTick);
		float pitch = viewFacingHeadPitch(player, partialTick);
		// Pitch is bounded to -55 and 65 before it feeds the eye-vertical amount and the default
		// branch.
		float boundedPitch = class_3532.method_15363(pitch, -55, 65);
		if (state != null) state.headLimitEyeVertical = headLimitEyeVerticalAmount(boundedPitch);
		var activeAttack = ACTIVE.get(player.method_5628());
		// An active attack whose clip path ends in "upper" uses the same branch as aiming.
		boolean upper = activeAttack != null && activeAttack.playbackAnimation.method_12832().endsWith("upper");
		// Aiming means the action animation is BOW or a crossbow is held.
		boolean aim = state != null && (BOW.equals(state.actionAnimation) || state.crossbowHolding);
		boolean run = state != null && isRunAnimation(state.animation);
		if (run) {
			boundedPitch = class_3532.method_15363(pitch, -55, 65);
			state.headLimitEyeVertical = headLimitEyeVerticalAmount(boundedPitch);
			PlayerAnimBone body = manager.get3DTransform(new PlayerAnimBone("body"));
			// A missing body bone leaves all three angles at 0, so the parent rotation is the
			// identity and the target stays in world terms.
			float bodyPitch = body == null ? 0 : body.getRotX(), bodyYaw = body == null ? 0 : body.getRotY(), bodyRoll = body == null ? 0 : body.getRotZ();
			Quaternionf headParent = new Quaternionf().rotateZYX(bodyRoll, bodyYaw, bodyPitch);
			Quaternionf desiredHeadWorld = new Quaternionf()
				.rotateY((float) Math.toRadians(relativeYaw))
				.rotateX((float) Math.toRadians(boundedPitch));
			// Desired head rotation expressed relative to the animated body.
			Quaternionf localTarget = new Quaternionf(headParent).conjugate().mul(desiredHeadWorld).normalize();
			float weight = class_3532.method_15363(availability, 0, 1);
			Quaternionf current = new Quaternionf().rotateZYX(head.z, head.y, head.x);
			// JOML slerp changes current in place; weight 0 keeps the animated head and 1 reaches
			// the view target.
			Quaternionf slewTarget = current.slerp(localTarget, weight).normalize();
			slewTarget = constrainFinalHeadForward(headParent, slewTarget);
			storeFinalHeadRotation(state, headParent, slewTarget);
			state.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(headParent, slewTarget));
			// Once initialised, the last rendered angles are the reference for the Euler solution;
			// before that, the incoming animated angles are.
			float referenceX = state.headRotationInitialized ? state.renderedHeadX : head.x;
			float referenceY = state.headRotationInitialized ? state.renderedHeadY : head.y;
			float referenceZ = state.headRotationInitialized ? state.renderedHeadZ : head.z;
			Vector3f delta = continuousEulerZYX(slewTarget, referenceX, referenceY, referenceZ);
			// Angles are only written when all three are finite; otherwise the eye-vertical amount
			// is cleared and the next frame re-seeds its reference.
			if (Float.isFinite(delta.x) && Float.isFinite(delta.y) && Float.isFinite(delta.z)) {
				head.x = delta.x; head.y = delta.y; head.z = delta.z;
				state.renderedHeadX = delta.x;
				state.renderedHeadY = delta.y;
				state.renderedHeadZ = delta.z;
				state.headRotationInitialized = true;
			} else {
				state.headLimitEyeVertical = 0f;
				state.headRotationInitialized = false;
			}
			return;
		}
		if (state != null && (aim || upper)) {
			PlayerAnimBone body = manager.get3DTransform(new PlayerAnimBone("body"));
			float bodyPitch = body == null ? 0 : body.getRotX(), bodyYaw = body == null ? 0 : body.getRotY(), bodyRoll = body == null ? 0 : body.getRotZ();
			// The side tilt is interpolated between ticks like the other state values.
			float tilt = class_3532.method_16439(partialTick, state.previousAimHeadTilt, state.aimHeadTilt);
			// Aiming narrows pitch to plus or minus 32 degrees, while an upper attack keeps the
			// wider -55 to 65 range.
			float effectivePitch = aim ? class_3532.method_15363(pitch, -32, 32) : boundedPitch;
			// The 0.01 floor means this branch always moves the head at least slightly toward the
			// target, even when availability is zero.
			float weight = Math.max(availability, 0.01f);
			// Aiming narrows the pitch range and adds a small side tilt.
			Quaternionf headParent = new Quaternionf().rotateZYX(bodyRoll, bodyYaw, bodyPitch);
			Quaternionf desiredHeadWorld = new Quaternionf()
				.rotateY((float) Math.toRadians(relativeYaw))
				.rotateX((float) Math.toRadians(effectivePitch))
				.rotateZ((float) Math.toRadians(aim ? -8 * tilt : 0));
			Quaternionf localTarget = new Quaternionf(headParent).conjugate().mul(desiredHeadWorld).normalize();
			Quaternionf current = new Quaternionf().rotateZYX(head.z, head.y, head.x);
			Quaternionf target = current.slerp(localTarget, class_3532.method_15363(weight, 0, 1)).normalize();
			target = constrainFinalHeadForward(headParent, target);
			storeFinalHeadRotation(state, headParent, target);
			state.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(headParent, target));
			float referenceX = state.headRotationInitialized ? state.renderedHeadX : head.x;
			float referenceY = state.headRotationInitialized ? state.renderedHeadY : head.y;
			float referenceZ = state.headRotationInitialized ? state.renderedHeadZ : head.z;
			Vector3f delta = continuousEulerZYX(target, referenceX, referenceY, referenceZ);
			if (Float.isFinite(delta.x) && Float.isFinite(delta.y) && Float.isFinite(delta.z)) {
				head.x = delta.x; head.y = delta.y; head.z = delta.z;
				state.renderedHeadX = delta.x;
				state.renderedHeadY = delta.y;
				state.renderedHeadZ = delta.z;
				state.headRotationInitialized = true;
			} else {
				state.headRotationInitialized = false;
			}
			return;
		}
		// The incoming angles are saved so a non-finite result can restore them below.
		float oldX = head.x, oldY = head.y, oldZ = head.z;
		PlayerAnimBone body = manager.get3DTransform(new PlayerAnimBone("body"));
		float bodyPitch = body == null ? 0 : body.getRotX();
			float bodyYaw = body == null ? 0 : body.getRotY();
			float bodyRoll = body == null ? 0 : body.getRotZ();
		Quaternionf headParent = new Quaternionf().rotateZYX(bodyRoll, bodyYaw, bodyPitch);
		Quaternionf desiredHeadWorld = new Quaternionf()
			.rotateY((float) Math.toRadians(relativeYaw))
			.rotateX((float) Math.toRadians(boundedPitch));
		// Express the desired head rotation in the body's local frame, where PAL stores head angles.
		Quaternionf localTarget = new Quaternionf(headParent).conjugate().mul(desiredHeadWorld).normalize();
		// The head angles are rebuilt in the same Z, Y, X order used for the body parent, so both
		// quaternions share one convention.
		Quaternionf current = new Quaternionf().rotateZYX(head.z, head.y, head.x);
		Quaternionf target = current.slerp(localTarget, class_3532.method_15363(availability, 0, 1)).normalize();
		target = constrainFinalHeadForward(headParent, target);
		storeFinalHeadRotation(state, headParent, target);
		// State may be null on this default path, unlike the two branches above, so every state
		// write is guarded.
		if (state != null) {
			state.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(headParent, target));
		}
		float referenceX = state != null && state.headRotationInitialized ? state.renderedHeadX : head.x;
		float referenceY = state != null && state.headRotationInitialized ? state.renderedHeadY : head.y;
		float referenceZ = state != null && state.headRotationInitialized ? state.renderedHeadZ : head.z;
		Vector3f delta = continuousEulerZYX(target, referenceX, referenceY, referenceZ);
		if (Float.isFinite(delta.x) && Float.isFinite(delta.y) && Float.isFinite(delta.z)) {
			head.x = delta.x; head.y = delta.y; head.z = delta.z;
			if (state != null) {
				state.renderedHeadX = head.x;
				state.renderedHeadY = head.y;
				state.renderedHeadZ = head.z;
				state.headRotationInitialized = true;
			}
		}
		else { head.x = oldX; head.y = oldY; head.z = oldZ; if (state != null) state.headRotationInitialized = false; }
	}
}
