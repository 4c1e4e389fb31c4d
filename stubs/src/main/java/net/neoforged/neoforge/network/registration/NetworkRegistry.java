// Stand-in for NeoForge's network registry: a connection has a channel when a payload type of that
// id is registered in either direction.
package net.neoforged.neoforge.network.registration;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static boolean hasChannel(ClientPacketListener connection, Identifier id) {
        return connection != null && (PayloadTypeRegistry.serverboundPlay().types().containsKey(id)
                || PayloadTypeRegistry.clientboundPlay().types().containsKey(id));
    }
}
