package com.raltetix.fabric.mixin;

import com.raltetix.fabric.MiningBlockFeedbackClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(
    targets = {
        "net/caffeinemc/mods/sodium/client/world/LevelSlice",
        "me/jellysquid/mods/sodium/client/world/WorldSlice"
    },
    remap = false
)
abstract class SodiumWorldSliceBlockPosMiningMixin {
    @Inject(method = "getBlockState(Lnet/minecraft/class_2338;)Lnet/minecraft/class_2680;", at = @At("HEAD"), cancellable = true, require = 0)
    private void ralteTix$airForMiningTarget(class_2338 pos, CallbackInfoReturnable<class_2680> cir) {
        // This uses shouldHideModern rather than shouldHide, with the same substitute state as the
        // vanilla region hook.
        if (MiningBlockFeedbackClient.shouldHideModern(pos)) {
            cir.setReturnValue(MiningBlockFeedbackClient.hiddenCompilationState());
        }
    }
}
