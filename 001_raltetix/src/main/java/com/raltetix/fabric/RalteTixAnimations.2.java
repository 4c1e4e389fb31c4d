package com.raltetix.fabric;
import com.raltetix.RalteTix;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.phys.Vec3;

public final class RalteTixAnimations {
	private static final Identifier CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "combat");
	private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "movement");
	private static final Identifier ELYTRA_LANDING_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "elytra_landing");
	private static final Identifier ACTION_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "action_overlay");
	private static final Identifier CROSSBOW_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "crossbow_hold_overlay");
	private static final Identifier TORCH_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "torch_hold_overlay");
	private static final Identifier TORCH_RUN_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "torch_run_overlay");
	private static Identifier FISHING_USE = id("fishingrod_use");
	private static Identifier FISHING_PULL = id("fishingrod_pull");
	private static Identifier THROW = id("throw");
	private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();

	private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
		private final AbstractClientPlayer player;

		private CrossbowHoldMirrorModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			MovementState state = MOVEMENT.get(player.getId());
			InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.crossbowHoldHand;
			HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
			// Set on every bone transform, so mirroring follows the crossbow hand as it changes.
			// With no movement state the main hand is assumed.
			enabled = arm == HumanoidArm.LEFT;
			super.get3DTransform(bone);
		}
	}

	private static final class CrossbowHoldPitchModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private CrossbowHoldPitchModifier(AbstractClientPlayer player) { this.player = player; }

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			// The pitch is added on top of the result of the earlier modifiers, and only while
			// crossbowHolding is set.
			super.get3DTransform(bone);
			if (bone == null) return;
			MovementState state = MOVEMENT.get(player.getId());
			if (state == null || !state.crossbowHolding) return;
			if ("right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName())) {
				// Pitch is clamped to ±90 degrees first. Looking 81 degrees down then adds 72
				// degrees (about 1.257 rad) of arm rotation.
				float pitch = Mth.clamp(player.getXRot(), -90.0f, 90.0f);
				// Arms follow the camera pitch at a slightly reduced rate.
				bone.rotation.add((float)Math.toRadians(pitch * (72.0f / 81.0f)), 0.0f, 0.0f);
			}
		}
	}

	private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
		private PhaseAwarePlayerAnimationController(AbstractClientPlayer player) {
			// The handler always returns null, so this controller plays only what is started on it
			// directly.
			super(player, (ignored, data, setter) -> null);
		}

		private void startAt(float animationTick) {
			tick = 0;
			// Negative start ticks are clamped to 0.
			startAnimFrom = Math.max(0.0f, animationTick);
		}
	}

	private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private HeldItemAnimationMaskModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			// The bone is captured before this layer applies and restored afterwards, so masked
			// bones keep the values from the layers below. FULL masks every bone; HEAD_AND_HANDS
			// masks only head, arms and item.
			BoneValues incoming = BoneValues.capture(bone);
			super.get3DTransform(bone);
			if (bone == null) return;
			AnimationMask mask = heldItemMask(player);
			if (mask == AnimationMask.FULL
				|| (mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(bone.getName()))) {
				incoming.restore(bone);
			}
		}

		private static boolean isHeadOrHandBone(String name) {
			return "head".equals(name)
				|| "left_arm".equals(name)
				|| "right_arm".equals(name)
				|| "item".equals(name);
		}
	}

	private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
		private final AbstractClientPlayer player;

		private OtherPlayerAnimationMaskModifier(AbstractClientPlayer player) {
			this.player = player;
		}

		@Override
		public void get3DTransform(PlayerAnimBone bone) {
			BoneValues incoming = BoneValues.capture(bone);
			super.get3DTransform(bone);
			if (bone == null) return;
			// A weight of 0 or less discards this layer's changes. A weight between 0 and 1 blends
			// them with the incoming values. A weight of 1 or more keeps them unchanged.
			float layerWeight = playerAnimationLayerWeight(player);
			if (layerWeight <= 0.0f) {
				incoming.restore(bone);
			} else if (layerWeight < 1.0f) {
				incoming.blendTo(BoneValues.capture(bone), bone, layerWeight);
			}
		}
	}

	/**
	 * Checks run in order and the first match wins. A firework while fall-flying spawns only the
	 * impact wave. Tridents do nothing. BLOCK-use items only reset the place gesture. Anything
	 * else falls through to the place gesture.
	 */
	public static void startSuccessfulUseGesture(AbstractClientPlayer player, InteractionHand hand, ItemStack usedStack, boolean fishingWasCast) {
		MovementState state = stateFor(player);
		if (usedStack != null && usedStack.is(Items.FIREWORK_ROCKET) && player.isFallFlying()) {
			Vec3 look = player.getLookAngle();
			// The origin is 0.52 of the box height above the feet and 0.72 blocks behind along the
			// look vector. For a 1.8-block box that is 0.936 up.
			Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.52, 0.0).subtract(look.scale(0.72));
			ImpactWaveClient.spawn(origin, look);
			return;
		}
		if (AnimationRuleSet.matches("fishing_rod", usedStack)) {
			// A cast rod plays the pull animation, otherwise the use animation.
			state.fishingTicks = animationFadeStartTicks(fishingWasCast ? FISHING_PULL : FISHING_USE, 6);
			state.fishingPull = fishingWasCast;
			state.placeTicks = 0;
			state.actionHand = hand;
			return;
		}
		if (isTrident(usedStack)) {
			return;
		}
		if (usedStack != null && usedStack.getUseAnimation() == ItemUseAnimation.BLOCK) {
			state.placeTicks = 0;
			state.actionHand = hand;
			return;
		}
		if (usedStack != null && usedStack.getItem() instanceof ProjectileItem) {
			state.throwTicks = animationFadeStartTicks(THROW, 4);
			// Changes on every throw, even when throwTicks comes out the same as before.
			state.throwRevision++;
			state.placeTicks = 0;
			state.actionHand = hand;
			return;
		}
		startPlaceGesture(player, hand);
	}

	public static void register() {
		// Registration order does not matter; the numbers set the layer order, from movement at
		// -10000 through elytra landing, torch hold, torch run and crossbow hold up to combat at
		// -9000.
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			CONTROLLER, -9000, avatar -> avatar instanceof AbstractClientPlayer player ? createCombatController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			MOVEMENT_CONTROLLER, -10000, avatar -> avatar instanceof AbstractClientPlayer player ? createMovementController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			ELYTRA_LANDING_CONTROLLER, -9850, avatar -> avatar instanceof AbstractClientPlayer player ? createElytraLandingController(player) : null);
		// Higher priority than movement, lower than attacks.
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			ACTION_CONTROLLER, -9500, avatar -> avatar instanceof AbstractClientPlayer player ? createActionController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			CROSSBOW_HOLD_CONTROLLER, -9700, avatar -> avatar instanceof AbstractClientPlayer player ? createCrossbowHoldController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			TORCH_HOLD_CONTROLLER, -9750, avatar -> avatar instanceof AbstractClientPlayer player ? createTorchHoldController(player) : null);
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
			TORCH_RUN_CONTROLLER, -9725, avatar -> avatar instanceof AbstractClientPlayer player ? createTorchRunController(player) : null);
	}

	private static PlayerAnimationController createController(AbstractClientPlayer player) {
		PlayerAnimationController controller = new PhaseAwarePlayerAnimationController(player);
		controller.registerTopPlayerAnimBone("head");
		controller.registerTopPlayerAnimBone("item");
		return controller;
	}

	private static PlayerAnimationController createCombatController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new AttackChainBlendModifier(player));
		return controller;
	}

	private static PlayerAnimationController createMovementController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new MovementPoseBlendModifier(player));
		controller.addModifierLast(new VanillaUpperBodyPassThroughModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	private static PlayerAnimationController createActionController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new InteractionMirrorModifier(player, false));
		controller.addModifierBefore(new ItemSwitchModifier(player));
		controller.addModifierBefore(new AimPitchModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	private static PlayerAnimationController createElytraLandingController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	private static PlayerAnimationController createCrossbowHoldController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new CrossbowHoldMirrorModifier(player));
		controller.addModifierBefore(new CrossbowHoldPitchModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	private static PlayerAnimationController createTorchHoldController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new TorchHoldMirrorModifier(player));
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}

	private static PlayerAnimationController createTorchRunController(AbstractClientPlayer player) {
		PlayerAnimationController controller = createController(player);
		controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
		controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		return controller;
	}
	public static void start(AbstractClientPlayer player, Identifier animation,
							 int freezeTick, float range, float arcDegrees, int maxTargets) {
		stateFor(player);
		// Read before the new entry is put, so an attack started while another is still in ACTIVE
		// counts as chained.
		final boolean chained = ACTIVE.containsKey(player.getId());
		ActiveAttack active = new ActiveAttack(animation, freezeTick, range, arcDegrees, maxTargets);
		active.chained = chained;
		active.fadeInTicks = attackFadeInTicks(active.playbackAnimation, chained);
		Identifier playbackAnimation = active.playbackAnimation;
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) {
			controller.unpause();
			// Drop the per-attack modifiers; they are added again below.
			controller.removeModifierIf(modifier ->
				modifier instanceof InteractionMirrorModifier
					|| modifier instanceof SpeedModifier
					|| modifier instanceof HeldItemAnimationMaskModifier
					|| modifier instanceof OtherPlayerAnimationMaskModifier);
			AttackChainBlendModifier chainBlend = attackChainBlend(controller);
			boolean started;
			// Capture runs before the fade modifiers are removed, so the pose taken is the one on
			// screen, mid-fade included. The next animation then starts at tick 0 and the chain
			// blend eases from that pose instead of using a standard fade-in.
			if (chained && chainBlend != null) {
				chainBlend.captureDisplayedPose();
				controller.removeModifierIf(AbstractFadeModifier.class::isInstance);
				chainBlend.beginTransfer();
				started = controller.triggerAnimation(playbackAnimation, 0.0f);
			} else {
				started = controller.replaceAnimationWithFade(
					AbstractFadeModifier.standardFadeIn(active.fadeInTicks, TRANSITION_EASING),
					playbackAnimation);
			}
			if (!started) {
				RalteTix.LOGGER.warn("PAL animation {} was not found", playbackAnimation);
			} else {
				RalteTix.LOGGER.info("Started PAL combat animation {} for entity {}", playbackAnimation, player.getId());
			}
		} else {
			RalteTix.LOGGER.error("PAL combat controller is missing for entity {}", player.getId());
		}
		// The per-attack modifiers are added again even when the animation was not found. The
		// charge speed starts at 1 and tick() sets it to 0 once playback reaches freezeTick.
		if (layer instanceof PlayerAnimationController chargeController) {
			chargeController.addModifierBefore(new InteractionMirrorModifier(player, true));
			active.chargeSpeed = new SpeedModifier(1.0f);
			chargeController.addModifierBefore(active.chargeSpeed);
			chargeController.addModifierBefore(new HeldItemAnimationMaskModifier(player));
			chargeController.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
		}
		// Replaces any earlier attack for this player.
		ACTIVE.put(player.getId(), active);
	}

	// Updates the running attack in place when it plays the same animation; otherwise starts it.
	public static void confirmStart(AbstractClientPlayer player, Identifier animation,
								   int freezeTick, float range, float arcDegrees, int maxTargets) {
		ActiveAttack active = ACTIVE.get(player.getId());
		// Compares the requested animation, not playbackAnimation. A match only updates the hit
		// parameters, so released, chargeSpeed and playback progress carry over.
		if (active != null && active.animation.equals(animation)) {
			active.freezeTick = freezeTick;
			active.range = range;
			active.arcDegrees = arcDegrees;
			active.maxTargets = maxTargets;
			return;
		}
		start(player, animation, freezeTick, range, arcDegrees, maxTargets);
	}

	/**
	 * Resumes at full speed. The fade back to neutral is started later by tick().
	 */
	public static void release(AbstractClientPlayer player) {
		ActiveAttack active = ACTIVE.get(player.getId());
		if (active != null) {
			active.released = true;
			if (active.chargeSpeed != null) active.chargeSpeed.speed = 1.0f;
		}
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) controller.unpause();
	}

	/**
	 * Movement and action overlays are ticked for every client player. The attack steps run only
	 * for players with an entry in ACTIVE.
	 */
	public static void tick(Iterable<? extends Player> players) {
		++clientTick;
		for (Player player : players) {
			if (player instanceof AbstractClientPlayer clientPlayer) {
				tickMovement(clientPlayer);
				tickActionOverlay(clientPlayer);
			}

			ActiveAttack active = ACTIVE.get(player.getId());
			if (active == null || !(player instanceof AbstractClientPlayer clientPlayer)) continue;
			++active.ageTicks;

			IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(clientPlayer, CONTROLLER);
			if (!(layer instanceof PlayerAnimationController controller)) continue;
			// While not released, playback is held at freezeTick by zeroing the charge speed.
			if (!active.released && active.chargeSpeed != null
				&& controller.getAnimationTicks() >= active.freezeTick) {
				active.chargeSpeed.speed = 0.0f;
			}

			Animation animation = controller.getCurrentAnimationInstance();
			boolean stopped = animation == null || !controller.isActive();
			// With no animation the remaining time is 0. For a length of 20 at tick 15 with a lead
			// of 6, remainingTicks is 5 ≤ 6, so the fade to neutral starts here.
			float remainingTicks = animation == null ? 0.0f : animation.length() - controller.getAnimationTicks();
			float fadeSourceLead = attackFadeSourceLeadTicks(active.playbackAnimation);
			if (active.released && !active.fadeOutStarted
				&& (stopped || remainingTicks <= fadeSourceLead)) {
				if (active.chargeSpeed != null) active.chargeSpeed.speed = 1.0f;
				boolean transitioned = controller.replaceAnimationWithFade(
					AbstractFadeModifier.standardFadeIn(8, TRANSITION_EASING), NEUTRAL);
				if (!transitioned) RalteTix.LOGGER.warn("PAL neutral animation {} was not found", NEUTRAL);
				active.fadeOutStarted = true;
				// Matches the 8-tick fade-in above. It counts down on each later tick and reaches
				// 0 eight ticks on, when the controller is stopped and the entry removed.
				active.fadeTicksRemaining = 8;
			} else if (active.fadeOutStarted && --active.fadeTicksRemaining <= 0) {
				controller.stop();
				ACTIVE.remove(player.getId());
			}
		}
		// Periodically drop state for players that were not ticked this round.
		if (clientTick % 200L == 0L) {
			// Runs every 200 ticks. A state survives only if its lastSeenTick equals the current
			// clientTick.
			MOVEMENT.values().removeIf(state -> state.lastSeenTick != clientTick);
			// Attacks whose player lost its movement state are dropped with it.
			ACTIVE.keySet().removeIf(id -> !MOVEMENT.containsKey(id));
		}
	}
}
