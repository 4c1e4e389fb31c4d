/*
 * Wraps a set of eye settings with no player id, delegating encoding and decoding entirely to
 * EyeSettingsData. Because read builds the data through its constructor, out-of-range values in
 * the received bytes are clamped on arrival.
 */
package com.raltetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EyeSettingsUpdatePayload(EyeSettingsData settings) implements CustomPacketPayload {
    public static final Type<EyeSettingsUpdatePayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "eye_settings_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EyeSettingsUpdatePayload> CODEC =
        StreamCodec.of((buffer, payload) -> payload.settings.write(buffer),
            buffer -> new EyeSettingsUpdatePayload(EyeSettingsData.read(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
