// Stand-in for Minecraft 26.1's Connection: one end of an in-memory pair; custom payloads cross it through their registered codec.
package net.minecraft.network;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public class Connection {
    private final Queue<Packet<?>> pending = new ArrayDeque<>();
    private final Queue<Packet<?>> received = new ConcurrentLinkedQueue<>();
    private Connection peer;
    private PacketListener listener;
    private Component disconnectReason;
    private boolean disconnectHandled;
    private boolean validateDecompressed;

    public Connection(Connection peer) {
        this.peer = peer;
        if (peer != null) {
            peer.peer = this;
        }
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    public void send(Packet<?> packet) {
        send(packet, null, true);
    }

    /**
     * sendListener is never called here, where netty notifies it when the write finishes.
     */
    public void send(Packet<?> packet, ChannelFutureListener sendListener, boolean flush) {
        if (isConnected()) {
            pending.add(packet);
            if (flush) {
                flushChannel();
            }
        }
    }

    public void flushChannel() {
        for (Packet<?> packet; (packet = pending.poll()) != null; ) {
            peer.received.add(packet);
        }
    }

    public void tick() {
        for (Packet<?> packet; isConnected() && (packet = received.poll()) != null; ) {
            try {
                packet = decode(packet);
            } catch (RuntimeException e) {
                disconnect(Component.literal(e.getMessage()));
                break;
            }
            listener.handle(packet);
        }
        if (isConnected()) {
            listener.tick();
        }
        if (!isConnected() && !disconnectHandled) {
            disconnectHandled = true;
            listener.onDisconnect(disconnectReason);
        }
    }

    private static Packet<?> decode(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            return new ServerboundCustomPayloadPacket(PayloadTypeRegistry.serverboundPlay().transcode(custom.payload()));
        }
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            return new ClientboundCustomPayloadPacket(PayloadTypeRegistry.clientboundPlay().transcode(custom.payload()));
        }
        return packet;
    }

    /**
     * Nothing is compressed and the threshold is ignored; only the validation flag is kept.
     */
    public void setupCompression(int threshold, boolean validateDecompressed) {
        this.validateDecompressed = validateDecompressed;
    }

    public boolean validatesDecompressed() {
        return validateDecompressed;
    }

    /**
     * Both ends take the reason at once here, with no packet sent and no channel closed.
     */
    public void disconnect(Component reason) {
        if (disconnectReason == null) {
            disconnectReason = reason;
            peer.disconnectReason = reason;
        }
    }

    public Component getDisconnectedReason() {
        return disconnectReason;
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }
}
