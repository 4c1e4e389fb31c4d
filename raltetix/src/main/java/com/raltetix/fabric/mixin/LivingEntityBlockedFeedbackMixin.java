/*
 * Listens to entity status bytes on living entities and passes the entity to the blocked-impact
 * feedback when the status matches.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.HitFeedbackClient;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the blocked-impact feedback when entity event 29 arrives.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityBlockedFeedbackMixin {
    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void ralteTix$blockedImpact(byte status, CallbackInfo callback) {
        if (status == 29) {
            // The double cast is needed because the mixin class is not a LivingEntity at compile
            // time; nothing is cancelled, so vanilla handling still runs.
            HitFeedbackClient.startBlocked((LivingEntity) (Object) this);
        }
    }
}
