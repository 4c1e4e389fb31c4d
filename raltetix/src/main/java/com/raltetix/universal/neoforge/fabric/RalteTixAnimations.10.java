/*
 * Drives two per-player bone modifiers for client player animations: one cross-fades from a pose
 * captured from the previous attack into a chained attack, the other blends from a captured
 * movement pose into the new movement animation and then stacks procedural layers on top. Both
 * modifiers read shared per-player state from the static ACTIVE and MOVEMENT maps, keyed by entity
 * id. Each frame, get3DTransform runs per bone and interpolates with the stored renderPartialTick.
 * captureDisplayedPose snapshots what the modifier currently outputs, and that snapshot becomes
 * the source later frames blend away from. For the attack modifier, beginTransfer must follow a
 * capture for any blending to start.
 */
package com.raltetix.universal.neoforge.fabric;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class RalteTixAnimations {

    /**
     * These identifiers, built by id, are compared with MovementState.animation to switch on the
     * idle-only and flight-only layers in MovementPoseBlendModifier.
     */
    private static Identifier IDLE = id("idle");
    private static Identifier ELEYTRA = id("eleytra");
    /**
     * Bones sampled by the movement capture. Head is absent, so head bones find no captured source
     * and skip the movement cross-fade, though later layers can still touch them.
     */
    private static final String[] MOVEMENT_POSE_BONES = {"body", "right_arm", "left_arm", "right_leg", "left_leg", "item"};
    /**
     * Bones sampled by the attack capture, which does include head.
     */
    private static final String[] COMBAT_POSE_BONES = {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg", "item"};
    /**
     * Both maps are keyed by player entity id and read on every get3DTransform. A missing attack
     * entry ends any transfer. A missing movement entry makes partialTick default to 1 and skips
     * every state-driven layer.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * A transfer stays active only while the player's ActiveAttack exists and is chained, and ends
     * once elapsed reaches fadeInTicks. Ending it always clears sourcePose.
     */
    private static final class AttackChainBlendModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private final Map<String, BonePose> sourcePose = new HashMap<>();
        private boolean transferring;

        private AttackChainBlendModifier(AbstractClientPlayer player) { this.player = player; }

        /**
         * Each bone is rebuilt with position and rotation enabled and passed through
         * transformed(this, ...) to read the pose this modifier currently shows. The old map is
         * replaced outright, so a bone that returns null loses any earlier stale pose.
         */
        private void captureDisplayedPose() {
            Map<String, BonePose> captured = new HashMap<>();
            for (String boneName : COMBAT_POSE_BONES) {
                AdvancedPlayerAnimBone bone = new AdvancedPlayerAnimBone(boneName);
                bone.setPositionEnabled(true);
                bone.setRotEnabled(true);
                PlayerAnimBone displayed = RalteTixAnimations.transformed(this, bone);
                if (displayed != null) { captured.put(boneName, BonePose.from(displayed)); }
            }
            sourcePose.clear();
            sourcePose.putAll(captured);
        }

        /**
         * An empty capture leaves transferring false, so get3DTransform then only passes through
         * to the parent transform.
         */
        private void beginTransfer() { transferring = !sourcePose.isEmpty(); }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // The incoming value is snapshotted before super runs so combineRelative can treat
            // both the captured and the new pose as offsets from it.
            BonePose base = BonePose.from(bone);
            super.get3DTransform(bone);
            if (bone == null || !transferring) { return; }
            ActiveAttack active = ACTIVE.get(player.getId());
            // If the attack has ended or is not chained, the transfer is dropped so a stale
            // captured pose is not applied to a later animation.
            if (active == null || !active.chained) {
                transferring = false;
                sourcePose.clear();
                return;
            }
            MovementState movement = MOVEMENT.get(player.getId());
            float partialTick = movement == null ? 1.0F : movement.renderPartialTick;
            // Example: ageTicks 3 and partialTick 0.25 give 3 - 1 + 0.25 = 2.25. At ageTicks 0
            // with partialTick 0.5 the value -0.5 clamps to 0. Without movement state, partialTick
            // is 1 and elapsed equals ageTicks.
            float elapsed = Math.max(0.0F, active.ageTicks - 1.0F + partialTick);
            // The two weights come from separate curves and need not sum to 1, because
            // combineRelative adds each weighted offset to the base rather than lerping.
            float outgoing = chainedAttackOutgoingWeight(elapsed);
            float incoming = chainedAttackIncomingWeight(elapsed);
            BonePose source = sourcePose.get(bone.getName());
            // Bones without a captured pose keep the chained attack's transform unchanged.
            if (source != null) {
                // Blend the previous attack's captured pose out while the chained attack blends in.
                BonePose target = BonePose.from(bone);
                // Example on one axis: base 0, source 4, target 2, outgoing 0.25, incoming 0.75
                // gives 0 + 4*0.25 + 2*0.75 = 2.5.
                BonePose.combineRelative(base, source, outgoing, target, incoming).applyTo(bone);
            }
            // The check runs after applying, so the frame that reaches fadeInTicks still blends.
            // Frames after it pass straight through.
            if (elapsed >= active.fadeInTicks) {
                transferring = false;
                sourcePose.clear();
            }
        }
    }

    /**
     * Immutable snapshot of a bone's position and its rotation in radians. Every operation returns
     * a new instance, and only applyTo writes back to a bone.
     */
    private record BonePose(float posX, float posY, float posZ, float rotX, float rotY, float rotZ) {
        private static BonePose from(PlayerAnimBone bone) {
            return new BonePose(bone.position.x(), bone.position.y(), bone.position.z(),
                    bone.rotation.x(), bone.rotation.y(), bone.rotation.z());
        }

        private BonePose withRotY(float value) { return new BonePose(posX, posY, posZ, rotX, value, rotZ); }

        /**
         * Positions lerp linearly, while rotations take the shorter arc through lerpRadians, so
         * alpha 0 returns this pose and alpha 1 returns target.
         */
        private BonePose lerpTo(BonePose target, float alpha) {
            return new BonePose(Mth.lerp(alpha, posX, target.posX), Mth.lerp(alpha, posY, target.posY),
                    Mth.lerp(alpha, posZ, target.posZ), lerpRadians(rotX, target.rotX, alpha),
                    lerpRadians(rotY, target.rotY, alpha), lerpRadians(rotZ, target.rotZ, alpha));
        }

        /**
         * Each axis computes base + (source - base) * sourceWeight + (target - base) *
         * targetWeight. Weights 1 and 0 reproduce source, and weights 0 and 1 reproduce target.
         */
        private static BonePose combineRelative(
                BonePose base, BonePose source, float sourceWeight, BonePose target, float targetWeight) {
            return new BonePose(
                    base.posX + (source.posX - base.posX) * sourceWeight + (target.posX - base.posX) * targetWeight,
                    base.posY + (source.posY - base.posY) * sourceWeight + (target.posY - base.posY) * targetWeight,
                    base.posZ + (source.posZ - base.posZ) * sourceWeight + (target.posZ - base.posZ) * targetWeight,
                    combineRadians(base.rotX, source.rotX, sourceWeight, target.rotX, targetWeight),
                    combineRadians(base.rotY, source.rotY, sourceWeight, target.rotY, targetWeight),
                    combineRadians(base.rotZ, source.rotZ, sourceWeight, target.rotZ, targetWeight));
        }

        private static float combineRadians(
                float base, float source, float sourceWeight, float target, float targetWeight) {
            // atan2(sin, cos) wraps each difference into [-π, π]. Example: base 0 and source 6.0
            // give a delta of about -0.283 rather than 6.0, so the bone turns the short way.
            float sourceDelta = (float) Math.atan2(Math.sin(source - base), Math.cos(source - base));
            float targetDelta = (float) Math.atan2(Math.sin(target - base), Math.cos(target - base));
            return base + sourceDelta * sourceWeight + targetDelta * targetWeight;
        }

        /**
         * Overwrites rather than adds, which discards whatever the bone held before.
         */
        private void applyTo(PlayerAnimBone bone) {
            bone.position.set(posX, posY, posZ);
            bone.rotation.set(rotX, rotY, rotZ);
        }

        /**
         * Uses the same wrapping as combineRadians. Example: from 3.0 to -3.0 has a raw difference
         * of -6.0, wrapped to about 0.283, so alpha 0.5 gives about 3.14, passing through π
         * instead of 0.
         */
        private static float lerpRadians(float from, float to, float alpha) {
            float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
            return from + delta * alpha;
        }
    }

    /**
     * Cross-fades from the captured pose over poseBlendDurationTicks, then layers these in order:
     * root yaw and idle twist, air tilt and landing compression on body, run inertia, idle leg
     * steps, jump rebound, preview leg lag, elytra flutter, and crouch arm pullback.
     */
    private static final class MovementPoseBlendModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private final Map<String, BonePose> sourcePose = new HashMap<>();

        private MovementPoseBlendModifier(AbstractClientPlayer player) { this.player = player; }

        /**
         * get3DTransform adds air pitch, air roll, root yaw and retained idle yaw to body after
         * the blend, and subtracts landing compression there. Capture removes those same terms
         * from the displayed body pose so they are not counted twice.
         */
        private void captureDisplayedPose(boolean idleTarget) {
            Map<String, BonePose> capturedPose = new HashMap<>();
            MovementState state = MOVEMENT.get(player.getId());
            float partialTick = state == null ? 1.0F : state.renderPartialTick;
            float directionalYaw = (float) Math.toRadians(movementRootYaw(player, partialTick));
            for (String boneName : MOVEMENT_POSE_BONES) {
                AdvancedPlayerAnimBone input = new AdvancedPlayerAnimBone(boneName);
                input.setPositionEnabled(true);
                input.setRotEnabled(true);
                PlayerAnimBone displayed = RalteTixAnimations.transformed(this, input);
                if (displayed == null) { continue; }
                BonePose pose = BonePose.from(displayed);
                if ("body".equals(boneName)) {
                    float airPitch = state == null ? 0.0F : Mth.lerp(
                            partialTick, state.previousAirPitch, state.airPitch);
                    float airRoll = state == null ? 0.0F : Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
                    pose = new BonePose(pose.posX,
                            pose.posY + landingCompressionPixels(player, partialTick), pose.posZ,
                            pose.rotX - (float) Math.toRadians(airPitch), pose.rotY,
                            pose.rotZ - (float) Math.toRadians(airRoll));
                    float authoredY = pose.rotY - directionalYaw;
                    // When the target is idle, up to ±55° of the body's displayed yaw is kept in
                    // idleRetainedBodyYaw and re-added every idle frame. Example: a displayed yaw
                    // of 70° keeps 55°, and only the remainder is blended out.
                    if (idleTarget && state != null) {
                        state.idleRetainedBodyYaw = Mth.clamp(
                                pose.rotY, (float) Math.toRadians(-55.0), (float) Math.toRadians(55.0));
                        authoredY -= state.idleRetainedBodyYaw;
                    }
                    pose = pose.withRotY(authoredY);
                }
                capturedPose.put(boneName, pose);
            }
            sourcePose.clear();
            sourcePose.putAll(capturedPose);
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // The pre-modifier positions are saved for the crouch layer at the end, which pulls
            // arms back toward them.
            float originalPosX = bone.position.x();
            float originalPosY = bone.position.y();
            float originalPosZ = bone.position.z();
            super.get3DTransform(bone);
            if (bone == null) { return; }
            MovementState state = MOVEMENT.get(player.getId());
            float partialTick = state == null ? 1.0F : state.renderPartialTick;
            float alpha = 1.0F;
            if (state != null && state.poseBlendTicks < state.poseBlendDurationTicks) {
                // Example: duration 4, poseBlendTicks 2, partialTick 0.5 give (2 - 1 + 0.5) / 4 =
                // 0.375 before easing. A count of 0 pins progress at 0. Once the count reaches the
                // duration, alpha stays 1.
                float progress = (state.poseBlendTicks == 0 ? 0.0F : state.poseBlendTicks - 1.0F + partialTick)
                        / state.poseBlendDurationTicks;
                alpha = sineEase(Mth.clamp(progress, 0.0F, 1.0F));
            }
            BonePose source = sourcePose.get(bone.getName());
            // At alpha 1 the new animation's transform is left as is, and the captured pose has no
            // effect.
            if (source != null && alpha < 1.0F) {
                BonePose target = BonePose.from(bone);
                source.lerpTo(target, alpha).applyTo(bone);
            }
            boolean inventoryPreview = isInventoryPlayerPreview();
            if ("body".equals(bone.getName())) {
                // Root yaw is added every frame, including the inventory preview, while the idle
                // twist below is skipped in the preview.
                bone.rotation.setComponent(1, bone.rotation.y() + (float) Math.toRadians(movementRootYaw(player, partialTick)));
                if (!inventoryPreview && state != null && IDLE.equals(state.animation)) {
                    bone.rotation.setComponent(1, bone.rotation.y() + state.idleRetainedBodyYaw);
                    // wrapDegrees keeps the interpolation on the short arc. Example: previous 170,
                    // current -170 wraps to +20, so partialTick 0.5 gives 180. The twist is
                    // clamped to ±35°, so body 30 against legs -20 gives 35, not 50.
                    float bodyYaw = state.previousIdleBodyYaw
                            + Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                    float legYaw = state.previousIdleLegYaw
                            + Mth.wrapDegrees(state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                    float twist = Mth.clamp(Mth.wrapDegrees(bodyYaw - legYaw), -35.0F, 35.0F);
                    bone.rotation.setComponent(1, bone.rotation.y() + (float) Math.toRadians(twist));
                }
                if (state != null) {
                    // These mirror the terms removed in captureDisplayedPose: pitch and roll are
                    // added, and landing compression lowers the body.
                    float airPitch = Mth.lerp(partialTick, state.previousAirPitch, state.airPitch);
                    float airRoll = Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
                    bone.rotation.setComponent(0, bone.rotation.x() + (float) Math.toRadians(airPitch));
                    bone.rotation.setComponent(2, bone.rotation.z() + (float) Math.toRadians(airRoll));
                    bone.position.setComponent(1,
                            bone.position.y() - landingCompressionPixels(player, partialTick));
                }
            }
            // Runs if either inertia setting is on. Below a weight of 0.002 the whole layer is
            // skipped. Limb values and root values are separate inputs, each scaled by the run
            // weight.
            if (state != null && (RalteTixClientConfig.runInertia() || RalteTixClientConfig.walkInertia())) {
                float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
                if (runWeight > 0.002F) {
                    float forward = Mth.lerp(partialTick,
                            state.previousLimbInertiaForward, state.limbInertiaForward) * runWeight;
                    float side = Mth.lerp(partialTick,
                            state.previousLimbInertiaSide, state.limbInertiaSide) * runWeight;
                    float vertical = Mth.lerp(partialTick,
                            state.previousLimbInertiaVertical, state.limbInertiaVertical) * runWeight;
                    float rootForward = Mth.lerp(
                            partialTick, state.previousInertiaForward, state.inertiaForward) * runWeight;
                    float rootSide = Mth.lerp(partialTick, state.previousInertiaSide, state.inertiaSide) * runWeight;
                    // Per-bone gains: body and head tilt in opposite directions, and arms swing
                    // against forward inertia. Legs shift with root motion and tilt mostly by root
                    // values. Example: forward 0.5 at weight 1 tilts the body by 3.1°.
                    switch (bone.getName()) {
                        case "body" -> {
                            bone.rotation.setComponent(0,
                                    bone.rotation.x() + (float) Math.toRadians(forward * 6.2F));
                            bone.rotation.setComponent(2,
                                    bone.rotation.z() - (float) Math.toRadians(side * 5.5F));
                            bone.position.setComponent(1, bone.position.y() + vertical * 0.52F);
                        }
                        case "head" -> {
                            bone.rotation.setComponent(0,
                                    bone.rotation.x() - (float) Math.toRadians(forward * 3.2F));
                            bone.rotation.setComponent(2,
                                    bone.rotation.z() + (float) Math.toRadians(side * 2.8F));
                        }
                        case "left_arm" -> {
                            bone.rotation.setComponent(0,
                                    bone.rotation.x() - (float) Math.toRadians(forward * 9.5F));
                            bone.rotation.setComponent(2,
                                    bone.rotation.z() + (float) Math.toRadians(side * 7.8F));
                        }
                        case "right_arm" -> {
                            bone.rotation.setComponent(0,
                                    bone.rotation.x() - (float) Math.toRadians(forward * 8.6F));
                            bone.rotation.setComponent(2,
                                    bone.rotation.z() + (float) Math.toRadians(side * 7.0F));
                        }
                        case "left_leg" -> {
                            bone.position.setComponent(0, bone.position.x() + rootSide * 0.52F);
                            bone.position.setComponent(2, bone.position.z() - rootForward * 0.70F);
                            bone.rotation.setComponent(0,
                                    bone.rotation.x() + (float) Math.toRadians(
                                            rootForward * 7.2F + forward * 1.2F));
                            bone.rotation.setComponent(2,
                                    bone.rotation.z() - (float) Math.toRadians(
                                            rootSide * 5.8F + side * 0.8F));
                        }
                        case "right_leg" -> {
                            bone.position.setComponent(0, bone.position.x() + rootSide * 0.52F);
                            bone.position.setComponent(2, bone.position.z() - rootForward * 0.70F);
                            bone.rotation.setComponent(0,
                                    bone.rotation.x() + (float) Math.toRadians(
                                            rootForward * 6.8F + forward * 1.0F));
                            bone.rotation.setComponent(2,
                                    bone.rotation.z() - (float) Math.toRadians(
                                            rootSide * 5.4F + side * 0.7F));
                        }
                        default -> { }
                    }
                }
            }
            // Outside the preview, idle legs first lag behind the body's turn and then step.
            // Example: legYaw 40 and bodyYaw 0 clamp to 28, giving a 28 * 0.72 = 20.16° yaw.
            if (!inventoryPreview && state != null && IDLE.equals(state.animation)
                    && ("left_leg".equals(bone.getName()) || "right_leg".equals(bone.getName()))) {
                float bodyYaw = state.previousIdleBodyYaw
                        + Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                float legYaw = state.previousIdleLegYaw
                        + Mth.wrapDegrees(state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28.0F, 28.0F);
                bone.rotation.setComponent(1, bone.rotation.y() + (float) Math.toRadians(lag * 0.72F));
                float step = Mth.lerp(partialTick, state.previousIdleStep, state.idleStep);
                double phase = IdleTurnAnimation.phase(
                        state.previousIdleStepPhase, state.idleStepPhase, partialTick);
                float stepDirection = IdleTurnAnimation.direction(
                        state.previousIdleStepDirection, state.idleStepDirection, partialTick);
                float cycle = (float) Math.sin(phase);
                // The sign of sin(phase) times stepDirection picks the stepping leg: positive
                // means left moves and right stays planted, and negative reverses that.
                boolean leftMoving = cycle * stepDirection > 0.0F;
                boolean thisMoving = leftMoving == "left_leg".equals(bone.getName());
                if (thisMoving) {
                    // The lifted leg pitches by up to 18°, yaws 10° toward the step direction,
                    // rises 1.85 and moves back 1.35, each scaled by lift.
                    float lift = IdleTurnAnimation.movement(phase, step, stepDirection);
                    bone.rotation.setComponent(0,
                            bone.rotation.x() - (float) Math.toRadians(18.0F * lift));
                    bone.rotation.setComponent(1,
                            bone.rotation.y() + (float) Math.toRadians(
                                    stepDirection * 10.0F * lift));
                    bone.position.setComponent(1, bone.position.y() + 1.85F * lift);
                    bone.position.setComponent(2, bone.position.z() - 1.35F * lift);
                } else {
                    // Planted foot pivots around its offset from the body centre.
                    float plant = IdleTurnAnimation.movement(phase, step, stepDirection);
                    // counter undoes part of the lag yaw, and the x and z offsets swing the foot
                    // about the body centre at ±2. Example: counter 0.1 rad with footX 2 moves x
                    // by about -0.010 and z by about -0.200.
                    float counter = (float) Math.toRadians(-lag * 0.72F * plant);
                    float footX = "left_leg".equals(bone.getName()) ? 2.0F : -2.0F;
                    bone.rotation.setComponent(1, bone.rotation.y() + counter);
                    bone.position.setComponent(0,
                            bone.position.x() + footX * ((float) Math.cos(counter) - 1.0F));
                    bone.position.setComponent(2,
                            bone.position.z() - footX * (float) Math.sin(counter));
                }
            }
            // A non-negative tick count marks an active rebound spread over 5 ticks. The leg dips
            // to -1.35 by progress 0.22, rises to 0.297 by 0.68, then settles to 0. Example: ticks
            // 3 and partialTick 0.5 give progress 0.5, in the middle phase.
            if (state != null && state.runJumpLegReboundTicks >= 0
                    && ("left_leg".equals(bone.getName()) || "right_leg".equals(bone.getName()))) {
                float progress = Mth.clamp((state.runJumpLegReboundTicks - 1.0F + partialTick) / 5.0F, 0.0F, 1.0F);
                float offset;
                if (progress < 0.22F) {
                    offset = -1.35F * sineEase(progress / 0.22F);
                } else if (progress < 0.68F) {
                    float returnProgress = sineEase((progress - 0.22F) / 0.46F);
                    offset = Mth.lerp(returnProgress, -1.35F, 0.297F);
                } else {
                    offset = Mth.lerp(sineEase((progress - 0.68F) / 0.32F), 0.297F, 0.0F);
                }
                bone.position.setComponent(1, bone.position.y() + offset);
            }
            // In the inventory preview, idle legs get only the lag yaw, without stepping or body
            // twist.
            if (inventoryPreview && state != null && IDLE.equals(state.animation)
                    && ("left_leg".equals(bone.getName()) || "right_leg".equals(bone.getName()))) {
                float bodyYaw = state.previousIdleBodyYaw
                        + Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                float legYaw = state.previousIdleLegYaw
                        + Mth.wrapDegrees(state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28.0F, 28.0F);
                bone.rotation.setComponent(1, bone.rotation.y() + (float) Math.toRadians(lag * 0.72F));
            }
            // time follows tickCount, so the flutter keeps running between ticks. Amplitude grows
            // from 0.7 by 1.8 per unit of inertia. Arms take opposite flutter signs, and legs
            // shift z in opposite directions.
            if (state != null && ELEYTRA.equals(state.animation)) {
                float inertia = Mth.lerp(partialTick, state.previousElytraInertia, state.elytraInertia);
                float time = (player.tickCount + partialTick) * 0.72F;
                float flutter = (float) Math.sin(time * 2.7F) * (0.7F + inertia * 1.8F);
                float turn = Mth.lerp(partialTick, state.previousElytraTurn, state.elytraTurn);
                switch (bone.getName()) {
                    case "body" -> {
                        bone.position.setComponent(1, bone.position.y() + (float) Math.sin(time) * 0.12F);
                        bone.rotation.setComponent(2,
                                bone.rotation.z() + (float) Math.toRadians(flutter * 0.45F));
                    }
                    case "left_arm" -> {
                        bone.rotation.setComponent(0,
                                bone.rotation.x() - (float) Math.toRadians(turn * 16.0F));
                        bone.rotation.setComponent(2,
                                bone.rotation.z() + (float) Math.toRadians(-flutter - turn * 13.0F));
                        bone.rotation.setComponent(1,
                                bone.rotation.y() - (float) Math.toRadians(turn * 18.0F));
                    }
                    case "right_arm" -> {
                        bone.rotation.setComponent(0,
                                bone.rotation.x() - (float) Math.toRadians(turn * 16.0F));
                        bone.rotation.setComponent(2,
                                bone.rotation.z() + (float) Math.toRadians(flutter - turn * 13.0F));
                        bone.rotation.setComponent(1,
                                bone.rotation.y() - (float) Math.toRadians(turn * 18.0F));
                    }
                    case "left_leg" -> {
                        bone.position.setComponent(2, bone.position.z() + inertia * 0.08F);
                        bone.rotation.setComponent(0,
                                bone.rotation.x() + (float) Math.toRadians(
                                        flutter * 0.55F + turn * 14.0F));
                        bone.rotation.setComponent(1,
                                bone.rotation.y() - (float) Math.toRadians(turn * 12.0F));
                        bone.rotation.setComponent(2,
                                bone.rotation.z() - (float) Math.toRadians(turn * 7.0F));
                    }
                    case "right_leg" -> {
                        bone.position.setComponent(2, bone.position.z() - inertia * 0.08F);
                        bone.rotation.setComponent(0,
                                bone.rotation.x() - (float) Math.toRadians(
                                        flutter * 0.55F - turn * 14.0F));
                        bone.rotation.setComponent(1,
                                bone.rotation.y() - (float) Math.toRadians(turn * 12.0F));
                        bone.rotation.setComponent(2,
                                bone.rotation.z() - (float) Math.toRadians(turn * 7.0F));
                    }
                    default -> { }
                }
            }
            if (state != null && RalteTixClientConfig.crouchTransition()
                    && ("left_arm".equals(bone.getName()) || "right_arm".equals(bone.getName()))) {
                // While crouching, pull arm positions back toward their untransformed values.
                float crouch = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
                // At a crouch weight of 1, arms return fully to their pre-modifier positions,
                // which drops position changes from the blend and earlier layers. At 0.5 they move
                // halfway back.
                if (crouch > 0.0001F) {
                    bone.position.set(
                            Mth.lerp(crouch, bone.position.x(), originalPosX),
                            Mth.lerp(crouch, bone.position.y(), originalPosY),
                            Mth.lerp(crouch, bone.position.z(), originalPosZ));
                }
            }
        }

        private static void addBonePosition(PlayerAnimBone bone, float x, float y, float z) {
            bone.position.setComponent(0, bone.position.x() + x);
            bone.position.setComponent(1, bone.position.y() + y);
            bone.position.setComponent(2, bone.position.z() + z);
        }
    }
}
