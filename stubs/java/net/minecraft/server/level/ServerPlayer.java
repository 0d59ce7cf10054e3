// Stand-in for Minecraft 26.1's ServerPlayer.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public ServerGamePacketListenerImpl connection;
    private final Component name;

    /**
     * Unlike the game's ServerPlayer, an entity built from the server, level and profile, this one
     * holds only a name.
     */
    public ServerPlayer(String name) {
        this.name = Component.literal(name);
    }

    public Component getName() {
        return name;
    }
}
