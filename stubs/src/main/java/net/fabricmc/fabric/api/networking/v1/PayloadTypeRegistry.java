// Stand-in for Fabric API's payload type registry: the codec of each payload type per direction.
// transmit() is the wire: it encodes a payload with its codec and decodes it again.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>("serverbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>("clientbound");
    private final String direction;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (this.codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + this.direction);
        }
    }

    public Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> types() {
        return Map.copyOf(this.codecs);
    }

    @SuppressWarnings("unchecked")
    public CustomPacketPayload transmit(CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) this.codecs.get(payload.type().id());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered " + this.direction);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        CustomPacketPayload decoded = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException(buffer.readableBytes() + " bytes left after decoding " + payload.type().id());
        }
        return decoded;
    }
}
