/*
 * Carries one attack animation event: the acting entity's int id, the attack type, a phase, and
 * the attack's freeze tick, range, arc and target cap. The codec writes the seven fields in
 * declaration order and the reader rebuilds them in that same order, so a change to either side
 * must be mirrored in the other.
 */
package com.raltetix.universal.neoforge.network;

import com.raltetix.universal.neoforge.combat.AttackType;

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
    /**
     * These are the phase values, but the codec itself does not restrict phase to them.
     */
    public static final int START = 0;
    public static final int RELEASE = 1;
    public static final CustomPacketPayload.Type<AttackAnimationPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "attack_animation")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, AttackAnimationPayload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeVarInt(payload.playerId);
            // The attack type travels as its enum ordinal, so both ends need AttackType's
            // constants in the same order. On read, an out-of-range ordinal is clamped, so -1
            // becomes the first constant.
            buf.writeVarInt(payload.attackType.ordinal());
            buf.writeVarInt(payload.phase);
            buf.writeVarInt(payload.freezeTick);
            buf.writeFloat(payload.range);
            buf.writeFloat(payload.arcDegrees);
            buf.writeVarInt(payload.maxTargets);
        },
        buf -> new AttackAnimationPayload(
            buf.readVarInt(),
            AttackType.values()[Math.clamp(buf.readVarInt(), 0, AttackType.values().length - 1)],
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readVarInt()
        )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
