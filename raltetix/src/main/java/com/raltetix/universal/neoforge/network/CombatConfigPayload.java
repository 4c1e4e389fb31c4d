/*
 * Carries two flags, whether combat is enabled and whether the receiver may edit that setting,
 * written as two booleans.
 */
package com.raltetix.universal.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CombatConfigPayload(boolean enabled, boolean canEdit) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CombatConfigPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "combat_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatConfigPayload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            // Order matters here: the reader takes the first boolean as enabled and the second as
            // canEdit, matching the constructor's parameter order.
            buf.writeBoolean(payload.enabled);
            buf.writeBoolean(payload.canEdit);
        },
        buf -> new CombatConfigPayload(buf.readBoolean(), buf.readBoolean())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
