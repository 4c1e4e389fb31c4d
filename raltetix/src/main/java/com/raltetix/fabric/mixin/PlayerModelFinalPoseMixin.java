/*
 * Adds the mod's extra poses to the vanilla player model at the end of setupAnim, then records the
 * result through PlayerPosePipeline. It first looks up the player entity from the render state. If
 * restoreFinalPose reports true, it returns at once. Otherwise it adds layers in order: crouch
 * blend, hit feedback, leg and landing IK, head facing and eye droop, then saves the finished
 * pose. Each step adds to the rotations and offsets left by the step before it, so reordering the
 * steps changes the final pose.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.HitFeedbackClient;
import com.raltetix.fabric.PlayerEyeAnimation;
import com.raltetix.fabric.PlayerPosePipeline;
import com.raltetix.fabric.SimulatedLegIkClient;
import com.raltetix.fabric.RalteTixAnimations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerModel.class, priority = 2100)
abstract class PlayerModelFinalPoseMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("RETURN"))
    private void ralteTix$applyFinalPose(AvatarRenderState state, CallbackInfo ci) {
        AbstractClientPlayer player = ralteTix$player(state);
        if (player == null) return;
        PlayerModel model = (PlayerModel)(Object)this;
        // A true result ends the method before any layer is added and before saveFinalPose is
        // called.
        if (PlayerPosePipeline.restoreFinalPose(state, model)) return;
        // The partial tick is read once and shared by every delta-dependent step below, so all
        // layers sample the same instant.
        float delta = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);

        boolean enabled = RalteTixAnimations.playerAnimationsEnabled(player);
        if (enabled) ralteTix$blendVanillaCrouch(model,
                RalteTixAnimations.vanillaCrouchPoseDelta(player, delta),
                RalteTixAnimations.smoothedCrouchPoseWeight(player, delta));

        HitFeedbackClient.apply(player.getId(), model.body, model.head,
                model.leftArm, model.rightArm, model.leftLeg, model.rightLeg);
        // When another animation has higher priority, leg IK and view-facing head are skipped. Hit
        // feedback above is still applied either way.
        boolean owned = RalteTixAnimations.hasHigherPriorityAnimation(player);

        if (enabled && !owned) {
            SimulatedLegIkClient.applyLegIk(player, model.leftLeg, model.rightLeg,
                    PlayerPosePipeline.visualStep(state), delta);
            SimulatedLegIkClient.applyLandingIk(model.leftLeg, model.rightLeg,
                    RalteTixAnimations.landingCompressionPixels(player, delta));
        }
        // The head solver is reset whenever view-facing is not applied, for example while a screen
        // is open or while riding, so it does not carry stale state into the next frame.
        if (enabled && !owned && Minecraft.getInstance().gui.screen() == null && !player.isPassenger()) {
            RalteTixAnimations.applyViewFacingHead(player, model.head, delta);
        } else {
            RalteTixAnimations.resetHeadSolver(player);
        }
        // The head tilts forward by up to 12 degrees scaled by headDroop. For instance, a droop of
        // 0.5 adds about 6 degrees, roughly 0.105 rad, to xRot.
        if (enabled) model.head.xRot += (float)Math.toRadians(12.0D) * PlayerEyeAnimation.headDroop(player);
        PlayerPosePipeline.saveFinalPose(state, model);
    }

    private static AbstractClientPlayer ralteTix$player(AvatarRenderState state) {
        // An id of 0 is treated as having no backing entity, so the whole pose step is skipped.
        if (state.id == 0) return null;
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getEntity(state.id) instanceof AbstractClientPlayer player ? player : null;
    }

    private static void ralteTix$blendVanillaCrouch(PlayerModel model, float weight, float crouchWeight) {
        // When both weights are effectively zero, the method returns early and
        // resetOverlayLocalPoses is not called either.
        if (Math.abs(weight) < 0.0001F && Math.abs(crouchWeight) < 0.0001F) return;
        model.body.xRot += 0.5F * weight;
        model.rightArm.xRot += 0.4F * weight;
        model.leftArm.xRot += 0.4F * weight;
        // Leg depth follows the smoothed crouchWeight, while every other offset follows weight. At
        // weight 1 the body pitches 0.5 rad and drops 3.2, the head drops 4.2, and each leg moves
        // back 3.5 times crouchWeight.
        model.rightLeg.z += 3.5F * crouchWeight;
        model.leftLeg.z += 3.5F * crouchWeight;
        model.rightLeg.y += 0.2F * weight;
        model.leftLeg.y += 0.2F * weight;
        model.head.y += 4.2F * weight;
        model.body.y += 3.2F * weight;
        model.rightArm.y += 3.2F * weight;
        model.leftArm.y += 3.2F * weight;
        PlayerPosePipeline.resetOverlayLocalPoses(model);
    }
}
