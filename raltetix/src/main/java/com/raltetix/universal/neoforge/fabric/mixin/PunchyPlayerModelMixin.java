/*
 * At the start of PlayerModel.translateToHand, clears the model's animation through IMutableModel
 * while PunchyRenderCompat reports first-person rendering.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.raltetix.universal.neoforge.fabric.PunchyRenderCompat;
import com.zigythebird.playeranim.accessors.IMutableModel;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
abstract class PunchyPlayerModelMixin {
    @Inject(method = "translateToHand", at = @At("HEAD"))
    private void ralteTix$restorePunchyHandTransform(HumanoidArm arm, PoseStack poses, CallbackInfo ci) {
        // Outside first-person rendering the model's animation is left untouched; injecting at
        // HEAD clears it before vanilla computes the hand transform.
        if (PunchyRenderCompat.isFirstPersonRenderActive()) {
            ((IMutableModel) this).playerAnimLib$setAnimation(null);
        }
    }
}
