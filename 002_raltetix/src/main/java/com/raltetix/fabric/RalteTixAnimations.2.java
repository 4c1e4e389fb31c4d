/*
 * Builds and drives the client-side player animation layers for combat, movement, actions and held
 * items on the player animation library. register installs one controller factory per layer, and
 * each create method stacks that layer's modifiers. start, confirmStart and release run one attack
 * on the combat layer, recorded per player in ACTIVE. tick advances that attack from charge-hold
 * through a fade to NEUTRAL, and every 200 calls it prunes MOVEMENT and ACTIVE. The mirror and
 * mask modifiers read MOVEMENT and heldItemMask on every bone, so their output follows the current
 * player state rather than a value fixed when they were built.
 */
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
import com.zigythebird.playeranimcore.easing.EasingType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class RalteTixAnimations {
    /**
     * Shared by the attack fade-in in start and the fixed 8-tick fade back to NEUTRAL in tick, so
     * both transitions use the same curve.
     */
    private static final EasingType TRANSITION_EASING = EasingType.EASE_IN_OUT_SINE;
    /**
     * Each id names one per-player layer installed in register; CONTROLLER is also the key that
     * start, release and tick pass to getPlayerAnimationLayer to reach the combat layer.
     */
    private static final class_2960 CONTROLLER =
            class_2960.method_60655("vivid_move", "combat");
    private static final class_2960 MOVEMENT_CONTROLLER =
            class_2960.method_60655("vivid_move", "movement");
    private static final class_2960 ELYTRA_LANDING_CONTROLLER =
            class_2960.method_60655("vivid_move", "elytra_landing");
    private static final class_2960 ACTION_CONTROLLER =
            class_2960.method_60655("vivid_move", "action_overlay");
    private static final class_2960 CROSSBOW_HOLD_CONTROLLER =
            class_2960.method_60655("vivid_move", "crossbow_hold_overlay");
    private static final class_2960 TORCH_HOLD_CONTROLLER =
            class_2960.method_60655("vivid_move", "torch_hold_overlay");
    private static final class_2960 TORCH_RUN_CONTROLLER =
            class_2960.method_60655("vivid_move", "torch_run_overlay");
    /**
     * Counts calls to tick; the cleanup at its end compares MOVEMENT entries' lastSeenTick against
     * it and runs only when it is a multiple of 200.
     */
    private static long clientTick;

    @Environment(EnvType.CLIENT)
    private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
        private final class_742 player;

        private CrossbowHoldMirrorModifier(class_742 player) { this.player = player; }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.method_5628());
            // With no MovementState the hand falls back to class_1268.field_5808, so the mirror
            // can still switch on here, unlike the torch modifier below.
            class_1268 hand = state == null ? class_1268.field_5808 : state.crossbowHoldHand;
            class_1306 arm = hand == class_1268.field_5808
                    ? player.method_6068()
                    : player.method_6068().method_5928();
            // The flag is recomputed for each bone, so a hand change recorded in MovementState
            // takes effect on the next transform without rebuilding the controller.
            this.enabled = arm == class_1306.field_6182;
            return super.get3DTransform(bone);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TorchHoldMirrorModifier extends MirrorModifier {
        private final class_742 player;

        private TorchHoldMirrorModifier(class_742 player) { this.player = player; }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.method_5628());
            class_1268 hand = state == null ? class_1268.field_5808 : state.torchHand;
            // A missing MovementState forces the mirror off, and otherwise physicalArm decides
            // which side the torch hand maps to.
            this.enabled = state != null && physicalArm(player, hand) == class_1306.field_6182;
            return super.get3DTransform(bone);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
        private final class_742 compatibilityPlayer;

        private PhaseAwarePlayerAnimationController(class_742 player) {
            super(player, (ignored, data, setter) -> null);
            this.compatibilityPlayer = player;
        }

        @Override
        public boolean isActive() {
            // The null guard keeps the plain library behaviour if the controller was built without
            // a player.
            if (this.compatibilityPlayer == null) return super.isActive();
            // The layer reports inactive whenever the held-item mask is FULL or BetterCombatCompat
            // has an animation running, even while the underlying controller is still playing.
            return heldItemMask(this.compatibilityPlayer) != AnimationMask.FULL
                    && !BetterCombatCompat.isAnimationActive(this.compatibilityPlayer)
                    && super.isActive();
        }

        // Restarts playback from the given animation tick.
        private void startAt(float animationTick) {
            // Resetting tick to 0 restarts the local clock, and startAnimFrom sets where playback
            // resumes; negative input is clamped, so -3 starts at 0.
            this.tick = 0;
            this.startAnimFrom = Math.max(0f, animationTick);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
        private final class_742 player;

        private HeldItemAnimationMaskModifier(class_742 player) { this.player = player; }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // The bone's values are captured before the wrapped animation writes to it, so the
            // masked bones can be put back to exactly what earlier layers produced.
            BoneValues incoming = BoneValues.capture(bone);
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) return null;

            // FULL undoes this layer on every bone, while HEAD_AND_HANDS undoes it only on head,
            // both arms and item, leaving legs and body animated; any other mask keeps the full
            // result.
            AnimationMask mask = heldItemMask(this.player);
            if (mask == AnimationMask.FULL
                    || (mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(transformed.getName()))) {
                incoming.restore(transformed);
            }
            return transformed;
        }

        private static boolean isHeadOrHandBone(String name) {
            return "head".equals(name) || "left_arm".equals(name)
                    || "right_arm".equals(name) || "item".equals(name);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
        private final class_742 player;

        private OtherPlayerAnimationMaskModifier(class_742 player) { this.player = player; }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            BoneValues incoming = BoneValues.capture(bone);
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) return null;

            // The weight decides how much of this layer shows on another player: 0 or less
            // discards it, 1 or more keeps it whole, and a value such as 0.5 hands the captured
            // and animated values to blendTo with that weight.
            float weight = playerAnimationLayerWeight(this.player);
            if (weight <= 0f) {
                incoming.restore(transformed);
            } else if (weight < 1f) {
                incoming.blendTo(BoneValues.capture(transformed), transformed, weight);
            }
            return transformed;
        }
    }

    public static void register() {
        // Each layer gets its own priority, from -10000 for movement up to -8999 for the
        // head-compatibility layer, so the layers keep a fixed relative order; a factory returns
        // null for avatars that are not class_742.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                class_2960.method_60655("vivid_move", "head_compatibility"), -8999,
                avatar -> avatar instanceof class_742 player ? new PalHeadAnimation(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                CONTROLLER, -9000,
                avatar -> avatar instanceof class_742 player ? createCombatController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                MOVEMENT_CONTROLLER, -10000,
                avatar -> avatar instanceof class_742 player ? createMovementController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                ELYTRA_LANDING_CONTROLLER, -9850,
                avatar -> avatar instanceof class_742 player ? createElytraLandingController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                ACTION_CONTROLLER, -9500,
                avatar -> avatar instanceof class_742 player ? createActionController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                CROSSBOW_HOLD_CONTROLLER, -9700,
                avatar -> avatar instanceof class_742 player ? createCrossbowHoldController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                TORCH_HOLD_CONTROLLER, -9750,
                avatar -> avatar instanceof class_742 player ? createTorchHoldController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                TORCH_RUN_CONTROLLER, -9725,
                avatar -> avatar instanceof class_742 player ? createTorchRunController(player) : null);
    }

    private static PlayerAnimationController createController(class_742 player) {
        // Every layer starts from the phase-aware controller, so the FULL mask and
        // BetterCombatCompat checks silence all of them, and head and item are registered as top
        // bones before any modifier is added.
        PlayerAnimationController controller = new PhaseAwarePlayerAnimationController(player);
        controller.registerTopPlayerAnimBone("head");
        controller.registerTopPlayerAnimBone("item");
        return controller;
    }

    private static PlayerAnimationController createCombatController(class_742 player) {
        PlayerAnimationController controller = createController(player);
        // The combat layer starts with only the chain-blend modifier; start adds the mirror, speed
        // and mask modifiers each time an attack begins.
        controller.addModifierBefore(new AttackChainBlendModifier(player));
        return controller;
    }

    private static PlayerAnimationController createMovementController(class_742 player) {
        PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new MovementPoseBlendModifier(player));
        controller.addModifierLast(new VanillaUpperBodyPassThroughModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createActionController(class_742 player) {
        PlayerAnimationController controller = createController(player);
        // The action layer builds its mirror with false, while start builds the combat layer's
        // mirror with true.
        controller.addModifierBefore(new InteractionMirrorModifier(player, false));
        controller.addModifierBefore(new ItemSwitchModifier(player));
        controller.addModifierBefore(new AimPitchModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createElytraLandingController(class_742 player) {
        PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createCrossbowHoldController(class_742 player) {
        PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new CrossbowHoldMirrorModifier(player));
        controller.addModifierBefore(new CrossbowHoldPitchModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createTorchHoldController(class_742 player) {
        PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new TorchHoldMirrorModifier(player));
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    private static PlayerAnimationController createTorchRunController(class_742 player) {
        PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
        controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        return controller;
    }

    public static void start(class_742 player, class_2960 animation, int freezeTick, float range, float arcDegrees,
            int maxTargets) {
        // stateFor is called before anything else, so a state for this player exists before the
        // attack is recorded.
        stateFor(player);
        // An attack counts as chained when the previous one is still in ACTIVE, that is, it has
        // not yet finished its fade to NEUTRAL.
        boolean chained = ACTIVE.containsKey(player.method_5628());
        ActiveAttack active = new ActiveAttack(animation, freezeTick, range, arcDegrees, maxTargets);
        active.chained = chained;
        active.fadeInTicks = attackFadeInTicks(active.playbackAnimation, chained);
        class_2960 playbackAnimation = active.playbackAnimation;
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
        if (layer instanceof PlayerAnimationController controller) {
            controller.unpause();
            // The per-attack modifiers from an earlier start are removed first, because they are
            // added again after playback begins; without this a chain of three attacks would stack
            // three speed modifiers. The chain-blend modifier is not in the list and so survives.
            controller.removeModifierIf(modifier -> modifier instanceof InteractionMirrorModifier
                    || modifier instanceof SpeedModifier || modifier instanceof HeldItemAnimationMaskModifier
                    || modifier instanceof OtherPlayerAnimationMaskModifier);
            AttackChainBlendModifier chainBlend = attackChainBlend(controller);
            boolean started;
            // The fade path is also used for a chained attack when the controller has no
            // AttackChainBlendModifier.
            if (chained && chainBlend != null) {
                // Chained attacks blend from the currently displayed pose instead of fading in.
                chainBlend.captureDisplayedPose();
                // Existing fade modifiers are removed so that only the chain blend shapes the
                // switch from the captured pose.
                controller.removeModifierIf(modifier -> modifier instanceof AbstractFadeModifier);
                chainBlend.beginTransfer();
                started = controller.triggerAnimation(playbackAnimation, 0f);
            } else {
                started = controller.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(active.fadeInTicks, TRANSITION_EASING),
                        playbackAnimation);
            }
            if (!started) {
                RalteTix.LOGGER.warn("PAL animation {} was not found", playbackAnimation);
            } else {
                RalteTix.LOGGER.info("Started PAL combat animation {} for entity {}", playbackAnimation,
                        player.method_5628());
            }
        } else {
            RalteTix.LOGGER.error("PAL combat controller is missing for entity {}", player.method_5628());
        }
        // These are added after the animation starts; chargeSpeed is kept on the attack so tick
        // can freeze it and release can restore it.
        if (layer instanceof PlayerAnimationController controller) {
            controller.addModifierBefore(new InteractionMirrorModifier(player, true));
            active.chargeSpeed = new SpeedModifier(1f);
            controller.addModifierBefore(active.chargeSpeed);
            controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
            controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        }
        // The attack is recorded even when the combat layer is missing or the animation was not
        // found, and it replaces any earlier attack for the same key.
        ACTIVE.put(player.method_5628(), active);
    }

    public static void confirmStart(class_742 player, class_2960 animation, int freezeTick, float range,
            float arcDegrees, int maxTargets) {
        ActiveAttack active = ACTIVE.get(player.method_5628());
        // The match is against the requested animation, not playbackAnimation; a match only
        // refreshes the hit parameters and keeps the running playback, while any other animation
        // or no attack means a full start.
        if (active != null && active.animation.equals(animation)) {
            active.freezeTick = freezeTick;
            active.range = range;
            active.arcDegrees = arcDegrees;
            active.maxTargets = maxTargets;
            return;
        }
        start(player, animation, freezeTick, range, arcDegrees, maxTargets);
    }

    public static void release(class_742 player) {
        ActiveAttack active = ACTIVE.get(player.method_5628());
        if (active != null) {
            // Setting released stops tick from freezing again and allows the fade-out once the
            // animation nears its end.
            active.released = true;
            if (active.chargeSpeed != null) {
                active.chargeSpeed.speed = 1f;
            }
        }
        // The combat layer is unpaused even when no attack is recorded for this player.
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
        if (layer instanceof PlayerAnimationController controller) {
            controller.unpause();
        }
    }

    public static void startCriticalFreeze(class_742 player) {
        CriticalHitCameraStop.start(player);
    }

    public static void tick(Iterable<? extends class_1657> players) {
        clientTick++;
        for (class_1657 player : players) {
            if (player instanceof class_742 clientPlayer) {
                // Movement and action overlays advance for every class_742 player, whether or not
                // an attack is running.
                tickMovement(clientPlayer);
                tickActionOverlay(clientPlayer);
            }
            ActiveAttack active = ACTIVE.get(player.method_5628());
            if (active == null || !(player instanceof class_742 clientPlayer)) continue;

            active.ageTicks++;
            IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(clientPlayer, CONTROLLER);
            if (!(layer instanceof PlayerAnimationController controller)) continue;

            // Hold the attack at its freeze tick until it is released.
            if (!active.released && active.chargeSpeed != null
                    && controller.getAnimationTicks() >= active.freezeTick) {
                active.chargeSpeed.speed = 0f;
            }
            Animation animation = controller.getCurrentAnimationInstance();
            boolean stopped = animation == null || !controller.isActive();
            // A missing animation counts as zero ticks left, so a released attack whose animation
            // has gone still fades out.
            float remainingTicks = animation == null ? 0f
                    : animation.length() - controller.getAnimationTicks();
            float fadeSourceLead = attackFadeSourceLeadTicks(active.playbackAnimation);
            // The fade starts a little before the end: with length 20, tick 17 and a lead of 3,
            // remaining is 3 and the switch to NEUTRAL begins; fadeOutStarted makes this happen
            // once per attack.
            if (active.released && !active.fadeOutStarted && (stopped || remainingTicks <= fadeSourceLead)) {
                if (active.chargeSpeed != null) {
                    // The speed is forced back to 1 so the neutral fade is not left frozen.
                    active.chargeSpeed.speed = 1f;
                }
                boolean transitioned = controller.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(8, TRANSITION_EASING), NEUTRAL);
                if (!transitioned) {
                    RalteTix.LOGGER.warn("PAL neutral animation {} was not found", NEUTRAL);
                }
                active.fadeOutStarted = true;
                active.fadeTicksRemaining = 8;
                // The countdown starts on the next call, so a value of 8 stops the controller 8
                // calls later, when the neutral fade has had time to finish.
                continue;
            }
            // Once the countdown hits zero, stopping the controller and removing the ACTIVE entry
            // let the next start for this player count as unchained.
            if (active.fadeOutStarted && --active.fadeTicksRemaining <= 0) {
                controller.stop();
                ACTIVE.remove(player.method_5628());
            }
        }
        // Periodically drop state for players that were not ticked this tick.
        if (clientTick % 200L == 0L) {
            // A state is kept only if its lastSeenTick equals the current clientTick; at
            // clientTick 400, one stamped at 399 is removed. ACTIVE entries then go with their
            // MOVEMENT entries, so this order matters.
            MOVEMENT.values().removeIf(state -> state.lastSeenTick != clientTick);
            ACTIVE.keySet().removeIf(id -> !MOVEMENT.containsKey(id));
        }
    }
}
