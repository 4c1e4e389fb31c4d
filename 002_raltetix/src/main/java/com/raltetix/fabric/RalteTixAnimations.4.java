/*
 * Runs on the client each tick to choose which clip plays on the action-overlay animation layer of
 * each player, with per-player MovementState entries keyed by entity id. tickActionOverlay tracks
 * bow and trident charging, picks a wanted clip from a fixed priority chain, and then swaps it on
 * the controller with eased fades, retriggers, and optional speed and phase sync to the movement
 * layer. After that it counts down the gesture timers and eases the head weights. Item checks go
 * through AnimationRuleSet rule keys. armorEquipScale reads the counter that updateArmorEquip
 * advances.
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
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9463;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
	/**
	 * Every fade built in this class uses this easing, for both fade-in and fade-out.
	 */
	private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
	/**
	 * The movement layer is only read here, to take its playback phase when a sprint overlay
	 * starts; the action layer is the one this class drives.
	 */
	private static final class_2960 MOVEMENT_CONTROLLER = class_2960.method_60655("vivid_move", "movement");
	private static final class_2960 ACTION_CONTROLLER = class_2960.method_60655("vivid_move", "action_overlay");
	/**
	 * Clip identifiers come from id(...). The strings are used exactly as written, and they must
	 * match the clip names that PlayerAnimResources.getAnimation can resolve.
	 */
	private static class_2960 NEUTRAL = id("neutral");
	private static class_2960 BOW = id("bow");
	private static class_2960 BOW_RELEASE = id("bow_relase");
	private static class_2960 CROSS_BOW = id("cross_bow");
	private static class_2960 CROSSBOW_SHOOT = id("crossbow_shoot");
	private static class_2960 SCOPE = id("scope");
	private static class_2960 HORN = id("horn");
	private static class_2960 FISHING_USE = id("fishingrod_use");
	private static class_2960 FISHING_STAY = id("fishingrod_stay");
	private static class_2960 FISHING_PULL = id("fishingrod_pull");
	private static class_2960 SHIELD = id("shield");
	private static class_2960 THROW = id("throw");
	private static class_2960 TRIDENT_HOLD = id("trident_hold");
	private static class_2960 TRIDENT_THROW = id("trident_throw");
	private static class_2960 SPEAR = id("spear");
	private static class_2960 SPEAR_ELEYTRA = id("spear_eleytra");
	private static class_2960 EAT = id("eat");
	private static class_2960 DRINK = id("drink");
	private static class_2960 WEAR = id("wear");
	private static class_2960 DROP = id("drop");
	private static class_2960 SPRINT_TOOLS = id("sword_and_tools");
	private static class_2960 SPRINT_CROSSBOW = id("crossbow");
	private static class_2960 SWIM_SPRINT = id("sprint");
	private static class_2960 ELEYTRA = id("eleytra");
	private static class_2960 MINE = id("mine");
	private static class_2960 HAND_MINE = id("hand");
	private static class_2960 PLACE = id("place");
	private static class_2960 IDLE_HAND = id("idle_hand");
	private static class_2960 IDLE_ITEM = id("idle_item");
	private static class_2960 IDLE_SWORD_TOOLS = id("idle_sword_and_tools");

	/**
	 * Keyed by method_5628. If a player has an entry, ambient idle cannot start for them, and a
	 * "smash" or "axe_smash" playback hands the head to the animation.
	 */
	private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
	/**
	 * Per-player state keyed by method_5628. armorEquipScale uses a plain get and returns 1 when
	 * the entry is absent.
	 */
	private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

	/**
	 * Returns true only when neither flying flag is set and at least one grounding condition
	 * holds. For example, onGround=true with fallFlying=true gives false.
	 */
	static boolean movementInertiaAllowed(boolean fallFlying, boolean abilityFlying, boolean onGround, boolean waterborne, boolean surfaceAir) {
		return !fallFlying && !abilityFlying && (onGround || waterborne || surfaceAir);
	}

	/**
	 * Order matters inside this method. Charge edges are detected first, then the clip is chosen,
	 * then it is applied to the controller. Gesture timers are decremented last, so a timer set to
	 * N earlier in the same tick keeps its clip wanted for N selections.
	 */
	private static void tickActionOverlay(class_742 player) {
		MovementState state = stateFor(player);
		if (state.actionTransitionTicks > 0) {
			state.actionTransitionTicks--;
		}
		tickCrossbowHold(player, state);
		tickTorchOverlay(player, state);

		boolean usingTrident = player.method_6115() && isTrident(player.method_6030());
		boolean usingSpear = player.method_6115() && isSpear(player.method_6030());
		boolean usingBow = player.method_6115() && player.method_6030().method_7976() == class_1839.field_8953;
		if (usingBow) {
			// The charge count restarts only on the first tick of a new draw.
			if (!state.wasUsingBow) state.bowChargeTicks = 0;
			state.bowChargeTicks++;
			state.bowUseHand = player.method_6058();
		} else {
			// A draw shorter than 3 ticks plays no release. The release lasts for the clip length
			// plus 2 ticks; if the clip cannot be resolved, the fallback of 14 gives 16 ticks.
			if (state.wasUsingBow && state.bowChargeTicks >= 3) {
				state.bowReleaseTicks = animationDurationTicks(BOW_RELEASE, 14) + 2;
				state.actionHand = state.bowUseHand;
				// The shake starts only when this player is the class_310 instance's field_1724,
				// not for other rendered players.
				if (player == class_310.method_1551().field_1724) HitFeedbackClient.startBowShake();
			}
			state.bowChargeTicks = 0;
		}
		state.wasUsingBow = usingBow;
		if (usingTrident) {
			if (!state.wasUsingTrident) state.tridentChargeTicks = 0;
			state.tridentChargeTicks++;
			state.tridentUseHand = player.method_6058();
		} else {
			// A trident throw needs at least 10 charge ticks. Clearing throwTicks stops a pending
			// THROW from competing with TRIDENT_THROW.
			if (state.wasUsingTrident && state.tridentChargeTicks >= 10) {
				state.tridentThrowTicks = animationFadeStartTicks(TRIDENT_THROW, 7);
				state.actionHand = state.tridentUseHand;
				state.throwTicks = 0;
			}
			state.tridentChargeTicks = 0;
		}
		state.wasUsingTrident = usingTrident;

		// Rising-edge detection means a held swing fires the throw only once.
		boolean swingStarted = player.field_6252 && !state.wasSwinging;
		state.wasSwinging = player.field_6252;
		if (swingStarted && !isTrident(player.method_6047()) && player.method_6047().method_7909() instanceof class_9463) {
			state.throwTicks = animationFadeStartTicks(THROW, 4);
			// The revision bump lets THROW restart even when THROW is already the applied clip.
			state.throwRevision++;
			state.actionHand = player.field_6266;
		}

		class_2960 wanted = null;
		boolean synchronizeRun = false;
		// For a class_746 instance this reads the live field_1761 state or the block-broken
		// gesture. Any other player relies only on mineGestureTicks.
		boolean mining = player instanceof class_746
			? class_310.method_1551().field_1761 != null && class_310.method_1551().field_1761.method_2923() || state.blockBrokenGestureTicks > 0
			: state.mineGestureTicks > 0;
		// This chain takes the first match, so any item use overrides every timed gesture, and a
		// gesture higher in the chain overrides the ones below it.
		if (player.method_6115()) {
			state.actionHand = player.method_6058();
			class_1839 use = player.method_6030().method_7976();
			if (usingSpear) wanted = player.method_6128() ? SPEAR_ELEYTRA : SPEAR;
			else if (usingTrident) wanted = TRIDENT_HOLD;
			else if (use == class_1839.field_8953) wanted = BOW;
			else if (use == class_1839.field_8947) wanted = CROSS_BOW;
			else if (use == class_1839.field_8949) wanted = SHIELD;
			else if (use == class_1839.field_8950) wanted = EAT;
			else if (use == class_1839.field_8946) wanted = DRINK;
			else if (use == class_1839.field_27079) wanted = SCOPE;
			else if (use == class_1839.field_39058) wanted = HORN;
		} else if (state.bowReleaseTicks > 0) {
			state.actionHand = state.bowUseHand;
			wanted = BOW_RELEASE;
		} else if (state.tridentThrowTicks > 0) {
			state.actionHand = state.tridentUseHand;
			wanted = TRIDENT_THROW;
		} else if (state.crossbowShootTicks > 0) {
			state.actionHand = state.crossbowShootHand;
			wanted = CROSSBOW_SHOOT;
		} else if (state.fishingTicks > 0) {
			wanted = state.fishingPull ? FISHING_PULL : FISHING_USE;
		} else if (player.field_7513 != null) {
			state.actionHand = class_1268.field_5808;
			wanted = FISHING_STAY;
		} else if (state.wearTicks > 0) {
			wanted = WEAR;
		} else if (state.dropTicks > 0) {
			wanted = DROP;
		} else if (mining) {
			state.actionHand = class_1268.field_5808;
			wanted = isTool(player.method_6047()) ? MINE : HAND_MINE;
		} else if (state.throwTicks > 0) {
			wanted = THROW;
		} else if (state.placeTicks > 0) {
			wanted = PLACE;
		} else if (state.drawTicks > 0) {
			state.actionHand = class_1268.field_5808;
			wanted = state.drawAnimation;
		} else if (state.itemSwitchTicks < 6) {
			wanted = NEUTRAL;
		} else if (useItemRunOverlay(state.animation, player.method_5624(), player.method_6115())) {
			if (isSwordOrTool(player.method_6047()) || isSpear(player.method_6047())) {
				state.actionHand = class_1268.field_5808;
				wanted = SPRINT_TOOLS;
				synchronizeRun = true;
			} else {
				class_1268 crossbowHand = heldCrossbowHand(player);
				if (crossbowHand != null) {
					state.actionHand = crossbowHand;
					wanted = SPRINT_CROSSBOW;
					synchronizeRun = true;
				}
			}
		}

		// Only a class_746 instance reads input flags. Every other player counts as having no
		// movement input.
		boolean movementInput = player instanceof class_746 local && (
			local.field_3913.field_3910 || local.field_3913.field_3909
				|| local.field_3913.field_3908 || local.field_3913.field_3906
				|| local.field_3913.field_3904 || local.field_3913.field_3903);
		// Ambient idle needs a player who is fully still. The method_37268 value must be below
		// 6.4e-5, which is 0.008 squared, and no other clip may be wanted.
		boolean ambientEligible = wanted == null && !ACTIVE.containsKey(player.method_5628())
			&& !state.crossbowHolding && !state.torchHolding && !player.field_6252 && player.method_24828() && !player.method_5765()
			&& !player.method_6115() && player.method_18798().method_37268() < 6.4e-5D && !movementInput;
		// Leaving eligibility while an idle plays marks it for an instant stop instead of a fade,
		// and re-rolls the delay.
		if (!ambientEligible) {
			if (state.ambientIdleActive) state.interruptAmbientIdle = true;
			state.ambientIdleActive = false;
			state.ambientIdleTicks = randomAmbientDelay(player);
		} else if (state.ambientIdleActive) {
			wanted = state.ambientIdleAnimation;
			// A non-looping idle ends early by the fade-out length, so the fade to NEUTRAL covers
			// the tail of the clip. IDLE_ITEM loops and never counts down here.
			if (!state.ambientIdleLoop && --state.ambientIdleRemaining <= actionFadeOutTicks(8)) {
				state.ambientIdleActive = false;
				state.ambientIdleEnding = true;
				state.ambientIdleTicks = randomAmbientDelay(player);
				wanted = null;
			}
		} else if (--state.ambientIdleTicks <= 0) {
			class_1799 held = player.method_6047();
			state.ambientIdleAnimation = held.method_7960() ? IDLE_HAND : isSwordOrTool(held) ? IDLE_SWORD_TOOLS : IDLE_ITEM;
			state.ambientIdleLoop = IDLE_ITEM.equals(state.ambientIdleAnimation);
			// IDLE_HAND gets 43 ticks and IDLE_SWORD_TOOLS gets 100. The value is ignored for the
			// looping IDLE_ITEM.
			state.ambientIdleRemaining = IDLE_HAND.equals(state.ambientIdleAnimation) ? 43 : 100;
			state.ambientIdleActive = true;
			state.ambientIdleEnding = false;
			wanted = state.ambientIdleAnimation;
		}

		// If the layer is not a PlayerAnimationController, no clip is applied, but the timers
		// below still tick down.
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ACTION_CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) {
			// Revision counters let the same clip restart when a new place, mine, throw, wear or
			// drop event occurred since it was applied.
			boolean retriggerPlace = PLACE.equals(wanted) && state.appliedPlaceRevision != state.placeRevision;
			boolean retriggerMine = (MINE.equals(wanted) || HAND_MINE.equals(wanted)) && state.appliedMineRevision != state.mineRevision;
			boolean retriggerThrow = THROW.equals(wanted) && state.appliedThrowRevision != state.throwRevision;
			boolean retriggerWear = WEAR.equals(wanted) && state.appliedWearRevision != state.wearRevision;
			boolean retriggerDrop = DROP.equals(wanted) && state.appliedDropRevision != state.dropRevision;
			// While the same clip continues, only the sprint speed is refreshed so that it follows
			// playbackSpeed.
			if (Objects.equals(wanted, state.actionAnimation) && !retriggerPlace && !retriggerMine
				&& !retriggerThrow && !retriggerWear && !retriggerDrop) {
				if (synchronizeRun && state.actionSpeed != null) state.actionSpeed.speed = state.playbackSpeed;
			} else {
				// Any speed modifier is removed before a change, so a sprint speed is not carried
				// into the next clip.
				controller.unpause();
				controller.removeModifierIf(modifier -> modifier instanceof SpeedModifier);
				state.actionSpeed = null;
				if (wanted == null) {
					if (state.actionAnimation != null) {
						state.fadingActionAnimation = state.actionAnimation;
						// An interrupted ambient idle is cut off at once, with no fade countdown.
						if (state.interruptAmbientIdle) {
							controller.stop();
							state.actionFadeTicks = 0;
						} else {
							boolean leavingMining = MINE.equals(state.actionAnimation) || HAND_MINE.equals(state.actionAnimation);
							boolean leavingBowRelease = BOW_RELEASE.equals(state.actionAnimation);
							boolean leavingItemRun = SPRINT_TOOLS.equals(state.actionAnimation)
								|| SPRINT_CROSSBOW.equals(state.actionAnimation);
							// The fade length depends on the clip being left. Item run is forced
							// to 12, overriding the table. actionFadeTicks then counts down below
							// and stops the controller when it reaches zero.
							int fadeTicks = actionFadeOutTicks(state.ambientIdleEnding ? 8 : leavingBowRelease ? 6 : leavingMining ? 5 : 3);
							if (leavingItemRun) fadeTicks = 12;
							controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING), NEUTRAL);
							state.actionFadeTicks = fadeTicks;
						}
					}
				} else {
					state.fadingActionAnimation = null;
					state.actionFadeTicks = 0;
					float startTick = 0.0F;
					// The overlay starts at the same phase as the movement layer. For example,
					// phase 0.5 on a clip of length 20 gives startTick 10. A negative phase or a
					// clip that cannot be resolved leaves the start at 0.
					if (synchronizeRun) {
						IAnimation movement = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
						if (movement instanceof PlayerAnimationController movementController) {
							float phase = normalizedMovementPhase(movementController, true);
							Animation target = PlayerAnimResources.getAnimation(wanted);
							if (phase >= 0.0F && target != null) startTick = phase * target.length();
						}
					}
					if (synchronizeRun) {
						if (state.interruptAmbientIdle) controller.stop();
						replaceItemRunOverlay(controller, wanted, startTick);
						state.actionTransitionTicks = 12;
					} else if (state.interruptAmbientIdle) {
						controller.triggerAnimation(wanted, 0.0F);
						state.actionTransitionTicks = 0;
					} else {
						// Bow release fades in over actionFadeInTicks(3); every other clip uses
						// actionFadeInTicks(2).
						int fadeTicks = actionFadeInTicks(BOW_RELEASE.equals(wanted) ? 3 : 2);
						controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING), wanted);
						state.actionTransitionTicks = fadeTicks;
					}
					// The modifier is kept in state so that later ticks can update its speed in
					// place.
					if (synchronizeRun) {
						state.actionSpeed = new SpeedModifier(state.playbackSpeed);
						controller.addModifierLast(state.actionSpeed);
					}
				}
				state.actionAnimation = wanted;
				state.interruptAmbientIdle = false;
				state.ambientIdleEnding = false;
				// Applied revisions are recorded so that the same event does not retrigger on the
				// next tick.
				if (PLACE.equals(wanted)) state.appliedPlaceRevision = state.placeRevision;
				if (MINE.equals(wanted) || HAND_MINE.equals(wanted)) state.appliedMineRevision = state.mineRevision;
				if (THROW.equals(wanted)) state.appliedThrowRevision = state.throwRevision;
				if (WEAR.equals(wanted)) state.appliedWearRevision = state.wearRevision;
				if (DROP.equals(wanted)) state.appliedDropRevision = state.dropRevision;
			}
			// Only a fade-out to NEUTRAL has a countdown. When it reaches zero, the layer is
			// stopped entirely.
			if (state.actionAnimation == null && state.actionFadeTicks > 0 && --state.actionFadeTicks == 0) {
				controller.stop();
				state.fadingActionAnimation = null;
			}
		}
		if (state.throwTicks > 0) state.throwTicks--;
		if (state.bowReleaseTicks > 0) state.bowReleaseTicks--;
		if (state.tridentThrowTicks > 0) state.tridentThrowTicks--;
		if (state.placeTicks > 0) state.placeTicks--;
		if (state.mineGestureTicks > 0) state.mineGestureTicks--;
		if (state.blockBrokenGestureTicks > 0) state.blockBrokenGestureTicks--;
		if (state.drawTicks > 0) state.drawTicks--;
		if (state.crossbowShootTicks > 0) state.crossbowShootTicks--;
		if (state.fishingTicks > 0) state.fishingTicks--;
		if (state.wearTicks > 0) state.wearTicks--;
		if (state.dropTicks > 0) state.dropTicks--;
		updateHeadOwnership(player, state);
		state.previousAimHeadTilt = state.aimHeadTilt;
		// The aim tilt eases 25% of the gap each tick. Starting from 0 toward 1, it goes 0.25,
		// then 0.4375.
		float tiltTarget = BOW.equals(state.actionAnimation) || BOW_RELEASE.equals(state.actionAnimation)
			|| state.crossbowHolding ? 1.0F : 0.0F;
		state.aimHeadTilt += (tiltTarget - state.aimHeadTilt) * 0.25F;
	}

	/**
	 * The head view weight goes toward 0 while an animation authors the head, and toward 1
	 * otherwise. It eases 35% per tick, so from 1 it goes 0.65, then 0.4225, and it snaps to the
	 * target within 0.01.
	 */
	private static void updateHeadOwnership(class_742 player, MovementState state) {
		state.previousHeadViewWeight = state.headViewWeight;
		ActiveAttack attack = ACTIVE.get(player.method_5628());
		boolean authored = attack != null && ("smash".equals(attack.playbackAnimation.method_12832())
			|| "axe_smash".equals(attack.playbackAnimation.method_12832()))
			|| EAT.equals(state.actionAnimation) || DRINK.equals(state.actionAnimation)
			|| ELEYTRA.equals(state.animation) || state.elytraLandingTicksRemaining > 0
			|| SWIM_SPRINT.equals(state.animation) || state.ambientIdleActive;
		float target = authored ? 0.0F : 1.0F;
		state.headViewWeight += (target - state.headViewWeight) * 0.35F;
		if (Math.abs(target - state.headViewWeight) < 0.01F) state.headViewWeight = target;
	}

	/**
	 * These classification helpers pass a rule key to AnimationRuleSet. isTrident and isMace
	 * return false for null stacks before matching.
	 */
	private static boolean isSword(class_1799 stack) {
		return AnimationRuleSet.matches("sword", stack);
	}

	private static boolean isBow(class_1799 stack) {
		return AnimationRuleSet.matches("bow", stack);
	}

	private static boolean isTrident(class_1799 stack) {
		return stack != null && AnimationRuleSet.matches("trident", stack);
	}

	private static boolean isMace(class_1799 stack) {
		return stack != null && AnimationRuleSet.matches("mace", stack);
	}

	/**
	 * A stack counts as a spear when its registry id has the namespace "minecraft" and a path
	 * ending in "_spear". Empty or null stacks return false.
	 */
	private static boolean isSpear(class_1799 stack) {
		if (stack == null || stack.method_7960()) return false;
		class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
		return "minecraft".equals(id.method_12836()) && id.method_12832().endsWith("_spear");
	}

	/**
	 * The first call only seeds the cached items, so no wear animation plays for armor already
	 * worn. A change only counts as equipping when the new stack is non-empty, so taking armor off
	 * does not trigger WEAR.
	 */
	private static void updateArmorEquip(class_742 player, MovementState state) {
		class_1304[] slots = {
			class_1304.field_6169, class_1304.field_6174,
			class_1304.field_6172, class_1304.field_6166
		};
		boolean equipped = false;
		for (int i = 0; i < slots.length; i++) {
			class_1792 current = player.method_6118(slots[i]).method_7909();
			if (state.armorItems[i] != current) {
				if (state.armorInitialized && !player.method_6118(slots[i]).method_7960()) equipped = true;
				state.armorItems[i] = current;
			}
		}
		state.armorInitialized = true;
		if (equipped) {
			state.armorEquipTicks = 0;
			state.wearTicks = animationFadeStartTicks(WEAR, 4);
			state.wearRevision++;
		} else if (state.armorEquipTicks < 8) {
			state.armorEquipTicks++;
		}
	}

	/**
	 * Gives a damped pulse: 1 + sin(2πp)·(1−p)·0.085, where p = (ticks − 1 + partialTick)/8,
	 * clamped to the range 0 to 1. For example, ticks 3 with partialTick 0 gives p 0.25 and a
	 * scale of about 1.064. Ticks 0 clamps to p 0 and a scale of 1.
	 */
	public static float armorEquipScale(class_742 player, float partialTick) {
		if (!playerAnimationsEnabled(player)) return 1.0F;
		MovementState state = MOVEMENT.get(player.method_5628());
		if (state == null || state.armorEquipTicks >= 8) return 1.0F;
		float progress = class_3532.method_15363((state.armorEquipTicks - 1.0F + partialTick) / 8.0F, 0.0F, 1.0F);
		return 1.0F + (float) Math.sin(progress * Math.PI * 2.0D) * (1.0F - progress) * 0.085F;
	}

	private static boolean isTool(class_1799 stack) {
		return AnimationRuleSet.matches("tool", stack);
	}

	private static boolean isSwordOrTool(class_1799 stack) {
		return AnimationRuleSet.matches("sprint_overlay", stack);
	}

	/**
	 * The method_6047 stack is checked before method_6079. Null means neither holds a crossbow.
	 */
	private static class_1268 heldCrossbowHand(class_742 player) {
		if (AnimationRuleSet.matches("crossbow", player.method_6047())) return class_1268.field_5808;
		if (AnimationRuleSet.matches("crossbow", player.method_6079())) return class_1268.field_5810;
		return null;
	}

	private static class_1268 heldTorchHand(class_742 player) {
		if (AnimationRuleSet.matches("torch", player.method_6047())) return class_1268.field_5808;
		if (AnimationRuleSet.matches("torch", player.method_6079())) return class_1268.field_5810;
		return null;
	}

	/**
	 * Gives the tick at which a fade-out should begin: ceil(length) minus actionFadeOutTicks(3),
	 * but at least 1. The fallback is used when the clip is missing, non-finite or not positive.
	 */
	private static int animationFadeStartTicks(class_2960 animation, int fallback) {
		Animation clip = PlayerAnimResources.getAnimation(animation);
		if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0.0F) return fallback;
		return Math.max(1, (int) Math.ceil(clip.length()) - actionFadeOutTicks(3));
	}

	/**
	 * Returns the clip length rounded up to whole ticks, with a minimum of 1. The fallback applies
	 * under the same conditions as above.
	 */
	private static int animationDurationTicks(class_2960 animation, int fallback) {
		Animation clip = PlayerAnimResources.getAnimation(animation);
		if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0.0F) return fallback;
		return Math.max(1, (int) Math.ceil(clip.length()));
	}

	/**
	 * A landing starts only with ticks pending, on the ground, and neither fall-flying nor a
	 * passenger.
	 */
	static boolean shouldStartElytraLanding(int pendingTicks, boolean fallFlying, boolean onGround, boolean passenger) {
		return pendingTicks > 0 && !fallFlying && onGround && !passenger;
	}

}
