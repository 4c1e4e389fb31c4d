/*
 * Adjusts the per-bone transforms that player animation layers produce, using modifiers that run
 * on each bone when a transform is requested. The modifiers that need per-player action data look
 * it up by entity id in the shared MOVEMENT map. Most modifiers let the wrapped animation compute
 * first and then add to the result. The mask modifiers snapshot the bone before the layer runs, so
 * they can restore or blend back to it. The mirror modifier instead sets its enabled flag before
 * delegating.
 */
package com.raltetix.universal.neoforge.fabric;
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalteTixAnimations {

    /**
     * Compared by equals against the action animation recorded in MovementState to pick which
     * modifier behaviour applies.
     */
    private static Identifier BOW = id("bow");
    private static Identifier SHIELD = id("shield");
    private static Identifier THROW = id("throw");

    /**
     * Keyed by player.getId(). When a player has no entry, the aim and item-switch modifiers leave
     * bones untouched and the mirror modifier only mirrors on its combat layer.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Adds pitch-following rotation on top of the layer's pose, but only while the player's action
     * animation is BOW or THROW.
     */
    private static final class AimPitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private AimPitchModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            super.get3DTransform(bone);
            if (bone == null) {
                return;
            }
            MovementState movement = MOVEMENT.get(player.getId());
            if (movement == null || (!BOW.equals(movement.actionAnimation) && !THROW.equals(movement.actionAnimation))) {
                return;
            }
            // Clamped to ±89 degrees so the derived arm and body angles stay bounded.
            float pitch = Mth.clamp(player.getXRot(), -89.0F, 89.0F);
            if (BOW.equals(movement.actionAnimation)) {
                // For example, a pitch of -45 gives normalized 0.5, so the right arm gains 30
                // degrees of Z rotation and the left arm gains 22.5 degrees of X rotation.
                float normalized = -pitch / 90.0F;
                if ("right_arm".equals(bone.getName())) {
                    bone.rotation.add(0.0F, 0.0F, (float) Math.toRadians(60.0F * normalized));
                } else if ("left_arm".equals(bone.getName())) {
                    bone.rotation.add((float) Math.toRadians(45.0F * normalized), 0.0F, 0.0F);
                }
                return;
            }
            // For THROW, the body takes at most ±8 degrees of the pitch and the arms take the
            // rest. A pitch of 30 gives the body 8 degrees and each arm 22 degrees.
            float bodyPitch = Mth.clamp(pitch, -8.0F, 8.0F);
            float armPitch = pitch - bodyPitch;
            if ("body".equals(bone.getName())) {
                applyParentSpacePitch(bone, (float) Math.toRadians(bodyPitch));
            } else if ("right_arm".equals(bone.getName()) || "left_arm".equals(bone.getName())) {
                applyParentSpacePitch(bone, (float) Math.toRadians(armPitch));
            }
        }

        /**
         * Rebuilds the bone's Euler angles as a ZYX quaternion and premultiplies the X rotation,
         * so the pitch is applied in the parent's frame rather than after the bone's own yaw and
         * roll. It then converts the result back to Euler angles.
         */
        private static void applyParentSpacePitch(PlayerAnimBone bone, float pitch) {
            Quaternionf rotation = new Quaternionf()
                .rotateZYX(bone.rotation.z(), bone.rotation.y(), bone.rotation.x());
            rotation = new Quaternionf().rotateX(pitch).mul(rotation);
            Vector3f euler = rotation.getEulerAnglesZYX(new Vector3f());
            bone.rotation.set(euler.x, euler.y, euler.z);
        }
    }

    /**
     * Decides per bone, from the player's hand and current action, whether the inherited mirroring
     * is enabled.
     */
    private static final class InteractionMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;
        private final boolean combatLayer;

        private InteractionMirrorModifier(AbstractClientPlayer player, boolean combatLayer) {
            this.player = player;
            this.combatLayer = combatLayer;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            MovementState movement = MOVEMENT.get(player.getId());
            // The combat layer mirrors only for left-handed players.
            if (combatLayer) {
                enabled = player.getMainArm() == HumanoidArm.LEFT;
            } else if (movement != null && SHIELD.equals(movement.actionAnimation != null
                ? movement.actionAnimation
                : movement.fadingActionAnimation)) {
                // Maps the logical hand to a physical arm. A left-handed player using the off hand
                // gives RIGHT.
                HumanoidArm physicalHand = movement.actionHand == InteractionHand.MAIN_HAND
                    ? player.getMainArm()
                    : player.getMainArm().getOpposite();
                enabled = physicalHand == HumanoidArm.RIGHT;
            } else if (movement != null) {
                HumanoidArm physicalHand = movement.actionHand == InteractionHand.MAIN_HAND
                    ? player.getMainArm()
                    : player.getMainArm().getOpposite();
                enabled = physicalHand == HumanoidArm.LEFT;
            } else {
                enabled = false;
            }
            // Delegates only after enabled is set, so the mirror uses this call's decision.
            super.get3DTransform(bone);
        }
    }

    /**
     * Animates the arm and item bones during the first six ticks after an item switch.
     */
    private static final class ItemSwitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private ItemSwitchModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            super.get3DTransform(bone);
            if (bone == null) {
                return;
            }
            MovementState movement = MOVEMENT.get(player.getId());
            if (movement == null || movement.itemSwitchTicks >= 6) {
                return;
            }
            // For example, 3 ticks with a partial tick of 0.5 gives 2.5 / 6, about 0.42. At tick 0
            // the value would be negative, so the clamp holds it at 0.
            float progress = Mth.clamp(
                (movement.itemSwitchTicks - 1.0F + movement.renderPartialTick)
                    / 6.0F,
                0.0F, 1.0F);
            String armName = player.getMainArm() == HumanoidArm.LEFT ? "left_arm" : "right_arm";
            if (armName.equals(bone.getName())) {
                // Sine of pi times progress is 0 at both ends and peaks at 1 at progress 0.5, so
                // the arm lifts and settles back.
                float lift = (float) Math.sin(Math.PI * progress);
                bone.rotation.add(
                    (float) Math.toRadians(-7.0F * lift),
                    0.0F,
                    (float) Math.toRadians((player.getMainArm() == HumanoidArm.LEFT ? -2.5F : 2.5F) * lift));
            } else if ("item".equals(bone.getName())) {
                // A non-null draw animation selects a different scale and rotation curve from
                // ItemSwitchAnimation.
                boolean authoredDraw = movement.drawAnimation != null;
                float scale = ItemSwitchAnimation.scale(progress, authoredDraw);
                bone.scale.mul(scale, scale, scale);
                float rotation = ItemSwitchAnimation.rotation(progress, authoredDraw);
                // The item's X tilt is -0.35 times its Y turn, both given in degrees and converted
                // to radians.
                bone.rotation.add(
                    (float) Math.toRadians(-rotation * 0.35F),
                    (float) Math.toRadians(rotation),
                    0.0F);
            }
        }
    }

    /**
     * Switches off upper-body bones so the vanilla swing or use pose shows through, unless some
     * higher layer is active.
     */
    private static final class VanillaUpperBodyPassThroughModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private VanillaUpperBodyPassThroughModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            super.get3DTransform(bone);
            // Only AdvancedPlayerAnimBone can be disabled. A null bone also fails this test and
            // returns here.
            if (!(bone instanceof AdvancedPlayerAnimBone advanced)) {
                return;
            }
            if (vanillaOwnsUpperBody() && isUpperBodyBone(bone.getName())) {
                advanced.setEnabled(false);
            }
        }

        private boolean vanillaOwnsUpperBody() {
            // Vanilla owns the upper body while the player swings or uses an item and no layer
            // keyed above -10000 is active.
            return (player.swinging || player.isUsingItem()) && !hasActiveAnimationAboveMovement();
        }

        private boolean hasActiveAnimationAboveMovement() {
            // If fetching the layers throws IllegalArgumentException, no active layer is reported,
            // so vanilla may take over.
            try {
                for (Pair<Integer, IAnimation> layer : PlayerAnimationAccess.getPlayerAnimManager(player).getLayers()) {
                    // The integer half of each layer pair must be strictly above -10000 for that
                    // layer to count.
                    if (layer.left() > -10000 && layer.right().isActive()) {
                        return true;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
            return false;
        }

        private static boolean isUpperBodyBone(String name) {
            return "body".equals(name)
                || "head".equals(name)
                || "right_arm".equals(name)
                || "left_arm".equals(name)
                || "item".equals(name);
        }
    }

    /**
     * Undoes this layer's changes on bones that the held items' config masks out.
     */
    private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private HeldItemAnimationMaskModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // Captured before the layer runs, so restoring reverts the bone to its incoming state.
            BoneValues authored = BoneValues.capture(bone);
            super.get3DTransform(bone);
            if (bone == null) {
                return;
            }
            AnimationMask mask = heldItemMask(player);
            // FULL restores every bone and HEAD_AND_HANDS restores only the head, arm and item
            // bones. NONE keeps the layer's result.
            if (mask == AnimationMask.FULL
                || (mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(bone.getName()))) {
                authored.restore(bone);
            }
        }

        private static boolean isHeadOrHandBone(String name) {
            return "head".equals(name)
                || "left_arm".equals(name)
                || "right_arm".equals(name)
                || "item".equals(name);
        }
    }

    /**
     * Scales this layer's effect on a bone by a per-player weight.
     */
    private static final class OtherPlayerAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private OtherPlayerAnimationMaskModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            BoneValues baseline = BoneValues.capture(bone);
            super.get3DTransform(bone);
            if (bone == null) {
                return;
            }
            // A weight of 0 or below reverts the bone, and 1 or above keeps the layer's result.
            // Values in between blend, so a weight of 0.25 moving position X from 0 to 4 yields 1.
            float weight = playerAnimationLayerWeight(player);
            if (weight <= 0.0F) {
                baseline.restore(bone);
            } else if (weight < 1.0F) {
                baseline.blendTo(BoneValues.capture(bone), bone, weight);
            }
        }
    }

    private enum AnimationMask {
        NONE, HEAD_AND_HANDS, FULL
    }

    /**
     * Either hand can set the mask, and FULL takes precedence over HEAD_AND_HANDS.
     */
    private static AnimationMask heldItemMask(AbstractClientPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (RalteTixClientConfig.disablesFullBody(main) || RalteTixClientConfig.disablesFullBody(off)) {
            return AnimationMask.FULL;
        }
        if (RalteTixClientConfig.disablesHeadAndHands(main) || RalteTixClientConfig.disablesHeadAndHands(off)) {
            return AnimationMask.HEAD_AND_HANDS;
        }
        return AnimationMask.NONE;
    }

    /**
     * Snapshot of one bone's position, rotation, scale and bend, copied out as floats so later
     * changes to the bone do not alter it.
     */
    private record BoneValues(
        float posX, float posY, float posZ,
        float rotX, float rotY, float rotZ,
        float scaleX, float scaleY, float scaleZ,
        float bend
    ) {
        private static BoneValues capture(PlayerAnimBone bone) {
            return new BoneValues(
                bone.position.x(), bone.position.y(), bone.position.z(),
                bone.rotation.x(), bone.rotation.y(), bone.rotation.z(),
                bone.scale.x(), bone.scale.y(), bone.scale.z(),
                bone.bend);
        }

        private void restore(PlayerAnimBone bone) {
            bone.position.set(posX, posY, posZ);
            bone.rotation.set(rotX, rotY, rotZ);
            bone.scale.set(scaleX, scaleY, scaleZ);
            bone.bend = bend;
        }

        /**
         * Writes to the bone the interpolation from this snapshot toward replacement by weight.
         * Rotations take the shortest angular path and the other components interpolate linearly.
         */
        private void blendTo(BoneValues replacement, PlayerAnimBone bone, float weight) {
            BoneValues blended = new BoneValues(
                Mth.lerp(weight, posX, replacement.posX),
                Mth.lerp(weight, posY, replacement.posY),
                Mth.lerp(weight, posZ, replacement.posZ),
                lerpRadians(rotX, replacement.rotX, weight),
                lerpRadians(rotY, replacement.rotY, weight),
                lerpRadians(rotZ, replacement.rotZ, weight),
                Mth.lerp(weight, scaleX, replacement.scaleX),
                Mth.lerp(weight, scaleY, replacement.scaleY),
                Mth.lerp(weight, scaleZ, replacement.scaleZ),
                Mth.lerp(weight, bend, replacement.bend));
            blended.restore(bone);
        }

        private static float lerpRadians(float from, float to, float weight) {
            // atan2 of the sine and cosine wraps the difference into the range -pi to pi. Going
            // from 3.0 to -3.0, the raw difference of -6.0 becomes about 0.28, so the halfway
            // point is about 3.14 rather than 0.
            float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
            return from + delta * weight;
        }
    }
}
