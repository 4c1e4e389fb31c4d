package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_778;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-only. This runs at the start of the target method, so cancelling skips all of its drawing
 * for this call.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_778.class)
abstract class ModelBlockRendererMiningMixin {

    @Inject(method = "method_3374", at = @At("HEAD"), cancellable = true)
    private void ralteTix$hideCompiledMiningTarget(
        class_1920 level,
        class_1087 model,
        class_2680 state,
        class_2338 pos,
        class_4587 poseStack,
        class_4588 consumer,
        boolean checkSides,
        class_5819 random,
        long seed,
        int overlay,
        CallbackInfo ci
    ) {
        // No geometry is emitted for positions where shouldHide returns true. The check runs once
        // per call, before any work is done.
        if (MiningBlockFeedbackClient.shouldHide(pos)) {
            ci.cancel();
        }
    }
}
