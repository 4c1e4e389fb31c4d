/*
 * Drives client-side player animation layers for a movement and combat mod on top of the player
 * animation library. register installs seven per-player controller factories, and each controller
 * stacks pose modifiers that read per-player state from the MOVEMENT and ACTIVE maps, keyed by
 * entity id. Attacks go through start or confirmStart, then release, then tick. tick freezes the
 * attack at its charge point until release, then fades the attack to the neutral pose and drops
 * the entry. Use gestures set counters in the player's movement state, and tick prunes entries for
 * players no longer seen.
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
    /**
     * Key of the combat layer: start, release and tick look up the player's attack controller by
     * this id, so it must match the id registered in register.
     */
    private static final Identifier CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "combat");
    private static final Identifier MOVEMENT_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "movement");
    private static final Identifier ELYTRA_LANDING_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
            "elytra_landing");
    private static final Identifier ACTION_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move", "action_overlay");
    private static final Identifier CROSSBOW_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
            "crossbow_hold_overlay");
    private static final Identifier TORCH_HOLD_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
            "torch_hold_overlay");
    private static final Identifier TORCH_RUN_CONTROLLER = Identifier.fromNamespaceAndPath("vivid_move",
            "torch_run_overlay");
    private static Identifier NEUTRAL = id("neutral");
    private static Identifier FISHING_USE = id("fishingrod_use");
    private static Identifier FISHING_PULL = id("fishingrod_pull");
    private static Identifier THROW = id("throw");
    /**
     * Counts calls to tick. Movement states compare against it to tell which players were seen
     * this tick, and every 200th value triggers pruning.
     */
    private static long clientTick;

    /**
     * Dispatches a completed item use to one gesture, and the order of checks decides which wins.
     * A firework used while fall-flying spawns an impact wave and sets no state. A fishing rod
     * plays a pull or a cast animation depending on fishingWasCast. A trident does nothing. A
     * block-style use animation only clears the place counter. A projectile item starts a throw.
     * Anything else falls through to the place gesture. A null stack skips the firework, block and
     * projectile checks.
     */
    public static void startSuccessfulUseGesture(AbstractClientPlayer player, InteractionHand hand, ItemStack usedStack,
            boolean fishingWasCast) {
        MovementState state = stateFor(player);
        if (usedStack != null && usedStack.is(Items.FIREWORK_ROCKET) && player.isFallFlying()) {
            Vec3 look = player.getLookAngle();
            // The wave starts at 0.52 of the bounding-box height and 0.72 blocks behind the view
            // direction. For a height of 1.8 that is 0.936 up from the feet.
            Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.52, 0.0).subtract(look.scale(0.72));
            ImpactWaveClient.spawn(origin, look);
            return;
        }
        if (AnimationRuleSet.matches("fishing_rod", usedStack)) {
            // Both paths use a fade start derived from 6 ticks, and fishingPull records which of
            // the two animations is running.
            state.fishingTicks = animationFadeStartTicks(fishingWasCast ? FISHING_PULL : FISHING_USE, 6);
            state.fishingPull = fishingWasCast;
            // Clearing placeTicks and recording actionHand stops any place gesture still running,
            // so the overlay animates the hand that actually used the item.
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
            // Bumping the revision lets a throw started while an earlier one is still counting
            // down be told apart from it.
            state.throwRevision++;
            state.placeTicks = 0;
            state.actionHand = hand;
            return;
        }
        startPlaceGesture(player, hand);
    }

    /**
     * The number passed with each factory orders the layers. From lowest to highest: movement
     * (-10000), elytra landing (-9850), torch hold (-9750), torch run (-9725), crossbow hold
     * (-9700), action (-9500), combat (-9000). Each lambda returns null for an avatar that is not
     * an AbstractClientPlayer, so no layer is made for it.
     */
    public static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(CONTROLLER,
                -9000,
                avatar -> avatar instanceof AbstractClientPlayer player ? createCombatController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(MOVEMENT_CONTROLLER,
                -10000,
                avatar -> avatar instanceof AbstractClientPlayer player ? createMovementController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(ELYTRA_LANDING_CONTROLLER,
                -9850,
                avatar -> avatar instanceof AbstractClientPlayer player ? createElytraLandingController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(ACTION_CONTROLLER,
                -9500,
                avatar -> avatar instanceof AbstractClientPlayer player ? createActionController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(CROSSBOW_HOLD_CONTROLLER,
                -9700,
                avatar -> avatar instanceof AbstractClientPlayer player ? createCrossbowHoldController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(TORCH_HOLD_CONTROLLER,
                -9750,
                avatar -> avatar instanceof AbstractClientPlayer player ? createTorchHoldController(player) : null);
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(TORCH_RUN_CONTROLLER,
                -9725,
                avatar -> avatar instanceof AbstractClientPlayer player ? createTorchRunController(player) : null);
    }

    /**
     * Every layer built here is a PhaseAwarePlayerAnimationController with the head and item bones
     * registered, and each factory below adds only its own modifiers.
     */
    private static PlayerAnimationController createController(AbstractClientPlayer player) {
        PlayerAnimationController controller = new PhaseAwarePlayerAnimationController(player);
        controller.registerTopPlayerAnimBone("head");
        controller.registerTopPlayerAnimBone("item");
        return controller;
    }

    /**
     * The combat layer starts with just the chain blend. start adds the mirror, speed and mask
     * modifiers for each attack and removes them again at the next one.
     */
    private static PlayerAnimationController createCombatController(AbstractClientPlayer player) {
        PlayerAnimationController controller = createController(player);
        controller.addModifierBefore(new AttackChainBlendModifier(player));
        return controller;
    }

    /**
     * Mask modifiers go in last, after the pose modifiers, so they work on the pose this layer
     * would otherwise output.
     */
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

    /**
     * Begins an attack and records it in ACTIVE, replacing any earlier entry for the player. If an
     * attack is already active it is chained: the chain blend captures the displayed pose, the
     * fade modifiers are stripped, and the new animation is triggered at tick 0 so the blend, not
     * a fade, carries the transition. Otherwise the animation replaces the current one with an
     * eased fade-in. The entry is stored even when the controller is missing.
     */
    public static void start(AbstractClientPlayer player, Identifier animation, int freezeTick, float range, float arcDegrees, int maxTargets) {
        // Called only for its side effect; the returned state is not used here.
        stateFor(player);
        boolean chained = ACTIVE.containsKey(player.getId());
        ActiveAttack active = new ActiveAttack(animation, freezeTick, range, arcDegrees, maxTargets);
        active.chained = chained;
        active.fadeInTicks = attackFadeInTicks(active.playbackAnimation, chained);
        Identifier fadeSource = active.playbackAnimation;
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
        if (layer instanceof PlayerAnimationController controller) {
            controller.unpause();
            // Removes the per-attack modifiers the previous attack added, so they do not pile up
            // when start runs again. They are re-added below after the animation has been started.
            controller.removeModifierIf(modifier ->
                    modifier instanceof InteractionMirrorModifier
                            || modifier instanceof SpeedModifier
                            || modifier instanceof HeldItemAnimationMaskModifier
                            || modifier instanceof OtherPlayerAnimationMaskModifier);
            AttackChainBlendModifier chainBlend = attackChainBlend(controller);
            boolean attackStarted;
            if (chained && chainBlend != null) {
                chainBlend.captureDisplayedPose();
                controller.removeModifierIf(modifier -> (Object) modifier instanceof AbstractFadeModifier);
                chainBlend.beginTransfer();
                attackStarted = controller.triggerAnimation(fadeSource, 0F);
            } else {
                attackStarted = controller.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(active.fadeInTicks, TRANSITION_EASING), fadeSource);
            }
            if (!attackStarted) {
                RalteTix.LOGGER.warn("PAL animation {} was not found", fadeSource);
            } else {
                RalteTix.LOGGER.info("Started PAL combat animation {} for entity {}", fadeSource, player.getId());
            }
        } else {
            RalteTix.LOGGER.error("PAL combat controller is missing for entity {}", player.getId());
        }
        if (layer instanceof PlayerAnimationController controller) {
            controller.addModifierBefore(new InteractionMirrorModifier(player, true));
            active.chargeSpeed = new SpeedModifier(1F);
            // The speed modifier is kept on the entry so tick can set it to 0 at the freeze point
            // and release can set it back to 1.
            controller.addModifierBefore(active.chargeSpeed);
            controller.addModifierBefore(new HeldItemAnimationMaskModifier(player));
            controller.addModifierLast(new OtherPlayerAnimationMaskModifier(player));
        }
        ACTIVE.put(player.getId(), active);
    }

    /**
     * If the attack already running uses the same animation, only its freeze tick, range, arc and
     * target count are updated, so playback is not restarted. A different or absent animation goes
     * through start, which chains onto any running attack.
     */
    public static void confirmStart(AbstractClientPlayer player, Identifier animation, int freezeTick, float range, float arcDegrees, int maxTargets) {
        ActiveAttack active = ACTIVE.get(player.getId());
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
     * Marks the attack released and restores normal speed, so a charge frozen at freezeTick plays
     * on. Unpausing runs even when no attack entry exists.
     */
    public static void release(AbstractClientPlayer player) {
        ActiveAttack active = ACTIVE.get(player.getId());
        if (active != null) {
            active.released = true;
            if (active.chargeSpeed != null) active.chargeSpeed.speed = 1F;
        }
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
        if (layer instanceof PlayerAnimationController controller) {
            controller.unpause();
        }
    }

    /**
     * Advances every player's movement and action overlay, then steps attack entries. While an
     * attack is unreleased, playback freezes once animation ticks reach freezeTick; for example,
     * freezeTick 10 holds the pose from tick 10 until release. After release, the neutral fade
     * starts when the animation ends or its remaining ticks drop to the animation's fade lead.
     */
    public static void tick(Iterable<? extends Player> players) {
        clientTick++;
        for (Player entity : players) {
            if (entity instanceof AbstractClientPlayer movementPlayer) {
                tickMovement(movementPlayer);
                tickActionOverlay(movementPlayer);
            }
            ActiveAttack active = ACTIVE.get(entity.getId());
            if (active == null || !(entity instanceof AbstractClientPlayer player)) continue;
            active.ageTicks++;
            IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, CONTROLLER);
            if (!(layer instanceof PlayerAnimationController controller)) continue;
            // Checked every tick, so speed stays 0 until release sets it back to 1.
            if (!active.released && active.chargeSpeed != null && controller.getAnimationTicks() >= active.freezeTick) {
                active.chargeSpeed.speed = 0F;
            }
            Animation animation = controller.getCurrentAnimationInstance();
            boolean finished = animation == null || !controller.isActive();
            float remaining = animation == null ? 0F : animation.length() - controller.getAnimationTicks();
            float fadeLead = attackFadeSourceLeadTicks(active.playbackAnimation);
            if (active.released && !active.fadeOutStarted && (finished || remaining <= fadeLead)) {
                // Speed is forced back to 1 so a pose frozen at the charge point can fade out.
                if (active.chargeSpeed != null) active.chargeSpeed.speed = 1F;
                boolean neutralStarted = controller.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(8, TRANSITION_EASING), NEUTRAL);
                if (!neutralStarted) RalteTix.LOGGER.warn("PAL neutral animation {} was not found", NEUTRAL);
                active.fadeOutStarted = true;
                active.fadeTicksRemaining = 8;
                // The continue delays the countdown until the next tick. With 8 remaining, the
                // controller stops and the entry is removed on the eighth tick after the fade
                // began.
                continue;
            }
            if (active.fadeOutStarted) {
                active.fadeTicksRemaining--;
                if (active.fadeTicksRemaining <= 0) {
                    controller.stop();
                    ACTIVE.remove(entity.getId());
                }
            }
        }
        // Every 200 ticks, movement states not stamped with the current tick are dropped, then
        // attack entries with no matching movement state. Movement is pruned first so the attack
        // map follows it in the same pass.
        if (clientTick % 200L == 0L) {
            MOVEMENT.values().removeIf(state -> state.lastSeenTick != clientTick);
            ACTIVE.keySet().removeIf(id -> !MOVEMENT.containsKey(id));
        }
    }

    /**
     * The animation supplier always returns null, so this controller never picks an animation on
     * its own. Playback comes only from the explicit trigger and replace calls above.
     */
    private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
        private PhaseAwarePlayerAnimationController(AbstractClientPlayer player) {
            super(player, (ignored, data, setter) -> null);
        }

        // Restarts playback from the given animation tick.
        private void startAt(float ticks) {
            // Resetting tick and setting startAnimFrom together make playback resume at the
            // requested point. A negative request starts at 0.
            tick = 0;
            startAnimFrom = Math.max(0F, ticks);
        }
    }

    private static final class CrossbowHoldMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;
        private CrossbowHoldMirrorModifier(AbstractClientPlayer player) { this.player = player; }

        /**
         * Mirroring is re-decided for every bone and is on only when the holding hand maps to the
         * left arm. Main hand maps to the player's main arm and off hand to the opposite one, so a
         * left-handed player's main hand or a right-handed player's off hand mirrors. With no
         * movement state, the main hand is assumed.
         */
        @Override public void get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.getId());
            InteractionHand hand = state == null ? InteractionHand.MAIN_HAND : state.crossbowHoldHand;
            HumanoidArm side = hand == InteractionHand.MAIN_HAND
                    ? player.getMainArm()
                    : player.getMainArm().getOpposite();
            enabled = side == HumanoidArm.LEFT;
            super.get3DTransform(bone);
        }
    }

    private static final class CrossbowHoldPitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private CrossbowHoldPitchModifier(AbstractClientPlayer player) { this.player = player; }

        @Override public void get3DTransform(PlayerAnimBone bone) {
            // The base transform is applied first and the pitch is added on top of it.
            super.get3DTransform(bone);
            if (bone == null) {
                return;
            }
            MovementState state = MOVEMENT.get(player.getId());
            if (state == null || !state.crossbowHolding) {
                return;
            }
            // While holding a crossbow, both arms follow the clamped view pitch.
            if ("right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName())) {
                float pitch = Mth.clamp(player.getXRot(), -90F, 90F);
                // The pitch is scaled before converting to radians; for example, looking 45
                // degrees down gives a 40 degree arm rotation about the x axis.
                bone.rotation.add((float) Math.toRadians(pitch * 0.8888889F), 0F, 0F);
            }
        }
    }

    private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private HeldItemAnimationMaskModifier(AbstractClientPlayer player) { this.player = player; }

        /**
         * The bone is captured before the layer writes to it, so masking can put back exactly what
         * lower layers produced. Java's && binds tighter than ||, so a FULL mask restores every
         * bone, while HEAD_AND_HANDS restores only the head, both arms and the item.
         */
        @Override public void get3DTransform(PlayerAnimBone bone) {
            BoneValues incoming = BoneValues.capture(bone);
            super.get3DTransform(bone);
            if (bone == null) {
                return;
            }
            // Masked bones keep the pose they had before this layer was applied.
            AnimationMask mask = heldItemMask(player);
            if (mask == AnimationMask.FULL
                    || mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(bone.getName())) {
                incoming.restore(bone);
            }
        }

        private static boolean isHeadOrHandBone(String name) {
            return "head".equals(name) || "left_arm".equals(name) || "right_arm".equals(name) || "item".equals(name);
        }
    }

    private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private OtherPlayerAnimationMaskModifier(AbstractClientPlayer player) { this.player = player; }

        /**
         * Weight at or below 0 cancels this layer for the bone, and weight at or above 1 keeps its
         * output untouched. Anything between partially applies the layer's output by that weight.
         */
        @Override public void get3DTransform(PlayerAnimBone bone) {
            BoneValues incoming = BoneValues.capture(bone);
            super.get3DTransform(bone);
            if (bone != null) {
                float weight = playerAnimationLayerWeight(player);
                if (weight <= 0F) {
                    incoming.restore(bone);
                } else if (weight < 1F) {
                    incoming.blendTo(BoneValues.capture(bone), bone, weight);
                }
            }
        }
    }
}
