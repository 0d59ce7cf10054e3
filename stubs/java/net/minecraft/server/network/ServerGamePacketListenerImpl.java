// Stand-in for Minecraft 26.1's ServerGamePacketListenerImpl: the server side of one player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    @Override
    public void tick() {
        keepConnectionAlive();
    }

    @Override
    public void handle(Packet<?> packet) {
        // Dispatch goes by instanceof over two packet types and drops all others, whereas in the
        // game each packet calls its own handler.
        if (packet instanceof ServerboundKeepAlivePacket keepAlive) {
            handleKeepAlive(keepAlive);
        } else if (packet instanceof ServerboundCustomPayloadPacket custom) {
            handleCustomPayload(custom);
        }
    }

    @Override
    public void onDisconnect(Component reason) {
        // Prints to standard output, where the game logs the loss and removes the player.
        System.out.println(player.getName().getString() + " lost connection: " + reason.getString());
    }
}
