// Stand-in for NeoForge's server-side sending: over the host's wire, the same path as Fabric API's
// ServerPlayNetworking.send; the players tracking an entity are those of PlayerLookup.tracking.
package net.neoforged.neoforge.network;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        if (entity instanceof ServerPlayer player) {
            sendToPlayer(player, payload);
        }
        for (ServerPlayer tracking : PlayerLookup.tracking(entity)) {
            sendToPlayer(tracking, payload);
        }
    }
}
