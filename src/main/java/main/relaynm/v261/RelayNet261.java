/*
 * Registers the Relay payload type for both directions, plus a server receiver that moves each
 * incoming payload onto the server thread. There it hands the payload to the shared handler with
 * the player's connection and name, a reply sender and a disconnect callback. Calls after the
 * first do nothing.
 */
package main.relaynm.v261;

import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.payload.RelayPayloadHandlers;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;

public final class RelayNet261 {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private RelayNet261() {
    }

    public static void init() {
        // compareAndSet lets only the first caller through, even when two threads call at once.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        PayloadTypeRegistry.serverboundPlay().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RelayPayload.TYPE, RelayPayload.STREAM_CODEC);

        ServerPlayNetworking.registerGlobalReceiver(
            RelayPayload.TYPE,
            (payload, context) -> {
                // execute hands the work to the server's own thread, so the handler and both
                // callbacks run there.
                context.server().execute(() -> RelayPayloadHandlers.handleServerbound(
                    context.player().connection,
                    payload,
                    context.player().getName().getString(),
                    reply -> ServerPlayNetworking.send(context.player(), reply),
                    () -> context.player().connection.disconnect(Component.literal("Malformed Relay payload"))
                ));
            }
        );
    }
}
