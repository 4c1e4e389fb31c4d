/*
 * Carries an attack request: how long the input was held, up to 64 target entity ids with a
 * penetration depth per target, the attack strength and a critical flag. The codec reads both
 * arrays with 64 as the maximum length, and the compact constructor then bounds every field.
 * Payloads built directly and payloads decoded from the wire therefore obey the same limits.
 */
package com.raltetix.universal.neoforge.network;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AttackIntentPayload(
    int heldTicks,
    int[] entityIds,
    int[] penetrationDepths,
    float attackStrength,
    boolean critical
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AttackIntentPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath("vivid_move", "attack_intent")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, AttackIntentPayload> CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeVarInt(payload.heldTicks);
            // Each array is written as a varint length followed by varint elements, and the reader
            // passes 64 as the largest length it accepts.
            buf.writeVarIntArray(payload.entityIds);
            buf.writeVarIntArray(payload.penetrationDepths);
            buf.writeFloat(payload.attackStrength);
            buf.writeBoolean(payload.critical);
        },
        buf -> new AttackIntentPayload(
            buf.readVarInt(),
            buf.readVarIntArray(64),
            buf.readVarIntArray(64),
            buf.readFloat(),
            buf.readBoolean()
        )
    );

    // Bounds every value, since the payload comes from the client.
    public AttackIntentPayload {
        heldTicks = Math.clamp(heldTicks, 0, 200);
        entityIds = entityIds == null ? new int[0] :
            java.util.Arrays.copyOf(entityIds, Math.min(entityIds.length, 64));
        // Depths are cut to the already truncated id count, so 70 ids and 80 depths both end at
        // 64, while a shorter depth array stays shorter. Arrays.copyOf always makes a new array,
        // so the clamping below never alters the caller's arrays.
        penetrationDepths = penetrationDepths == null ? new int[0] :
            java.util.Arrays.copyOf(penetrationDepths, Math.min(penetrationDepths.length, entityIds.length));
        for (int i = 0; i < penetrationDepths.length; i++) {
            penetrationDepths[i] = Math.clamp(penetrationDepths[i], 0, 16);
        }
        attackStrength = Float.isFinite(attackStrength) ? Math.clamp(attackStrength, 0.0F, 1.0F) : 0.0F;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
