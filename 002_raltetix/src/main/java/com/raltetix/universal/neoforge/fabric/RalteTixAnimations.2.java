/*
 * Drives client-side player animations for combat swings, item-use gestures, teleport effects and
 * several overlay layers, using the player animation library's controllers and modifiers. register
 * installs one factory per layer, and each factory builds a controller whose modifier chain masks,
 * mirrors or blends bones for its player. Two static maps keyed by entity id hold the shared
 * state: MOVEMENT for per-player gesture and position data, and ACTIVE for the attack currently
 * playing. start or confirmStart begins an attack and release lets a charged one finish. tick runs
 * every client tick to age attacks, freeze and fade them, and sweep stale entries.
 */
package com.raltetix.universal.neoforge.fabric;

import com.raltetix.universal.neoforge.RalteTix;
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
import com.zigythebird.playeranimcore.easing.EasingType;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;

public final class RalteTixAnimations {
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
    private static final ResourceLocation CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "combat");
    private static final ResourceLocation MOVEMENT_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "movement");
    private static final ResourceLocation ELYTRA_LANDING_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "elytra_landing");
    private static final ResourceLocation ACTION_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "action_overlay");
    private static final ResourceLocation CROSSBOW_HOLD_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "crossbow_hold_overlay");
    private static final ResourceLocation TORCH_HOLD_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "torch_hold_overlay");
    private static final ResourceLocation TORCH_RUN_CONTROLLER = ResourceLocation.fromNamespaceAndPath("vivid_move", "torch_run_overlay");
    private static ResourceLocation NEUTRAL = id("neutral");
    private static ResourceLocation FISHING_USE = id("fishingrod_use");
    private static ResourceLocation FISHING_PULL = id("fishingrod_pull");
    private static ResourceLocation THROW = id("throw");

    /**
     * Attack in progress per entity id. An entry that already exists when start is called marks
     * the new swing as a chain continuation, and tick removes the entry once its fade to neutral
     * has run out.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Per-player gesture and position state, read by the effect and gesture methods and by the
     * mirror modifiers. Every 200 ticks, entries whose lastSeenTick is not the current clientTick
     * are dropped.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Fires a wave effect when the player has moved at least the configured distance since the
     * recorded position. Nothing happens if effects are off, strength is zero or less, the state
     * has no position yet, or the stored level differs from the player's current one, so positions
     * from different levels are never compared.
     */
    public static void startTeleportEffect(final AbstractClientPlayer player) {
        if(!RalteTixClientConfig.teleportEffects() || RalteTixClientConfig.teleportEffectsStrength() <= 0.0F) {
            return;
        }
        final MovementState state = MOVEMENT.get(player.getId());
        if(state == null || !state.positionInitialized || state.levelIdentity != player.level()) {
            return;
        }
        final double dx = player.getX() - state.lastX;
        final double dy = player.getY() - state.lastY;
        final double dz = player.getZ() - state.lastZ;
        // Squared lengths are compared so no square root is needed. With a minimum of 4, a move of
        // dx 3, dy 0, dz 2 gives 13 against 16 and returns early.
        final double minimum = RalteTixClientConfig.playerTeleportMinimumDistance();
        if(dx * dx + dy * dy + dz * dz < minimum * minimum) {
            return;
        }
        // The reference position is reset to the current one, so the next comparison measures from
        // here and the same jump is not detected again.
        state.teleportTicks = 5;
        state.lastX = player.getX();
        state.lastY = player.getY();
        state.lastZ = player.getZ();
        // Strength is split into two arguments. At 0.5 this passes 1.0 and 0.08; at 2.0 it passes
        // 2.0 and 0.16.
        ImpactWaveClient.spawn(new Vec3(player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ()), new Vec3(0.0, 1.0, 0.0), Math.max(1.0F, RalteTixClientConfig.teleportEffectsStrength()), 0.16F * Math.min(1.0F, RalteTixClientConfig.teleportEffectsStrength()));
    }

    /**
     * Arms a place gesture for eight ticks on the given hand. The revision increases on every
     * call, so two places in a row can be told apart even though both set placeTicks to 8.
     */
    public static void startPlaceGesture(final AbstractClientPlayer player, final InteractionHand hand) {
        final MovementState state = stateFor(player);
        state.placeTicks = 8;
        state.placeRevision++;
        state.actionHand = hand;
    }

    /**
     * Picks one gesture for a successful use. The checks run in order and the first match returns.
     * A firework while gliding only spawns a wave. A fishing rod sets the cast or pull timer. A
     * trident changes nothing. A blocking item cancels the place gesture. A projectile item starts
     * a throw. Anything else falls through to a plain place gesture.
     */
    public static void startSuccessfulUseGesture(final AbstractClientPlayer player, final InteractionHand hand, final ItemStack usedStack, final boolean fishingWasCast) {
        final MovementState state = stateFor(player);
        if(usedStack != null && usedStack.is(Items.FIREWORK_ROCKET) && player.isFallFlying()) {
            final Vec3 forward = player.getLookAngle();
            // The wave is centred at 52% of body height and 0.72 blocks behind the player along
            // the look direction, so it appears trailing the glide.
            final Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.52, 0.0).subtract(forward.scale(0.72));
            ImpactWaveClient.spawn(center, forward);
            return;
        }
        if(AnimationRuleSet.matches("fishing_rod", usedStack)) {
            // fishingWasCast chooses the pull animation; otherwise the cast animation sets the
            // timer. Clearing placeTicks stops a place gesture from playing over it.
            state.fishingTicks = animationFadeStartTicks(fishingWasCast ? FISHING_PULL : FISHING_USE, 6);
            state.fishingPull = fishingWasCast;
            state.placeTicks = 0;
            state.actionHand = hand;
            return;
        }
        if(isTrident(usedStack)) {
            return;
        }
        if(usedStack != null && usedStack.getUseAnimation() == UseAnim.BLOCK) {
            state.placeTicks = 0;
            state.actionHand = hand;
            return;
        }
        if(usedStack != null && usedStack.getItem() instanceof ProjectileItem) {
            state.throwTicks = animationFadeStartTicks(THROW, 4);
            // Like placeRevision, throwRevision marks each throw as new even when throwTicks gets
            // the same value.
            state.throwRevision++;
            state.placeTicks = 0;
            state.actionHand = hand;
            return;
        }
        startPlaceGesture(player, hand);
    }

    /**
     * Registers one layer per animation purpose with its priority: movement -10000, elytra landing
     * -9850, torch hold -9750, torch run -9725, crossbow hold -9700, action -9500, combat -9000,
     * head compatibility -8999. Each factory returns null for avatars that are not
     * AbstractClientPlayer, so those avatars get no layer.
     */
    public static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(ResourceLocation.fromNamespaceAndPath("vivid_move", "head_compatibility"), -8999, avatar -> avatar instanceof final AbstractClientPlayer player ? new PalHeadAnimation(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(CONTROLLER, -9000, avatar -> avatar instanceof final AbstractClientPlayer player ? createCombatController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(MOVEMENT_CONTROLLER, -10000, avatar -> avatar instanceof final AbstractClientPlayer player ? createMovementController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(ELYTRA_LANDING_CONTROLLER, -9850, avatar -> avatar instanceof final AbstractClientPlayer player ? createElytraLandingController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(ACTION_CONTROLLER, -9500, avatar -> avatar instanceof final AbstractClientPlayer player ? createActionController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(CROSSBOW_HOLD_CONTROLLER, -9700, avatar -> avatar instanceof final AbstractClientPlayer player ? createCrossbowHoldController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(TORCH_HOLD_CONTROLLER, -9750, avatar -> avatar instanceof final AbstractClientPlayer player ? createTorchHoldController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(TORCH_RUN_CONTROLLER, -9725, avatar -> avatar instanceof final AbstractClientPlayer player ? createTorchRunController(player) : null);
    }

    /**
     * Shared base for every layer: a PhaseAwarePlayerAnimationController with the head and item
     * bones registered as top bones.
     */
    private static PlayerAnimationController createController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = new PhaseAwarePlayerAnimationController(player);
        controller.registerTopPlayerAnimBone("head");
        controller.registerTopPlayerAnimBone("item");
        return controller;
    }

    /**
     * Only the chain blend is attached here. start adds the mirror, speed and mask modifiers for
     * each attack and strips them again on the next attack.
     */
    private static PlayerAnimationController createCombatController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new AttackChainBlendModifier(player));
        return controller;
    }

    private static PlayerAnimationController createMovementController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new MovementPoseBlendModifier(player));
        controller.addModifierLast(new VanillaUpperBodyPassThroughModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createActionController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new InteractionMirrorModifier(player, false));
        controller.addModifierBefore(new ItemSwitchModifier(player));
        controller.addModifierBefore(new AimPitchModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createElytraLandingController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createCrossbowHoldController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new CrossbowHoldMirrorModifier(player));
        controller.addModifierBefore(new CrossbowHoldPitchModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createTorchHoldController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new TorchHoldMirrorModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createTorchRunController(final AbstractClientPlayer player) {
        final PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    /**
     * Starts an attack on the combat layer and records it in ACTIVE, replacing any earlier entry.
     * A follow-up swing transfers from the pose currently on screen through the chain blend. A
     * first swing fades in over fadeInTicks with sine easing. Success or failure is only logged;
     * the ACTIVE entry is stored either way.
     */
    public static void start(final AbstractClientPlayer player, final ResourceLocation animation, final int freezeTick, final float stopRange, final float arc, final int maxTargets) {
        // The result is discarded. In tick, the 200-tick sweep removes ACTIVE entries whose id has
        // no MOVEMENT entry, so the attack entry depends on the player's state being tracked
        // there.
        stateFor(player);
        final boolean chainContinuation = ACTIVE.containsKey(player.getId());
        final ActiveAttack active = new ActiveAttack(animation, freezeTick, stopRange, arc, maxTargets);
        active.chained = chainContinuation;
        active.fadeInTicks = attackFadeInTicks(active.playbackAnimation, chainContinuation);
        final ResourceLocation playbackAnimation = active.playbackAnimation;
        final IAnimation baseLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
        if(baseLayer instanceof final PlayerAnimationController controller) {
            controller.unpause();
            // Removes the per-attack modifiers left by the previous start so they do not pile up.
            // Fresh instances are added below once the animation has been switched.
            controller.removeModifierIf(modifier -> modifier instanceof InteractionMirrorModifier || modifier instanceof SpeedModifier || modifier instanceof HeldItemAnimationMaskModifier || modifier instanceof OtherPlayerAnimationMaskModifier);
            final AttackChainBlendModifier chainBlend = attackChainBlend(controller);
            final boolean accepted;
            if(chainContinuation && chainBlend != null) {
                // For a chain, the displayed pose is captured before the fade modifiers are
                // removed, and the animation is triggered at tick 0 after the transfer begins, so
                // the blend runs from what the player actually saw.
                chainBlend.captureDisplayedPose();
                controller.removeModifierIf(modifier -> (Object) modifier instanceof AbstractFadeModifier);
                chainBlend.beginTransfer();
                accepted = controller.triggerAnimation(playbackAnimation, 0.0F);
            } else {
                accepted = controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(active.fadeInTicks, TRANSITION_EASING), playbackAnimation);
            }
            if(!accepted) {
                RalteTix.LOGGER.warn("PAL animation {} was not found", playbackAnimation);
            } else {
                RalteTix.LOGGER.info("Started PAL combat animation {} for entity {}", playbackAnimation, player.getId());
            }
        } else {
            RalteTix.LOGGER.error("PAL combat controller is missing for entity {}", player.getId());
        }
        if(baseLayer instanceof final PlayerAnimationController controller) {
            controller.addModifierBefore(new InteractionMirrorModifier(player, true));
            // chargeSpeed starts at normal speed. tick drops it to 0 at freezeTick to hold a
            // charge pose, and release sets it back to 1.
            active.chargeSpeed = new SpeedModifier(1.0F);
            controller.addModifierBefore(active.chargeSpeed);
            controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
            controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        }
        ACTIVE.put(player.getId(), active);
    }
    /**
     * Confirms an attack that may already be playing locally. If the same animation is active,
     * only its timing and hit parameters are updated and the animation is not restarted.
     * Otherwise, including when nothing is active, the attack is started from scratch.
     */
    public static void confirmStart(final AbstractClientPlayer player, final ResourceLocation animation, final int freezeTick, final float stopRange, final float arc, final int maxTargets) {
        final ActiveAttack active = ACTIVE.get(player.getId());
        if(active != null && active.animation.equals(animation)) {
            active.freezeTick = freezeTick;
            active.range = stopRange;
            active.arcDegrees = arc;
            active.maxTargets = maxTargets;
            return;
        }
        start(player, animation, freezeTick, stopRange, arc, maxTargets);
    }

    
    /**
     * Ends a charge. The attack is flagged released so tick stops freezing it and will begin the
     * fade-out. Its speed is restored, and the combat controller is unpaused even when no attack
     * is recorded.
     */
    public static void release(final AbstractClientPlayer player) {
        final ActiveAttack active = ACTIVE.get(player.getId());
        if(active != null) {
            active.released = true;
            if(active.chargeSpeed != null) {
                active.chargeSpeed.speed = 1.0F;
            }
        }
        final IAnimation baseLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
        if(baseLayer instanceof final PlayerAnimationController controller) {
            controller.unpause();
        }
    }

    public static void startCriticalFreeze(final AbstractClientPlayer player) {
        CriticalHitCameraStop.start(player);
    }
    /**
     * Per-tick update for the given players. The movement and action overlays advance for every
     * client player. An attack freezes at freezeTick until release, starts an eight-tick fade to
     * neutral once released and near its end, and is stopped and removed when the fade count
     * reaches zero.
     */
    public static void tick(final Iterable<? extends Player> players) {
        clientTick++;
        for(final Player player : players) {
            if(player instanceof final AbstractClientPlayer client) {
                tickMovement(client);
                tickActionOverlay(client);
            }
            final ActiveAttack active = ACTIVE.get(player.getId());
            if(active == null || !(player instanceof final AbstractClientPlayer client)) {
                continue;
            }
            active.ageTicks++;
            final IAnimation animationLayer = PlayerAnimationAccess.getPlayerAnimationLayer(client, CONTROLLER);
            if(!(animationLayer instanceof final PlayerAnimationController controller)) {
                continue;
            }
            // For example, with freezeTick 10 an unreleased charge plays to tick 10 and then
            // holds, because its speed modifier is set to 0 and stays there until release.
            if(!active.released && active.chargeSpeed != null && controller.getAnimationTicks() >= active.freezeTick) {
                active.chargeSpeed.speed = 0.0F;
            }
            final Animation instance = controller.getCurrentAnimationInstance();
            final boolean animationEnded = instance == null || !controller.isActive();
            // A missing instance counts as zero time left. Together with animationEnded, a lost
            // animation then still triggers the fade instead of leaving the attack stuck.
            final float timeRemaining = instance == null ? 0.0F : instance.length() - controller.getAnimationTicks();
            final float fadeSourceLead = attackFadeSourceLeadTicks(active.playbackAnimation);
            // The fade begins before the end, by the animation's lead time. With length 20, tick
            // 17 and lead 3, the remaining 3 is within the lead and the fade starts; at tick 16 it
            // waits.
            if(active.released && !active.fadeOutStarted && (animationEnded || timeRemaining <= fadeSourceLead)) {
                if(active.chargeSpeed != null) {
                    active.chargeSpeed.speed = 1.0F;
                }
                final boolean accepted = controller.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(8, TRANSITION_EASING), NEUTRAL);
                if(!accepted) {
                    RalteTix.LOGGER.warn("PAL neutral animation {} was not found", NEUTRAL);
                }
                active.fadeOutStarted = true;
                active.fadeTicksRemaining = 8;
            } else if(active.fadeOutStarted) {
                active.fadeTicksRemaining--;
                if(active.fadeTicksRemaining <= 0) {
                    controller.stop();
                    ACTIVE.remove(player.getId());
                }
            }
        }
        // The sweep keeps only MOVEMENT entries stamped with the current clientTick, then drops
        // attacks whose player no longer has a MOVEMENT entry.
        if(clientTick % 200 == 0) {
            MOVEMENT.values().removeIf(state -> state.lastSeenTick != clientTick);
            ACTIVE.keySet().removeIf(id -> !MOVEMENT.containsKey(id));
        }
    }

    /**
     * Mirrors the crossbow hold layer so the pose follows whichever arm holds the crossbow. The
     * decision is made again for each bone from the recorded hold hand, and it falls back to the
     * main hand when no state exists.
     */
    private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;

        private CrossbowHoldMirrorModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            final MovementState state = MOVEMENT.get(player.getId());
            final InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.crossbowHoldHand;
            // The hand is mapped to an arm through the player's main arm. A left-handed player
            // holding in the off hand resolves to RIGHT and is not mirrored.
            final HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
            // Mirror the hold pose when the crossbow sits in the left arm
            enabled = arm == HumanoidArm.LEFT;
            return super.get3DTransform(bone);
        }
    }

    /**
     * Controller used by every layer. It reports itself inactive while the held item masks
     * everything or the compatibility check reports an animation running, so the layer yields in
     * those cases.
     */
    private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
        private final AbstractClientPlayer compatibilityPlayer;

        private PhaseAwarePlayerAnimationController(final AbstractClientPlayer player) {
            super(player, (ignoredRegistrar, ignoredContext, ignoredInvoker) -> null);
            compatibilityPlayer = player;
        }

        @Override
        public boolean isActive() {
            // Fields are still null while the superclass constructor runs, so calls to isActive
            // made at that stage fall back to the base behaviour.
            if(compatibilityPlayer == null) {
                return super.isActive();
            }
            return heldItemMask(compatibilityPlayer) != AnimationMask.FULL && !BetterCombatCompat.isAnimationActive(compatibilityPlayer) && super.isActive();
        }

        /**
         * Restarts playback at an offset. The local tick is reset and negative offsets are
         * clamped, so -2 starts at 0.
         */
        private void startAt(final float tick) {
            this.tick = 0;
            startAnimFrom = Math.max(0.0F, tick);
        }
    }

    /**
     * Undoes this layer's changes for bones the held item should keep. It snapshots the bone, lets
     * the rest of the chain animate it, then restores the snapshot when the mask is FULL, or when
     * it is HEAD_AND_HANDS and the bone is the head, an arm or the item.
     */
    private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private HeldItemAnimationMaskModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone pal) {
            final BoneValues original = BoneValues.capture(pal);
            final PlayerAnimBone animated = super.get3DTransform(pal);
            if(animated == null) {
                return null;
            }
            final AnimationMask mask = RalteTixAnimations.heldItemMask(player);
            // && binds tighter than ||, so FULL restores every bone while HEAD_AND_HANDS restores
            // only the bones listed in isHeadOrHandBone.
            if(mask == AnimationMask.FULL || mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(animated.getName())) {
                original.restore(animated);
            }
            return animated;
        }

        private static boolean isHeadOrHandBone(final String bone) {
            return "head".equals(bone) || "left_arm".equals(bone) || "right_arm".equals(bone) || "item".equals(bone);
        }
    }

    /**
     * Scales this layer by the weight from playerAnimationLayerWeight. Zero or less restores the
     * bone's pre-animation values, and 1 or more keeps the animated result unchanged.
     */
    private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private OtherPlayerAnimationMaskModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone pal) {
            final BoneValues original = BoneValues.capture(pal);
            final PlayerAnimBone animated = super.get3DTransform(pal);
            if(animated == null) {
                return null;
            }
            final float weight = playerAnimationLayerWeight(player);
            if(weight <= 0.0F) {
                original.restore(animated);
            } else if(weight < 1.0F) {
                // A weight such as 0.25 blends the captured original values with a capture of the
                // animated ones by that weight, and writes the result back into animated.
                original.blendTo(BoneValues.capture(animated), animated, weight);
            }
            return animated;
        }
    }
}
