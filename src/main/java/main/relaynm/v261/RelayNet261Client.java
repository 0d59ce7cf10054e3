/*
 * Runs the client half of the Relay handshake. On join it sends a hello with the supported version
 * range, and each client tick asks the shared handshake state whether to resend the hello or send
 * a ping. Incoming payloads update that state, the compression flag or the measured round-trip
 * time before the common handler sees them. Disconnecting resets the handshake and drops the
 * runtime's state for that connection.
 */
package main.relaynm.v261;

import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.client.RelayClientHandshakeState;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.payload.RelayPayloadHandlers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class RelayNet261Client implements ClientModInitializer {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Static, so every instance and every connection shares one handshake state; reset on
     * disconnect starts it over for the next server.
     */
    private static final RelayClientHandshakeState HANDSHAKE = new RelayClientHandshakeState();

    @Override
    public void onInitializeClient() {
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        ClientPlayNetworking.registerGlobalReceiver(
            RelayPayload.TYPE,
            (payload, context) -> {
                // execute schedules the work on the client thread, so the handshake and runtime
                // updates below run there.
                context.client().execute(() -> {
                    // Opcode 1 acknowledges the handshake, opcode 7 echoes a ping timestamp.
                    if (payload.opcode() == 1) {
                        HANDSHAKE.onAcknowledge();
                        RelayNmCommon.bootstrap().runtime().markCompressionConfigured(context.client().getConnection());
                    } else if (payload.opcode() == 7) {
                        try {
                            long sentAt = payload.bodyAsLong();
                            // The echoed value came from this JVM's System.nanoTime when the ping
                            // was sent below, so the difference is elapsed nanoseconds; dividing
                            // by 1_000_000 gives milliseconds, floored at 1. Example: 3_400_000 ns
                            // gives 3 ms, while 400_000 ns gives 0 and is raised to 1.
                            int rttMs = (int) Math.max(1L, (System.nanoTime() - sentAt) / 1_000_000L);
                            RelayNmCommon.bootstrap().runtime().recordClientRtt(context.client().getConnection(), rttMs);
                        } catch (IllegalArgumentException ignored) {
                            // Ignore malformed pong payloads.
                        }
                    }

                    // Runs for every payload, including opcodes 1 and 7, after the local updates
                    // above.
                    RelayPayloadHandlers.handleClientbound(payload);
                });
            }
        );

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            HANDSHAKE.onJoin();
            ClientPlayNetworking.send(RelayPayload.hello(RelayNmCommon.bootstrap().supportedVersionRange()));
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            HANDSHAKE.reset();
            RelayNmCommon.bootstrap().runtime().removeStateFor(handler);
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Skips ticks while not connected, so no hello or ping is sent without a connection.
            if (client.getConnection() == null) {
                return;
            }

            // tick() decides per tick; any result other than SEND_HELLO or SEND_PING sends
            // nothing.
            switch (HANDSHAKE.tick()) {
                case SEND_HELLO -> ClientPlayNetworking.send(RelayPayload.hello(RelayNmCommon.bootstrap().supportedVersionRange()));
                case SEND_PING -> ClientPlayNetworking.send(RelayPayload.ping(System.nanoTime()));
                default -> {
                }
            }
        });
    }
}
