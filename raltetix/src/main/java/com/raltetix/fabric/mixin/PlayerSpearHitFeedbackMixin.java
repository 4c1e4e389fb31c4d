/*
 * Runs after Player.stabAttack returns and fires SpearHitFeedbackClient.trigger only when the
 * attack reported true and this player is the LocalPlayer. Other players' entities, and any
 * non-client Player, are ignored. getReturnValueZ reads the boolean result without boxing it.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.SpearHitFeedbackClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class PlayerSpearHitFeedbackMixin {
    @Inject(method = "stabAttack", at = @At("RETURN"))
    private void ralteTix$kineticSpearImpact(
            EquipmentSlot slot,
            Entity target,
            float damage,
            boolean hurt,
            boolean knockback,
            boolean dismount,
            CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() || !((Object)this instanceof LocalPlayer player)) return;
        SpearHitFeedbackClient.trigger(player, target);
    }
}
