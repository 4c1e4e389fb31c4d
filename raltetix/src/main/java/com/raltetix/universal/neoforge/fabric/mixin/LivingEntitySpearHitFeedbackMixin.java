/*
 * After vanilla finishes handling an entity event, triggers spear hit feedback when the status is
 * 2 and the entity is the local player. Every other entity or status is ignored, and the second
 * trigger argument is always null here.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.SpearHitFeedbackClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class LivingEntitySpearHitFeedbackMixin {
    @Inject(method = "handleEntityEvent", at = @At("TAIL"))
    private void ralteTix$kineticHitFeedback(byte status, CallbackInfo info) {
        if (status == 2 && (Object) this instanceof LocalPlayer player) {
            SpearHitFeedbackClient.trigger(player, null);
        }
    }
}
