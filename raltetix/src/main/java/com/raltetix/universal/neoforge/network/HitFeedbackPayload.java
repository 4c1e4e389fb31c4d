/*
 * Reports a hit by attacker and target entity ids, the attack type and an impact wave mode, all
 * written as varints.
 */
package com.raltetix.universal.neoforge.network;

import com.raltetix.universal.neoforge.combat.AttackType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record HitFeedbackPayload(
    int attackerId,
    int targetId,
    AttackType attackType,
    int impactWaveMode
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HitFeedbackPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "hit_feedback")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, HitFeedbackPayload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeVarInt(payload.attackerId);
            buf.writeVarInt(payload.targetId);
            // The type is sent by ordinal and clamped into the enum's range when read.
            buf.writeVarInt(payload.attackType.ordinal());
            // Only the reader bounds the mode, to 0 through 3, so a sent 7 arrives as 3 and a
            // negative value arrives as 0.
            buf.writeVarInt(payload.impactWaveMode);
        },
        buf -> new HitFeedbackPayload(
            buf.readVarInt(),
            buf.readVarInt(),
            AttackType.values()[Math.clamp(buf.readVarInt(), 0, AttackType.values().length - 1)],
            Math.clamp(buf.readVarInt(), 0, 3)
        )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
