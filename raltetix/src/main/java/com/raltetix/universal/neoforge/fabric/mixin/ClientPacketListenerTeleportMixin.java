/*
 * Starts the teleport effect on the local player each time the server sends a player position
 * packet.
 */
package com.raltetix.universal.neoforge.fabric.mixin;

import com.raltetix.universal.neoforge.fabric.RalteTixAnimations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerTeleportMixin {
	/**
	 * Runs at RETURN, so the packet's position has already been applied when the effect starts.
	 */
	@Inject(method = "handleMovePlayer", at = @At("RETURN"))
	private void ralteTix$playTeleportEffect(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
		LocalPlayer player = Minecraft.getInstance().player;
		// The player can be null when no local player exists; the effect is skipped then.
		if (player != null) {
			RalteTixAnimations.startTeleportEffect(player);
		}
	}
}
