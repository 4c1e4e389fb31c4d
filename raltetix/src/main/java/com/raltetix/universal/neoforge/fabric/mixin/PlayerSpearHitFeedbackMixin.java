/*
 * After a stab attack, triggers spear hit feedback on the target, but only when the attack reports
 * success and the attacking player is the local player.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.SpearHitFeedbackClient;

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
	private void ralteTix$kineticSpearImpact(EquipmentSlot slot, Entity target, float damage, boolean hurt, boolean knockback, boolean dismount, CallbackInfoReturnable<Boolean> cir) {
		if (!cir.getReturnValueZ() || !((Object)this instanceof LocalPlayer player)) return;
		SpearHitFeedbackClient.trigger(player, target);
	}
}
