/*
 * Carries a single flag, whether combat should be enabled, encoded as one boolean in both
 * directions. Unlike the combat config payload it has no edit permission flag, so it holds only
 * the setting itself.
 */
package com.raltetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ServerConfigUpdatePayload(boolean combatEnabled) implements CustomPacketPayload {

    public static final Type<ServerConfigUpdatePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "server_config_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerConfigUpdatePayload> CODEC =
        StreamCodec.of(
            (buf, payload) -> buf.writeBoolean(payload.combatEnabled),
            buf -> new ServerConfigUpdatePayload(buf.readBoolean())
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
