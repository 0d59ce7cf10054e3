// Stand-in for Minecraft 26.1's ClientPacketListener: answers keep-alives and hands custom payloads to their receivers.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;

public class ClientPacketListener implements PacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /**
     * Packets other than keep-alives and custom payloads, chunk packets included, are dropped
     * here, where Minecraft's listener handles each packet type.
     */
    @Override
    public void handle(Packet<?> packet) {
        if (packet instanceof ClientboundKeepAlivePacket keepAlive) {
            send(new ServerboundKeepAlivePacket(keepAlive.id()));
        } else if (packet instanceof ClientboundCustomPayloadPacket custom) {
            ClientPlayNetworking.receive(minecraft, custom.payload());
        }
    }

    @Override
    public void onDisconnect(Component reason) {
        System.out.println("Client disconnected: " + reason.getString());
        ClientPlayConnectionEvents.DISCONNECT.callbacks().forEach(callback -> callback.onPlayDisconnect(this, minecraft));
        minecraft.disconnect();
    }
}
