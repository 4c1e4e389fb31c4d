/*
 * Announces that a charge has begun for one attack type, sent as a single varint holding the enum
 * ordinal. Decoding clamps the ordinal into the valid range, so an unknown value maps to the first
 * or last AttackType instead of throwing.
 */
package com.raltetix.network;

import com.raltetix.combat.AttackType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChargeStartPayload(AttackType attackType) implements CustomPacketPayload {
    public static final Type<ChargeStartPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "charge_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChargeStartPayload> CODEC =
        StreamCodec.of((buffer, payload) -> buffer.writeVarInt(payload.attackType.ordinal()),
            buffer -> new ChargeStartPayload(AttackType.values()[Math.clamp(buffer.readVarInt(), 0, AttackType.values().length - 1)]));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
