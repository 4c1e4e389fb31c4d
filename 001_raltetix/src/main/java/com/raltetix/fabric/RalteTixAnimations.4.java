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

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.ProjectileItem;

/**
 * Per-player client animation driver. All state is keyed by entity id, so each player's
 * MovementState and ActiveAttack persist across ticks.
 */
public final class RalteTixAnimations {
	private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
	private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "movement");
	private static final Identifier ACTION_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "action_overlay");

	private static Identifier NEUTRAL = id("neutral");
	private static Identifier BOW = id("bow");
	private static Identifier BOW_RELEASE = id("bow_relase");
	private static Identifier CROSS_BOW = id("cross_bow");
	private static Identifier CROSSBOW_SHOOT = id("crossbow_shoot");
	private static Identifier SCOPE = id("scope");
	private static Identifier HORN = id("horn");
	private static Identifier FISHING_USE = id("fishingrod_use");
	private static Identifier FISHING_STAY = id("fishingrod_stay");
	private static Identifier FISHING_PULL = id("fishingrod_pull");
	private static Identifier SHIELD = id("shield");
	private static Identifier THROW = id("throw");
	private static Identifier TRIDENT_HOLD = id("trident_hold");
	private static Identifier TRIDENT_THROW = id("trident_throw");
	private static Identifier SPEAR = id("spear");
	private static Identifier SPEAR_ELEYTRA = id("spear_eleytra");
	private static Identifier EAT = id("eat");
	private static Identifier DRINK = id("drink");
	private static Identifier WEAR = id("wear");
	private static Identifier DROP = id("drop");

	private static Identifier SPRINT_TOOLS = id("sword_and_tools");
	private static Identifier SPRINT_CROSSBOW = id("crossbow");
	private static Identifier SWIM_SPRINT = id("sprint");
	private static Identifier ELEYTRA = id("eleytra");
	private static Identifier MINE = id("mine");
	private static Identifier HAND_MINE = id("hand");
	private static Identifier PLACE = id("place");
	private static Identifier IDLE_HAND = id("idle_hand");
	private static Identifier IDLE_ITEM = id("idle_item");
	private static Identifier IDLE_SWORD_TOOLS = id("idle_sword_and_tools");

	private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
	private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

	/**
	 * Runs once per tick. It picks at most one action-overlay animation through a fixed priority
	 * chain, applies it to the action controller, and then counts down every gesture timer.
	 */
	private static void tickActionOverlay(AbstractClientPlayer player) {
		MovementState state = stateFor(player);
		tickCrossbowHold(player, state);
		tickTorchOverlay(player, state);
		boolean usingTrident = player.isUsingItem() && isTrident(player.getUseItem());
		boolean usingSpear = player.isUsingItem() && isSpear(player.getUseItem());
		boolean usingBow = player.isUsingItem() && player.getUseItem().getUseAnimation() == ItemUseAnimation.BOW;
		if (usingBow) {
			// The charge count restarts on the first tick of a new draw, so an earlier draw's
			// count never carries over.
			if (!state.wasUsingBow) state.bowChargeTicks = 0;
			state.bowChargeTicks++;
			state.bowUseHand = player.getUsedItemHand();
		} else {
			// A release clip plays only after at least 3 ticks of charge, so tapping use does not
			// flash it. Its timer is the clip length plus 2 ticks, or 14 + 2 = 16 when the clip is
			// unavailable.
			if (state.wasUsingBow && state.bowChargeTicks >= 3) {
				state.bowReleaseTicks = animationDurationTicks(BOW_RELEASE, 14) + 2;
				state.actionHand = state.bowUseHand;
			}
			state.bowChargeTicks = 0;
		}
		state.wasUsingBow = usingBow;
		if (usingTrident) {
			if (!state.wasUsingTrident) state.tridentChargeTicks = 0;
			state.tridentChargeTicks++;
			state.tridentUseHand = player.getUsedItemHand();
		} else {
			// A trident throw needs 10 ticks of charge. Clearing throwTicks stops the generic
			// THROW from also firing for the same release.
			if (state.wasUsingTrident && state.tridentChargeTicks >= 10) {
				state.tridentThrowTicks = animationFadeStartTicks(TRIDENT_THROW, 7);
				state.actionHand = state.tridentUseHand;
				state.throwTicks = 0;
			}
			state.tridentChargeTicks = 0;
		}
		state.wasUsingTrident = usingTrident;

		// This is edge detection: only the first tick of a swing counts, not every tick while it
		// lasts.
		boolean swingStarted = player.swinging && !state.wasSwinging;
		state.wasSwinging = player.swinging;
		// Tridents are excluded here because they have their own charge-and-throw path above.
		if (swingStarted
				&& !isTrident(player.getMainHandItem())
				&& player.getMainHandItem().getItem() instanceof ProjectileItem) {
			state.throwTicks = animationFadeStartTicks(THROW, 4);
			// Bumping the revision lets a second throw restart THROW even when THROW is already
			// the wanted animation.
			state.throwRevision++;
			state.actionHand = player.swingingArm;
		}

		Identifier wanted = null;
		boolean synchronizeRun = false;
		// The local player's mining is read directly from the game mode. Remote players have no
		// such state, so they depend only on the gesture timer.
		boolean mining = player instanceof LocalPlayer
				? (Minecraft.getInstance().gameMode != null && Minecraft.getInstance().gameMode.isDestroying())
						|| state.blockBrokenGestureTicks > 0
				: state.mineGestureTicks > 0;
		// Order matters: active item use beats every timed gesture, and the first matching branch
		// wins.
		if (player.isUsingItem()) {
			state.actionHand = player.getUsedItemHand();
			ItemUseAnimation use = player.getUseItem().getUseAnimation();
			if (usingSpear) {
				wanted = player.isFallFlying() ? SPEAR_ELEYTRA : SPEAR;
			} else if (usingTrident) {
				wanted = TRIDENT_HOLD;
			} else if (use == ItemUseAnimation.BOW) {
				wanted = BOW;
			}
			else if (use == ItemUseAnimation.CROSSBOW) {
				wanted = CROSS_BOW;
			}
			else if (use == ItemUseAnimation.BLOCK) {
				wanted = SHIELD;
			}
			else if (use == ItemUseAnimation.EAT) {
				wanted = EAT;
			}
			else if (use == ItemUseAnimation.DRINK) {
				wanted = DRINK;
			}
			else if (use == ItemUseAnimation.SPYGLASS) {
				wanted = SCOPE;
			}
			else if (use == ItemUseAnimation.TOOT_HORN) {
				wanted = HORN;
			}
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
		} else if (player.fishing != null) {
			state.actionHand = InteractionHand.MAIN_HAND;
			wanted = FISHING_STAY;
		} else if (state.wearTicks > 0) {
			wanted = WEAR;
		} else if (state.dropTicks > 0) {
			wanted = DROP;
		} else if (mining) {
			state.actionHand = InteractionHand.MAIN_HAND;
			wanted = isTool(player.getMainHandItem()) ? MINE : HAND_MINE;
		} else if (state.throwTicks > 0) {
			wanted = THROW;
		} else if (state.placeTicks > 0) {
			wanted = PLACE;
		} else if (state.drawTicks > 0) {
			state.actionHand = InteractionHand.MAIN_HAND;
			wanted = state.drawAnimation;
		} else if (state.itemSwitchTicks < 6) {
				wanted = NEUTRAL;
		} else if (useItemRunOverlay(state.animation, player.isSprinting(), player.isUsingItem())) {
			if (isSwordOrTool(player.getMainHandItem()) || isSpear(player.getMainHandItem())) {
				state.actionHand = InteractionHand.MAIN_HAND;
				wanted = SPRINT_TOOLS;
				synchronizeRun = true;
			} else {
				InteractionHand crossbowHand = heldCrossbowHand(player);
				if (crossbowHand != null) {
					state.actionHand = crossbowHand;
					wanted = SPRINT_CROSSBOW;
					synchronizeRun = true;
				}
			}
		}

		boolean movementInput = player instanceof LocalPlayer local
				&& (local.input.keyPresses.forward() || local.input.keyPresses.backward()
						|| local.input.keyPresses.left() || local.input.keyPresses.right()
						|| local.input.keyPresses.jump() || local.input.keyPresses.shift());
		// Ambient idles need the player fully at rest. The threshold 6.4E-5 is a squared speed,
		// meaning under 0.008 blocks per tick horizontally.
		boolean ambientEligible = wanted == null && !ACTIVE.containsKey(player.getId()) && !state.crossbowHolding
				&& !state.torchHolding
				&& !player.swinging && player.onGround() && !player.isPassenger() && !player.isUsingItem()
				&& player.getDeltaMovement().horizontalDistanceSqr() < 6.4E-5D
				&& !movementInput;
		if (!ambientEligible) {
			// Leaving a running idle marks it interrupted, so the next switch stops or triggers at
			// once instead of fading.
			if (state.ambientIdleActive) state.interruptAmbientIdle = true;
			state.ambientIdleActive = false;
			state.ambientIdleTicks = randomAmbientDelay(player);
		} else if (state.ambientIdleActive) {
			wanted = state.ambientIdleAnimation;
			// A non-looping idle ends when its remaining ticks reach the fade-out length, so the
			// fade finishes together with the clip. Looping idles short-circuit before the
			// decrement and run until interrupted.
			if (!state.ambientIdleLoop && --state.ambientIdleRemaining <= actionFadeOutTicks(8)) {
				state.ambientIdleActive = false;
				state.ambientIdleEnding = true;
				state.ambientIdleTicks = randomAmbientDelay(player);
				wanted = null;
			}
		} else if (--state.ambientIdleTicks <= 0) {
			ItemStack held = player.getMainHandItem();
			// An empty hand runs 43 ticks, a sword or tool runs 100, and any other item loops.
			state.ambientIdleAnimation = held.isEmpty() ? IDLE_HAND : isSwordOrTool(held) ? IDLE_SWORD_TOOLS : IDLE_ITEM;
			state.ambientIdleLoop = IDLE_ITEM.equals(state.ambientIdleAnimation);
			state.ambientIdleRemaining = IDLE_HAND.equals(state.ambientIdleAnimation) ? 43 : 100;
			state.ambientIdleActive = true;
			state.ambientIdleEnding = false;
			wanted = state.ambientIdleAnimation;
		}
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ACTION_CONTROLLER);
		if (layer instanceof PlayerAnimationController controller) {
			// Revision checks restart the same clip when a new event arrives while that clip is
			// still the wanted one.
			boolean retriggerPlace = PLACE.equals(wanted) && state.appliedPlaceRevision != state.placeRevision;
			boolean retriggerMine = (MINE.equals(wanted) || HAND_MINE.equals(wanted))
					&& state.appliedMineRevision != state.mineRevision;
			boolean retriggerThrow = THROW.equals(wanted) && state.appliedThrowRevision != state.throwRevision;
			boolean retriggerWear = WEAR.equals(wanted) && state.appliedWearRevision != state.wearRevision;
			boolean retriggerDrop = DROP.equals(wanted) && state.appliedDropRevision != state.dropRevision;
			if (!Objects.equals(wanted, state.actionAnimation) || retriggerPlace || retriggerMine
					|| retriggerThrow || retriggerWear || retriggerDrop) {
				controller.unpause();
				// Every switch drops the speed modifier. Only the synchronized run overlays add it
				// back.
				controller.removeModifierIf(modifier -> modifier instanceof SpeedModifier);
				state.actionSpeed = null;
				if (wanted == null) {
					if (state.actionAnimation != null) {
						state.fadingActionAnimation = state.actionAnimation;
						// An interrupted ambient idle is cut off immediately, with no fade.
						if (state.interruptAmbientIdle) {
							controller.stop();
							state.actionFadeTicks = 0;
						} else {
							boolean leavingMining = MINE.equals(state.actionAnimation) || HAND_MINE.equals(state.actionAnimation);
							boolean leavingBowRelease = BOW_RELEASE.equals(state.actionAnimation);
							boolean leavingItemRun = SPRINT_TOOLS.equals(state.actionAnimation)
									|| SPRINT_CROSSBOW.equals(state.actionAnimation);
							// Fade-out lengths are 8 when an idle ends, 6 after a bow release, 5
							// after mining and 3 otherwise. Leaving a run overlay overrides this
							// with a raw 12 ticks.
							int fadeTicks = actionFadeOutTicks(state.ambientIdleEnding ? 8 : leavingBowRelease ? 6 : leavingMining ? 5 : 3);
							if (leavingItemRun) fadeTicks = 12;
							// The fade goes into NEUTRAL. The countdown at the end of this method
							// stops the controller once the fade completes.
							controller.replaceAnimationWithFade(
									AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING),
									NEUTRAL);
							state.actionFadeTicks = fadeTicks;
						}
					}
				} else {
					state.fadingActionAnimation = null;
					state.actionFadeTicks = 0;
					float startTick = 0.0F;
					if (synchronizeRun) {
						IAnimation movement = PlayerAnimationAccess.getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
						if (movement instanceof PlayerAnimationController movementController) {
							// A negative phase means the phase could not be read, and the overlay
							// then starts at 0. Example: phase 0.5 on a clip of length 20 starts
							// at tick 10, keeping the arms in step with the legs.
							float phase = normalizedMovementPhase(movementController, true);
							Animation target = PlayerAnimResources.getAnimation(wanted);
							if (phase >= 0.0F && target != null) {
								startTick = phase * target.length();
							}
						}
					}
					if (synchronizeRun) {
						if (state.interruptAmbientIdle) controller.stop();
						replaceItemRunOverlay(controller, wanted, startTick);
					} else if (state.interruptAmbientIdle) {
						controller.triggerAnimation(wanted, 0.0F);
					} else {
						int fadeTicks = actionFadeInTicks(BOW_RELEASE.equals(wanted) ? 3 : 2);
						controller.replaceAnimationWithFade(
								AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING),
								wanted);
					}
					if (synchronizeRun) {
						state.actionSpeed = new SpeedModifier(state.playbackSpeed);
						controller.addModifierLast(state.actionSpeed);
					}
				}
				// Storing the applied revisions makes each event retrigger only once.
				state.actionAnimation = wanted;
				state.interruptAmbientIdle = false;
				state.ambientIdleEnding = false;
				if (PLACE.equals(wanted)) state.appliedPlaceRevision = state.placeRevision;
				if (MINE.equals(wanted) || HAND_MINE.equals(wanted)) {
					state.appliedMineRevision = state.mineRevision;
				}
				if (THROW.equals(wanted)) state.appliedThrowRevision = state.throwRevision;
				if (WEAR.equals(wanted)) state.appliedWearRevision = state.wearRevision;
				if (DROP.equals(wanted)) state.appliedDropRevision = state.dropRevision;
			} else if (synchronizeRun && state.actionSpeed != null) {
				state.actionSpeed.speed = state.playbackSpeed;
			}
			// Once the fade-out ticks run out with no action wanted, the controller is stopped.
			if (state.actionAnimation == null && state.actionFadeTicks > 0 && --state.actionFadeTicks == 0) {
				controller.stop();
				state.fadingActionAnimation = null;
			}
		}
		// Timers decrement after selection, so a timer set to N keeps its animation wanted for N
		// ticks.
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
		// The previous tilt is kept before easing. The tilt moves 25% of the remaining gap each
		// tick, for example 0, then 0.25, then 0.4375.
		state.previousAimHeadTilt = state.aimHeadTilt;
		float tiltTarget = BOW.equals(state.actionAnimation)
				|| BOW_RELEASE.equals(state.actionAnimation)
				|| state.crossbowHolding ? 1.0F : 0.0F;
		state.aimHeadTilt += (tiltTarget - state.aimHeadTilt) * 0.25F;
	}

	/**
	 * Authored clips such as smash attacks, eating, drinking, elytra, swim sprint and ambient
	 * idles take the head away from the view direction. The weight eases 35% per tick and snaps to
	 * the target within 0.01, so it always settles exactly at 0 or 1.
	 */
	private static void updateHeadOwnership(AbstractClientPlayer player, MovementState state) {
		state.previousHeadViewWeight = state.headViewWeight;
		ActiveAttack attack = ACTIVE.get(player.getId());
		boolean authored = attack != null && ("smash".equals(attack.playbackAnimation.getPath())
						|| "axe_smash".equals(attack.playbackAnimation.getPath()))
				|| EAT.equals(state.actionAnimation) || DRINK.equals(state.actionAnimation)
				|| ELEYTRA.equals(state.animation) || state.elytraLandingTicksRemaining > 0
				|| SWIM_SPRINT.equals(state.animation) || state.ambientIdleActive;
		float target = authored ? 0.0F : 1.0F;
		state.headViewWeight += (target - state.headViewWeight) * 0.35F;
		if (Math.abs(target - state.headViewWeight) < 0.01F) state.headViewWeight = target;
	}

	private static boolean isSword(ItemStack stack) {
		return AnimationRuleSet.matches("sword", stack);
	}

	private static boolean isBow(ItemStack stack) {
		return AnimationRuleSet.matches("bow", stack);
	}

	private static boolean isTrident(ItemStack stack) {
		return stack != null && AnimationRuleSet.matches("trident", stack);
	}

	private static boolean isMace(ItemStack stack) {
		return stack != null && AnimationRuleSet.matches("mace", stack);
	}

	/**
	 * Spears are recognized by registry id: minecraft namespace with a path ending in "_spear".
	 */
	private static boolean isSpear(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return false;
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
	}

	/**
	 * The first call only records the current armor, so armor already worn never counts as
	 * equipped. Removing armor leaves the slot empty and does not trigger WEAR.
	 */
	private static void updateArmorEquip(AbstractClientPlayer player, MovementState state) {
		EquipmentSlot[] slots = {
				EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
		};
		boolean equipped = false;
		for (int i = 0; i < slots.length; i++) {
			Item current = player.getItemBySlot(slots[i]).getItem();
			if (state.armorItems[i] != current) {
				if (state.armorInitialized && !player.getItemBySlot(slots[i]).isEmpty()) equipped = true;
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
	 * Returns a decaying wobble of up to 8.5%. Example: progress 0.25 gives 1 + sin(π/2) × 0.75 ×
	 * 0.085 ≈ 1.064. Progress reaches 1 at tick 9, where the scale is exactly 1.
	 */
	public static float armorEquipScale(AbstractClientPlayer player, float partialTick) {
		if (!playerAnimationsEnabled(player)) return 1.0F;
		MovementState state = MOVEMENT.get(player.getId());
		if (state == null || state.armorEquipTicks >= 8) return 1.0F;
		float progress = Mth.clamp((state.armorEquipTicks - 1.0F + partialTick) / 8.0F, 0.0F, 1.0F);
		return 1.0F + ((float) Math.sin(progress * Math.PI * 2.0) * (1.0F - progress) * 0.085F);
	}

	private static boolean isTool(ItemStack stack) {
		return AnimationRuleSet.matches("tool", stack);
	}

	private static boolean isSwordOrTool(ItemStack stack) {
		return AnimationRuleSet.matches("sprint_overlay", stack);
	}

	/**
	 * The main hand is checked first, so a crossbow in each hand reports MAIN_HAND.
	 */
	private static InteractionHand heldCrossbowHand(AbstractClientPlayer player) {
		if (AnimationRuleSet.matches("crossbow", player.getMainHandItem())) return InteractionHand.MAIN_HAND;
		if (AnimationRuleSet.matches("crossbow", player.getOffhandItem())) return InteractionHand.OFF_HAND;
		return null;
	}

	private static InteractionHand heldTorchHand(AbstractClientPlayer player) {
		if (AnimationRuleSet.matches("torch", player.getMainHandItem())) return InteractionHand.MAIN_HAND;
		if (AnimationRuleSet.matches("torch", player.getOffhandItem())) return InteractionHand.OFF_HAND;
		return null;
	}

	/**
	 * Returns the tick at which the fade-out should begin: the clip length rounded up, minus the
	 * fade-out length, never below 1. A missing clip or a non-finite or non-positive length
	 * returns the fallback.
	 */
	private static int animationFadeStartTicks(Identifier animation, int fallback) {
		Animation clip = PlayerAnimResources.getAnimation(animation);
		if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0.0F) return fallback;
		return Math.max(1, (int) Math.ceil(clip.length()) - actionFadeOutTicks(3));
	}

	/**
	 * Same as above, but returns the full rounded-up length with no fade subtracted.
	 */
	private static int animationDurationTicks(Identifier animation, int fallback) {
		Animation clip = PlayerAnimResources.getAnimation(animation);
		if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0.0F) return fallback;
		return Math.max(1, (int) Math.ceil(clip.length()));
	}

	/**
	 * A landing starts only when one is pending and the player has stopped flying, is on the
	 * ground and is not riding.
	 */
	static boolean shouldStartElytraLanding(int pendingTicks, boolean fallFlying,
			boolean onGround, boolean passenger) {
		return pendingTicks > 0 && !fallFlying && onGround && !passenger;
	}
}
