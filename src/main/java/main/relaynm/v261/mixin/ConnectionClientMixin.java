/*
 * Intercepts each Connection.send so the runtime can hold packets in a queue instead of writing
 * them. Queued packets go out at once when the runtime asks for an immediate drain, or else at the
 * end of each Connection.tick. Draining re-sends each packet unflushed under the client bypass and
 * lets the runtime decide when to flush.
 */
package main.relaynm.v261.mixin;

import io.netty.channel.ChannelFutureListener;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.runtime.RelayRuntime;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionClientMixin {
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;Z)V", at = @At("HEAD"), cancellable = true)
    private void relaynm$queueClientSend(Packet<?> packet, ChannelFutureListener listener, boolean flush, CallbackInfo ci) {
        // Drain re-sends run inside withClientBypass; without this early return each re-sent
        // packet would come back into the queue check instead of reaching the channel.
        if (RelayHooks.clientBypass()) {
            return;
        }

        Connection self = (Connection) (Object) this;
        if (RelayHooks.runtime().shouldQueueClientSend(self, packet, listener, flush)) {
            // Cancelling stops the original send, so the packet and its listener now wait in the
            // runtime's queue.
            ci.cancel();
            if (RelayHooks.runtime().shouldDrainImmediately(self)) {
                RelayHooks.runtime().drainClient(self, new RelayRuntime.ClientDrainAdapter() {
                    @Override
                    public void send(Object queuedPacket, Object queuedListener) {
                        // Sent with flush false; the runtime calls flush() when it wants the batch
                        // pushed out.
                        RelayHooks.withClientBypass(() -> self.send((Packet<?>) queuedPacket, (ChannelFutureListener) queuedListener, false));
                    }

                    @Override
                    public void flush() {
                        self.flushChannel();
                    }
                });
            }
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void relaynm$flushClientQueue(CallbackInfo ci) {
        Connection self = (Connection) (Object) this;
        RelayHooks.runtime().drainClient(self, new RelayRuntime.ClientDrainAdapter() {
            @Override
            public void send(Object packet, Object listener) {
                RelayHooks.withClientBypass(() -> self.send((Packet<?>) packet, (ChannelFutureListener) listener, false));
            }

            @Override
            public void flush() {
                self.flushChannel();
            }
        });
    }
}
