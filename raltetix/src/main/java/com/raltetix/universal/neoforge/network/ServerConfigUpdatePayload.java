/*
 * Carries a single flag saying whether combat is enabled, encoded as one boolean with no other
 * data.
 */
package com.raltetix.universal.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ServerConfigUpdatePayload(boolean combatEnabled) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerConfigUpdatePayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "server_config_update")
    );
    /**
     * With one field, the codec is a single boolean write and read, and any added field means
     * changing both lambdas together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerConfigUpdatePayload> CODEC = StreamCodec.of(
        (buf, payload) -> buf.writeBoolean(payload.combatEnabled),
        buf -> new ServerConfigUpdatePayload(buf.readBoolean())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
