/*
 * Shapes how player animations are posed on the client: a controller whose active state depends on
 * held items, plus a chain of bone modifiers. Each modifier first calls its parent's
 * get3DTransform and then alters the returned bone. The mirror, item-switch and aim modifiers read
 * per-player MovementState from the shared MOVEMENT map, keyed by entity id. The two mask
 * modifiers snapshot the bone before delegating so they can write the earlier pose back, or blend
 * towards it. BoneValues holds those snapshots, and heldItemMask is shared by the controller and
 * the held-item mask modifier.
 */
package com.raltetix.universal.neoforge.fabric;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import it.unimi.dsi.fastutil.Pair;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalteTixAnimations {
    /**
     * Compared with equals against the MovementState animation fields, so a null field counts as
     * no match.
     */
    private static ResourceLocation BOW = id("bow");
    private static ResourceLocation SHIELD = id("shield");
    private static ResourceLocation THROW = id("throw");
    /**
     * Keyed by player.getId(). When a player has no entry, the modifiers that read this map fall
     * back to no change, or to no mirroring.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    private static final class PhaseAwarePlayerAnimationController extends PlayerAnimationController {
        private final AbstractClientPlayer compatibilityPlayer;

        private PhaseAwarePlayerAnimationController(final AbstractClientPlayer player) {
            super(player, (ignored, state, setter) -> null);
            this.compatibilityPlayer = player;
        }

        @Override
        public boolean isActive() {
            if (this.compatibilityPlayer == null) {
                return super.isActive();
            }
            // The held-item mask is checked first, so BetterCombatCompat is not queried while held
            // items force FULL. Any of the three conditions failing makes the controller inactive.
            return heldItemMask(this.compatibilityPlayer) != AnimationMask.FULL
                    && !BetterCombatCompat.isAnimationActive(this.compatibilityPlayer) && super.isActive();
        }

        /**
         * Restarts the tick counter and sets the starting offset, with negatives raised to zero;
         * for example, -3 starts at 0.
         */
        private void startAt(final float animationTick) {
            this.tick = 0;
            this.startAnimFrom = Math.max(0F, animationTick);
        }
    }

    private static final class InteractionMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;
        private final boolean combatLayer;

        private InteractionMirrorModifier(
                final AbstractClientPlayer player,
                final boolean combatLayer) {
            this.player = player;
            this.combatLayer = combatLayer;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            final MovementState state = MOVEMENT.get(this.player.getId());
            // The enabled flag is recomputed on every bone call, so a change of hand or action
            // takes effect on the next frame.
            if (this.combatLayer) {
                // The combat layer mirrors for left-handed players.
                this.enabled = this.player.getMainArm() == HumanoidArm.LEFT;
            } else if (state != null && SHIELD.equals(state.actionAnimation != null
                    ? state.actionAnimation : state.fadingActionAnimation)) {
                // Shield: mirror by the physical arm holding the item, which
                // is the opposite arm for the offhand.
                final HumanoidArm physicalArm = state.actionHand == InteractionHand.MAIN_HAND
                        ? this.player.getMainArm()
                        : this.player.getMainArm().getOpposite();
                // Example: a left-handed player with the shield in the offhand has physical arm
                // RIGHT, so mirroring is on.
                this.enabled = physicalArm == HumanoidArm.RIGHT;
            } else if (state != null) {
                final HumanoidArm physicalArm = state.actionHand == InteractionHand.MAIN_HAND
                        ? this.player.getMainArm()
                        : this.player.getMainArm().getOpposite();
                // Other actions mirror on LEFT, the opposite sense from the shield branch.
                // Example: a right-handed player using the offhand gives LEFT, so mirroring is on.
                this.enabled = physicalArm == HumanoidArm.LEFT;
            } else {
                // No movement state: no mirroring.
                this.enabled = false;
            }
            return super.get3DTransform(bone);
        }
    }

    private static final class ItemSwitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private ItemSwitchModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            final PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            final MovementState state = MOVEMENT.get(this.player.getId());
            // Only the first six switch ticks (0 to 5) are altered; from tick 6 the pose passes
            // through unchanged.
            if (state == null || state.itemSwitchTicks >= 6) {
                return transformed;
            }
            // Progress runs from 0 to 1 and reaches 1 at the end of tick 5. Example: ticks 4 with
            // partial tick 0.5 gives 3.5 / 5, 0.7. At ticks 0 the value is negative and clamps to 0.
            final float progress = Mth.clamp(
                    (state.itemSwitchTicks - 1F + state.renderPartialTick) / 5.0F,
                    0F,
                    1F);
            // Only the main arm's bone gets the flick. For a left-handed player the Z tilt changes
            // sign.
            final String handBone = this.player.getMainArm() == HumanoidArm.LEFT ? "left_arm" : "right_arm";
            if (handBone.equals(transformed.getName())) {
                // sin(pi * progress) is 0 at both ends and 1 at progress 0.5, giving -7 degrees on
                // X and plus or minus 2.5 degrees on Z at the peak.
                final float flick = (float) Math.sin(Math.PI * progress);
                transformed.addRot(
                        (float) Math.toRadians(-7F * flick),
                        0F,
                        (float) Math.toRadians((this.player.getMainArm() == HumanoidArm.LEFT
                                ? -2.5F : 2.5F) * flick));
            } else if ("item".equals(transformed.getName())) {
                // Whether a draw animation exists selects the curve that ItemSwitchAnimation uses
                // for both scale and spin.
                final boolean authoredDraw = state.drawAnimation != null;
                final float scale = ItemSwitchAnimation.scale(progress, authoredDraw);
                transformed.mulScale(scale, scale, scale);
                final float spin = ItemSwitchAnimation.rotation(progress, authoredDraw);
                // The X tilt is 35% of the spin, with the opposite sign; for example, a 20-degree
                // spin tilts X by -7 degrees.
                transformed.addRot(
                        (float) Math.toRadians(-spin * 0.35F),
                        (float) Math.toRadians(spin),
                        0F);
            }
            return transformed;
        }
    }

    private static final class AimPitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private AimPitchModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            final PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            final MovementState state = MOVEMENT.get(this.player.getId());
            // Reads as state == null || (not bow && not throw). Only the current action animation
            // is checked, so a fading bow or throw gets no pitch.
            if (state == null || !BOW.equals(state.actionAnimation)
                    && !THROW.equals(state.actionAnimation)) {
                return transformed;
            }
            // Clamped to plus or minus 89 degrees, so later derived angles stay bounded.
            final float pitch = Mth.clamp(this.player.getXRot(), -89F, 89F);
            if (BOW.equals(state.actionAnimation)) {
                // Looking up (negative xRot) gives a positive value. Example: pitch -45 gives 0.5,
                // so the right arm rolls 30 degrees on Z and the left arm turns 22.5 degrees on X.
                final float normalizedPitch = -pitch / 90F;
                // Bow: turn the arms with the look pitch.
                if ("right_arm".equals(transformed.getName())) {
                    transformed.addRot(0F, 0F, (float) Math.toRadians(60F * normalizedPitch));
                } else if ("left_arm".equals(transformed.getName())) {
                    transformed.addRot((float) Math.toRadians(45F * normalizedPitch), 0F, 0F);
                }
            } else {
                // Throw: the body takes up to 8 degrees of the pitch, the arms
                // take the rest.
                final float bodyPitch = Mth.clamp(pitch, -8F, 8F);
                // Example: pitch 30 gives body 8 and arms 22. Pitch -5 gives body -5 and arms 0.
                final float armPitch = pitch - bodyPitch;
                if ("body".equals(transformed.getName())) {
                    applyParentSpacePitch(transformed, (float) Math.toRadians(bodyPitch));
                } else if ("right_arm".equals(transformed.getName())
                        || "left_arm".equals(transformed.getName())) {
                    applyParentSpacePitch(transformed, (float) Math.toRadians(armPitch));
                }
            }
            return transformed;
        }

        private static void applyParentSpacePitch(final PlayerAnimBone bone, final float radians) {
            // Builds the authored rotation from its ZYX Euler angles. The extra pitch is
            // multiplied on the left, so it turns about the parent's X axis. The result is then
            // split back into Euler angles. Adding the radians straight onto rotX would only match
            // this when the Y and Z rotations are zero.
            final Quaternionf authored = new Quaternionf().rotateZYX(
                    bone.getRotZ(),
                    bone.getRotY(),
                    bone.getRotX());
            final Vector3f solved = new Quaternionf()
                    .rotateX(radians)
                    .mul(authored)
                    .getEulerAnglesZYX(new Vector3f());
            bone.updateRotation(solved.x, solved.y, solved.z);
        }
    }

    private static final class VanillaUpperBodyPassThroughModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private VanillaUpperBodyPassThroughModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            final PlayerAnimBone transformed = super.get3DTransform(bone);
            // Only AdvancedPlayerAnimBone can be disabled. Other bones, and bones outside the
            // upper body, pass through unchanged.
            if (transformed instanceof final AdvancedPlayerAnimBone advanced
                    && this.vanillaOwnsUpperBody()
                    && isUpperBodyBone(transformed.getName())) {
                // Disabling lets Minecraft pose this bone itself.
                advanced.setEnabled(false);
            }
            return transformed;
        }

        private boolean vanillaOwnsUpperBody() {
            // Minecraft gets the upper body only while the player is swinging or using an item,
            // and no layer above movement is active.
            if ((!this.player.swinging && !this.player.isUsingItem())
                    || this.hasActiveAnimationAboveMovement()) {
                return false;
            }
            return true;
        }

        private boolean hasActiveAnimationAboveMovement() {
            try {
                for (final Pair<Integer, IAnimation> layer
                        : PlayerAnimationAccess.getPlayerAnimManager(this.player).getLayers()) {
                    // Skips PalHeadAnimation layers and layers with priority -10000 or lower, so
                    // those never block the hand-over to Minecraft.
                    if (layer.right() instanceof PalHeadAnimation
                            || layer.left() <= -10_000) {
                        continue;
                    }
                    if (layer.right().isActive()) {
                        return true;
                    }
                }
            } catch (final IllegalArgumentException ignored) {
                // Treated as no active layers.
            }
            return false;
        }

        private static boolean isUpperBodyBone(final String name) {
            return "body".equals(name)
                    || "head".equals(name)
                    || "right_arm".equals(name)
                    || "left_arm".equals(name)
                    || "item".equals(name);
        }
    }

    private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private HeldItemAnimationMaskModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            // Restore the incoming pose for bones masked by the held items.
            final BoneValues incoming = BoneValues.capture(bone);
            final PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            final AnimationMask mask = heldItemMask(this.player);
            // Reads as FULL || (HEAD_AND_HANDS && head or hand bone). Under FULL every bone is
            // restored, so the whole layer has no visible effect.
            if (mask == AnimationMask.FULL || mask == AnimationMask.HEAD_AND_HANDS
                    && isHeadOrHandBone(transformed.getName())) {
                incoming.restore(transformed);
            }
            return transformed;
        }

        private static boolean isHeadOrHandBone(final String name) {
            return "head".equals(name)
                    || "left_arm".equals(name)
                    || "right_arm".equals(name)
                    || "item".equals(name);
        }
    }

    private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private OtherPlayerAnimationMaskModifier(final AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public PlayerAnimBone get3DTransform(final PlayerAnimBone bone) {
            final BoneValues incoming = BoneValues.capture(bone);
            final PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed != null) {
                // A weight of 0 or below restores the incoming pose, a weight of 1 or above keeps
                // the animated pose, and anything between blends. Example: weight 0.25 with posX
                // going from 0 to 4 gives 1.
                final float weight = playerAnimationLayerWeight(this.player);
                if (weight <= 0F) {
                    incoming.restore(transformed);
                } else if (weight < 1F) {
                    // Linearly blend authoritative values while keeping
                    // axial rotations on their shortest continuous arc.
                    incoming.blendTo(BoneValues.capture(transformed), transformed, weight);
                }
            }
            return transformed;
        }
    }

    /**
     * Either hand can trigger a mask. FULL is checked first, so it wins over HEAD_AND_HANDS when
     * the two hands call for different masks.
     */
    private static AnimationMask heldItemMask(final AbstractClientPlayer player) {
        final ItemStack main = player.getMainHandItem();
        final ItemStack off = player.getOffhandItem();
        if (RalteTixClientConfig.disablesFullBody(main)
                || RalteTixClientConfig.disablesFullBody(off)) {
            return AnimationMask.FULL;
        }
        if (RalteTixClientConfig.disablesHeadAndHands(main)
                || RalteTixClientConfig.disablesHeadAndHands(off)) {
            return AnimationMask.HEAD_AND_HANDS;
        }
        return AnimationMask.NONE;
    }

    /**
     * Ordered from no masking to masking the whole body.
     */
    private enum AnimationMask {
        NONE,
        HEAD_AND_HANDS,
        FULL
    }

    /**
     * Snapshot of every value that restore writes back: position, rotation, scale and bend.
     */
    private record BoneValues(
            float posX, float posY, float posZ,
            float rotX, float rotY, float rotZ,
            float scaleX, float scaleY, float scaleZ,
            float bend) {
        private static BoneValues capture(final PlayerAnimBone bone) {
            return new BoneValues(
                    bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                    bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(),
                    bone.getBend());
        }

        private void restore(final PlayerAnimBone bone) {
            bone.updatePosition(this.posX, this.posY, this.posZ);
            bone.updateRotation(this.rotX, this.rotY, this.rotZ);
            bone.updateScale(this.scaleX, this.scaleY, this.scaleZ);
            bone.setBend(this.bend);
        }

        private void blendTo(
                final BoneValues target,
                final PlayerAnimBone bone,
                final float alpha) {
            // Builds the blended snapshot and writes it onto the bone in one restore call.
            new BoneValues(
                    Mth.lerp(alpha, this.posX, target.posX),
                    Mth.lerp(alpha, this.posY, target.posY),
                    Mth.lerp(alpha, this.posZ, target.posZ),
                    lerpRadians(this.rotX, target.rotX, alpha),
                    lerpRadians(this.rotY, target.rotY, alpha),
                    lerpRadians(this.rotZ, target.rotZ, alpha),
                    Mth.lerp(alpha, this.scaleX, target.scaleX),
                    Mth.lerp(alpha, this.scaleY, target.scaleY),
                    Mth.lerp(alpha, this.scaleZ, target.scaleZ),
                    Mth.lerp(alpha, this.bend, target.bend)).restore(bone);
        }

        private static float lerpRadians(final float from, final float to, final float alpha) {
            // atan2(sin, cos) wraps the difference into the range minus pi to pi. Example: going
            // from 170 to -170 degrees, the raw change is -340 but it wraps to +20, so alpha 0.5
            // gives 180 rather than 0.
            final float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
            return from + delta * alpha;
        }
    }
}
