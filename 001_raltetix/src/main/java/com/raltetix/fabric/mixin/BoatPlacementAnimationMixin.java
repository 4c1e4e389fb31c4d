package com.raltetix.fabric.mixin;

import com.raltetix.fabric.VehiclePlacementAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "net/minecraft/class_881")
abstract class BoatPlacementAnimationMixin {
    /**
     * Records whether apply() returned true for the call in progress, which tells the RETURN hook
     * whether a method_22909 is owed.
     */
    @Unique private boolean ralteTix$placementPose;

    @Inject(
            method = "method_3936(Lnet/minecraft/class_1297;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"),
            require = 0)
    private void ralteTix$begin(
            class_1297 vehicle, float yaw, float partialTick, class_4587 pose, class_4597 buffers,
            int light, CallbackInfo ci) {
        this.ralteTix$placementPose = VehiclePlacementAnimation.apply(vehicle, pose, partialTick);
    }

    @Inject(
            method = "method_3936(Lnet/minecraft/class_1297;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("RETURN"),
            require = 0)
    private void ralteTix$end(
            class_1297 vehicle, float yaw, float partialTick, class_4587 pose, class_4597 buffers,
            int light, CallbackInfo ci) {
        // method_22909 runs only when apply() returned true. The flag is reset so a later call
        // whose HEAD hook did not run never pops twice.
        if (this.ralteTix$placementPose) pose.method_22909();
        this.ralteTix$placementPose = false;
    }
}
