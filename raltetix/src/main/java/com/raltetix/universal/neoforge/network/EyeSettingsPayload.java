/*
 * Pairs a player UUID with that player's eye settings, writing the UUID first and then the
 * settings in EyeSettingsData's own layout.
 */
package com.raltetix.universal.neoforge.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EyeSettingsPayload(
    UUID playerId,
    EyeSettingsData settings
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<EyeSettingsPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "eye_settings")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, EyeSettingsPayload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeUUID(payload.playerId);
            // Delegating to EyeSettingsData.write keeps the bytes after the UUID identical to
            // EyeSettingsUpdatePayload's, and decoding reruns the settings constructor's bounds.
            payload.settings.write(buf);
        },
        buf -> new EyeSettingsPayload(buf.readUUID(), EyeSettingsData.read(buf))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
