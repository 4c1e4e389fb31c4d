/*
 * Starts blocked-hit feedback when a living entity handles an entity event with status 29; every
 * other status is ignored. The hook runs at the head of handleEntityEvent and does not cancel it.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.HitFeedbackClient;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class LivingEntityBlockedFeedbackMixin {
    @Inject(method = "handleEntityEvent", at = @At("HEAD"))
    private void ralteTix$blockedImpact(byte status, CallbackInfo info) {
        if (status == 29) {
            // The cast through Object is needed because the mixin class is not a LivingEntity
            // subtype at compile time.
            HitFeedbackClient.startBlocked((LivingEntity) (Object) this);
        }
    }
}
