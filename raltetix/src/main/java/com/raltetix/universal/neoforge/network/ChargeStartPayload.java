/*
 * Carries only the attack type that a charge starts with, encoded as its enum ordinal in a single
 * varint.
 */
package com.raltetix.universal.neoforge.network;

import com.raltetix.universal.neoforge.combat.AttackType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChargeStartPayload(AttackType attackType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChargeStartPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "charge_start")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargeStartPayload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            // This ties the wire value to AttackType's constant order. The reader clamps an
            // unknown ordinal to the nearest valid one, so 99 decodes as the last constant.
            buf.writeVarInt(payload.attackType.ordinal());
        },
        buf -> new ChargeStartPayload(AttackType.values()[Math.clamp(buf.readVarInt(), 0, AttackType.values().length - 1)])
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
