/*
 * Carries two flags, whether combat is enabled and whether the receiver may edit that setting. The
 * codec writes enabled and then canEdit, and the reader depends on that order because both are
 * bare booleans with no tags.
 */
package com.raltetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CombatConfigPayload(boolean enabled, boolean canEdit) implements CustomPacketPayload {

    public static final Type<CombatConfigPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "combat_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CombatConfigPayload> CODEC =
        StreamCodec.of(
            (buf, payload) -> {
                buf.writeBoolean(payload.enabled);
                buf.writeBoolean(payload.canEdit);
            },
            buf -> new CombatConfigPayload(buf.readBoolean(), buf.readBoolean())
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
