/*
 * Defines a versioned control message sent as a custom packet payload: a version, an opcode and a
 * byte body, with static factories that fill the body for fixed opcodes 0 to 7. The stream codec
 * writes version, opcode, flags and length as VarInts ahead of the body. It deflates the body when
 * custom-payload compression is enabled, the body reaches the threshold and the result is smaller.
 * Decoding checks the length against the configured security limit before reading, and inflates
 * when the compressed flag is set. Opcode 5 packs several payloads into one body, and
 * unpackAggregateValidated splits it again under bounds checks.
 */
package main.relaynm.common.payload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RelayPayload(int version, int opcode, byte[] body) implements CustomPacketPayload {
    public static final int PROTOCOL_VERSION = 1;
    public static final Type<RelayPayload> TYPE = CustomPacketPayload.createType("relay_nm/control");
    public static final int FLAG_COMPRESSED = 0x01;
    public static final int MAX_AGGREGATE_CHILDREN = 64;

    public static final StreamCodec<ByteBuf, RelayPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RelayPayload decode(ByteBuf buf) {
            FriendlyByteBuf friendly = new FriendlyByteBuf(buf);
            int version = friendly.readVarInt();
            int opcode = friendly.readVarInt();
            int flags = friendly.readVarInt();
            int transmittedLength = friendly.readVarInt();
            // The limit is read from the shared bootstrap config on every call, and it is checked
            // here against the transmitted, possibly compressed, length; the same max is also
            // handed to inflate.
            int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
            if (transmittedLength < 0 || transmittedLength > max) {
                throw new IllegalArgumentException("Relay payload too large: " + transmittedLength);
            }
            // Checking before readBytes keeps a short buffer reported as IllegalArgumentException,
            // like the size check above.
            if (friendly.readableBytes() < transmittedLength) {
                throw new IllegalArgumentException("Relay payload truncated");
            }
            byte[] transmitted = new byte[transmittedLength];
            friendly.readBytes(transmitted);
            // Only bit 0 of flags is tested; any other bits are read but have no effect.
            byte[] body = (flags & FLAG_COMPRESSED) != 0
                    ? RelayPayloadCompression.inflate(transmitted, max)
                    : transmitted;
            return new RelayPayload(version, opcode, body);
        }

        @Override
        public void encode(ByteBuf buf, RelayPayload value) {
            FriendlyByteBuf friendly = new FriendlyByteBuf(buf);
            byte[] safeBody = value.body() == null ? new byte[0] : value.body();
            int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
            // On the sending side the limit applies to the uncompressed body, so a body of max + 1
            // bytes is refused even if it would compress well.
            if (safeBody.length > max) {
                throw new IllegalArgumentException("Relay payload too large: " + safeBody.length);
            }
            int flags = 0;
            byte[] transmitted = safeBody;
            RelayConfig.Compression.CustomPayload customCompression = RelayNmCommon.bootstrap().config().compression().customPayload();
            // Example with threshold 256: a 200-byte body goes raw with flags 0; a 1000-byte body
            // that deflates to 300 bytes goes with flags 1 and length 300; if deflate yields 1000
            // bytes or more, the raw body is kept.
            if (customCompression.enabled() && safeBody.length >= customCompression.threshold()) {
                byte[] compressed = RelayPayloadCompression.deflate(safeBody, customCompression.level());
                // Only send the compressed form when it actually saves space
                if (compressed.length > 0 && compressed.length < safeBody.length) {
                    transmitted = compressed;
                    flags |= FLAG_COMPRESSED;
                }
            }
            friendly.writeVarInt(value.version());
            friendly.writeVarInt(value.opcode());
            friendly.writeVarInt(flags);
            friendly.writeVarInt(transmitted.length);
            friendly.writeBytes(transmitted);
        }
    };

    /**
     * Replacing a null body with an empty array lets bodyAsUtf8, bodyAsLong and the codec use body
     * without a null check.
     */
    public RelayPayload {
        if (body == null) {
            body = new byte[0];
        }
    }

    public static RelayPayload hello(String supportedVersionRange) {
        return new RelayPayload(PROTOCOL_VERSION, 0, supportedVersionRange.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload helloAck(String supportedVersionRange) {
        return new RelayPayload(PROTOCOL_VERSION, 1, supportedVersionRange.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload configSnapshot(String modeId) {
        return new RelayPayload(PROTOCOL_VERSION, 2, modeId.getBytes(StandardCharsets.UTF_8));
    }

    public static RelayPayload heartbeat() {
        return new RelayPayload(PROTOCOL_VERSION, 3, new byte[0]);
    }

    public static RelayPayload summary(String summary) {
        return new RelayPayload(PROTOCOL_VERSION, 4, summary.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * FriendlyByteBuf writes the long as 8 big-endian bytes, so the body is exactly 8 bytes; the
     * capacity of 16 is only spare room. bodyAsLong reads the value back.
     */
    public static RelayPayload ping(long sentAtNanos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(16));
        buf.writeLong(sentAtNanos);
        byte[] body = new byte[buf.readableBytes()];
        buf.getBytes(0, body);
        return new RelayPayload(PROTOCOL_VERSION, 6, body);
    }

    /**
     * Same 8-byte layout as ping under opcode 7, so the receiver can echo the sender's timestamp
     * back.
     */
    public static RelayPayload pong(long sentAtNanos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(16));
        buf.writeLong(sentAtNanos);
        byte[] body = new byte[buf.readableBytes()];
        buf.getBytes(0, body);
        return new RelayPayload(PROTOCOL_VERSION, 7, body);
    }

    /**
     * Body layout is a VarInt child count, then for each child its VarInt version, VarInt opcode,
     * VarInt length and bytes. Example: children of 10 and 20 bytes at version 1 give 1 + (3 + 10)
     * + (3 + 20) = 37 bytes. An empty or null list yields a single zero byte, which decodes as a
     * count of 0.
     */
    public static RelayPayload aggregate(List<RelayPayload> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            // Body holds a single zero child count
            return new RelayPayload(PROTOCOL_VERSION, 5, new byte[]{0});
        }
        if (payloads.size() > MAX_AGGREGATE_CHILDREN) {
            throw new IllegalArgumentException("Too many aggregate Relay payload children: " + payloads.size());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(payloads.size());
        int totalBytes = 0;
        int max = RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes();
        for (RelayPayload payload : payloads) {
            byte[] childBody = payload.body() == null ? new byte[0] : payload.body();
            totalBytes += childBody.length;
            // The running total counts child bodies only, not their VarInt headers, and it is
            // checked before each child is written, so nothing is returned once it passes max.
            if (totalBytes > max) {
                throw new IllegalArgumentException("Aggregate Relay payload exceeds max size");
            }
            buf.writeVarInt(payload.version());
            buf.writeVarInt(payload.opcode());
            buf.writeVarInt(childBody.length);
            buf.writeBytes(childBody);
        }
        byte[] body = new byte[buf.readableBytes()];
        buf.getBytes(0, body);
        return new RelayPayload(PROTOCOL_VERSION, 5, body);
    }

    /**
     * Any opcode other than 5 comes back as a one-element list, so callers can iterate every
     * payload alike. Children are not unpacked further even if a child itself has opcode 5.
     */
    public List<RelayPayload> unpackAggregateValidated(int maxPayloadBytes, int maxChildren) {
        if (opcode != 5) {
            return List.of(this);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        int count = buf.readVarInt();
        if (count < 0 || count > maxChildren) {
            throw new IllegalArgumentException("Invalid aggregate child count: " + count);
        }
        int totalChildBytes = 0;
        List<RelayPayload> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // At least one byte must remain before each child header, so a count larger than the
            // children present fails here with the child index.
            if (!buf.isReadable()) {
                throw new IllegalArgumentException("Aggregate payload ended early at child " + i);
            }
            int childVersion = buf.readVarInt();
            int childOpcode = buf.readVarInt();
            int length = buf.readVarInt();
            // Bounding length by the remaining bytes keeps readBytes inside the body, and the
            // running total caps the combined child size at maxPayloadBytes.
            if (length < 0 || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Invalid aggregate child length: " + length);
            }
            totalChildBytes += length;
            if (totalChildBytes > maxPayloadBytes) {
                throw new IllegalArgumentException("Aggregate child payloads exceed max bytes");
            }
            byte[] childBody = new byte[length];
            buf.readBytes(childBody);
            out.add(new RelayPayload(childVersion, childOpcode, childBody));
        }
        // The body must hold exactly count children; any leftover bytes reject the whole
        // aggregate.
        if (buf.isReadable()) {
            throw new IllegalArgumentException("Aggregate payload has trailing bytes");
        }
        return List.copyOf(out);
    }

    public String bodyAsUtf8() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Reads the first 8 bytes as a big-endian long; any further bytes are ignored.
     */
    public long bodyAsLong() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        if (buf.readableBytes() < Long.BYTES) {
            throw new IllegalArgumentException("Relay payload does not contain a long value");
        }
        return buf.readLong();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
