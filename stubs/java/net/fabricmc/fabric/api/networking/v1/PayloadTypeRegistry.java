// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload type, one registry a direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<ByteBuf, CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec) {
        // A repeated type replaces its codec here, where Fabric API throws on a duplicate
        // registration.
        codecs.put(type, (StreamCodec<ByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) codec);
    }

    /**
     * Fabric API has no such method; a payload of an unregistered type comes back unencoded.
     */
    public CustomPacketPayload transcode(CustomPacketPayload payload) {
        StreamCodec<ByteBuf, CustomPacketPayload> codec = codecs.get(payload.type());
        if (codec == null) {
            return payload;
        }
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
