/*
 * Checks RelayPayload's stream codec and aggregate packing in the host class loader. encode writes
 * a payload through STREAM_CODEC into a fresh buffer. wire hand-builds a frame of four var-ints
 * (1, opcode 4, flags, declared length) followed by raw body bytes, so the decoder can be fed
 * frames the encoder would never produce.
 */
package main.relaynm.common.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;

import main.relaynm.InHost;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InHost.class)
class RelayPayloadTest {
    private static ByteBuf encode(RelayPayload payload) {
        ByteBuf wire = Unpooled.buffer();
        RelayPayload.STREAM_CODEC.encode(wire, payload);
        return wire;
    }

    /**
     * Each var-int written here fits in one byte for these values, so flags sits at byte index 2,
     * the offset the compressed-flag check reads.
     */
    private static ByteBuf wire(int flags, int length, byte[] body) {
        ByteBuf wire = Unpooled.buffer();
        new FriendlyByteBuf(wire).writeVarInt(1).writeVarInt(4).writeVarInt(flags).writeVarInt(length).writeBytes(body);
        return wire;
    }

    @Test
    void codecRoundTripsPlainAndDeflatedBodies() {
        ByteBuf plain = encode(RelayPayload.hello("26.1"));
        // Four one-byte header var-ints plus the four UTF-8 bytes of "26.1" make 8, so this short
        // body is sent uncompressed.
        assertEquals(8, plain.readableBytes());
        assertEquals("26.1", RelayPayload.STREAM_CODEC.decode(plain).bodyAsUtf8());
        // 1,200 repetitive bytes must come back under 100 bytes in total with the compressed flag
        // set, and still decode as opcode 4 with the full text.
        String text = "relay ".repeat(200);
        ByteBuf deflated = encode(RelayPayload.summary(text));
        assertEquals(RelayPayload.FLAG_COMPRESSED, deflated.getByte(2));
        assertTrue(deflated.readableBytes() < 100);
        RelayPayload decoded = RelayPayload.STREAM_CODEC.decode(deflated);
        assertEquals(List.of(4, text), List.of(decoded.opcode(), decoded.bodyAsUtf8()));
        assertEquals(123L, RelayPayload.STREAM_CODEC.decode(encode(RelayPayload.ping(123L))).bodyAsLong());
    }

    @Test
    void codecRejectsOversizedTruncatedCorruptAndExpandingInput() {
        // A 32,769-byte body is refused on encode. The same declared length is refused on decode
        // even with no body bytes behind it.
        assertThrows(IllegalArgumentException.class, () -> encode(new RelayPayload(1, 4, new byte[32_769])));
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(wire(0, 32_769, new byte[0])));
        // A declared length of 10 with only 3 bytes present fails with exactly this message.
        assertEquals("Relay payload truncated",
                assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(wire(0, 10, new byte[3]))).getMessage());
        // With flags 1 the body is treated as deflated, and three arbitrary bytes fail. So does a
        // 100,000-byte zero body that is small once deflated but expands past the size limit.
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(wire(1, 3, new byte[]{1, 2, 3})));
        byte[] bomb = RelayPayloadCompression.deflate(new byte[100_000], 9);
        assertThrows(IllegalArgumentException.class, () -> RelayPayload.STREAM_CODEC.decode(wire(1, bomb.length, bomb)));
    }

    @Test
    void aggregatesRoundTripAndRejectBadCountsAndTrailingBytes() {
        // The hello child comes back as opcode 0, and the ping child as opcode 6 with body 7. A
        // child cap of 1 rejects these two children, and one trailing byte after the packed
        // children is rejected too.
        RelayPayload aggregate = RelayPayload.aggregate(List.of(RelayPayload.hello("a"), RelayPayload.ping(7)));
        List<RelayPayload> children = aggregate.unpackAggregateValidated(1024, RelayPayload.MAX_AGGREGATE_CHILDREN);
        assertEquals(List.of(0, 6, 7L), List.of(children.get(0).opcode(), children.get(1).opcode(), children.get(1).bodyAsLong()));
        assertThrows(IllegalArgumentException.class, () -> aggregate.unpackAggregateValidated(1024, 1));
        byte[] trailing = Arrays.copyOf(aggregate.body(), aggregate.body().length + 1);
        assertThrows(IllegalArgumentException.class,
                () -> new RelayPayload(1, 5, trailing).unpackAggregateValidated(1024, RelayPayload.MAX_AGGREGATE_CHILDREN));
    }
}
