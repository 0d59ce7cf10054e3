/*
 * Hooks the server's shared packet listener in three places. The runtime may queue outgoing sends
 * and drain them in a batch, incoming custom payloads pass through a rate limit, and a grace
 * period may cancel timeout disconnects. The keep-alive fields are exposed through
 * ServerCommonPacketListenerAccess so common code can read and change them. The runtime's state
 * for the connection is removed only after a disconnect call runs to completion.
 */
package main.relaynm.v261.mixin;

import io.netty.channel.ChannelFutureListener;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.runtime.RelayRuntime;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerImplMixin implements ServerCommonPacketListenerAccess {
    @Shadow
    protected Connection connection;

    @Shadow
    @Final
    private static Component TIMEOUT_DISCONNECTION_MESSAGE;

    @Shadow
    private boolean keepAlivePending;

    @Shadow
    private long keepAliveTime;

    @Shadow
    protected abstract void suspendFlushing();

    @Shadow
    protected abstract void resumeFlushing();

    @Shadow
    protected abstract int latency();

    @Inject(
        method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void relaynm$queueServerSend(Packet<?> packet, ChannelFutureListener sendListener, CallbackInfo ci) {
        // Batched re-sends below run inside withServerBypass; returning here keeps them from being
        // queued a second time.
        if (RelayHooks.serverBypass()) {
            return;
        }

        ServerCommonPacketListenerImpl self = (ServerCommonPacketListenerImpl) (Object) this;
        // The listener's current latency() goes into the queueing decision along with the packet
        // and its listener.
        if (RelayHooks.runtime().shouldQueueServerSend(connection, packet, sendListener, latency())) {
            ci.cancel();
            // When not drained here, the packet waits for the tick-end drain in
            // ServerGamePacketListenerImplMixin.
            if (RelayHooks.runtime().shouldDrainImmediately(connection)) {
                RelayHooks.runtime().drainServer(connection, new RelayRuntime.ServerDrainAdapter() {
                    @Override
                    public void beginBatch() {
                        // Flushing stays suspended from beginBatch until endBatch, so the queued
                        // sends between them are not flushed one by one.
                        ServerCommonPacketListenerImplMixin.this.suspendFlushing();
                    }

                    @Override
                    public void send(Object queuedPacket, Object queuedListener) {
                        RelayHooks.withServerBypass(() -> self.send((Packet<?>) queuedPacket, (ChannelFutureListener) queuedListener));
                    }

                    @Override
                    public void endBatch() {
                        ServerCommonPacketListenerImplMixin.this.resumeFlushing();
                    }

                    @Override
                    public int latencyMs() {
                        return ServerCommonPacketListenerImplMixin.this.latency();
                    }

                    @Override
                    public Object connectionHandle() {
                        return connection;
                    }
                });
            }
        }
    }

    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true)
    private void relaynm$rateLimitCustomPayload(ServerboundCustomPayloadPacket packet, CallbackInfo ci) {
        RelayHooks.PayloadRateLimitResult result = RelayHooks.handleGenericCustomPayloadRateLimit(connection, packet.payload());
        if (result == RelayHooks.PayloadRateLimitResult.ALLOW) {
            return;
        }
        if (result == RelayHooks.PayloadRateLimitResult.DISCONNECT) {
            connection.disconnect(Component.literal("Custom payload rate limit exceeded"));
        }
        // Any result other than ALLOW drops the payload; DISCONNECT also closes the connection
        // first.
        ci.cancel();
    }

    @Inject(method = "disconnect(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), cancellable = true)
    private void relaynm$timeoutGrace(Component reason, CallbackInfo ci) {
        // A timeout matches either by identity with the game's timeout message or by "Timed out"
        // in the component's string form, so a separately built component with that text also
        // counts.
        if (reason == TIMEOUT_DISCONNECTION_MESSAGE || String.valueOf(reason).contains("Timed out")) {
            // If grace is granted the disconnect is cancelled; a cancel at HEAD also skips the
            // TAIL cleanup below, so the connection's runtime state is kept. Otherwise the
            // disconnect is recorded and proceeds.
            if (RelayHooks.tryUseTimeoutGrace(connection, this, System.currentTimeMillis())) {
                ci.cancel();
            } else {
                RelayHooks.runtime().recordOptimizedDisconnect(connection);
            }
        }
    }

    @Inject(method = "disconnect(Lnet/minecraft/network/chat/Component;)V", at = @At("TAIL"))
    private void relaynm$cleanupState(Component reason, CallbackInfo ci) {
        // Reached only when disconnect was not cancelled, so state is removed just for connections
        // actually being closed.
        RelayHooks.runtime().removeStateFor(connection);
    }

    /**
     * Accessors for the shadowed keep-alive fields; tryUseTimeoutGrace receives this listener and
     * can reach them through ServerCommonPacketListenerAccess.
     */
    @Override
    public boolean relaynm$getKeepAlivePending() {
        return this.keepAlivePending;
    }

    @Override
    public long relaynm$getKeepAliveTime() {
        return this.keepAliveTime;
    }

    @Override
    public void relaynm$setKeepAlivePending(boolean value) {
        this.keepAlivePending = value;
    }

    @Override
    public void relaynm$setKeepAliveTime(long value) {
        this.keepAliveTime = value;
    }

}
