package com.raltetix.fabric.mixin;

import com.raltetix.fabric.SpearHitFeedbackClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Triggers the spear hit feedback for the local player when entity event 2
 * arrives.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntitySpearHitFeedbackMixin {
    /**
     * Injected at TAIL, after vanilla's handling of the event.
     */
    @Inject(method = "handleEntityEvent", at = @At("TAIL"))
    private void ralteTix$kineticHitFeedback(byte status, CallbackInfo callback) {
        // Only the local player reacts to event 2; other entities are ignored, and the second
        // argument here is always null.
        if (status == 2
                && (Object) this instanceof LocalPlayer player) {
            // Runs after vanilla has handled the event.
            SpearHitFeedbackClient.trigger(player, null);
        }
    }
}
