/*
 * Hooks the local player's item drop so that a drop accepted by the game also starts a drop
 * gesture animation for that player.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.RalteTixAnimations;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-only, because LocalPlayer exists only on the client.
 */
@Environment(EnvType.CLIENT)
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerDropMixin {
    /**
     * The drop gesture starts only when drop returns true. A false return starts nothing.
     */
    @Inject(method = "drop(Z)Z", at = @At("RETURN"))
    private void ralteTix$playDropAnimation(boolean dropStack, CallbackInfoReturnable<Boolean> callback) {
        if (callback.getReturnValueZ()) {
            // The cast through Object compiles because at runtime this mixin instance is the
            // LocalPlayer itself.
            RalteTixAnimations.startDropGesture((LocalPlayer) (Object) this);
        }
    }
}
