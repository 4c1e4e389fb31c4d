package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_776.class)
abstract class MiningBlockRenderMixin {
    @Inject(
            method = "method_3355",
            at = @At("HEAD"),
            cancellable = true)
    private void ralteTix$hideOriginalMinedBlock(
            class_2680 state, class_2338 pos, class_1920 level, class_4587 poseStack,
            class_4588 consumer, boolean cull, class_5819 random, CallbackInfo ci) {
        // Cancelling at HEAD skips this block entirely for as long as shouldHide(pos) stays true.
        // The check runs on every call for every block.
        if (MiningBlockFeedbackClient.shouldHide(pos)) ci.cancel();
    }
}
