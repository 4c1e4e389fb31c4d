/*
 * Before the player model positions the pose stack for a hand, clears the model's player animation
 * through IMutableModel when PunchyRenderCompat reports its first-person render is active. In
 * every other case translateToHand runs with the model unchanged.
 */
package com.raltetix.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.fabric.PunchyRenderCompat;
import com.zigythebird.playeranim.accessors.IMutableModel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(PlayerModel.class)
abstract class PunchyPlayerModelMixin {
    /**
     * Injected at HEAD, so the animation is cleared before any of translateToHand's own code runs.
     */
    @Inject(method = "translateToHand", at = @At("HEAD"))
    private void ralteTix$restorePunchyHandTransform(HumanoidArm arm, PoseStack poseStack, CallbackInfo ci) {
        // The early return keeps the animation for any render outside Punchy's first-person pass.
        if (!PunchyRenderCompat.isFirstPersonRenderActive()) {
            return;
        }
        // Drop the player animation while Punchy renders the first-person arm.
        ((IMutableModel) (Object) this).playerAnimLib$setAnimation(null);
    }
}
