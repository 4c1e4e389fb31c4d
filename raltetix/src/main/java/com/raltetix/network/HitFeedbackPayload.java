/*
 * Reports a hit from one entity on another by network id, along with the attack type and an impact
 * wave mode. The enum ordinal and the mode travel as varints and are both clamped on read.
 */
package com.raltetix.network;

import com.raltetix.combat.AttackType;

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
    public static final Type<HitFeedbackPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "hit_feedback"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HitFeedbackPayload> CODEC =
        StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.attackerId);
            buffer.writeVarInt(value.targetId);
            buffer.writeVarInt(value.attackType.ordinal());
            buffer.writeVarInt(value.impactWaveMode);
        }, buffer -> new HitFeedbackPayload(
            buffer.readVarInt(),
            buffer.readVarInt(),
            AttackType.values()[Math.clamp(buffer.readVarInt(), 0, AttackType.values().length - 1)],
            Math.clamp(buffer.readVarInt(), 0, 3)
        ));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
