/*
 * Layers client-side motion on top of the player animation a modifier wraps: movement easing, air
 * tilt, landing dip, run inertia, idle foot stepping, run-jump leg effects, elytra flutter, crouch
 * arm damping and chained-attack crossfades. Per-player state comes from two static maps keyed by
 * entity id, and each previous/current tick pair is lerped with the partial tick stored in
 * MOVEMENT. Both modifiers snapshot the currently displayed pose by calling their own
 * get3DTransform on fresh bones, then blend from that snapshot toward whatever the wrapped
 * animation now outputs. BonePose is the six-value snapshot they share, with wrap-aware angle
 * math.
 */
package com.raltetix.universal.neoforge.fabric;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.bones.AdvancedPlayerAnimBone;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class RalteTixAnimations {
    private static ResourceLocation IDLE = id("idle");
    private static ResourceLocation ELEYTRA = id("eleytra");

    /**
     * Bones snapshotted for movement easing; "head" is left out, so it never finds a source pose
     * and is never eased.
     */
    private static final String[] MOVEMENT_POSE_BONES = {
            "body", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };
    /**
     * Same as the movement list plus "head", so chained attacks also crossfade the head.
     */
    private static final String[] COMBAT_POSE_BONES = {
            "body", "head", "right_arm", "left_arm", "right_leg", "left_leg", "item"
    };

    /**
     * Current attack per player id; read by AttackChainBlendModifier to decide whether a crossfade
     * continues and how far it has run.
     */
    private static final Map<Integer, ActiveAttack> ACTIVE = new HashMap<>();
    /**
     * Movement state per player id; when an entry is missing, the modifiers use a partial tick of
     * 1.0 and skip every state-driven layer.
     */
    private static final Map<Integer, MovementState> MOVEMENT = new HashMap<>();

    /**
     * Eases from the last captured pose into the current movement animation and then stacks the
     * procedural movement layers onto the eased result.
     */
    private static final class MovementPoseBlendModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private final Map<String, BonePose> sourcePose = new HashMap<>();
        /**
         * True only inside captureDisplayedPose; suppresses the inertia, idle stepping, rebound,
         * inventory lag and elytra layers. Root yaw, air tilt, landing offset, leg spread and
         * crouch damping still run, so capture subtracts the first four by hand.
         */
        private boolean capturingSource;

        private MovementPoseBlendModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        /**
         * Stores the pose in the space the blend in get3DTransform works in, after the wrapped
         * animation and before the additive layers, so re-adding those layers later does not count
         * them twice.
         */
        private void captureDisplayedPose(boolean idleTarget) {
            Map<String, BonePose> capturedPose = new HashMap<>();
            MovementState state = MOVEMENT.get(player.getId());
            float partialTick = state == null ? 1.0F : state.renderPartialTick;
            float directionalYaw = (float) Math.toRadians(movementRootYaw(player, partialTick));
            capturingSource = true;
            for (String boneName : MOVEMENT_POSE_BONES) {
                AdvancedPlayerAnimBone input = new AdvancedPlayerAnimBone(boneName);
                input.setPositionEnabled(true);
                input.setRotEnabled(true);
                PlayerAnimBone displayed = get3DTransform(input);
                if (displayed != null) {
                    BonePose pose = BonePose.from(displayed);
                    // Undoes the spread from the leg block at 206 under the same conditions: not
                    // in the inventory preview and non-zero pitch. copySign takes the spread
                    // toward zero, so a rotX of 0.5 with a spread of 0.1 is stored as 0.4.
                    if (!isInventoryPlayerPreview() && state != null && pose.rotX != 0.0F
                            && ("left_leg".equals(boneName) || "right_leg".equals(boneName))) {
                        pose = new BonePose(pose.posX, pose.posY, pose.posZ,
                                pose.rotX - Math.copySign(runJumpLegSpreadRadians(state, partialTick), pose.rotX),
                                pose.rotY, pose.rotZ);
                    }
                    // Removes the air pitch, air roll and landing compression that get3DTransform
                    // adds to the body, using the same interpolation.
                    if ("body".equals(boneName)) {
                        float airPitch = state == null ? 0.0F
                                : Mth.lerp(partialTick, state.previousAirPitch, state.airPitch);
                        float airRoll = state == null ? 0.0F
                                : Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
                        pose = new BonePose(pose.posX,
                                pose.posY + landingCompressionPixels(player, partialTick),
                                pose.posZ,
                                pose.rotX - (float) Math.toRadians(airPitch),
                                pose.rotY,
                                pose.rotZ - (float) Math.toRadians(airRoll));
                        // Takes the root yaw out here because get3DTransform adds movementRootYaw
                        // back onto the body after blending.
                        float authoredY = pose.rotY - directionalYaw;
                        // For an idle target, the body yaw shown now, clamped to ±55°, is kept in
                        // idleRetainedBodyYaw and also taken out of the stored yaw. A displayed
                        // yaw of 70° keeps 55°, and only the excess goes into the blend source.
                        if (idleTarget && state != null) {
                            state.idleRetainedBodyYaw = Mth.clamp(pose.rotY,
                                    (float) Math.toRadians(-55.0D),
                                    (float) Math.toRadians(55.0D));
                            authoredY -= state.idleRetainedBodyYaw;
                        }
                        pose = pose.withRotY(authoredY);
                    }
                    capturedPose.put(boneName, pose);
                }
            }
            // The snapshot goes into a separate map while capturing, so the old sourcePose still
            // drives the blend and an interrupted transition is captured as it appears on screen.
            capturingSource = false;
            sourcePose.clear();
            sourcePose.putAll(capturedPose);
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // Positions from before the wrapped animation; the crouch step at 289 pulls the arms
            // back toward them.
            float originalPosX = bone.getPosX();
            float originalPosY = bone.getPosY();
            float originalPosZ = bone.getPosZ();
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null) {
                return null;
            }
            MovementState state = MOVEMENT.get(player.getId());
            float partialTick = state == null ? 1.0F : state.renderPartialTick;
            float alpha = 1.0F;
            // Blend progress counts from the second blend tick plus the partial tick. With
            // duration 4, ticks 2 and partial 0.5, progress is (2 − 1 + 0.5) / 4 = 0.375 before
            // easing. A tick count of 0 pins progress at 0.
            if (state != null && state.poseBlendTicks < state.poseBlendDurationTicks) {
                float progress = (state.poseBlendTicks == 0 ? 0.0F : state.poseBlendTicks - 1.0F + partialTick)
                        / state.poseBlendDurationTicks;
                alpha = sineEase(Mth.clamp(progress, 0.0F, 1.0F));
            }
            BonePose source = sourcePose.get(transformed.getName());
            // Bones with no snapshot, or a finished blend (alpha 1), keep the wrapped animation's
            // output unchanged.
            if (source != null && alpha < 1.0F) {
                BonePose target = BonePose.from(transformed);
                source.lerpTo(target, alpha).applyTo(transformed);
            }
            boolean inventoryPreview = isInventoryPlayerPreview();
            // Adds the root yaw, air tilt and landing drop to the body on every call, including
            // during capture, which is why capture subtracts them.
            if ("body".equals(transformed.getName())) {
                transformed.setRotY(transformed.getRotY()
                        + (float) Math.toRadians(movementRootYaw(player, partialTick)));
                if (state != null) {
                    float airPitch = Mth.lerp(partialTick, state.previousAirPitch, state.airPitch);
                    float airRoll = Mth.lerp(partialTick, state.previousAirRoll, state.airRoll);
                    transformed.setRotX(transformed.getRotX() + (float) Math.toRadians(airPitch));
                    transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(airRoll));
                    transformed.setPosY(transformed.getPosY()
                            - landingCompressionPixels(player, partialTick));
                }
            }
            // Inertia runs when either config flag is on; run weights at or below 0.002 are
            // skipped as negligible.
            if (state != null && !capturingSource
                    && (RalteTixClientConfig.runInertia() || RalteTixClientConfig.walkInertia())) {
                float runWeight = Mth.lerp(partialTick, state.previousRunInertiaWeight, state.runInertiaWeight);
                if (runWeight > 0.002F) {
                    float forward = Mth.lerp(partialTick, state.previousLimbInertiaForward, state.limbInertiaForward)
                            * runWeight;
                    float side = Mth.lerp(partialTick, state.previousLimbInertiaSide, state.limbInertiaSide)
                            * runWeight;
                    float vertical = Mth.lerp(partialTick, state.previousLimbInertiaVertical,
                            state.limbInertiaVertical) * runWeight;
                    float rootForward = Mth.lerp(partialTick, state.previousInertiaForward,
                            state.inertiaForward) * runWeight;
                    float rootSide = Mth.lerp(partialTick, state.previousInertiaSide,
                            state.inertiaSide) * runWeight;
                    // Values are in degrees per unit of inertia. Body and arms react to limb
                    // inertia. The legs mostly follow root inertia, with a small limb share, and
                    // also slide by rootSide × 0.52 in X and rootForward × 0.70 in Z.
                    switch (transformed.getName()) {
                        case "body" -> {
                            transformed.setRotX(transformed.getRotX() + (float) Math.toRadians(forward * 6.2F));
                            transformed.setRotZ(transformed.getRotZ() - (float) Math.toRadians(side * 5.5F));
                            transformed.setPosY(transformed.getPosY() + vertical * 0.52F);
                        }
                        case "head" -> {
                            transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(forward * 3.2F));
                            transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(side * 2.8F));
                        }
                        case "left_arm" -> {
                            transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(forward * 9.5F));
                            transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(side * 7.8F));
                        }
                        case "right_arm" -> {
                            transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(forward * 8.6F));
                            transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(side * 7.0F));
                        }
                        case "left_leg" -> {
                            transformed.setPosX(transformed.getPosX() + rootSide * 0.52F);
                            transformed.setPosZ(transformed.getPosZ() - rootForward * 0.70F);
                            transformed.setRotX(transformed.getRotX()
                                    + (float) Math.toRadians(rootForward * 7.2F + forward * 1.2F));
                            transformed.setRotZ(transformed.getRotZ()
                                    - (float) Math.toRadians(rootSide * 5.8F + side * 0.8F));
                        }
                        case "right_leg" -> {
                            transformed.setPosX(transformed.getPosX() + rootSide * 0.52F);
                            transformed.setPosZ(transformed.getPosZ() - rootForward * 0.70F);
                            transformed.setRotX(transformed.getRotX()
                                    + (float) Math.toRadians(rootForward * 6.8F + forward * 1.0F));
                            transformed.setRotZ(transformed.getRotZ()
                                    - (float) Math.toRadians(rootSide * 5.4F + side * 0.7F));
                        }
                        default -> {
                        }
                    }
                }
            }
            // Idle turning: the legs trail the body by the wrapped leg-body yaw difference,
            // clamped to ±28°, and 72% of it is applied. With a body yaw of 10° and a leg yaw of
            // 50°, the 40° gap clamps to 28°, adding 20.16°.
            if (!inventoryPreview
                    && state != null
                    && !capturingSource
                    && IDLE.equals(state.animation)
                    && ("left_leg".equals(transformed.getName()) || "right_leg".equals(transformed.getName()))) {
                // The tick step is wrapped before interpolating so a crossing of ±180° takes the
                // short way: from 170° to −170° the step is +20°, giving 180° at a partial tick of
                // 0.5.
                float bodyYaw = state.previousIdleBodyYaw
                        + Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                float legYaw = state.previousIdleLegYaw
                        + Mth.wrapDegrees(state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28.0F, 28.0F);
                transformed.setRotY(transformed.getRotY() + (float) Math.toRadians(lag * 0.72F));
                float step = Mth.lerp(partialTick, state.previousIdleStep, state.idleStep);
                double phase = IdleTurnAnimation.phase(state.previousIdleStepPhase,
                        state.idleStepPhase, partialTick);
                float stepDirection = IdleTurnAnimation.direction(state.previousIdleStepDirection,
                        state.idleStepDirection, partialTick);
                float cycle = (float) Math.sin(phase);
                // The sign of sin(phase) times the step direction picks which leg is lifting; the
                // other leg is the planted one.
                boolean leftMoving = cycle * stepDirection > 0.0F;
                boolean thisMoving = leftMoving == "left_leg".equals(transformed.getName());
                // The lifting leg pitches up to 18°, turns up to 10° toward the step, rises 1.85
                // units and moves 1.35 units forward, all scaled by the movement weight.
                if (thisMoving) {
                    float lift = IdleTurnAnimation.movement(phase, step, stepDirection);
                    transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(18.0F * lift));
                    transformed.setRotY(transformed.getRotY()
                            + (float) Math.toRadians(stepDirection * 10.0F * lift));
                    transformed.setPosY(transformed.getPosY() + 1.85F * lift);
                    transformed.setPosZ(transformed.getPosZ() - 1.35F * lift);
                } else {
                    // The planted leg turns back against the lag by the plant weight. The X/Z
                    // shift of footX × (cos − 1) and −footX × sin makes it pivot about a point 2
                    // units to its side rather than the bone origin.
                    float plant = IdleTurnAnimation.movement(phase, step, stepDirection);
                    float counter = (float) Math.toRadians(-lag * 0.72F * plant);
                    float footX = "left_leg".equals(transformed.getName()) ? 2.0F : -2.0F;
                    transformed.setRotY(transformed.getRotY() + counter);
                    transformed.setPosX(transformed.getPosX() + footX * ((float) Math.cos(counter) - 1.0F));
                    transformed.setPosZ(transformed.getPosZ() - footX * (float) Math.sin(counter));
                }
            }
            // Pushes a non-zero leg pitch further from zero by the spread; this also runs during
            // capture, matching the subtraction at 49.
            if (!inventoryPreview
                    && state != null
                    && ("left_leg".equals(transformed.getName()) || "right_leg".equals(transformed.getName()))) {
                float pitch = transformed.getRotX();
                if (pitch != 0.0F) {
                    float extraPitch = runJumpLegSpreadRadians(state, partialTick);
                    transformed.setRotX(pitch + Math.copySign(extraPitch, pitch));
                }
            }
            // A non-negative rebound counter starts a 5-tick vertical curve: the leg dips to −1.35
            // by 22% progress, rises to 0.297 by 68%, then settles to 0. At 11% progress the
            // offset is −1.35 × sineEase(0.5).
            if (state != null
                    && !capturingSource
                    && state.runJumpLegReboundTicks >= 0
                    && ("left_leg".equals(transformed.getName()) || "right_leg".equals(transformed.getName()))) {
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
                transformed.setPosY(transformed.getPosY() + offset);
            }
            // Unlike the block above, this runs only for the inventory preview.
            if (inventoryPreview
                    && state != null
                    && !capturingSource
                    && IDLE.equals(state.animation)
                    && ("left_leg".equals(transformed.getName()) || "right_leg".equals(transformed.getName()))) {
                float bodyYaw = state.previousIdleBodyYaw
                        + Mth.wrapDegrees(state.idleBodyYaw - state.previousIdleBodyYaw) * partialTick;
                float legYaw = state.previousIdleLegYaw
                        + Mth.wrapDegrees(state.idleLegYaw - state.previousIdleLegYaw) * partialTick;
                float lag = Mth.clamp(Mth.wrapDegrees(legYaw - bodyYaw), -28.0F, 28.0F);
                transformed.setRotY(transformed.getRotY() + (float) Math.toRadians(lag * 0.72F));
            }
            // Elytra flutter: time runs at 0.72 per tick, and the flutter is a sine whose
            // amplitude in degrees is 0.7 + 1.8 × inertia. Arms flutter in opposite roll and legs
            // in opposite pitch, while turn leans every limb the same way.
            if (state != null && !capturingSource && ELEYTRA.equals(state.animation)) {
                float inertia = Mth.lerp(partialTick, state.previousElytraInertia, state.elytraInertia);
                float time = (player.tickCount + partialTick) * 0.72F;
                float flutter = (float) Math.sin(time * 2.7F) * (0.7F + inertia * 1.8F);
                float turn = Mth.lerp(partialTick, state.previousElytraTurn, state.elytraTurn);
                switch (transformed.getName()) {
                    case "body" -> {
                        transformed.setPosY(transformed.getPosY() + (float) Math.sin(time) * 0.12F);
                        transformed.setRotZ(transformed.getRotZ() + (float) Math.toRadians(flutter * 0.45F));
                    }
                    case "left_arm" -> {
                        transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(turn * 16.0F));
                        transformed.setRotZ(transformed.getRotZ()
                                + (float) Math.toRadians(-flutter - turn * 13.0F));
                        transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turn * 18.0F));
                    }
                    case "right_arm" -> {
                        transformed.setRotX(transformed.getRotX() - (float) Math.toRadians(turn * 16.0F));
                        transformed.setRotZ(transformed.getRotZ()
                                + (float) Math.toRadians(flutter - turn * 13.0F));
                        transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turn * 18.0F));
                    }
                    case "left_leg" -> {
                        transformed.setPosZ(transformed.getPosZ() + inertia * 0.08F);
                        transformed.setRotX(transformed.getRotX()
                                + (float) Math.toRadians(flutter * 0.55F + turn * 14.0F));
                        transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turn * 12.0F));
                        transformed.setRotZ(transformed.getRotZ() - (float) Math.toRadians(turn * 7.0F));
                    }
                    case "right_leg" -> {
                        transformed.setPosZ(transformed.getPosZ() - inertia * 0.08F);
                        transformed.setRotX(transformed.getRotX()
                                - (float) Math.toRadians(flutter * 0.55F - turn * 14.0F));
                        transformed.setRotY(transformed.getRotY() - (float) Math.toRadians(turn * 12.0F));
                        transformed.setRotZ(transformed.getRotZ() - (float) Math.toRadians(turn * 7.0F));
                    }
                    default -> {
                    }
                }
            }
            // Crouch pulls arm positions back toward their values before the wrapped animation, by
            // the crouch weight. At a weight of 1 the arms keep their incoming positions;
            // rotations are untouched.
            if (state != null && RalteTixClientConfig.crouchTransition()
                    && ("left_arm".equals(transformed.getName())
                    || "right_arm".equals(transformed.getName()))) {
                float crouch = Mth.lerp(partialTick, state.previousCrouchWeight, state.crouchWeight);
                if (crouch > 0.0001F) {
                    transformed.updatePosition(
                            Mth.lerp(crouch, transformed.getPosX(), originalPosX),
                            Mth.lerp(crouch, transformed.getPosY(), originalPosY),
                            Mth.lerp(crouch, transformed.getPosZ(), originalPosZ));
                }
            }
            return transformed;
        }

        private static void addBonePosition(PlayerAnimBone bone, float x, float y, float z) {
            bone.setPosX(bone.getPosX() + x);
            bone.setPosY(bone.getPosY() + y);
            bone.setPosZ(bone.getPosZ() + z);
        }
    }

    /**
     * Crossfades from the pose captured at the end of one attack into the next attack in a chain,
     * relative to each bone's incoming pose.
     */
    private static final class AttackChainBlendModifier extends AbstractModifier {
        private final AbstractClientPlayer player;
        private final Map<String, BonePose> sourcePose = new HashMap<>();
        /**
         * Turned on by beginTransfer and off when the attack ends, stops being chained, or passes
         * fadeInTicks; the snapshot is cleared with it.
         */
        private boolean transferring;

        private AttackChainBlendModifier(AbstractClientPlayer player) {
            this.player = player;
        }

        /**
         * Calls its own get3DTransform, so a crossfade already running is captured as shown; the
         * new map replaces the old one only after every bone is read.
         */
        private void captureDisplayedPose() {
            Map<String, BonePose> captured = new HashMap<>();
            for (String boneName : COMBAT_POSE_BONES) {
                AdvancedPlayerAnimBone bone = new AdvancedPlayerAnimBone(boneName);
                bone.setPositionEnabled(true);
                bone.setRotEnabled(true);
                PlayerAnimBone displayed = get3DTransform(bone);
                if (displayed != null) {
                    captured.put(boneName, BonePose.from(displayed));
                }
            }
            sourcePose.clear();
            sourcePose.putAll(captured);
        }

        /**
         * Stays off when nothing was captured, so captureDisplayedPose has to run before this.
         */
        private void beginTransfer() {
            transferring = !sourcePose.isEmpty();
        }

        @Override
        public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
            // The bone's pose before the wrapped animation; both the source and target weights are
            // applied as offsets from it.
            BonePose base = BonePose.from(bone);
            PlayerAnimBone transformed = super.get3DTransform(bone);
            if (transformed == null || !transferring) {
                return transformed;
            }
            ActiveAttack active = ACTIVE.get(player.getId());
            if (active == null || !active.chained) {
                transferring = false;
                sourcePose.clear();
                return transformed;
            }
            MovementState movement = MOVEMENT.get(player.getId());
            float partialTick = movement == null ? 1.0F : movement.renderPartialTick;
            // Elapsed time starts at 0 on the first attack tick. ageTicks 3 with partial 0.25
            // gives 2.25, and negative values clamp to 0.
            float elapsed = Math.max(0.0F, active.ageTicks - 1.0F + partialTick);
            float outgoing = chainedAttackOutgoingWeight(elapsed);
            float incoming = chainedAttackIncomingWeight(elapsed);
            BonePose source = sourcePose.get(transformed.getName());
            if (source != null) {
                BonePose target = BonePose.from(transformed);
                // The outgoing and incoming weights are separate and not normalised, so the result
                // can overshoot or undershoot either pose.
                BonePose.combineRelative(base, source, outgoing, target, incoming).applyTo(transformed);
            }
            // After the fade-in the snapshot is dropped, and later calls return the wrapped
            // animation's output unchanged.
            if (elapsed >= active.fadeInTicks) {
                transferring = false;
                sourcePose.clear();
            }
            return transformed;
        }

    }

    /**
     * Immutable bone snapshot with positions in the bone's units and rotations in radians.
     */
    private record BonePose(float posX, float posY, float posZ,
                            float rotX, float rotY, float rotZ) {
        private static BonePose from(PlayerAnimBone bone) {
            return new BonePose(bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                    bone.getRotX(), bone.getRotY(), bone.getRotZ());
        }

        private BonePose withRotY(float value) {
            return new BonePose(posX, posY, posZ, rotX, value, rotZ);
        }

        /**
         * Positions lerp linearly, and rotations take the shorter arc via lerpRadians.
         */
        private BonePose lerpTo(BonePose target, float alpha) {
            return new BonePose(
                    Mth.lerp(alpha, posX, target.posX),
                    Mth.lerp(alpha, posY, target.posY),
                    Mth.lerp(alpha, posZ, target.posZ),
                    lerpRadians(rotX, target.rotX, alpha),
                    lerpRadians(rotY, target.rotY, alpha),
                    lerpRadians(rotZ, target.rotZ, alpha));
        }

        /**
         * Each channel is base plus weighted offsets. For posX with base 0, source 2 at weight
         * 0.25 and target 4 at weight 0.75, the result is 0 + 0.5 + 3 = 3.5.
         */
        private static BonePose combineRelative(BonePose base, BonePose source,
                                                float sourceWeight, BonePose target,
                                                float targetWeight) {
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

        private static float combineRadians(float base, float source, float sourceWeight,
                                            float target, float targetWeight) {
            // atan2 of sin and cos wraps each difference into [−π, π], so the offsets follow the
            // shortest arc.
            float sourceDelta = (float) Math.atan2(Math.sin(source - base), Math.cos(source - base));
            float targetDelta = (float) Math.atan2(Math.sin(target - base), Math.cos(target - base));
            return base + sourceDelta * sourceWeight + targetDelta * targetWeight;
        }

        /**
         * Overwrites all six bone values rather than adding to them.
         */
        private void applyTo(PlayerAnimBone bone) {
            bone.updatePosition(posX, posY, posZ);
            bone.updateRotation(rotX, rotY, rotZ);
        }

        /**
         * Goes the short way around: from 3.0 to −3.0, the raw −6.0 wraps to about 0.283, so alpha
         * 0.5 gives about 3.14 instead of 0.
         */
        private static float lerpRadians(float from, float to, float alpha) {
            float delta = (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
            return from + delta * alpha;
        }
    }
}
