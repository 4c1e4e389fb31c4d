package com.raltetix.fabric.mixin;

import com.raltetix.fabric.RalteTixAnimations;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
public abstract class LocalPlayerDropMixin {
    /**
     * The drop gesture starts only when method_7290 returns true. A false return starts nothing.
     */
    @Inject(method = "method_7290(Z)Z", at = @At("RETURN"))
    private void ralteTix$playDropAnimation(boolean dropStack, CallbackInfoReturnable<Boolean> callback) {
        if (callback.getReturnValueZ()) {
            RalteTixAnimations.startDropGesture((class_746) (Object) this);
        }
    }
}
