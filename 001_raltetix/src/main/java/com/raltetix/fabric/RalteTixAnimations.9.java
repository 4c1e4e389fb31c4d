package com.raltetix.fabric;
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
    private static Identifier BOW = id("bow");
    private static Identifier SHIELD = id("shield");
    private static Identifier THROW = id("throw");
    /**
     * Keyed by entity id. A player with no entry gets no item-switch, aim or action mirroring.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    private static final class InteractionMirrorModifier extends MirrorModifier {
        private final AbstractClientPlayer player;
        private final boolean combatLayer;

        private InteractionMirrorModifier(AbstractClientPlayer player, boolean combatLayer) {
            this.player = player;
            this.combatLayer = combatLayer;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            MovementState state = MOVEMENT.get(player.getId());
            if (combatLayer) {
                // The combat layer mirrors whenever the main arm is the left one, whatever the
                // current action.
                enabled = player.getMainArm() == HumanoidArm.LEFT;
            } else if (state != null && SHIELD.equals(state.actionAnimation != null ? state.actionAnimation : state.fadingActionAnimation)) {
                HumanoidArm physicalArm = state.actionHand == InteractionHand.MAIN_HAND
                        ? player.getMainArm()
                        : player.getMainArm().getOpposite();
                enabled = physicalArm == HumanoidArm.RIGHT;
            } else if (state != null) {
                HumanoidArm physicalArm = state.actionHand == InteractionHand.MAIN_HAND
                        ? player.getMainArm()
                        : player.getMainArm().getOpposite();
                enabled = physicalArm == HumanoidArm.LEFT;
            } else {
                enabled = false;
            }
            // enabled is reset on every call because hand and action state can change between
            // frames.
            super.get3DTransform(bone);
        }
    }

    private static final class ItemSwitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private ItemSwitchModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // The wrapped animation writes the bone first, and these offsets are added on top of
            // its result.
            super.get3DTransform(bone);
            PlayerAnimBone transformed = bone;
            if (transformed == null) return;

            MovementState state = MOVEMENT.get(player.getId());
            if (state == null || state.itemSwitchTicks >= 6) return;

            // Tick 1 with partial 0 gives 0, and tick 4 with partial 0.5 gives about 0.58. The
            // clamp holds tick 0 at 0. The effect stops at tick 6, so progress only nears 1.
            float progress = Mth.clamp((state.itemSwitchTicks - 1.0F + state.renderPartialTick) / 6.0F, 0.0F, 1.0F);
            String handBone = player.getMainArm() == HumanoidArm.LEFT ? "left_arm" : "right_arm";
            if (handBone.equals(transformed.getName())) {
                // This is 0 at both ends and 1 at progress 0.5, so the arm returns to its animated
                // pose. The Z term flips sign for a left main arm.
                float flick = (float) Math.sin(Math.PI * progress);
                transformed.rotation.add(
                        (float) Math.toRadians(-7.0F * flick),
                        0.0F,
                        (float) Math.toRadians(2.5F * flick * (player.getMainArm() == HumanoidArm.LEFT ? -1.0F : 1.0F))
                );
            } else if ("item".equals(transformed.getName())) {
                boolean authoredDraw = state.drawAnimation != null;
                // Scale multiplies what the animation set, while the spin adds to it, tipping X by
                // 35% of the Y turn.
                float scale = ItemSwitchAnimation.scale(progress, authoredDraw);
                transformed.scale.mul(scale, scale, scale);
                float spin = ItemSwitchAnimation.rotation(progress, authoredDraw);
                transformed.rotation.add(
                        (float) Math.toRadians(-spin * 0.35F),
                        (float) Math.toRadians(spin),
                        0.0F
                );
            }
        }
    }

    private static final class AimPitchModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private AimPitchModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            super.get3DTransform(bone);
            PlayerAnimBone transformed = bone;
            if (transformed == null) {
                return;
            }

            MovementState state = MOVEMENT.get(player.getId());
            // Only the current action counts. A fading bow or throw gets no aim pitch.
            if (state == null || (!BOW.equals(state.actionAnimation) && !THROW.equals(state.actionAnimation))) {
                return;
            }

            float pitch = Mth.clamp(player.getXRot(), -89.0F, 89.0F);
            if (BOW.equals(state.actionAnimation)) {
                // Looking up gives a negative xRot, so this is positive. At -45 it is 0.5, which
                // adds 30° of Z to the right arm and 22.5° of X to the left arm. The ±89 clamp
                // keeps it under 1 in size.
                float normalizedPitch = -pitch / 90.0F;
                if ("right_arm".equals(transformed.getName())) {
                    transformed.rotation.add(0.0F, 0.0F, (float) Math.toRadians(60.0F * normalizedPitch));
                } else if ("left_arm".equals(transformed.getName())) {
                    transformed.rotation.add((float) Math.toRadians(45.0F * normalizedPitch), 0.0F, 0.0F);
                }
                return;
            }

            // The body takes a small share of the pitch, the arms take the rest.
            float bodyPitch = Mth.clamp(pitch, -8.0F, 8.0F);
            // For example, a pitch of 30 gives the body 8 and the arms 22. A pitch of 5 gives the
            // body 5 and the arms 0.
            float armPitch = pitch - bodyPitch;
            if ("body".equals(transformed.getName())) {
                applyParentSpacePitch(transformed, (float) Math.toRadians(bodyPitch));
            } else if ("right_arm".equals(transformed.getName()) || "left_arm".equals(transformed.getName())) {
                applyParentSpacePitch(transformed, (float) Math.toRadians(armPitch));
            }
        }

        private static void applyParentSpacePitch(PlayerAnimBone bone, float radians) {
            // The pitch is multiplied on the left, so it turns the bone about the parent's X axis
            // rather than about an axis already tilted by the authored rotation. The result goes
            // back to Euler angles in the same ZYX order it was read in.
            Quaternionf authored = new Quaternionf()
                    .rotateZYX(bone.rotation.z(), bone.rotation.y(), bone.rotation.x());
            Vector3f solved = new Quaternionf()
                    .rotateX(radians)
                    .mul(authored)
                    .getEulerAnglesZYX(new Vector3f());
            bone.rotation.set(solved.x, solved.y, solved.z);
        }
    }

    private static final class VanillaUpperBodyPassThroughModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private VanillaUpperBodyPassThroughModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            super.get3DTransform(bone);
            PlayerAnimBone transformed = bone;
            // Disabling the upper-body bones lets the vanilla swing or use pose show through.
            if (transformed instanceof AdvancedPlayerAnimBone advanced && vanillaOwnsUpperBody() && isUpperBodyBone(transformed.getName())) {
                advanced.setEnabled(false);
            }
        }

        private boolean vanillaOwnsUpperBody() {
            return (player.swinging || player.isUsingItem()) && !hasActiveAnimationAboveMovement();
        }

        private boolean hasActiveAnimationAboveMovement() {
            try {
                // Any active layer with a priority above -10000 counts.
                for (Pair<Integer, IAnimation> layer : PlayerAnimationAccess.getPlayerAnimManager(player).getLayers()) {
                    if (layer.left() > -10000 && layer.right().isActive()) {
                        return true;
                    }
                }
                return false;
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        private static boolean isUpperBodyBone(String name) {
            return "body".equals(name) || "head".equals(name)
                    || "right_arm".equals(name) || "left_arm".equals(name) || "item".equals(name);
        }
    }

    private static final class HeldItemAnimationMaskModifier extends AbstractModifier {
        private final AbstractClientPlayer player;

        private HeldItemAnimationMaskModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // This is captured before the wrapped animation runs, so restoring it undoes exactly
            // that animation's change to the bone.
            BoneValues incoming = BoneValues.capture(bone);
            super.get3DTransform(bone);
            PlayerAnimBone transformed = bone;
            if (transformed == null) {
                return;
            }

            AnimationMask mask = heldItemMask(player);
            if (mask == AnimationMask.FULL || (mask == AnimationMask.HEAD_AND_HANDS && isHeadOrHandBone(transformed.getName()))) {
                incoming.restore(transformed);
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
            PlayerAnimBone transformed = bone;
            if (transformed == null) {
                return;
            }

            // A weight of 0 or less discards the animation and 1 or more keeps it whole. At 0.25,
            // a position moved from 0 to 4 ends at 1.
            float weight = playerAnimationLayerWeight(player);
            if (weight <= 0.0F) {
                incoming.restore(transformed);
            } else if (weight < 1.0F) {
                incoming.blendTo(BoneValues.capture(transformed), transformed, weight);
            }
        }
    }

    private static AnimationMask heldItemMask(AbstractClientPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // FULL is checked first, so it wins when one hand asks for full body and the other for
        // head and hands.
        if (RalteTixClientConfig.disablesFullBody(main) || RalteTixClientConfig.disablesFullBody(off)) {
            return AnimationMask.FULL;
        }
        if (RalteTixClientConfig.disablesHeadAndHands(main) || RalteTixClientConfig.disablesHeadAndHands(off)) {
            return AnimationMask.HEAD_AND_HANDS;
        }
        return AnimationMask.NONE;
    }

    private enum AnimationMask {
        NONE,
        HEAD_AND_HANDS,
        FULL
    }

    private record BoneValues(
            float posX,
            float posY,
            float posZ,
            float rotX,
            float rotY,
            float rotZ,
            float scaleX,
            float scaleY,
            float scaleZ,
            float bend
    ) {
        private static BoneValues capture(PlayerAnimBone bone) {
            return new BoneValues(
                    bone.position.x(),
                    bone.position.y(),
                    bone.position.z(),
                    bone.rotation.x(),
                    bone.rotation.y(),
                    bone.rotation.z(),
                    bone.scale.x(),
                    bone.scale.y(),
                    bone.scale.z(),
                    bone.bend
            );
        }

        private void restore(PlayerAnimBone bone) {
            bone.position.set(posX, posY, posZ);
            bone.rotation.set(rotX, rotY, rotZ);
            bone.scale.set(scaleX, scaleY, scaleZ);
            bone.bend = bend;
        }

        private void blendTo(BoneValues target, PlayerAnimBone bone, float alpha) {
            new BoneValues(
                    Mth.lerp(alpha, posX, target.posX),
                    Mth.lerp(alpha, posY, target.posY),
                    Mth.lerp(alpha, posZ, target.posZ),
                    lerpRadians(rotX, target.rotX, alpha),
                    lerpRadians(rotY, target.rotY, alpha),
                    lerpRadians(rotZ, target.rotZ, alpha),
                    Mth.lerp(alpha, scaleX, target.scaleX),
                    Mth.lerp(alpha, scaleY, target.scaleY),
                    Mth.lerp(alpha, scaleZ, target.scaleZ),
                    Mth.lerp(alpha, bend, target.bend)
            ).restore(bone);
        }

        // Interpolates along the shortest arc between two angles.
        private static float lerpRadians(float from, float to, float alpha) {
            // Wrapping the difference through atan2 keeps it in [-π, π]. From 3.0 to -3.0 the raw
            // difference is -6.0 but the wrapped one is about 0.283, so the blend passes through π
            // instead of sweeping back through zero.
            float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
            return from + delta * alpha;
        }
    }

}
