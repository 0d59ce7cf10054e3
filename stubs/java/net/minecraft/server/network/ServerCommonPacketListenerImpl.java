// Stand-in for Minecraft 26.1's ServerCommonPacketListenerImpl: sending with suspendable flushing, keep-alives and their timeout, custom payloads and disconnects.
package net.minecraft.server.network;

import io.netty.channel.ChannelFutureListener;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    private static final Component TIMEOUT_DISCONNECTION_MESSAGE = Component.literal("Timed out");
    private static final long KEEPALIVE_INTERVAL_MS = 15_000L;
    protected final MinecraftServer server;
    protected Connection connection;
    private boolean keepAlivePending;
    private long keepAliveTime = System.currentTimeMillis();
    private long keepAliveChallenge;
    private int latency;
    private boolean flushingSuspended;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.latency = cookie.latency();
    }

    protected void keepConnectionAlive() {
        long now = System.currentTimeMillis();
        if (now - keepAliveTime < KEEPALIVE_INTERVAL_MS) {
            return;
        }
        if (keepAlivePending) {
            disconnect(TIMEOUT_DISCONNECTION_MESSAGE);
            return;
        }
        keepAlivePending = true;
        keepAliveTime = now;
        keepAliveChallenge = now;
        send(new ClientboundKeepAlivePacket(now));
    }

    public void handleKeepAlive(ServerboundKeepAlivePacket packet) {
        // A reply that matches no pending challenge is ignored here; Minecraft disconnects such a
        // client unless it owns the single-player world.
        if (keepAlivePending && packet.id() == keepAliveChallenge) {
            latency = (latency * 3 + (int) (System.currentTimeMillis() - keepAliveTime)) / 4;
            keepAlivePending = false;
        }
    }

    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        ServerPlayNetworking.receive(server, ((ServerGamePacketListenerImpl) this).player, packet.payload());
    }

    protected void suspendFlushing() {
        flushingSuspended = true;
    }

    protected void resumeFlushing() {
        flushingSuspended = false;
        connection.flushChannel();
    }

    protected int latency() {
        return latency;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    /**
     * While suspended, nothing is flushed from any thread here; Minecraft still flushes at once
     * for sends made off the server thread.
     */
    public void send(Packet<?> packet, ChannelFutureListener listener) {
        connection.send(packet, listener, !flushingSuspended);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
