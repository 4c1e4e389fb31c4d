/*
 * Carries one attack animation event for a player entity: the attack type, the phase, a freeze
 * tick, and the swing's range, arc and target cap. The codec writes the fields in declaration
 * order and reads them back in that same order, so the two lambdas must change together.
 */
package com.raltetix.network;

import com.raltetix.combat.AttackType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AttackAnimationPayload(
    int playerId,
    AttackType attackType,
    int phase,
    int freezeTick,
    float range,
    float arcDegrees,
    int maxTargets
) implements CustomPacketPayload {
    public static final int START = 0;
    public static final int RELEASE = 1;

    public static final Type<AttackAnimationPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "attack_animation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AttackAnimationPayload> CODEC =
        StreamCodec.of((buffer, payload) -> {
            buffer.writeVarInt(payload.playerId);
            // The attack type travels as its enum ordinal, so reordering AttackType constants
            // changes its meaning on the wire; the reader clamps an out-of-range ordinal to the
            // nearest valid one, so a negative value becomes the first type.
            buffer.writeVarInt(payload.attackType.ordinal());
            buffer.writeVarInt(payload.phase);
            buffer.writeVarInt(payload.freezeTick);
            buffer.writeFloat(payload.range);
            buffer.writeFloat(payload.arcDegrees);
            buffer.writeVarInt(payload.maxTargets);
        }, buffer -> new AttackAnimationPayload(
            buffer.readVarInt(),
            AttackType.values()[Math.clamp(buffer.readVarInt(), 0, AttackType.values().length - 1)],
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readFloat(),
            buffer.readFloat(),
            buffer.readVarInt()
        ));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
