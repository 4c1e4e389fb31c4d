/*
 * After the client handles a server player-position packet, starts the teleport effect on the
 * local player.
 */
package com.raltetix.fabric.mixin;

import com.raltetix.fabric.RalteTixAnimations;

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
	 * RETURN lets vanilla apply the packet first. The effect starts on every such packet.
	 */
	@Inject(method = "handleMovePlayer", at = @At("RETURN"))
	private void ralteTix$playTeleportEffect(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
		LocalPlayer player = Minecraft.getInstance().player;
		// There may be no local player, for example before the world is joined, so the call is
		// skipped then.
		if (player != null) {
			RalteTixAnimations.startTeleportEffect(player);
		}
	}
}
