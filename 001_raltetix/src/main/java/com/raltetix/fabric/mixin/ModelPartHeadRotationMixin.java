package com.raltetix.fabric.mixin;

import com.raltetix.fabric.LegacyHeadRenderOverride;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_630.class, priority = 900)
abstract class ModelPartHeadRotationMixin {

    @Inject(
            method = "method_22703(Lnet/minecraft/class_4587;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void ralteTix$applyActualParentHeadRotation(class_4587 pose, CallbackInfo ci) {
        // For a registered part, the override supplies the transform and the original method is
        // skipped. Unregistered parts run unchanged.
        if (LegacyHeadRenderOverride.applyIfRegistered((class_630) (Object) this, pose)) {
            ci.cancel();
        }
    }
}
