package com.raltetix.fabric;

import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

// Drives the player's animation blending: movement and attack-chain modifiers and the bone-pose record they share.
public final class RalteTixAnimations {
    private static Identifier IDLE = id("idle");

    private static Identifier ELEYTRA = id("eleytra");

    /**
     * Head is absent, so the movement blend never cross-fades it. The combat list below does
     * include it.
     */
    private static final String[] MOVEMENT_POSE_BONES = {
            "body", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };
    private static final String[] COMBAT_POSE_BONES = {
            "body", "head", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };
    /**
     * Both maps are keyed by entity id. A missing entry makes the modifiers fall back to partial
     * tick 1, and it skips or ends the state-driven offsets.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    private static final class MovementPoseBlendModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private final Map<String, BonePose> sourcePose = new HashMap<>();

        private MovementPoseBlendModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        /**
         * Stores the pose on screen now as the start point of a new movement blend. get3DTransform
         * adds body offsets after blending. Here they are removed in reverse: landing compression
         * is added back to Y, air pitch and roll are subtracted, and root yaw is subtracted.
         * Re-adding them after the blend then does not count them twice.
         */
        private void captureDisplayedPose(boolean idleTarget) {
            Map<String, BonePose> capturedPose = new HashMap<>();
            MovementState state = MOVEMENT.get(player.getId());
            // With no movement state, a partial tick of 1 samples the pose at the current tick.
            float partialTick = state == null ? 1f : state.renderPartialTick;
            float directionalYaw = (float) java.lang.Math.toRadians(movementRootYaw(player, partialTick));
            for (String boneName : MOVEMENT_POSE_BONES) {
                AdvancedPlayerAnimBone input = new AdvancedPlayerAnimBone(boneName);
                input.setPositionEnabled(true);
                input.setRotEnabled(true);
                PlayerAnimBone displayed = transformed(this, input);
                if (displayed != null) {
                    BonePose pose = BonePose.from(displayed);
                    if ("body".equals(boneName)) {
                        float airPitch = state == null
                                ? 0f : Mth.lerp(partialTick, state.previousAirPitch, state.airPitch);
                        float airRoll = state == null
                                ? 0f : Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
                        pose = new BonePose(
                                pose.posX, pose.posY + landingCompressionPixels(player, partialTick), pose.posZ,
                                pose.rotX - (float) java.lang.Math.toRadians(airPitch),
                                pose.rotY,
                                pose.rotZ - (float) java.lang.Math.toRadians(airRoll));
                        float authoredY = pose.rotY - directionalYaw;
                        if (idleTarget && state != null) {
                            // Keeps the body yaw seen when entering idle, limited to ±55°.
                            // get3DTransform adds it back only while idle and outside the
                            // inventory preview. It is written only when an idle target is
                            // captured and a state exists.
                            state.idleRetainedBodyYaw = Mth.clamp(pose.rotY, (float) java.lang.Math.toRadians(-55), (float) java.lang.Math.toRadians(55));
                            authoredY -= state.idleRetainedBodyYaw;
                        }
                        pose = pose.withRotY(authoredY);
                    }
                    capturedPose.put(boneName, pose);
                }
            }
            // The capture is built in a separate map and then swapped in. A bone whose displayed
            // pose came back null gets no entry, so it is not cross-faded, and no old pose is left
            // behind for it.
            sourcePose.clear();
            sourcePose.putAll(capturedPose);
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // These are read before super runs. The crouch step at the end can then pull the arms
            // back to where they stood before this modifier.
            float originalPosX = bone.position.x(), originalPosY = bone.position.y(), originalPosZ = bone.position.z();
            super.get3DTransform(bone);
            PlayerAnimBone transformed = bone;
            if (transformed == null) return;
            MovementState state = MOVEMENT.get(player.getId());
            float partialTick = state == null ? 1f : state.renderPartialTick;
            float alpha = 1f;
            if (state != null && state.poseBlendTicks < state.poseBlendDurationTicks) {
                // The first blend tick starts at 0, and later ticks advance by whole ticks plus
                // the partial tick. With a 4-tick duration, tick 2 and partial 0.5 give 1.5 / 4 =
                // 0.375. alpha stays 1 with no state or once the blend is done, so no cross-fade
                // happens.
                float progress = state.poseBlendTicks == 0 ? 0f : state.poseBlendTicks - 1f + partialTick;
                progress /= state.poseBlendDurationTicks;
                alpha = sineEase(Mth.clamp(progress, 0f, 1f));
            }
            BonePose source = sourcePose.get(transformed.getName());
            // Bones with no captured source, such as head, keep the pose as it came in.
            if (source != null && alpha < 1f) {
                BonePose target = BonePose.from(transformed);
                source.lerpTo(target, alpha).applyTo(transformed);
            }
            boolean inventoryPreview = isInventoryPlayerPreview();
            if ("body".equals(transformed.getName())) {
                transformed.rotation.setComponent(1, transformed.rotation.y()
                        + (float) java.lang.Math.toRadians(movementRootYaw(player, partialTick)));
                if (!inventoryPreview && state != null && IDLE.equals(state.animation)) {
                    transformed.rotation.setComponent(1, transformed.rotation.y() + state.idleRetainedBodyYaw);
                    // wrapDegrees on the step makes the interpolation take the short way across
                    // ±180°. For example, 170 to -170 at partial 0.5 gives 170 + 20 * 0.5 = 180,
                    // not 0.
                    float bodyYaw = state.previousIdleBodyYaw + Mth.wrapDegrees(
                            state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                    float legYaw = state.previousIdleLegYaw + Mth.wrapDegrees(
                            state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                    // The upper-body twist against the legs is limited to ±35°.
                    float twist = Mth.clamp(Mth.wrapDegrees(bodyYaw - legYaw), -35f, 35f);
                    transformed.rotation.setComponent(1, transformed.rotation.y() + (float) java.lang.Math.toRadians(twist));
                }
                if (state != null) {
                    float airPitch = Mth.lerp(partialTick, state.previousAirPitch, state.airPitch);
                    float airRoll = Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
                    transformed.rotation.setComponent(0, transformed.rotation.x() + (float) java.lang.Math.toRadians(airPitch));
                    transformed.rotation.setComponent(2, transformed.rotation.z() + (float) java.lang.Math.toRadians(airRoll));
                    transformed.position.setComponent(1, transformed.position.y()
                            - landingCompressionPixels(player, partialTick));
                }
            }
            // One run weight scales every inertia term. Below 0.002 the whole block is skipped.
            if (state != null && (RalteTixClientConfig.runInertia() || RalteTixClientConfig.walkInertia())) {
                float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
                if (runWeight > 0.002f) {
                    float forward = Mth.lerp(partialTick, state.previousLimbInertiaForward, state.limbInertiaForward) * runWeight;
                    float side = Mth.lerp(partialTick, state.previousLimbInertiaSide, state.limbInertiaSide) * runWeight;
                    float vertical = Mth.lerp(partialTick, state.previousLimbInertiaVertical, state.limbInertiaVertical) * runWeight;
                    float rootForward = Mth.lerp(partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
                    float rootSide = Mth.lerp(partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
                    // Legs take most of their sway from the root inertia and only a little from
                    // the limb inertia. Bones not listed, such as item, are left unchanged.
                    switch (transformed.getName()) {
                        case "body" -> {
                            transformed.rotation.setComponent(0, transformed.rotation.x() + (float) java.lang.Math.toRadians(forward * 6.2f));
                            transformed.rotation.setComponent(2, transformed.rotation.z() - (float) java.lang.Math.toRadians(side * 5.5f));
                            transformed.position.setComponent(1, transformed.position.y() + vertical * 0.52f);
                        }
                        case "head" -> {
                            transformed.rotation.setComponent(0, transformed.rotation.x() - (float) java.lang.Math.toRadians(forward * 3.2f));
                            transformed.rotation.setComponent(2, transformed.rotation.z() + (float) java.lang.Math.toRadians(side * 2.8f));
                        }
                        case "left_arm" -> {
                            transformed.rotation.setComponent(0, transformed.rotation.x() - (float) java.lang.Math.toRadians(forward * 9.5f));
                            transformed.rotation.setComponent(2, transformed.rotation.z() + (float) java.lang.Math.toRadians(side * 7.8f));
                        }
                        case "right_arm" -> {
                            transformed.rotation.setComponent(0, transformed.rotation.x() - (float) java.lang.Math.toRadians(forward * 8.6f));
                            transformed.rotation.setComponent(2, transformed.rotation.z() + (float) java.lang.Math.toRadians(side * 7.0f));
                        }
                        case "left_leg" -> {
                            transformed.position.setComponent(0, transformed.position.x() + rootSide * 0.52f);
                            transformed.position.setComponent(2, transformed.position.z() - rootForward * 0.7f);
                            transformed.rotation.setComponent(0, transformed.rotation.x() + (float) java.lang.Math.toRadians(
                                    rootForward * 7.2f + forward * 1.2f));
                            transformed.rotation.setComponent(2, transformed.rotation.z() - (float) java.lang.Math.toRadians(
                                    rootSide * 5.8f + side * 0.8f));
                        }
                        case "right_leg" -> {
                            transformed.position.setComponent(0, transformed.position.x() + rootSide * 0.52f);
                            transformed.position.setComponent(2, transformed.position.z() - rootForward * 0.7f);
                            transformed.rotation.setComponent(0, transformed.rotation.x() + (float) java.lang.Math.toRadians(
                                    rootForward * 6.8f + forward * 1f));
                            transformed.rotation.setComponent(2, transformed.rotation.z() - (float) java.lang.Math.toRadians(
                                    rootSide * 5.4f + side * 0.7f));
                        }
                    }
                }
            }
            if (!inventoryPreview && state != null && IDLE.equals(state.animation)
                    && ("left_leg".equals(transformed.getName()) || "right_leg".equals(transformed.getName()))) {
                float bodyYaw = state.previousIdleBodyYaw + Mth.wrapDegrees(
                        state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                float legYaw = state.previousIdleLegYaw + Mth.wrapDegrees(
                        state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                // Leg lag is limited to ±28° and applied at 72%, so legs turn at most about 20.2°
                // relative to the body.
                float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28f, 28f);
                transformed.rotation.setComponent(1, transformed.rotation.y() + (float) java.lang.Math.toRadians(
                        lag * 0.72f));
                float step = Mth.lerp(partialTick, state.previousIdleStep, state.idleStep);
                double phase = IdleTurnAnimation.phase(state.previousIdleStepPhase, state.idleStepPhase, partialTick);
                float stepDirection = IdleTurnAnimation.direction(
                        state.previousIdleStepDirection, state.idleStepDirection, partialTick);
                float cycle = (float) java.lang.Math.sin(phase);
                // The sign of sin(phase) times the step direction decides which leg is lifting.
                // The legs swap each half cycle; the other leg stays planted.
                boolean leftMoving = cycle * stepDirection > 0f;
                boolean thisMoving = leftMoving == "left_leg".equals(transformed.getName());
                if (thisMoving) {
                    float lift = IdleTurnAnimation.movement(phase, step, stepDirection);
                    transformed.rotation.setComponent(0, transformed.rotation.x() - (float) java.lang.Math.toRadians(18f * lift));
                    transformed.rotation.setComponent(1, transformed.rotation.y() + (float) java.lang.Math.toRadians(stepDirection * 10f * lift));
                    transformed.position.setComponent(1, transformed.position.y() + 1.85f * lift);
                    transformed.position.setComponent(2, transformed.position.z() - 1.35f * lift);
                } else {
                    float plant = IdleTurnAnimation.movement(phase, step, stepDirection);
                    // The planted leg turns against the lag as the step proceeds.
                    float counter = (float) java.lang.Math.toRadians(-lag * 0.72f * plant);
                    float footX = "left_leg".equals(transformed.getName()) ? 2f : -2f;
                    transformed.rotation.setComponent(1, transformed.rotation.y() + counter);
                    // These offsets move the turn so the leg swings about a point footX pixels to
                    // its side. For a counter of 0.1 rad and footX 2, x shifts by about -0.01 and
                    // z by about -0.2.
                    transformed.position.setComponent(0, transformed.position.x() + footX * ((float) java.lang.Math.cos(counter) - 1f));
                    transformed.position.setComponent(2, transformed.position.z() - footX * (float) java.lang.Math.sin(counter));
                }
            }
            // A negative tick count turns the rebound off. Over 5 ticks the legs dip to -1.35 by
            // 22% progress, overshoot to +0.297 by 68%, and settle at 0. Past 5 ticks the clamp
            // holds them at 0.
            if (state != null && state.runJumpLegReboundTicks >= 0
                    && ("left_leg".equals(transformed.getName()) || "right_leg".equals(transformed.getName()))) {
                float progress = Mth.clamp((state.runJumpLegReboundTicks - 1f + partialTick) / 5f, 0f, 1f);
                float offset;
                if (progress < 0.22f) {
                    offset = -1.35f * sineEase(progress / 0.22f);
                } else if (progress < 0.68f) {
                    float returnProgress = sineEase((progress - 0.22f) / 0.46f);
                    offset = Mth.lerp(returnProgress, -1.35f, 0.297f);
                } else {
                    offset = Mth.lerp(sineEase((progress - 0.68f) / 0.32f), 0.297f, 0f);
                }
                transformed.position.setComponent(1, transformed.position.y() + offset);
            }
            if (state != null && IDLE.equals(state.animation)
                    && ("left_leg".equals(transformed.getName()) || "right_leg".equals(transformed.getName()))) {
                float bodyYaw = state.previousIdleBodyYaw + Mth.wrapDegrees(
                        state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                float legYaw = state.previousIdleLegYaw + Mth.wrapDegrees(
                        state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28f, 28f);
                transformed.rotation.setComponent(1, transformed.rotation.y() + (float) java.lang.Math.toRadians(
                        lag * 0.72f));
            }
            if (state != null && ELEYTRA.equals(state.animation)) {
                float inertia = Mth.lerp(partialTick, state.previousElytraInertia, state.elytraInertia);
                // Adding the partial tick keeps the wave smooth between ticks. Flutter amplitude
                // grows from 0.7 at zero inertia to 2.5 at inertia 1.
                float time = (player.tickCount + partialTick) * 0.72f;
                float flutter = (float) java.lang.Math.sin(time * 2.7f) * (0.7f + inertia * 1.8f);
                float turn = Mth.lerp(partialTick, state.previousElytraTurn, state.elytraTurn);
                switch (transformed.getName()) {
                    case "body" -> {
                        transformed.position.setComponent(1, transformed.position.y() + (float) java.lang.Math.sin(time) * 0.12f);
                        transformed.rotation.setComponent(2, transformed.rotation.z() + (float) java.lang.Math.toRadians(flutter * 0.45f));
                    }
                    case "left_arm" -> {
                        transformed.rotation.setComponent(0, transformed.rotation.x() - (float) java.lang.Math.toRadians(turn * 16f));
                        // The arms use flutter with opposite signs, so they roll as mirrors of
                        // each other. The legs below do the same in pitch.
                        transformed.rotation.setComponent(2, transformed.rotation.z() + (float) java.lang.Math.toRadians(-flutter - turn * 13f));
                        transformed.rotation.setComponent(1, transformed.rotation.y() - (float) java.lang.Math.toRadians(turn * 18f));
                    }
                    case "right_arm" -> {
                        transformed.rotation.setComponent(0, transformed.rotation.x() - (float) java.lang.Math.toRadians(turn * 16f));
                        transformed.rotation.setComponent(2, transformed.rotation.z() + (float) java.lang.Math.toRadians(flutter - turn * 13f));
                        transformed.rotation.setComponent(1, transformed.rotation.y() - (float) java.lang.Math.toRadians(turn * 18f));
                    }
                    case "left_leg" -> {
                        transformed.position.setComponent(2, transformed.position.z() + inertia * 0.08f);
                        transformed.rotation.setComponent(0, transformed.rotation.x() + (float) java.lang.Math.toRadians(
                                flutter * 0.55f + turn * 14f));
                        transformed.rotation.setComponent(1, transformed.rotation.y() - (float) java.lang.Math.toRadians(turn * 12f));
                        transformed.rotation.setComponent(2, transformed.rotation.z() - (float) java.lang.Math.toRadians(turn * 7f));
                    }
                    case "right_leg" -> {
                        transformed.position.setComponent(2, transformed.position.z() - inertia * 0.08f);
                        transformed.rotation.setComponent(0, transformed.rotation.x() - (float) java.lang.Math.toRadians(
                                flutter * 0.55f - turn * 14f));
                        transformed.rotation.setComponent(1, transformed.rotation.y() - (float) java.lang.Math.toRadians(turn * 12f));
                        transformed.rotation.setComponent(2, transformed.rotation.z() - (float) java.lang.Math.toRadians(turn * 7f));
                    }
                }
            }
            if (state != null && RalteTixClientConfig.crouchTransition()
                    && ("left_arm".equals(transformed.getName()) || "right_arm".equals(transformed.getName()))) {
                float crouch = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
                // Pull the arms back toward their position from before this modifier, by the crouch weight.
                if (crouch > 0.0001f) {
                    // Crouch weight 1 puts the arm positions fully back to their values before
                    // this modifier; rotations are not touched.
                    transformed.position.set(
                            Mth.lerp(crouch, transformed.position.x(), originalPosX),
                            Mth.lerp(crouch, transformed.position.y(), originalPosY),
                            Mth.lerp(crouch, transformed.position.z(), originalPosZ));
                }
            }
        }

        private static void addBonePosition(PlayerAnimBone bone, float x, float y, float z) {
            bone.position.setComponent(0, bone.position.x() + x);
            bone.position.setComponent(1, bone.position.y() + y);
            bone.position.setComponent(2, bone.position.z() + z);
        }
    }

    /**
     * Cross-fades from the pose shown when an attack chains into the next one.
     * captureDisplayedPose must run before beginTransfer, because an empty capture never starts a
     * transfer.
     */
    private static final class AttackChainBlendModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private final Map<String, BonePose> sourcePose = new HashMap<>();
        private boolean transferring;

        private AttackChainBlendModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        private void captureDisplayedPose() {
            Map<String, BonePose> captured = new HashMap<>();
            for (String boneName : COMBAT_POSE_BONES) {
                AdvancedPlayerAnimBone bone = new AdvancedPlayerAnimBone(boneName);
                bone.setPositionEnabled(true);
                bone.setRotEnabled(true);
                PlayerAnimBone displayed = transformed(this, bone);
                if (displayed != null) {
                    captured.put(boneName, BonePose.from(displayed));
                }
            }
            sourcePose.clear();
            sourcePose.putAll(captured);
        }

        private void beginTransfer() {
            transferring = !sourcePose.isEmpty();
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // The pose before super is the reference that both the source and the target offsets
            // are measured from.
            BonePose base = BonePose.from(bone);
            super.get3DTransform(bone);
            PlayerAnimBone transformed = bone;
            // With no transfer running, super's result passes through untouched.
            if (transformed == null || !transferring) return;

            ActiveAttack active = ACTIVE.get(player.getId());
            // The transfer stops, and its pose is dropped, once there is no active attack or the
            // active one is not chained.
            if (active == null || !active.chained) {
                transferring = false;
                sourcePose.clear();
                return;
            }

            MovementState movement = MOVEMENT.get(player.getId());
            float partialTick = movement == null ? 1f : movement.renderPartialTick;
            // Clamped so the first partial tick cannot give negative time. With ageTicks 0 and
            // partial 0.5, elapsed is 0, not -0.5.
            float elapsed = Math.max(0f, active.ageTicks - 1f + partialTick);
            float outgoing = chainedAttackOutgoingWeight(elapsed);
            float incoming = chainedAttackIncomingWeight(elapsed);
            BonePose source = sourcePose.get(transformed.getName());
            if (source != null) {
                BonePose target = BonePose.from(transformed);
                BonePose.combineRelative(base, source, outgoing, target, incoming).applyTo(transformed);
            }
            // After the fade-in time the transfer ends on its own, and later frames use super's
            // pose as is.
            if (elapsed >= active.fadeInTicks) {
                transferring = false;
                sourcePose.clear();
            }
        }
    }

    /**
     * One bone's position and rotation, with rotation in radians. applyTo overwrites both vectors
     * in full.
     */
    private record BonePose(float posX, float posY, float posZ,
                            float rotX, float rotY, float rotZ) {
        private static BonePose from(PlayerAnimBone bone) {
            return new BonePose(bone.position.x(), bone.position.y(), bone.position.z(),
                    bone.rotation.x(), bone.rotation.y(), bone.rotation.z());
        }

        private BonePose withRotY(float value) {
            return new BonePose(posX, posY, posZ, rotX, value, rotZ);
        }

        private BonePose lerpTo(BonePose target, float alpha) {
            return new BonePose(
                    Mth.lerp(alpha, posX, target.posX), Mth.lerp(alpha, posY, target.posY),
                    Mth.lerp(alpha, posZ, target.posZ),
                    lerpRadians(rotX, target.rotX, alpha), lerpRadians(rotY, target.rotY, alpha),
                    lerpRadians(rotZ, target.rotZ, alpha));
        }

        /**
         * Each input adds its own offset from base, scaled by its weight. Weights 1 and 0 give
         * source, weights 0 and 1 give target, and 0.5 each gives base plus half of each offset.
         */
        private static BonePose combineRelative(
                BonePose base, BonePose source, float sourceWeight,
                BonePose target, float targetWeight) {
            return new BonePose(
                    base.posX + (source.posX - base.posX) * sourceWeight
                            + (target.posX - base.posX) * targetWeight,
                    base.posY + (source.posY - base.posY) * sourceWeight
                            + (target.posY - base.posY) * targetWeight,
                    base.posZ + (source.posZ - base.posZ) * sourceWeight
                            + (target.posZ - base.posZ) * targetWeight,
                    combineRadians(base.rotX, source.rotX, sourceWeight, target.rotX, targetWeight),
                    combineRadians(base.rotY, source.rotY, sourceWeight, target.rotY, targetWeight),
                    combineRadians(base.rotZ, source.rotZ, sourceWeight, target.rotZ, targetWeight));
        }

        private static float combineRadians(
                float base, float source, float sourceWeight,
                float target, float targetWeight) {
            // atan2 of sin and cos wraps the difference into [-π, π], so each offset takes the
            // short way around. The sum is not wrapped again.
            float sourceDelta = (float) java.lang.Math.atan2(
                    java.lang.Math.sin(source - base), java.lang.Math.cos(source - base));
            float targetDelta = (float) java.lang.Math.atan2(
                    java.lang.Math.sin(target - base), java.lang.Math.cos(target - base));
            return base + sourceDelta * sourceWeight + targetDelta * targetWeight;
        }

        private void applyTo(PlayerAnimBone bone) {
            bone.position.set(posX, posY, posZ);
            bone.rotation.set(rotX, rotY, rotZ);
        }

        private static float lerpRadians(float from, float to, float alpha) {
            // The same wrap is used here. Going from 3.0 to -3.0 the raw step is -6.0, which wraps
            // to about +0.283, so the blend crosses π instead of sweeping back through 0.
            float delta = (float) java.lang.Math.atan2(java.lang.Math.sin(to - from), java.lang.Math.cos(to - from));
            return from + delta * alpha;
        }
    }
}
