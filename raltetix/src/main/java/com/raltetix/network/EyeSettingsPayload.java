/*
 * Pairs a player's UUID with their eye settings, writing the UUID first and then delegating the
 * settings to EyeSettingsData's own write and read. Decoding goes through the data record's
 * constructor, so received settings arrive already clamped.
 */
package com.raltetix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EyeSettingsPayload(UUID playerId, EyeSettingsData settings) implements CustomPacketPayload {
    public static final Type<EyeSettingsPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "eye_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EyeSettingsPayload> CODEC =
        StreamCodec.of((buffer, payload) -> {
            buffer.writeUUID(payload.playerId);
            payload.settings.write(buffer);
        }, buffer -> new EyeSettingsPayload(buffer.readUUID(), EyeSettingsData.read(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
