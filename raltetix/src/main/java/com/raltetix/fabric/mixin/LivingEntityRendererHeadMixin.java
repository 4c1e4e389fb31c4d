/*
 * Drives procedural posing and hit feedback for every living entity this renderer draws. When a
 * render state is extracted, the hook records which entity produced it in a weak map and binds its
 * id for hit feedback. The later hooks look the entity up by state. At the head of submit, model
 * parts are reset, and for resolvable players the hook feeds the sword trail and rewrites body yaw
 * and walk speed. Just before getRenderType it composes root transforms onto the pose stack, and
 * after setupAnim it layers hit feedback onto model parts. The second rotation in setupRotations
 * is redirected through the same map.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.raltetix.fabric.DeathTiltClient;
import com.raltetix.fabric.EntityTeleportAnimation;
import com.raltetix.fabric.HitFeedbackClient;
import com.raltetix.fabric.PlayerPosePipeline;
import com.raltetix.fabric.SimulatedLegIkClient;
import com.raltetix.fabric.SwordTrailClient;
import com.raltetix.fabric.VehiclePlacementAnimation;
import com.raltetix.fabric.RalteTixAnimations;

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

/** Applies procedural pose and hit feedback around living entity rendering. */
@Mixin(value = LivingEntityRenderer.class, priority = 1_100)
abstract class LivingEntityRendererHeadMixin {
    /**
     * Shadows the renderer's model so each hook can pick the humanoid, quadruped-accessor or
     * generic path by checking the model's type.
     */
    @Shadow protected EntityModel<?> model;

    /** Maps render states to their source entity; render state keys are held weakly. */
    private static final Map<LivingEntityRenderState, LivingEntity> ralteTix$entities =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Replaces the second Axis.rotationDegrees call in setupRotations (ordinal 1) with
     * DeathTiltClient's rotation. Mixin appends the captured setupRotations arguments (state,
     * pose, body yaw, scale) after the call's own axis and degrees.
     */
    @Redirect(method = "setupRotations",
              at = @At(value = "INVOKE",
                       target = "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;",
                       ordinal = 1))
    private Quaternionf ralteTix$directionalDeathTilt(
            Axis axis,
            float degrees,
            LivingEntityRenderState state,
            PoseStack pose,
            float bodyYaw,
            float scale
    ) {
        // The map lookup yields null for a state that was never extracted here, and that null is
        // passed to DeathTiltClient as is.
        return DeathTiltClient.rotation(
                ralteTix$entities.get(state),
                bodyYaw,
                degrees,
                axis
        );
    }

    /**
     * Runs when extraction returns, so the state is fully filled before it is linked to its
     * entity.
     */
    @Inject(
            method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("RETURN")
    )
    private void ralteTix$captureEntity(
            LivingEntity entity,
            LivingEntityRenderState state,
            float partialTick,
            CallbackInfo callback
    ) {
        // If the same state object is extracted again, put replaces its old entity. The weak keys
        // let discarded states drop out without explicit removal, and synchronizedMap guards each
        // single get or put across threads.
        ralteTix$entities.put(state, entity);
        // Also binds the state to the entity's numeric id for the hit feedback code.
        HitFeedbackClient.bindRenderState(state, entity.getId());
    }

    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD")
    )
    private void ralteTix$prepare(
            LivingEntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector nodeCollector,
            CameraRenderState camera,
            CallbackInfo callback
    ) {
        // Called for every state, player or not, before any part is reset.
        PlayerPosePipeline.begin(state);
        AbstractClientPlayer player = ralteTix$player(state);
        // Parts are reset before vanilla animates them, choosing the part set by model shape; for
        // a quadruped, its front legs take the arm slots and its hind legs take the leg slots.
        if (model instanceof HumanoidModel<?> humanoid) {
            HitFeedbackClient.resetPose(
                    humanoid.body, humanoid.head,
                    humanoid.leftArm, humanoid.rightArm,
                    humanoid.leftLeg, humanoid.rightLeg
            );
            // Humanoid legs get a second reset for the simulated leg IK.
            SimulatedLegIkClient.resetPose(humanoid.leftLeg, humanoid.rightLeg);
        } else if (model instanceof QuadrupedModelAccessor quadruped) {
            HitFeedbackClient.resetPose(
                    quadruped.ralteTix$getBody(), quadruped.ralteTix$getHead(),
                    quadruped.ralteTix$getLeftFrontLeg(), quadruped.ralteTix$getRightFrontLeg(),
                    quadruped.ralteTix$getLeftHindLeg(), quadruped.ralteTix$getRightHindLeg()
            );
        } else {
            // Models that are neither humanoid nor quadruped go to the generic detected path.
            HitFeedbackClient.resetDetected(model);
        }
        // Everything below is player-only. Non-avatar states stop here, as do avatars with id 0 or
        // whose id does not resolve to a client player in the current level.
        if (player == null) return;

        float partialTick = ralteTix$partialTick();
        // The renderer's render offset is added to the state position, so the sword trail root
        // uses the same offset position the renderer applies.
        Vec3 renderOffset = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(state).getRenderOffset(state);
        SwordTrailClient.entityRoot(
                player, pose, partialTick,
                state.x + renderOffset.x,
                state.y + renderOffset.y,
                state.z + renderOffset.z,
                state.lightCoords
        );
        RalteTixAnimations.prepareRenderFrame(player, partialTick);
        // Body yaw is replaced only when animations are enabled for this player, the render is not
        // the inventory preview, and the animation code reports that it overrides vanilla body
        // rotation.
        if (RalteTixAnimations.playerAnimationsEnabled(player)
                && !RalteTixAnimations.isInventoryPlayerPreview()
                && RalteTixAnimations.overridesVanillaBodyRotation(player)) {
            float bodyYaw = RalteTixAnimations.effectiveRendererBodyYaw(
                    player, partialTick);
            state.bodyRot = bodyYaw;
        }
        // Scaling multiplies, so a weight of 0.25 turns a walk speed of 0.8 into 0.2, and a weight
        // of 1 leaves vanilla walking unchanged.
        if (RalteTixAnimations.playerAnimationsEnabled(player)) {
            // Fades the vanilla walk pose out in favour of procedural locomotion.
            state.walkAnimationSpeed *= RalteTixAnimations.vanillaWalkPoseWeight(player, partialTick);
        }
    }

    /**
     * Injected just before submit calls getRenderType, so pose stack changes made here apply from
     * this point of submit onward.
     */
    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getRenderType(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;ZZZ)Lnet/minecraft/client/renderer/rendertype/RenderType;")
    )
    private void ralteTix$applyRootPoseBeforeSubmit(
            LivingEntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector nodeCollector,
            CameraRenderState camera,
            CallbackInfo callback
    ) {
        // States never extracted through this renderer have no entity and get no root pose.
        LivingEntity entity = ralteTix$entities.get(state);
        if (entity == null) return;

        float partialTick = ralteTix$partialTick();
        AbstractClientPlayer player = ralteTix$player(state);
        // Stays 0 outside the animated-player branch, where it is never stored.
        float visualStepOffset = 0.0F;
        if (player != null && RalteTixAnimations.playerAnimationsEnabled(player)) {
            // The transforms below each compose onto the current matrix, so reordering them
            // changes the final pose.
            SimulatedLegIkClient.applyLedgeBodySmoothing(player, pose, partialTick);
            VehiclePlacementAnimation.applyPassengerTranslation(
                    player, pose, partialTick);
            RalteTixAnimations.applyMotionStretch(player, pose, partialTick);
            RalteTixAnimations.applyMotionInertiaRoot(player, pose, partialTick);
            RalteTixAnimations.applyCrouchRootTransition(
                    player, pose, partialTick);
            // Equipped boots shift the model slightly to close the visual gap.
            if (!player.getItemBySlot(EquipmentSlot.FEET).isEmpty()) {
                // Moves the whole model down by 1/18 of a unit (about 0.0556) whenever the feet
                // slot holds any item.
                pose.translate(0.0F, -0.055555556F, 0.0F);
            }
            visualStepOffset = SimulatedLegIkClient.applyStepSmoothing(
                    player, pose, partialTick);
            // Records the step offset against this state in the pose pipeline.
            PlayerPosePipeline.setVisualStep(state, visualStepOffset);
        } else {
            // Non-players, and players whose animations are disabled, get the teleport animation
            // instead.
            EntityTeleportAnimation.apply(entity, pose, partialTick);
        }
        // Whole-body hit feedback applies to every captured entity, after the branch-specific
        // transforms.
        HitFeedbackClient.applyWholeBody(entity, pose);
    }

    /**
     * Runs right after setupAnim returns, so part rotations written here sit on top of vanilla's
     * animated pose instead of being overwritten by it.
     */
    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Ljava/lang/Object;)V",
                     shift = At.Shift.AFTER)
    )
    private void ralteTix$finishPose(
            LivingEntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector nodeCollector,
            CameraRenderState camera,
            CallbackInfo callback
    ) {
        AbstractClientPlayer player = ralteTix$player(state);
        LivingEntity entity = ralteTix$entities.get(state);
        if (entity == null) return;
        float partialTick = ralteTix$partialTick();

        if (model instanceof HumanoidModel<?> humanoid) {
            // Humanoid hit feedback is skipped only for a resolved player drawn with a
            // PlayerModel. Other humanoids get it here, including avatars whose player cannot be
            // resolved.
            if (player == null || !(model instanceof PlayerModel)) {
                HitFeedbackClient.apply(
                        entity.getId(), humanoid.body, humanoid.head,
                        humanoid.leftArm, humanoid.rightArm,
                        humanoid.leftLeg, humanoid.rightLeg
                );
            }
        } else if (model instanceof QuadrupedModelAccessor quadruped) {
            // Quadruped legs again fill the arm and leg slots, front then hind.
            HitFeedbackClient.applyQuadruped(
                    entity.getId(), quadruped.ralteTix$getBody(), quadruped.ralteTix$getHead(),
                    quadruped.ralteTix$getLeftFrontLeg(), quadruped.ralteTix$getRightFrontLeg(),
                    quadruped.ralteTix$getLeftHindLeg(), quadruped.ralteTix$getRightHindLeg()
            );
        } else {
            HitFeedbackClient.applyDetected(entity.getId(), model);
        }

        if (player != null && model instanceof PlayerModel) return;

    }

    /**
     * Returns null for a non-avatar state, an avatar id of 0, no loaded client level, or an entity
     * that is not a client player.
     */
    private static AbstractClientPlayer ralteTix$player(LivingEntityRenderState state) {
        if (!(state instanceof AvatarRenderState avatar) || avatar.id == 0) {
            return null;
        }
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getEntity(avatar.id) instanceof AbstractClientPlayer player
                ? player : null;
    }

    private static float ralteTix$partialTick() {
        // Reads the game-time partial tick from the delta tracker, passing false.
        return Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
    }

}
