/*
 * Lets the mod's animation and hit-feedback code act on each living entity this renderer draws.
 * extractRenderState records in a static map which entity produced each render state, and the
 * later hooks look the entity up there. The head of submit begins the pose pipeline, resets
 * touched model parts and adjusts player state fields. Just before getRenderType, root transforms
 * go onto the pose stack, and just after setupAnim the hit-feedback part rotations are applied.
 * The second rotation in setupRotations is replaced by a death tilt.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.raltetix.universal.neoforge.fabric.DeathTiltClient;
import com.raltetix.universal.neoforge.fabric.EntityTeleportAnimation;
import com.raltetix.universal.neoforge.fabric.HitFeedbackClient;
import com.raltetix.universal.neoforge.fabric.PlayerPosePipeline;
import com.raltetix.universal.neoforge.fabric.SimulatedLegIkClient;
import com.raltetix.universal.neoforge.fabric.SwordTrailClient;
import com.raltetix.universal.neoforge.fabric.VehiclePlacementAnimation;
import com.raltetix.universal.neoforge.fabric.RalteTixAnimations;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingEntityRenderer.class, priority = 1100)
abstract class LivingEntityRendererHeadMixin {
    @Shadow
    protected EntityModel<?> model;

    /**
     * Keys are held weakly, so an entry disappears once its render state is no longer strongly
     * reachable. The synchronized wrapper makes each single map call atomic. The map is static and
     * shared by every renderer instance.
     */
    private static final Map<LivingEntityRenderState, LivingEntity> ralteTix$entities =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Replaces only the second (ordinal 1) Axis.rotationDegrees call in setupRotations. The
     * setupRotations arguments captured after axis and degrees give DeathTiltClient the body yaw,
     * the vanilla angle and the axis. The entity is null when the state was never captured.
     */
    @Redirect(
            method = "setupRotations",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;",
                    ordinal = 1))
    private Quaternionf ralteTix$directionalDeathTilt(Axis axis, float degrees, LivingEntityRenderState state,
            PoseStack pose, float bodyYaw, float scale) {
        return DeathTiltClient.rotation(ralteTix$entities.get(state), bodyYaw, degrees, axis);
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("RETURN"))
    private void ralteTix$captureEntity(
            LivingEntity entity,
            LivingEntityRenderState state,
            float partialTicks,
            CallbackInfo info) {
        // Runs after vanilla extraction has filled the state. If the same state object is
        // extracted again for another entity, put overwrites the earlier entry.
        ralteTix$entities.put(state, entity);
        HitFeedbackClient.bindRenderState(state, entity.getId());
    }

    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("HEAD"))
    private void ralteTix$prepare(
            LivingEntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraRenderState,
            CallbackInfo info) {
        // Called for every state, before the player check below, so non-player states also begin
        // the pipeline.
        PlayerPosePipeline.begin(state);
        // Null for any state that does not resolve to a client player; see ralteTix$player.
        AbstractClientPlayer player = ralteTix$player(state);
        // Reset the model parts touched by hit feedback before this frame's pose is set up.
        if (model instanceof HumanoidModel<?> humanoid) {
            HitFeedbackClient.resetPose(
                    humanoid.body,
                    humanoid.head,
                    humanoid.leftArm,
                    humanoid.rightArm,
                    humanoid.leftLeg,
                    humanoid.rightLeg);
            // Only humanoid models get the leg IK reset; quadruped and other models skip it.
            SimulatedLegIkClient.resetPose(humanoid.leftLeg, humanoid.rightLeg);
        } else if (model instanceof QuadrupedModelAccessor quadruped) {
            HitFeedbackClient.resetPose(
                    quadruped.ralteTix$getBody(),
                    quadruped.ralteTix$getHead(),
                    quadruped.ralteTix$getLeftFrontLeg(),
                    quadruped.ralteTix$getRightFrontLeg(),
                    quadruped.ralteTix$getLeftHindLeg(),
                    quadruped.ralteTix$getRightHindLeg());
        } else {
            // Models that are neither humanoid nor quadruped go through the detected-parts path,
            // keyed by the model itself.
            HitFeedbackClient.resetDetected(model);
        }

        // Everything below is player-only; non-player entities get just the resets above.
        if (player == null) return;

        float partialTicks = ralteTix$partialTick();
        // The trail root is the state position plus the renderer's render offset. For example,
        // state y 64.0 with an offset y of -0.125 gives 63.875.
        Vec3 attachmentOffset = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(state)
                .getRenderOffset(state);
        SwordTrailClient.entityRoot(
                player,
                pose,
                partialTicks,
                state.x + attachmentOffset.x,
                state.y + attachmentOffset.y,
                state.z + attachmentOffset.z,
                state.lightCoords);
        // Runs for every resolved player, before the enabled checks below.
        RalteTixAnimations.prepareRenderFrame(player, partialTicks);
        // All three conditions must hold; the inventory player preview keeps the vanilla body yaw.
        if (RalteTixAnimations.playerAnimationsEnabled(player)
                && !RalteTixAnimations.isInventoryPlayerPreview()
                && RalteTixAnimations.overridesVanillaBodyRotation(player)) {
            // setupRotations reads bodyRot from this render state, so the animated body yaw is written here.
            float bodyYaw = RalteTixAnimations.effectiveRendererBodyYaw(player, partialTicks);
            state.bodyRot = bodyYaw;
        }
        if (RalteTixAnimations.playerAnimationsEnabled(player)) {
            // Scales rather than replaces the speed: a weight of 0.5 turns 0.8 into 0.4, and a
            // weight of 0 zeroes it.
            state.walkAnimationSpeed *= RalteTixAnimations.vanillaWalkPoseWeight(player, partialTicks);
        }
    }

    /**
     * Transforms pushed here are already on the pose stack when submit continues past its
     * getRenderType call.
     */
    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getRenderType(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;ZZZ)Lnet/minecraft/client/renderer/rendertype/RenderType;"))
    private void ralteTix$applyRootPoseBeforeSubmit(
            LivingEntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraRenderState,
            CallbackInfo info) {
        LivingEntity entity = ralteTix$entities.get(state);
        // States that extractRenderState never captured get no root transforms at all, including
        // the whole-body hit feedback.
        if (entity == null) return;
        float partialTicks = ralteTix$partialTick();
        AbstractClientPlayer player = ralteTix$player(state);
        float visualStepOffset = 0.0f;
        // Each call multiplies onto the pose stack in turn, so the order matters: ledge smoothing
        // comes first and step smoothing last.
        if (player != null && RalteTixAnimations.playerAnimationsEnabled(player)) {
            SimulatedLegIkClient.applyLedgeBodySmoothing(player, pose, partialTicks);
            VehiclePlacementAnimation.applyPassengerTranslation(player, pose, partialTicks);
            RalteTixAnimations.applyMotionStretch(player, pose, partialTicks);
            RalteTixAnimations.applyMotionInertiaRoot(player, pose, partialTicks);
            RalteTixAnimations.applyCrouchRootTransition(player, pose, partialTicks);
            if (!player.getItemBySlot(EquipmentSlot.FEET).isEmpty()) {
                // Applied only when the feet slot holds an item, and before step smoothing; it
                // lowers the model by 2/36 ≈ 0.056 units.
                pose.translate(0.0f, -2.0f / 36.0f, 0.0f);
            }
            // The returned offset is recorded on the state only in this branch, so it is available
            // later in the pipeline.
            visualStepOffset = SimulatedLegIkClient.applyStepSmoothing(player, pose, partialTicks);
            PlayerPosePipeline.setVisualStep(state, visualStepOffset);
        } else {
            // Non-players, and players with animations disabled, get the teleport animation
            // instead of the player root transforms.
            EntityTeleportAnimation.apply(entity, pose, partialTicks);
        }
        // Applied to every captured entity, after the branch-specific transforms.
        HitFeedbackClient.applyWholeBody(entity, pose);
    }

    /**
     * Runs right after setupAnim, so hit-feedback rotations are layered over this frame's vanilla
     * pose; resetPose at the head of the next submit clears those parts again.
     */
    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Ljava/lang/Object;)V",
                    shift = At.Shift.AFTER))
    private void ralteTix$finishPose(
            LivingEntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState cameraRenderState,
            CallbackInfo info) {
        AbstractClientPlayer player = ralteTix$player(state);
        LivingEntity entity = ralteTix$entities.get(state);
        if (entity == null) return;
        ralteTix$partialTick();
        if (model instanceof HumanoidModel<?> humanoid) {
            // Skipped only when a resolved player is drawn with a PlayerModel; non-player
            // humanoids, and players drawn with another humanoid model, still get hit feedback
            // here.
            if (player == null || !(model instanceof PlayerModel)) {
                HitFeedbackClient.apply(
                        entity.getId(),
                        humanoid.body,
                        humanoid.head,
                        humanoid.leftArm,
                        humanoid.rightArm,
                        humanoid.leftLeg,
                        humanoid.rightLeg);
            }
        } else if (model instanceof QuadrupedModelAccessor quadruped) {
            HitFeedbackClient.applyQuadruped(
                    entity.getId(),
                    quadruped.ralteTix$getBody(),
                    quadruped.ralteTix$getHead(),
                    quadruped.ralteTix$getLeftFrontLeg(),
                    quadruped.ralteTix$getRightFrontLeg(),
                    quadruped.ralteTix$getLeftHindLeg(),
                    quadruped.ralteTix$getRightHindLeg());
        } else {
            HitFeedbackClient.applyDetected(entity.getId(), model);
        }
        if (player != null && model instanceof PlayerModel) return;
    }

    /**
     * A player is returned only for an AvatarRenderState with a nonzero id that resolves in the
     * current client level to an AbstractClientPlayer. An id of 0, a missing level or a different
     * entity type gives null.
     */
    private static AbstractClientPlayer ralteTix$player(LivingEntityRenderState state) {
        if (!(state instanceof AvatarRenderState avatar) || avatar.id == 0) return null;
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getEntity(avatar.id) instanceof AbstractClientPlayer player ? player : null;
    }

    /**
     * Each hook reads the partial tick itself, so every stage within one frame sees the same
     * tracker value.
     */
    private static float ralteTix$partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
}
