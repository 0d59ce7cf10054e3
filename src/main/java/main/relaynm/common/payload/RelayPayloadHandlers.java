/*
 * Handles relay payloads that arrive at the server and at the client. Both unpack an aggregate
 * under the configured size limit and the child-count cap. The server side answers opcode 0 with a
 * hello acknowledgement and marks the connection, answers opcode 6 with a pong, and disconnects on
 * malformed input.
 */
package main.relaynm.common.payload;

import java.util.function.Consumer;

import main.relaynm.common.RelayNmCommon;

public final class RelayPayloadHandlers {
    private RelayPayloadHandlers() {
    }

    public static void handleServerbound(Object connection, RelayPayload payload, String playerName, Consumer<RelayPayload> reply, Runnable disconnect) {
        // Read once, so every child of one payload sees the same config and runtime even if a
        // reload happens meanwhile.
        RelayNmCommon.RelayBootstrap bootstrap = RelayNmCommon.bootstrap();
        try {
            for (RelayPayload child : payload.unpackAggregateValidated(bootstrap.config().security().maxRelayPayloadBytes(), RelayPayload.MAX_AGGREGATE_CHILDREN)) {
                // Children with opcodes other than 0 and 6 are skipped without a reply.
                if (child.opcode() == 0) {
                    bootstrap.runtime().markRelayPeer(connection, playerName);
                    bootstrap.runtime().markCompressionConfigured(connection);
                    reply.accept(RelayPayload.helloAck(bootstrap.supportedVersionRange()));
                } else if (child.opcode() == 6) {
                    reply.accept(RelayPayload.pong(child.bodyAsLong()));
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            disconnect.run();
        }
    }

    /**
     * The caller has already acted on acknowledgements and pongs; what is left is to check the
     * payload against the same limits. A malformed one is dropped and the connection kept.
     */
    public static void handleClientbound(RelayPayload payload) {
        try {
            payload.unpackAggregateValidated(RelayNmCommon.bootstrap().config().security().maxRelayPayloadBytes(), RelayPayload.MAX_AGGREGATE_CHILDREN);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
        }
    }
}
