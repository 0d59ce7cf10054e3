/*
 * Drains the runtime's queued outgoing packets for this player at the end of every game-listener
 * tick. It uses the same batching adapter as the immediate drain in
 * ServerCommonPacketListenerImplMixin. Extending ServerCommonPacketListenerImpl gives direct
 * access to the protected connection field and to the flushing and latency methods.
 */
package main.relaynm.v261.mixin;

import io.netty.channel.ChannelFutureListener;

import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.runtime.RelayRuntime;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin extends ServerCommonPacketListenerImpl {
    /**
     * Matches the superclass constructor so this abstract class compiles.
     */
    protected ServerGamePacketListenerImplMixin(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void relaynm$drainQueues(CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        // Called every tick even when nothing is queued; the runtime decides whether anything is
        // sent.
        RelayHooks.runtime().drainServer(connection, new RelayRuntime.ServerDrainAdapter() {
            @Override
            public void beginBatch() {
                ServerGamePacketListenerImplMixin.this.suspendFlushing();
            }

            @Override
            public void send(Object packet, Object listener) {
                // withServerBypass keeps the send hook in ServerCommonPacketListenerImplMixin from
                // queueing these packets again.
                RelayHooks.withServerBypass(() -> self.send((Packet<?>) packet, (ChannelFutureListener) listener));
            }

            @Override
            public void endBatch() {
                ServerGamePacketListenerImplMixin.this.resumeFlushing();
            }

            @Override
            public int latencyMs() {
                return ServerGamePacketListenerImplMixin.this.latency();
            }

            @Override
            public Object connectionHandle() {
                return connection;
            }
        });
    }
}
