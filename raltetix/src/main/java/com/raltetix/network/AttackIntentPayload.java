/*
 * Carries a client's attack request: how long the attack was held, the hit entity ids with a
 * penetration depth for each, the attack strength and a critical flag. Both the codec's read path
 * and direct construction go through the compact constructor, which bounds the numeric and array
 * fields so oversized values are trimmed rather than rejected.
 */
package com.raltetix.network;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AttackIntentPayload(
    int heldTicks, int[] entityIds, int[] penetrationDepths, float attackStrength, boolean critical
) implements CustomPacketPayload {
    public static final Type<AttackIntentPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("vivid_move", "attack_intent"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AttackIntentPayload> CODEC =
        StreamCodec.of((buffer, payload) -> {
            buffer.writeVarInt(payload.heldTicks);
            buffer.writeVarIntArray(payload.entityIds);
            buffer.writeVarIntArray(payload.penetrationDepths);
            buffer.writeFloat(payload.attackStrength);
            buffer.writeBoolean(payload.critical);
        }, buffer -> new AttackIntentPayload(
            buffer.readVarInt(),
            buffer.readVarIntArray(64),
            buffer.readVarIntArray(64),
            buffer.readFloat(),
            buffer.readBoolean()
        ));

    public AttackIntentPayload {
        heldTicks = Math.clamp(heldTicks, 0, 200);
        // Arrays.copyOf gives the record its own array, separate from the caller's, and caps it at
        // 64 ids.
        entityIds = entityIds == null ? new int[0] : Arrays.copyOf(entityIds, Math.min(entityIds.length, 64));
        // Depths are cut to the already trimmed id count, so each depth pairs with the id at the
        // same index; 70 ids and 80 depths leave 64 of each.
        penetrationDepths = penetrationDepths == null
            ? new int[0]
            : Arrays.copyOf(penetrationDepths, Math.min(penetrationDepths.length, entityIds.length));
        for (int i = 0; i < penetrationDepths.length; i++) {
            // Each depth is held to 0..16, so a sent 20 becomes 16 and -3 becomes 0.
            penetrationDepths[i] = Math.clamp(penetrationDepths[i], 0, 16);
        }
        // NaN or infinite strength becomes 0 instead of being clamped to a bound.
        attackStrength = Float.isFinite(attackStrength) ? Math.clamp(attackStrength, 0.0f, 1.0f) : 0.0f;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
