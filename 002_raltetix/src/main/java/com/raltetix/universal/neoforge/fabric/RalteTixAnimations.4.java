/*
 * Drives the client-side action overlay animation for each player, once per tick.
 * tickActionOverlay reads item use, swings, mining, fishing and a set of countdown timers from the
 * player's MovementState. It picks one overlay animation by a fixed priority and switches the
 * action controller layer to it with a fade, an instant trigger, or a start that is phase-synced
 * to the movement layer. Per-player state sits in static maps keyed by entity id. Revision
 * counters let a repeated gesture restart the same animation. After the choice, the timers count
 * down and the head view weight and aim tilt are eased.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.item.UseAnim;

public final class RalteTixAnimations {
    /**
     * Used for every fade in and fade out that this code builds on the action controller.
     */
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
    /**
     * The movement layer is only read here, to copy its run phase into a synced item-run overlay.
     */
    private static final ResourceLocation MOVEMENT_CONTROLLER =
            ResourceLocation.fromNamespaceAndPath("vivid_move", "movement");
    /**
     * The layer that tickActionOverlay drives; every overlay change goes through the controller
     * found under this id.
     */
    private static final ResourceLocation ACTION_CONTROLLER =
            ResourceLocation.fromNamespaceAndPath("vivid_move", "action_overlay");
    private static ResourceLocation NEUTRAL = id("neutral");
    private static ResourceLocation BOW = id("bow");
    private static ResourceLocation BOW_RELEASE = id("bow_relase");
    private static ResourceLocation CROSS_BOW = id("cross_bow");
    private static ResourceLocation CROSSBOW_SHOOT = id("crossbow_shoot");
    private static ResourceLocation SCOPE = id("scope");
    private static ResourceLocation HORN = id("horn");
    private static ResourceLocation FISHING_USE = id("fishingrod_use");
    private static ResourceLocation FISHING_STAY = id("fishingrod_stay");
    private static ResourceLocation FISHING_PULL = id("fishingrod_pull");
    private static ResourceLocation SHIELD = id("shield");
    private static ResourceLocation THROW = id("throw");
    private static ResourceLocation TRIDENT_HOLD = id("trident_hold");
    private static ResourceLocation TRIDENT_THROW = id("trident_throw");
    private static ResourceLocation SPEAR = id("spear");
    private static ResourceLocation SPEAR_ELEYTRA = id("spear_eleytra");
    private static ResourceLocation EAT = id("eat");
    private static ResourceLocation DRINK = id("drink");
    private static ResourceLocation WEAR = id("wear");
    private static ResourceLocation DROP = id("drop");
    private static ResourceLocation SPRINT_TOOLS =
            id("sword_and_tools");
    private static ResourceLocation SPRINT_CROSSBOW =
            id("crossbow");
    private static ResourceLocation SWIM_SPRINT =
            id("sprint");
    private static ResourceLocation ELEYTRA =
            id("eleytra");
    private static ResourceLocation MINE = id("mine");
    private static ResourceLocation HAND_MINE = id("hand");
    private static ResourceLocation PLACE = id("place");
    private static ResourceLocation IDLE_HAND = id("idle_hand");
    private static ResourceLocation IDLE_ITEM = id("idle_item");
    private static ResourceLocation IDLE_SWORD_TOOLS =
            id("idle_sword_and_tools");

    /**
     * Keyed by entity id. Any entry blocks ambient idle, and a smash or axe_smash playback gives
     * the head over to the animation.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Keyed by entity id. armorEquipScale only reads this map and returns the neutral scale when a
     * player has no entry.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Direction inertia only applies on the ground, in water or in surface air,
     * never while fall flying or ability flying.
     */
    static boolean movementInertiaAllowed(
            boolean fallFlying,
            boolean abilityFlying,
            boolean onGround,
            boolean waterborne,
            boolean surfaceAir
    ) {
        // Example: a player in water who is not flying gets true; a player on the ground who is
        // fall flying gets false, because either flying flag wins over the location flags.
        return !fallFlying && !abilityFlying && (onGround || waterborne || surfaceAir);
    }
    private static void tickActionOverlay(AbstractClientPlayer player) {
        MovementState state = stateFor(player);
        // The transition counter drops before this tick's choice, so a value of N set below covers
        // N later ticks.
        if (state.actionTransitionTicks > 0) {
            state.actionTransitionTicks--;
        }
        tickCrossbowHold(player, state);
        tickTorchOverlay(player, state);
        boolean usingTrident = player.isUsingItem() && isTrident(player.getUseItem());
        boolean usingSpear = player.isUsingItem() && isSpear(player.getUseItem());
        boolean usingBow = player.isUsingItem()
                && player.getUseItem().getUseAnimation() == UseAnim.BOW;
        // Charge ticks count only while a BOW-type use lasts, and reset on the first tick of a new
        // draw. A release needs at least three charge ticks, so a two-tick tap plays no
        // BOW_RELEASE.
        if (usingBow) {
            if (!state.wasUsingBow) {
                state.bowChargeTicks = 0;
            }
            state.bowChargeTicks++;
            state.bowUseHand = player.getUsedItemHand();
        } else {
            if (state.wasUsingBow && state.bowChargeTicks >= 3) {
                // The release runs for the duration reported for BOW_RELEASE (14 is passed as the
                // second argument) plus two ticks. It is tied to the hand that drew the bow, not
                // the hand now in use.
                state.bowReleaseTicks = animationDurationTicks(BOW_RELEASE, 14) + 2;
                state.actionHand = state.bowUseHand;
                // The camera shake runs only for the local player, even though remote players'
                // releases also play the animation.
                if (player == Minecraft.getInstance().player) {
                    HitFeedbackClient.startBowShake();
                }
            }
            state.bowChargeTicks = 0;
        }
        state.wasUsingBow = usingBow;
        if (usingTrident) {
            if (!state.wasUsingTrident) {
                state.tridentChargeTicks = 0;
            }
            state.tridentChargeTicks++;
            state.tridentUseHand = player.getUsedItemHand();
        } else {
            // A throw needs at least ten ticks of charge. throwTicks is cleared so the generic
            // THROW cannot follow the trident throw.
            if (state.wasUsingTrident && state.tridentChargeTicks >= 10) {
                state.tridentThrowTicks = animationFadeStartTicks(TRIDENT_THROW, 7);
                state.actionHand = state.tridentUseHand;
                state.throwTicks = 0;
            }
            state.tridentChargeTicks = 0;
        }
        state.wasUsingTrident = usingTrident;
        // Only the tick on which swinging turns true counts, so a held swing triggers one throw.
        boolean swingStarted = player.swinging && !state.wasSwinging;
        state.wasSwinging = player.swinging;
        // Main-hand projectile items other than tridents start a THROW on swing start. The
        // revision bump lets a second throw restart the animation even when THROW is still wanted.
        if (swingStarted
                && !isTrident(player.getMainHandItem())
                && player.getMainHandItem().getItem() instanceof ProjectileItem) {
            state.throwTicks = animationFadeStartTicks(THROW, 4);
            state.throwRevision++;
            state.actionHand = player.swingingArm;
        }
        ResourceLocation wanted = null;
        boolean synchronizeRun = false;
        // && binds tighter than ||. So for the local player this is true when gameMode exists and
        // is destroying, or when a block-broken gesture is still running. Remote players depend
        // only on mineGestureTicks.
        boolean mining = player instanceof LocalPlayer
                ? Minecraft.getInstance().gameMode != null
                        && Minecraft.getInstance().gameMode.isDestroying()
                        || state.blockBrokenGestureTicks > 0
                : state.mineGestureTicks > 0;
        // Priority order: active item use first, then the timed one-shots (bow release, trident
        // throw, crossbow shoot, fishing, wear, drop), then mining, throw, place, draw,
        // switch-neutral, and last the item-run overlay. A use animation not listed leaves wanted
        // null.
        if (player.isUsingItem()) {
            state.actionHand = player.getUsedItemHand();
            UseAnim use = player.getUseItem().getUseAnimation();
            if (usingSpear) {
                wanted = player.isFallFlying() ? SPEAR_ELEYTRA : SPEAR;
            } else if (usingTrident) {
                wanted = TRIDENT_HOLD;
            } else if (use == UseAnim.BOW) {
                wanted = BOW;
            } else if (use == UseAnim.CROSSBOW) {
                wanted = CROSS_BOW;
            } else if (use == UseAnim.BLOCK) {
                wanted = SHIELD;
            } else if (use == UseAnim.EAT) {
                wanted = EAT;
            } else if (use == UseAnim.DRINK) {
                wanted = DRINK;
            } else if (use == UseAnim.SPYGLASS) {
                wanted = SCOPE;
            } else if (use == UseAnim.TOOT_HORN) {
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
            // fishingPull chooses the pull variant for the whole fishingTicks window; otherwise
            // the cast plays.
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
        } else if (useItemRunOverlay(state.animation, player.isSprinting(),
                player.isUsingItem())) {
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
        // Input keys are read only for the local player, so this is always false for remote
        // players.
        boolean movementInput = player instanceof LocalPlayer local
                && (local.input.up
                        || local.input.down
                        || local.input.left
                        || local.input.right
                        || local.input.jumping
                        || local.input.shiftKeyDown);
        // 6.4e-05 is a squared speed, so the player must move less than 0.008 blocks per tick
        // horizontally. Any chosen action, active attack, held-item pose, swing, mount or use
        // blocks ambient idle.
        boolean ambientEligible = wanted == null
                && !ACTIVE.containsKey(player.getId())
                && !state.crossbowHolding
                && !state.torchHolding
                && !player.swinging
                && player.onGround()
                && !player.isPassenger()
                && !player.isUsingItem()
                && player.getDeltaMovement().horizontalDistanceSqr() < 6.4e-05
                && !movementInput;
        // When idle is not allowed, a running idle is flagged for an instant stop with no fade,
        // and the delay is re-rolled so idle never starts right after activity.
        if (!ambientEligible) {
            if (state.ambientIdleActive) {
                state.interruptAmbientIdle = true;
            }
            state.ambientIdleActive = false;
            state.ambientIdleTicks = randomAmbientDelay(player);
        } else if (state.ambientIdleActive) {
            wanted = state.ambientIdleAnimation;
            // A non-looping idle ends once its remaining ticks reach the fade-out length. The
            // 8-tick fade then finishes about as the animation runs out. ambientIdleEnding selects
            // that longer fade below.
            if (!state.ambientIdleLoop && --state.ambientIdleRemaining <= actionFadeOutTicks(8)) {
                state.ambientIdleActive = false;
                state.ambientIdleEnding = true;
                state.ambientIdleTicks = randomAmbientDelay(player);
                wanted = null;
            }
        } else if (--state.ambientIdleTicks <= 0) {
            ItemStack held = player.getMainHandItem();
            // Empty hand gives IDLE_HAND for 43 ticks, sword or tool gives IDLE_SWORD_TOOLS for
            // 100, and other items give IDLE_ITEM, which loops until interrupted.
            state.ambientIdleAnimation = held.isEmpty()
                    ? IDLE_HAND
                    : isSwordOrTool(held) ? IDLE_SWORD_TOOLS : IDLE_ITEM;
            state.ambientIdleLoop = IDLE_ITEM.equals(state.ambientIdleAnimation);
            state.ambientIdleRemaining = IDLE_HAND.equals(state.ambientIdleAnimation) ? 43 : 100;
            state.ambientIdleActive = true;
            state.ambientIdleEnding = false;
            wanted = state.ambientIdleAnimation;
        }
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, ACTION_CONTROLLER);
        // When the action layer is not a PlayerAnimationController, nothing is applied, but the
        // timers below still count down.
        if (layer instanceof PlayerAnimationController controller) {
            // A revision that differs from the applied one restarts an animation that is already
            // wanted, for example a second block placed while PLACE is still playing.
            boolean retriggerPlace = PLACE.equals(wanted)
                    && state.appliedPlaceRevision != state.placeRevision;
            boolean retriggerMine = (MINE.equals(wanted) || HAND_MINE.equals(wanted))
                    && state.appliedMineRevision != state.mineRevision;
            boolean retriggerThrow = THROW.equals(wanted)
                    && state.appliedThrowRevision != state.throwRevision;
            boolean retriggerWear = WEAR.equals(wanted)
                    && state.appliedWearRevision != state.wearRevision;
            boolean retriggerDrop = DROP.equals(wanted)
                    && state.appliedDropRevision != state.dropRevision;
            if (!Objects.equals(wanted, state.actionAnimation)
                    || retriggerPlace
                    || retriggerMine
                    || retriggerThrow
                    || retriggerWear
                    || retriggerDrop) {
                // Speed modifiers are cleared on every switch; only a synced run adds one back, so
                // other animations always play at normal speed.
                controller.unpause();
                controller.removeModifierIf(modifier -> modifier instanceof SpeedModifier);
                state.actionSpeed = null;
                if (wanted == null) {
                    if (state.actionAnimation != null) {
                        state.fadingActionAnimation = state.actionAnimation;
                        // An interrupted idle stops at once, and actionFadeTicks is zeroed so the
                        // delayed stop below does not fire.
                        if (state.interruptAmbientIdle) {
                            controller.stop();
                            state.actionFadeTicks = 0;
                        } else {
                            boolean leavingMining = MINE.equals(state.actionAnimation)
                                    || HAND_MINE.equals(state.actionAnimation);
                            boolean leavingBowRelease = BOW_RELEASE.equals(state.actionAnimation);
                            boolean leavingItemRun = SPRINT_TOOLS.equals(state.actionAnimation)
                                    || SPRINT_CROSSBOW.equals(state.actionAnimation);
                            // Fade-out length comes from actionFadeOutTicks with 8 for an ending
                            // idle, 6 for bow release, 5 for mining and 3 otherwise. Leaving an
                            // item run uses a flat 12 ticks and skips that helper.
                            int fadeTicks = actionFadeOutTicks(state.ambientIdleEnding ? 8
                                    : leavingBowRelease ? 6 : leavingMining ? 5 : 3);
                            if (leavingItemRun) {
                                fadeTicks = 12;
                            }
                            controller.replaceAnimationWithFade(
                                    AbstractFadeModifier.standardFadeIn(fadeTicks, TRANSITION_EASING),
                                    NEUTRAL);
                            // This count is later stepped down while actionAnimation is null, and
                            // the controller is stopped when it reaches zero.
                            state.actionFadeTicks = fadeTicks;
                        }
                    }
                } else {
                    state.fadingActionAnimation = null;
                    state.actionFadeTicks = 0;
                    float startTick = 0.0F;
                    if (synchronizeRun) {
                        IAnimation movement = PlayerAnimationAccess
                                .getPlayerAnimationLayer(player, MOVEMENT_CONTROLLER);
                        if (movement instanceof PlayerAnimationController movementController) {
                            // The overlay starts at the same fraction of its length as the
                            // movement cycle. Example: phase 0.5 on an animation 20 ticks long
                            // gives startTick 10. A negative phase or a missing animation keeps
                            // tick 0.
                            float phase = normalizedMovementPhase(movementController, true);
                            Animation target = PlayerAnimResources.getAnimation(wanted);
                            if (phase >= 0.0F && target != null) {
                                startTick = phase * target.length();
                            }
                        }
                    }
                    if (synchronizeRun) {
                        // Stopping first drops the idle pose so the run overlay does not blend out
                        // of it.
                        if (state.interruptAmbientIdle) {
                            controller.stop();
                        }
                        replaceItemRunOverlay(controller, wanted, startTick);
                        state.actionTransitionTicks = 12;
                    } else if (state.interruptAmbientIdle) {
                        // An interrupted idle is replaced at once with no fade-in.
                        controller.triggerAnimation(wanted, 0.0F);
                        state.actionTransitionTicks = 0;
                    } else {
                        // Fade-in length comes from actionFadeInTicks with 3 for bow release and 2
                        // for other actions.
                        int fadeTicks = actionFadeInTicks(BOW_RELEASE.equals(wanted) ? 3 : 2);
                        controller.replaceAnimationWithFade(
                                AbstractFadeModifier.standardFadeIn(
                                        fadeTicks, TRANSITION_EASING), wanted);
                        state.actionTransitionTicks = fadeTicks;
                    }
                    if (synchronizeRun) {
                        // While the same run overlay stays wanted, this modifier is kept and its
                        // speed is updated in place from playbackSpeed.
                        state.actionSpeed = new SpeedModifier(state.playbackSpeed);
                        controller.addModifierLast(state.actionSpeed);
                    }
                }
                state.actionAnimation = wanted;
                // Each flag covers a single switch and is cleared once that switch is applied.
                state.interruptAmbientIdle = false;
                state.ambientIdleEnding = false;
                // Storing the applied revision keeps the same gesture from retriggering on every
                // later tick.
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
            // Once the fade back to NEUTRAL is done, the controller is stopped so the neutral pose
            // does not stay on the layer.
            if (state.actionAnimation == null
                    && state.actionFadeTicks > 0
                    && --state.actionFadeTicks == 0) {
                controller.stop();
                state.fadingActionAnimation = null;
            }
        }
        // Timers count down after the choice, so a timer set to N this tick keeps its animation
        // eligible for N ticks, counting this one.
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
        // The previous value is kept for frame interpolation. The tilt moves 25% of the gap each
        // tick: from 0 toward 1 it reads 0.25, then 0.4375, then about 0.578.
        float tiltTarget = BOW.equals(state.actionAnimation)
                || BOW_RELEASE.equals(state.actionAnimation)
                || state.crossbowHolding ? 1.0F : 0.0F;
        state.aimHeadTilt += (tiltTarget - state.aimHeadTilt) * 0.25F;
    }
    /**
     * Head view weight moves 35% of the gap each tick toward 0 while an animation controls the
     * head, and toward 1 otherwise. From 1 it goes to 0.65, then about 0.42. It snaps to the
     * target once within 0.01.
     */
    private static void updateHeadOwnership(AbstractClientPlayer player, MovementState state) {
        state.previousHeadViewWeight = state.headViewWeight;
        ActiveAttack attack = ACTIVE.get(player.getId());
        // Head control passes to the animation for smash and axe_smash attacks, eating, drinking,
        // elytra flight, elytra landing, swim sprint and ambient idle.
        boolean authored = attack != null
                && ("smash".equals(attack.playbackAnimation.getPath())
                || "axe_smash".equals(attack.playbackAnimation.getPath()))
                || EAT.equals(state.actionAnimation)
                || DRINK.equals(state.actionAnimation)
                || ELEYTRA.equals(state.animation)
                || state.elytraLandingTicksRemaining > 0
                || SWIM_SPRINT.equals(state.animation)
                || state.ambientIdleActive;
        float target = authored ? 0.0F : 1.0F;
        state.headViewWeight += (target - state.headViewWeight) * 0.35F;
        if (Math.abs(target - state.headViewWeight) < 0.01F) {
            state.headViewWeight = target;
        }
    }
    private static boolean isSword(ItemStack stack) {
        return AnimationRuleSet.matches("sword", stack);
    }

    private static boolean isBow(ItemStack stack) {
        return AnimationRuleSet.matches("bow", stack);
    }

    /**
     * The null check comes before the rule lookup because callers can pass getUseItem results
     * here.
     */
    private static boolean isTrident(ItemStack stack) {
        return stack != null && AnimationRuleSet.matches("trident", stack);
    }

    private static boolean isMace(ItemStack stack) {
        return stack != null && AnimationRuleSet.matches("mace", stack);
    }

    /**
     * Spears are identified by registry id alone: the item's namespace must be minecraft and its
     * path must end in _spear. The rule set is not consulted.
     */
    private static boolean isSpear(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "minecraft".equals(id.getNamespace()) && id.getPath().endsWith("_spear");
    }
    /**
     * Compares each armor slot's item with the cached one. The first call only primes the cache,
     * so armor already worn does not trigger. A slot that becomes empty updates the cache without
     * triggering WEAR.
     */
    private static void updateArmorEquip(AbstractClientPlayer player, MovementState state) {
        EquipmentSlot[] slots = {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        boolean equipped = false;
        for (int i = 0; i < slots.length; i++) {
            Item current = player.getItemBySlot(slots[i]).getItem();
            if (state.armorItems[i] != current) {
                if (state.armorInitialized && !player.getItemBySlot(slots[i]).isEmpty()) {
                    equipped = true;
                }
                state.armorItems[i] = current;
            }
        }
        state.armorInitialized = true;
        // Equipping resets the swell counter to zero and starts WEAR with a new revision. Without
        // an equip, the counter climbs to 8 and stays there, which ends the swell.
        if (equipped) {
            state.armorEquipTicks = 0;
            state.wearTicks = animationFadeStartTicks(WEAR, 4);
            state.wearRevision++;
        } else if (state.armorEquipTicks < 8) {
            state.armorEquipTicks++;
        }
    }

    /** Adds a brief, curved confirmation swell whenever any armor slot gains an item. */
    public static float armorEquipScale(AbstractClientPlayer player, float partialTick) {
        if (!playerAnimationsEnabled(player)) return 1.0F;
        MovementState state = MOVEMENT.get(player.getId());
        if (state == null || state.armorEquipTicks >= 8) return 1.0F;
        // Progress runs from 0 to 1 over eight ticks and is clamped, so tick 0 holds at 0.
        // Example: armorEquipTicks 2 and partialTick 1 give 2/8 = 0.25.
        float progress = Mth.clamp((state.armorEquipTicks - 1.0F + partialTick) / 8.0F, 0.0F, 1.0F);
        // The sine is multiplied by 1 - progress, so the swell dies out. At progress 0.25 the wave
        // is 1 × 0.75, which gives a scale of 1.06375. The scale returns to 1 at progress 0, 0.5
        // and 1.
        float wave = (float) Math.sin(progress * Math.PI * 2.0) * (1.0F - progress);
        return 1.0F + wave * 0.085F;
    }

    private static boolean isTool(ItemStack stack) {
        return AnimationRuleSet.matches("tool", stack);
    }

    /**
     * Matches the sprint_overlay rule rather than combining the sword and tool rules, so the items
     * that trigger the run overlay are set by that one rule.
     */
    private static boolean isSwordOrTool(ItemStack stack) {
        return AnimationRuleSet.matches("sprint_overlay", stack);
    }
}
