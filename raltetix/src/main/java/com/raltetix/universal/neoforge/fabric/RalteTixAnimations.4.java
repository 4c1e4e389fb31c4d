/*
 * Drives a per-player action overlay animation layer on the client, choosing one clip each tick
 * from item use, timed gestures and idle state and pushing it into the action controller with
 * fades. tickActionOverlay reads the player's state record, keyed by entity id in MOVEMENT, and
 * advances charge and countdown timers. It then resolves a priority chain to one wanted clip and
 * applies it only when the clip changes or a revision counter shows a fresh trigger. Helpers
 * classify held items through AnimationRuleSet rules, turn clip lengths into tick countdowns,
 * detect armor changes for the wear gesture and a short scale wobble, and ease head-view weight
 * and aim tilt toward targets.
 */
package com.raltetix.universal.neoforge.fabric;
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
 * Holds only static members; all per-player state lives in the two maps keyed by entity id.
 */
public final class RalteTixAnimations {
    /**
     * Easing applied to every fade built in this class.
     */
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
    /**
     * Movement layer, read only to phase-align run overlays; the action layer below is the one
     * tickActionOverlay drives.
     */
    private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "movement");
    private static final Identifier ACTION_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "action_overlay");
    /**
     * Clip ids resolved through id(); NEUTRAL is also the clip faded into when no action clip is
     * wanted.
     */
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
    /**
     * An entry for a player blocks ambient idle, and a smash or axe_smash playback hands the head
     * to the animation.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * armorEquipScale returns the unscaled value for players with no entry here.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Timers are updated before the clip is chosen so a release detected this tick shows at once,
     * and countdowns are decremented after it, so a freshly set N-tick countdown takes part in N
     * selections.
     */
    private static void tickActionOverlay(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        tickCrossbowHold(player, state);
        tickTorchOverlay(player, state);
        boolean usingTrident = player.isUsingItem() && isTrident(player.getUseItem());
        boolean usingSpear = player.isUsingItem() && isSpear(player.getUseItem());
        boolean usingBow = player.isUsingItem()
            && player.getUseItem().getUseAnimation() == ItemUseAnimation.BOW;
        if (usingBow) {
            // The charge count restarts on the first tick of a new draw.
            if (!state.wasUsingBow) state.bowChargeTicks = 0;
            state.bowChargeTicks++;
            state.bowUseHand = player.getUsedItemHand();
        } else {
            // A release counts only after at least 3 charge ticks, so a quick tap shows no
            // release; the countdown is the clip length rounded up plus 2, or 16 when the clip is
            // not loaded.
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
            // A throw needs 10 charge ticks; the countdown ends where the clip's fade-out should
            // begin, and throwTicks is cleared so a queued projectile throw cannot follow it.
            if (state.wasUsingTrident && state.tridentChargeTicks >= 10) {
                state.tridentThrowTicks = animationFadeStartTicks(TRIDENT_THROW, 7);
                state.actionHand = state.tridentUseHand;
                state.throwTicks = 0;
            }
            state.tridentChargeTicks = 0;
        }
        state.wasUsingTrident = usingTrident;
        // Rising-edge detection: wasSwinging is updated every tick, so holding a swing starts only
        // one gesture.
        boolean swingStarted = player.swinging && !state.wasSwinging;
        state.wasSwinging = player.swinging;
        // Projectile items other than tridents start the throw; bumping throwRevision lets the
        // apply step replay THROW even when it is already the current clip.
        if (swingStarted && !isTrident(player.getMainHandItem())
            && player.getMainHandItem().getItem() instanceof ProjectileItem) {
            state.throwTicks = animationFadeStartTicks(THROW, 4);
            state.throwRevision++;
            state.actionHand = player.swingingArm;
        }
        Identifier wanted = null;
        boolean synchronizeRun = false;
        // The local player's mining comes from the game mode's destroying state or the
        // block-broken gesture; other players rely only on mineGestureTicks.
        boolean mining = player instanceof LocalPlayer
            ? (Minecraft.getInstance().gameMode != null && Minecraft.getInstance().gameMode.isDestroying())
                || state.blockBrokenGestureTicks > 0
            : state.mineGestureTicks > 0;
        // First match wins, in this order: item use, bow release, trident throw, crossbow shot,
        // fishing, wear, drop, mining, throw, place, draw, switch pause, run overlay. For example,
        // mining while the bow release countdown runs shows BOW_RELEASE; use animations not listed
        // leave wanted null.
        if (player.isUsingItem()) {
            state.actionHand = player.getUsedItemHand();
            ItemUseAnimation use = player.getUseItem().getUseAnimation();
            if (usingSpear) wanted = player.isFallFlying() ? SPEAR_ELEYTRA : SPEAR;
            else if (usingTrident) wanted = TRIDENT_HOLD;
            else if (use == ItemUseAnimation.BOW) wanted = BOW;
            else if (use == ItemUseAnimation.CROSSBOW) wanted = CROSS_BOW;
            else if (use == ItemUseAnimation.BLOCK) wanted = SHIELD;
            else if (use == ItemUseAnimation.EAT) wanted = EAT;
            else if (use == ItemUseAnimation.DRINK) wanted = DRINK;
            else if (use == ItemUseAnimation.SPYGLASS) wanted = SCOPE;
            else if (use == ItemUseAnimation.TOOT_HORN) wanted = HORN;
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
        // Key presses are read only for the local player, so this is always false for others.
        boolean movementInput = player instanceof LocalPlayer local
            && (local.input.keyPresses.forward() || local.input.keyPresses.backward()
            || local.input.keyPresses.left() || local.input.keyPresses.right()
            || local.input.keyPresses.jump() || local.input.keyPresses.shift());
        // Ambient idle needs nothing else wanted, no attack entry, no crossbow or torch hold, and
        // standing still: horizontal speed squared under 0.000064 means under 0.008 blocks per
        // tick.
        boolean ambientEligible = wanted == null && !ACTIVE.containsKey(player.getId())
            && !state.crossbowHolding && !state.torchHolding
            && !player.swinging && player.onGround() && !player.isPassenger() && !player.isUsingItem()
            && player.getDeltaMovement().horizontalDistanceSqr() < 0.000064D
            && !movementInput;
        if (!ambientEligible) {
            // Leaving a running idle sets interruptAmbientIdle so the next change cuts the clip
            // instead of fading, and the delay is re-rolled so the wait starts over.
            if (state.ambientIdleActive) state.interruptAmbientIdle = true;
            state.ambientIdleActive = false;
            state.ambientIdleTicks = randomAmbientDelay(player);
        } else if (state.ambientIdleActive) {
            wanted = state.ambientIdleAnimation;
            // A non-looping idle ends once its remaining ticks fall to the fade-out length, so the
            // fade finishes with the clip; ambientIdleEnding selects the longer fade below.
            if (!state.ambientIdleLoop && --state.ambientIdleRemaining <= actionFadeOutTicks(8)) {
                state.ambientIdleActive = false;
                state.ambientIdleEnding = true;
                state.ambientIdleTicks = randomAmbientDelay(player);
                wanted = null;
            }
        } else if (--state.ambientIdleTicks <= 0) {
            ItemStack held = player.getMainHandItem();
            // The clip follows the main-hand item; only IDLE_ITEM loops, and the hand idle runs 43
            // ticks against 100 for the others.
            state.ambientIdleAnimation = held.isEmpty() ? IDLE_HAND
                : isSwordOrTool(held) ? IDLE_SWORD_TOOLS : IDLE_ITEM;
            state.ambientIdleLoop = IDLE_ITEM.equals(state.ambientIdleAnimation);
            state.ambientIdleRemaining = IDLE_HAND.equals(state.ambientIdleAnimation) ? 43 : 100;
            state.ambientIdleActive = true;
            state.ambientIdleEnding = false;
            wanted = state.ambientIdleAnimation;
        }
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ACTION_CONTROLLER);
        if (layer instanceof PlayerAnimationController controller) {
            // A retrigger is the same clip requested with a revision newer than the one last
            // applied, e.g. placeRevision 5 against applied 4 replays PLACE.
            boolean retriggerPlace = PLACE.equals(wanted) && state.appliedPlaceRevision != state.placeRevision;
            boolean retriggerMine = (MINE.equals(wanted) || HAND_MINE.equals(wanted))
                && state.appliedMineRevision != state.mineRevision;
            boolean retriggerThrow = THROW.equals(wanted) && state.appliedThrowRevision != state.throwRevision;
            boolean retriggerWear = WEAR.equals(wanted) && state.appliedWearRevision != state.wearRevision;
            boolean retriggerDrop = DROP.equals(wanted) && state.appliedDropRevision != state.dropRevision;
            if (!Objects.equals(wanted, state.actionAnimation) || retriggerPlace || retriggerMine
                || retriggerThrow
                || retriggerWear || retriggerDrop) {
                // Speed modifiers are removed on every change and re-added only for a synchronized
                // run overlay.
                controller.unpause();
                controller.removeModifierIf(modifier -> modifier instanceof SpeedModifier);
                state.actionSpeed = null;
                if (wanted == null) {
                    if (state.actionAnimation != null) {
                        state.fadingActionAnimation = state.actionAnimation;
                        // An interrupted idle stops the controller at once, and actionFadeTicks of
                        // 0 keeps the stop countdown below from running.
                        if (state.interruptAmbientIdle) {
                            controller.stop();
                            state.actionFadeTicks = 0;
                        } else {
                        boolean leavingMining = MINE.equals(state.actionAnimation)
                            || HAND_MINE.equals(state.actionAnimation);
                        boolean leavingBowRelease = BOW_RELEASE.equals(state.actionAnimation);
                        boolean leavingItemRun = SPRINT_TOOLS.equals(state.actionAnimation)
                            || SPRINT_CROSSBOW.equals(state.actionAnimation);
                        // Fade length depends on what is being left: idle ending 8, bow release 6,
                        // mining 5, otherwise 3, passed through actionFadeOutTicks, while run
                        // overlays use a fixed 12.
                        int fadeTicks = actionFadeOutTicks(state.ambientIdleEnding ? 8
                            : leavingBowRelease ? 6 : leavingMining ? 5 : 3);
                        if (leavingItemRun) fadeTicks = 12;
                        controller.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING), NEUTRAL);
                        state.actionFadeTicks = fadeTicks;
                        }
                    }
                } else {
                    state.fadingActionAnimation = null;
                    state.actionFadeTicks = 0;
                    // The start tick is the movement phase times the target clip length, e.g.
                    // phase 0.5 on a 20-tick clip starts at 10; a negative phase or unloaded clip
                    // keeps 0.
                    float startTick = 0.0F;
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
                    }
                    else if (state.interruptAmbientIdle) controller.triggerAnimation(wanted, 0.0f);
                    else {
                        // BOW_RELEASE fades in from a base of 3, other clips from 2.
                        int fadeTicks = actionFadeInTicks(BOW_RELEASE.equals(wanted) ? 3 : 2);
                        controller.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING), wanted);
                    }
                    if (synchronizeRun) {
                        // The speed modifier is added last so it wraps the run clip; while the
                        // clip stays the same, only its speed is refreshed from playbackSpeed.
                        state.actionSpeed = new SpeedModifier(state.playbackSpeed);
                        controller.addModifierLast(state.actionSpeed);
                    }
                }
                state.actionAnimation = wanted;
                state.interruptAmbientIdle = false;
                state.ambientIdleEnding = false;
                // Recording the applied revision makes each bump cause exactly one replay.
                if (PLACE.equals(wanted)) state.appliedPlaceRevision = state.placeRevision;
                if (MINE.equals(wanted) || HAND_MINE.equals(wanted))
                    state.appliedMineRevision = state.mineRevision;
                if (THROW.equals(wanted))
                    state.appliedThrowRevision = state.throwRevision;
                if (WEAR.equals(wanted))
                    state.appliedWearRevision = state.wearRevision;
                if (DROP.equals(wanted))
                    state.appliedDropRevision = state.dropRevision;
            } else if (synchronizeRun && state.actionSpeed != null) {
                state.actionSpeed.speed = state.playbackSpeed;
            }
            // This decrement also runs on the tick the fade began, so a countdown of 3 stops the
            // controller two ticks later.
            if (state.actionAnimation == null && state.actionFadeTicks > 0
                && --state.actionFadeTicks == 0) {
                controller.stop();
                state.fadingActionAnimation = null;
            }
        }
        // Countdowns drop after selection, so a value of 1 is still seen by this tick's selection.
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
        // Tilt target is 1 during bow draw, bow release or a crossbow hold; moving a quarter of
        // the gap each tick gives 0, 0.25, 0.4375 from rest.
        float tiltTarget = BOW.equals(state.actionAnimation) || BOW_RELEASE.equals(state.actionAnimation)
            || state.crossbowHolding ? 1.0F : 0.0F;
        state.aimHeadTilt += (tiltTarget - state.aimHeadTilt) * 0.25F;
    }

    /**
     * Eases head-view weight toward 0 while an animation owns the head and toward 1 otherwise,
     * keeping last tick's weight alongside the new one.
     */
    private static void updateHeadOwnership(AbstractClientPlayer player, MovementState state) {
        state.previousHeadViewWeight = state.headViewWeight;
        ActiveAttack attack = ACTIVE.get(player.getId());
        // The attack check binds only to the smash paths; eating, drinking, elytra flight,
        // landing, swim sprint or ambient idle each claim the head on their own.
        boolean authored = attack != null && (("smash".equals(attack.playbackAnimation.getPath())
            || "axe_smash".equals(attack.playbackAnimation.getPath())))
            || EAT.equals(state.actionAnimation) || DRINK.equals(state.actionAnimation)
            || ELEYTRA.equals(state.animation) || state.elytraLandingTicksRemaining > 0
            || SWIM_SPRINT.equals(state.animation) || state.ambientIdleActive;
        float target = authored ? 0.0F : 1.0F;
        // Each tick closes 35% of the gap, e.g. 1, 0.65, 0.4225, and snaps to the target once
        // within 0.01.
        state.headViewWeight += (target - state.headViewWeight) * 0.35F;
        if (Math.abs(target - state.headViewWeight) < 0.01F) state.headViewWeight = target;
    }

    /**
     * Item classes come from named AnimationRuleSet rules rather than fixed item lists.
     */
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
     * Null or empty stacks are never spears; otherwise the registry key must be in the minecraft
     * namespace and end in _spear.
     */
    private static boolean isSpear(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
    }

    /**
     * Compares the four armor slots with the items seen last tick; the first call only records
     * them, so armor already worn at the start plays no wear gesture.
     */
    private static void updateArmorEquip(AbstractClientPlayer player, MovementState state) {
        EquipmentSlot[] slots = new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        boolean equipped = false;
        for (int i = 0; i < slots.length; i++) {
            Item current = player.getItemBySlot(slots[i]).getItem();
            if (state.armorItems[i] != current) {
                // Only a change to a non-empty slot counts, so taking armor off triggers nothing.
                if (state.armorInitialized && !player.getItemBySlot(slots[i]).isEmpty()) {
                    equipped = true;
                }
                state.armorItems[i] = current;
            }
        }
        state.armorInitialized = true;
        // An equip resets armorEquipTicks to 0, which then counts up to 8 and drives
        // armorEquipScale.
        if (equipped) {
            state.armorEquipTicks = 0;
            state.wearTicks = animationFadeStartTicks(WEAR, 4);
            state.wearRevision++;
        } else if (state.armorEquipTicks < 8) {
            state.armorEquipTicks++;
        }
    }

    /**
     * Returns a damped sine wobble of amplitude 0.085 over 8 ticks; at armorEquipTicks 3 and
     * partialTick 0, progress is 0.25, sin is 1, and the result is 1 + 0.75 × 0.085 = 1.06375.
     */
    public static float armorEquipScale(AbstractClientPlayer player, float partialTick) {
        if (!playerAnimationsEnabled(player)) return 1.0F;
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null || state.armorEquipTicks >= 8) return 1.0F;
        float progress = Mth.clamp((state.armorEquipTicks - 1.0F + partialTick) / 8.0F,
            0.0F, 1.0F);
        return 1.0F + (float) Math.sin(progress * Math.PI * 2.0D) * (1.0F - progress) * 0.085F;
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
     * Gives the tick at which a clip's fade-out should start: length rounded up minus
     * actionFadeOutTicks(3), at least 1, or the fallback when the clip is absent, not finite or
     * not positive.
     */
    private static int animationFadeStartTicks(Identifier animation, int fallback) {
        Animation clip = PlayerAnimResources.getAnimation(animation);
        if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0)
            return fallback;
        return Math.max(1, (int) Math.ceil(clip.length()) - actionFadeOutTicks(3));
    }

    /**
     * Full clip length rounded up, e.g. 13.2 gives 14, with the same fallback cases.
     */
    private static int animationDurationTicks(Identifier animation, int fallback) {
        Animation clip = PlayerAnimResources.getAnimation(animation);
        if (clip == null || !Float.isFinite(clip.length()) || clip.length() <= 0)
            return fallback;
        return Math.max(1, (int) Math.ceil(clip.length()));
    }

    /**
     * A landing starts only when one is pending and the player is on the ground, neither gliding
     * nor riding.
     */
    static boolean shouldStartElytraLanding(int pendingTicks, boolean fallFlying,
        boolean onGround, boolean passenger) {
        return pendingTicks > 0 && !fallFlying && onGround && !passenger;
    }

}
