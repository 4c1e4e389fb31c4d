/*
 * Carries one EyeSettingsData with no player id, using exactly the settings' own write and read
 * layout.
 */
package com.raltetix.universal.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EyeSettingsUpdatePayload(EyeSettingsData settings) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<EyeSettingsUpdatePayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "eye_settings_update")
    );
    /**
     * Decoding goes through EyeSettingsData.read and therefore its constructor, so out-of-range
     * values are bounded before the payload exists.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EyeSettingsUpdatePayload> CODEC = StreamCodec.of(
        (buf, payload) -> payload.settings.write(buf),
        buf -> new EyeSettingsUpdatePayload(EyeSettingsData.read(buf))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
