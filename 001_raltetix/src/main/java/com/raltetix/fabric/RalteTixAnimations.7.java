package com.raltetix.fabric;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalteTixAnimations {
    private static final Identifier CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "combat");
	private static Identifier BOW = RalteTixAnimations.id("bow");
    /**
     * Both maps are keyed by entity id.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    private enum AnimationMask {
        NONE,
        HEAD_AND_HANDS,
        FULL
    }

    public static boolean playerAnimationsEnabled(AbstractClientPlayer player) {
		var state = MOVEMENT.get(player.getId());
		// Uses the emote flag cached in the movement state when one exists. Otherwise Emotecraft
		// is asked directly.
		boolean emotePlaying = state != null ? state.emotePlaying : EmotecraftCompat.isPlayingEmote(player);
        return !emotePlaying
                && !TakeASeatCompat.isSitting(player)
                && !ParCoolCompat.isAnimationActive(player)
                && (player instanceof LocalPlayer || RalteTixClientConfig.animateOtherPlayers());
    }

    private static void tickParCoolBlend(AbstractClientPlayer player, MovementState state) {
        boolean active = ParCoolCompat.isAnimationActive(player);
        // The first tick snaps straight to the target, so a player first seen mid ParCool
        // animation does not fade.
        if (!state.parCoolBlendInitialized) {
            state.parCoolBlendWeight = active ? 0.0F : 1.0F;
            state.previousParCoolBlendWeight = state.parCoolBlendWeight;
            state.parCoolBlendInitialized = true;
            return;
        }

        state.previousParCoolBlendWeight = state.parCoolBlendWeight;
        state.parCoolBlendWeight = parCoolBlendWeightStep(state.parCoolBlendWeight, active);
    }

    static float parCoolBlendWeightStep(float current, boolean parCoolActive) {
        float target = parCoolActive ? 0.0F : 1.0F;
        // Fades out over 8 ticks when ParCool takes over and back in over 6. For example, 1.0
        // falls by 0.125 per tick and reaches 0 on the eighth.
        float step = 1.0F / (parCoolActive ? 8 : 6);
        if (current < target) {
            return Math.min(target, current + step);
        }
        if (current > target) {
            return Math.max(target, current - step);
        }
        // Reached only when current equals target, so the weight rests there.
        return target;
    }

    private static float playerAnimationLayerWeight(AbstractClientPlayer player) {
        var state = MOVEMENT.get(player.getId());
        boolean emotePlaying = state != null ? state.emotePlaying : EmotecraftCompat.isPlayingEmote(player);
        if (emotePlaying
                || TakeASeatCompat.isSitting(player)
                || !(player instanceof LocalPlayer) && !RalteTixClientConfig.animateOtherPlayers()) {
            return 0.0F;
        }
        if (state != null && state.parCoolBlendInitialized) {
            // renderPartialTick comes from prepareRenderFrame, which must run earlier in the same
            // frame or this blends with a stale tick fraction.
            float weight = Mth.lerp(state.renderPartialTick, state.previousParCoolBlendWeight, state.parCoolBlendWeight);
            return sineEase(Mth.clamp(weight, 0.0F, 1.0F));
        }
        return ParCoolCompat.isAnimationActive(player) ? 0.0F : 1.0F;
    }

    public static void prepareRenderFrame(AbstractClientPlayer player, float partialTick) {
        var state = MOVEMENT.get(player.getId());
        if (state != null) {
            // Players without movement state keep no partial tick; their layer weight then comes
            // straight from ParCool.
            state.renderPartialTick = partialTick;
        }
    }

    public static float landingCompressionPixels(AbstractClientPlayer player, float partialTick) {
		if (heldItemMask(player) == AnimationMask.FULL)
			return 0.0F;
        var state = MOVEMENT.get(player.getId());
        if (state == null || state.landingAmplitude <= 0.0F || state.landingTicks >= 10) {
            return 0.0F;
        }
        // A half sine over 10 ticks: 0 at landing, full amplitude midway, 0 again at tick 10. For
        // example, tick 5 with partialTick 0.5 gives progress 0.45 and about 0.99 of the
        // amplitude.
        float progress = Mth.clamp((state.landingTicks - 1.0F + partialTick) / 10.0F, 0.0F, 1.0F);
        return state.landingAmplitude * (float) Math.sin(Math.PI * progress);
    }

    public static boolean overridesVanillaBodyRotation(AbstractClientPlayer player) {
		if (heldItemMask(player) == AnimationMask.FULL)
			return false;
        var movement = MOVEMENT.get(player.getId());
        return ACTIVE.containsKey(player.getId())
            || movement != null && movement.bodyOverrideWeight > 0.001F;
    }

    public static float bodyRotationOverrideWeight(AbstractClientPlayer player, float partialTick) {
		if (heldItemMask(player) == AnimationMask.FULL)
			return 0.0F;
        // An active attack always takes the body rotation fully, ignoring the blended movement
        // weight.
        if (ACTIVE.containsKey(player.getId())) {
            return 1.0F;
        }
        var movement = MOVEMENT.get(player.getId());
        if (movement == null) {
            return 0.0F;
        }
        return Mth.clamp(
            Mth.lerp(partialTick, movement.previousBodyOverrideWeight, movement.bodyOverrideWeight),
            0.0F,
            1.0F
        );
    }

    public static float vanillaWalkPoseWeight(AbstractClientPlayer player, float partialTick) {
        // The vanilla walk pose keeps whatever share the override does not take, so the two always
        // sum to 1.
        return 1.0F - bodyRotationOverrideWeight(player, partialTick);
    }

    public static float viewYaw(AbstractClientPlayer player, float partialTick) {
		// The local player follows its own view yaw. Other players use the synced head yaw.
		return player instanceof LocalPlayer ? Mth.rotLerp(partialTick, player.yRotO, player.getYRot()) :
			Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
    }

	// Head yaw relative to the rendered body yaw, using the smoothed view when available.
	public static float viewFacingHeadYaw(AbstractClientPlayer player, float partialTick) {
		MovementState state = MOVEMENT.get(player.getId());
		if (state != null && state.relativeHeadYawInitialized)
			return Mth.lerp(partialTick, state.previousRelativeHeadYaw, state.relativeHeadYaw);
		float delayedViewYaw = state != null && state.smoothedHeadInitialized
			? state.previousSmoothedViewYaw + Mth.wrapDegrees(state.smoothedViewYaw - state.previousSmoothedViewYaw) * partialTick
			: viewYaw(player, partialTick);
		// Keeps head yaw within 85 degrees of the rendered body, after wrapping so that 350
		// against 10 counts as -20.
		return Mth.clamp(Mth.wrapDegrees(delayedViewYaw - effectiveRendererBodyYaw(player, partialTick)), -85.0F, 85.0F);
	}

	public static float viewFacingHeadPitch(AbstractClientPlayer player, float partialTick) {
		MovementState state = MOVEMENT.get(player.getId());
		return state != null && state.smoothedHeadInitialized
			? Mth.lerp(partialTick, state.previousSmoothedViewPitch, state.smoothedViewPitch)
			: Mth.lerp(partialTick, player.xRotO, player.getXRot());
	}

	// Blends the vanilla body yaw toward the minecart, idle-leg or view yaw by the override weight.
	public static float effectiveRendererBodyYaw(AbstractClientPlayer player, float partialTick) {
		float vanillaBodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
		if (!playerAnimationsEnabled(player))
			return vanillaBodyYaw;
		float viewYaw = viewYaw(player, partialTick);
		MovementState movement = MOVEMENT.get(player.getId());
		// In a minecart the smoothed cart-facing yaw is returned directly, with no override
		// weighting.
		if (movement != null && player.getVehicle() instanceof AbstractMinecart && movement.minecartFacingInitialized)
			return movement.previousMinecartBodyYaw + Mth.wrapDegrees(movement.minecartBodyYaw - movement.previousMinecartBodyYaw) * partialTick;
		float authoredBodyYaw = viewYaw;
		if (movement != null && movement.idleFacingInitialized)
			authoredBodyYaw = movement.previousIdleLegYaw + Mth.wrapDegrees(movement.idleLegYaw - movement.previousIdleLegYaw) * partialTick;
		float weight = bodyRotationOverrideWeight(player, partialTick);
		// wrapDegrees makes the blend take the short way round. For example, from 350 toward 10 it
		// passes through 0.
		return vanillaBodyYaw + Mth.wrapDegrees(authoredBodyYaw - vanillaBodyYaw) * weight;
	}

	public static void applyViewFacingHead(AbstractClientPlayer player, ModelPart head, float partialTick) {
		// Any held-item mask, a higher-priority animation or an idle manager hands the head back
		// to the model. The solver state is cleared so the next solve starts fresh.
		if (heldItemMask(player) != AnimationMask.NONE) {
			resetHeadSolver(player);
			return;
		}
		if (hasHigherPriorityAnimation(player)) {
			resetHeadSolver(player);
			return;
		}
		AvatarAnimManager manager = PlayerAnimationAccess.getPlayerAnimManager(player);
		if (!manager.isActive()) {
			resetHeadSolver(player);
			return;
		}
		var movement = MOVEMENT.get(player.getId());
		float viewWeight = movement == null ? 1.0F
			: Mth.lerp(partialTick, movement.previousHeadViewWeight, movement.headViewWeight);
		float viewX = viewFacingHeadYaw(player, partialTick);
		float viewY = viewFacingHeadPitch(player, partialTick);
		// This clamp matches constrainFinalHeadForward, which enforces the same range on the final
		// pose.
		float clampedViewY = Mth.clamp(viewY, -55.0F, 65.0F);
		if (movement != null)
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(clampedViewY);
		var currentAttack = ACTIVE.get(player.getId());
		boolean upper = currentAttack != null && currentAttack.playbackAnimation.getPath().endsWith("upper");
		boolean aiming = movement != null
			&& (BOW.equals(movement.actionAnimation) || movement.crossbowHolding);
		// isRunAnimation is only checked when movement is non-null, so movement can be used
		// unchecked inside this branch.
		if (movement != null && isRunAnimation(movement.animation)) {
			viewY = clampedViewY;
			PlayerAnimBone runBody = transformed(manager, new PlayerAnimBone("body"));
			float bodyX = runBody == null ? 0.0F : runBody.rotation.x();
			float bodyY = runBody == null ? 0.0F : runBody.rotation.y();
			float bodyZ = runBody == null ? 0.0F : runBody.rotation.z();
			Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
			Quaternionf desired = new Quaternionf()
				.rotateY((float) Math.toRadians(viewX))
				.rotateX((float) Math.toRadians(viewY));
			// parent times local must equal desired, so local is the view rotation with the
			// animated body rotation taken out.
			Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
			float weight = Mth.clamp(viewWeight, 0.0F, 1.0F);
			Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
			// Slerps from the animated head pose toward the view pose by the blended view weight,
			// so weight 0 leaves the animation's head unchanged.
			displayed.slerp(local, weight).normalize();
			displayed = constrainFinalHeadForward(parent, displayed);
			storeFinalHeadRotation(movement, parent, displayed);
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(parent, displayed));
			// Continuity is judged against the last solved angles. Until one exists, the model's
			// own head angles are used.
			float referenceX = movement.headRotationInitialized ? movement.renderedHeadX : head.xRot;
			float referenceY = movement.headRotationInitialized ? movement.renderedHeadY : head.yRot;
			float referenceZ = movement.headRotationInitialized ? movement.renderedHeadZ : head.zRot;
			Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
			if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
				head.xRot = solved.x;
				head.yRot = solved.y;
				head.zRot = solved.z;
				movement.renderedHeadX = solved.x;
				movement.renderedHeadY = solved.y;
				movement.renderedHeadZ = solved.z;
				movement.headRotationInitialized = true;
			} else {
				movement.headLimitEyeVertical = 0.0F;
				movement.headRotationInitialized = false;
			}
			return;
		}
		if (movement != null && (aiming || upper)) {
			PlayerAnimBone aimBody = transformed(manager, new PlayerAnimBone("body"));
			float bodyX = aimBody == null ? 0.0F : aimBody.rotation.x();
			float bodyY = aimBody == null ? 0.0F : aimBody.rotation.y();
			float bodyZ = aimBody == null ? 0.0F : aimBody.rotation.z();
			float tilt = Mth.lerp(partialTick, movement.previousAimHeadTilt, movement.aimHeadTilt);
			// While aiming, pitch is held to 32 degrees either way; an uppercut keeps the wider
			// clamp.
			float pitch = aiming ? Mth.clamp(viewY, -32.0F, 32.0F) : clampedViewY;
			viewY = pitch;
			// Aiming and uppercuts always keep at least a small view weight.
			float weight = Math.max(viewWeight, 0.01F);
			Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
			Quaternionf desired = new Quaternionf()
				.rotateY((float) Math.toRadians(viewX))
				.rotateX((float) Math.toRadians(viewY))
				.rotateZ((float) Math.toRadians(aiming ? -8.0F * tilt : 0.0));
			Quaternionf local = new Quaternionf(parent).conjugate().mul(desired).normalize();
			Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
			displayed.slerp(local, Mth.clamp(weight, 0.0F, 1.0F)).normalize();
			displayed = constrainFinalHeadForward(parent, displayed);
			storeFinalHeadRotation(movement, parent, displayed);
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(parent, displayed));
			float referenceX = movement.headRotationInitialized ? movement.renderedHeadX : head.xRot;
			float referenceY = movement.headRotationInitialized ? movement.renderedHeadY : head.yRot;
			float referenceZ = movement.headRotationInitialized ? movement.renderedHeadZ : head.zRot;
			Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
			if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
				head.xRot = solved.x;
				head.yRot = solved.y;
				head.zRot = solved.z;
				movement.renderedHeadX = solved.x;
				movement.renderedHeadY = solved.y;
				movement.renderedHeadZ = solved.z;
				movement.headRotationInitialized = true;
			} else {
				movement.headRotationInitialized = false;
			}
			return;
		}
		float originalX = head.xRot;
		float originalY = head.yRot;
		float originalZ = head.zRot;
		PlayerAnimBone animatedBody = transformed(manager, new PlayerAnimBone("body"));
		float bodyX = animatedBody == null ? 0.0F : animatedBody.rotation.x();
		float bodyY = animatedBody == null ? 0.0F : animatedBody.rotation.y();
		float bodyZ = animatedBody == null ? 0.0F : animatedBody.rotation.z();
		Quaternionf parent = new Quaternionf().rotateZYX(bodyZ, bodyY, bodyX);
		Quaternionf desired = new Quaternionf()
			.rotateY((float) Math.toRadians(viewX))
			.rotateX((float) Math.toRadians(clampedViewY));
		// Solve the final rendered head orientation, then remove the animated parent/body rotation.
		Quaternionf localTarget = new Quaternionf(parent).conjugate().mul(desired).normalize();
		// Slerp the local view solution instead of interpolating Euler fields.
		Quaternionf displayed = new Quaternionf().rotateZYX(head.zRot, head.yRot, head.xRot);
		displayed.slerp(localTarget, Mth.clamp(viewWeight, 0.0F, 1.0F)).normalize();
		displayed = constrainFinalHeadForward(parent, displayed);
		storeFinalHeadRotation(movement, parent, displayed);
		if (movement != null)
			movement.headLimitEyeVertical = headLimitEyeVerticalAmount(finalHeadForwardPitchDegrees(parent, displayed));
		float referenceX = movement == null || !movement.headRotationInitialized ? head.xRot : movement.renderedHeadX;
		float referenceY = movement == null || !movement.headRotationInitialized ? head.yRot : movement.renderedHeadY;
		float referenceZ = movement == null || !movement.headRotationInitialized ? head.zRot : movement.renderedHeadZ;
		Vector3f solved = continuousEulerZYX(displayed, referenceX, referenceY, referenceZ);
		if (Float.isFinite(solved.x) && Float.isFinite(solved.y) && Float.isFinite(solved.z)) {
			head.xRot = solved.x;
			head.yRot = solved.y;
			head.zRot = solved.z;
			if (movement != null) {
				movement.renderedHeadX = head.xRot;
				movement.renderedHeadY = head.yRot;
				movement.renderedHeadZ = head.zRot;
				movement.headRotationInitialized = true;
			}
		} else {
			// A non-finite solve restores the animation's own head angles rather than writing NaN
			// into the model.
			head.xRot = originalX;
			head.yRot = originalY;
			head.zRot = originalZ;
			if (movement != null)
				movement.headRotationInitialized = false;
		}
	}

	public static void resetHeadSolver(AbstractClientPlayer player) {
		var movement = MOVEMENT.get(player.getId());
		if (movement != null) {
			// Dropping these flags makes the next solve start from the model's angles and the
			// unsmoothed view.
			movement.headRotationInitialized = false;
			movement.finalHeadRotationInitialized = false;
			movement.relativeHeadYawInitialized = false;
			movement.headLimitEyeVertical = 0.0F;
		}
	}

	private static void storeFinalHeadRotation(MovementState movement, Quaternionf parent, Quaternionf local) {
		if (movement == null) return;
		// Stores parent times local, the head rotation relative to the rendered body rather than
		// the bone-local one.
		Quaternionf rotation = new Quaternionf(parent).mul(local).normalize();
		if (!Float.isFinite(rotation.x) || !Float.isFinite(rotation.y)
			|| !Float.isFinite(rotation.z) || !Float.isFinite(rotation.w)) {
			// Clearing the flag makes viewFacingHeadFinalRotation return null until a finite
			// rotation is stored.
			movement.finalHeadRotationInitialized = false;
			return;
		}
		movement.finalHeadRotationX = rotation.x;
		movement.finalHeadRotationY = rotation.y;
		movement.finalHeadRotationZ = rotation.z;
		movement.finalHeadRotationW = rotation.w;
		movement.finalHeadRotationInitialized = true;
	}

	public static Quaternionf viewFacingHeadFinalRotation(AbstractClientPlayer player) {
		var movement = MOVEMENT.get(player.getId());
		// Returns null when no final rotation is available, otherwise a fresh quaternion each
		// call.
		return movement == null || !movement.finalHeadRotationInitialized ? null
			: new Quaternionf(
				movement.finalHeadRotationX, movement.finalHeadRotationY,
				movement.finalHeadRotationZ, movement.finalHeadRotationW
			);
	}

	private static float unwrapRadians(float angle, float reference) {
		// Returns the angle equivalent to angle that lies within pi of reference. For example,
		// angle 3.1 with reference -3.1 gives about -3.18 instead of 3.1.
		return reference + (float) Math.atan2(Math.sin(angle - reference), Math.cos(angle - reference));
	}

	// Picks the Euler alias closest to the reference angles, preferring the one whose pitch
	// stays within 90 degrees of the reference.
	private static Vector3f continuousEulerZYX(Quaternionf rotation, float referenceX, float referenceY, float referenceZ) {
		Vector3f base = rotation.getEulerAnglesZYX(new Vector3f());
		float x1 = unwrapRadians(base.x, referenceX);
		float y1 = unwrapRadians(base.y, referenceY);
		float z1 = unwrapRadians(base.z, referenceZ);
		// The second triple is the other ZYX angle set for the same rotation. Both sets are
		// unwrapped next to the reference, so the head never jumps by a full turn between frames.
		float x2 = unwrapRadians(base.x + (float) Math.PI, referenceX);
		float y2 = unwrapRadians((float) Math.PI - base.y, referenceY);
		float z2 = unwrapRadians(base.z + (float) Math.PI, referenceZ);
		float pitchDelta1 = Math.abs(x1 - referenceX);
		float pitchDelta2 = Math.abs(x2 - referenceX);
		// Prefer the first set whenever only it keeps pitch within a quarter turn of the last
		// frame, whatever the total distance.
		if (pitchDelta2 > (float) Math.PI / 2.0F && pitchDelta1 <= (float) Math.PI / 2.0F) {
			return new Vector3f(x1, y1, z1);
		}
		float distance1 = square(x1 - referenceX) + square(y1 - referenceY) + square(z1 - referenceZ);
		float distance2 = square(x2 - referenceX) + square(y2 - referenceY) + square(z2 - referenceZ);
		return distance2 < distance1 ? new Vector3f(x2, y2, z2) : new Vector3f(x1, y1, z1);
	}

	private static float square(float value) {
		return value * value;
	}

	// Clamps the final forward pitch of the head to between -55 and 65 degrees.
	private static Quaternionf constrainFinalHeadForward(Quaternionf parent, Quaternionf local) {
		Quaternionf finalRotation = new Quaternionf(parent).mul(local).normalize();
		Vector3f forward = finalRotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
		float horizontal = (float) Math.hypot(forward.x, forward.z);
		float pitch = (float) Math.atan2(forward.y, horizontal);
		float maximum = (float) Math.toRadians(65.0D);
		float minimum = (float) Math.toRadians(-55.0D);
		// Straight up or down has no horizontal right axis, so such a pose is left as it is rather
		// than divided by near zero.
		if ((pitch > maximum || pitch < minimum) && horizontal > 1.0E-6F) {
			float rightX = -forward.z / horizontal;
			float rightZ = forward.x / horizontal;
			float limitedPitch = Mth.clamp(pitch, minimum, maximum);
			// The correction pitches about the horizontal right axis in final space and is applied
			// before the parent is removed again below.
			Quaternionf correction = new Quaternionf().rotationAxis(limitedPitch - pitch, rightX, 0.0F, rightZ);
			finalRotation = correction.mul(finalRotation).normalize();
		}
		return new Quaternionf(parent).conjugate().mul(finalRotation).normalize();
	}

	private static float finalHeadForwardPitchDegrees(Quaternionf parent, Quaternionf local) {
		Vector3f forward = new Quaternionf(parent).mul(local).normalize().transform(new Vector3f(0.0F, 0.0F, -1.0F));
		return (float) Math.toDegrees(Math.atan2(forward.y, Math.hypot(forward.x, forward.z)));
	}

	// Signed amount by which the pitch passes 38 degrees up or -32 degrees down; zero in between.
	private static float headLimitEyeVerticalAmount(float finalPitchDegrees) {
		if (finalPitchDegrees > 38.0F) {
			// Maps 38 to 65 degrees onto 0 to 1 and -32 to -55 onto 0 to -1. For example, 51.5
			// gives 0.5 and -43.5 gives -0.5.
			return Mth.clamp((finalPitchDegrees - 38.0F) / 27.0F, 0.0F, 1.0F);
		}
		if (finalPitchDegrees < -32.0F) {
			return Mth.clamp(
				(finalPitchDegrees - -32.0F) / 23.0F,
				-1.0F, 0.0F
			);
		}
		return 0.0F;
	}

    public static ActiveAttack localAttack(AbstractClientPlayer player) {
        return ACTIVE.get(player.getId());
    }

    public static int drawTrailRevision(AbstractClientPlayer player, InteractionHand hand) {
        var movement = MOVEMENT.get(player.getId());
        // -1 means no draw trail: off hand, during an attack, with no draw ticks left, or when the
        // draw animation is not the current action.
        return hand == InteractionHand.MAIN_HAND
            && !ACTIVE.containsKey(player.getId())
            && movement != null
            && movement.drawTicks > 0
            && movement.drawAnimation != null
            && movement.drawAnimation.equals(movement.actionAnimation)
            ? movement.drawRevision : -1;
    }

    public static Identifier controllerId() {
        return CONTROLLER;
    }

}
