// Stand-in for Minecraft 26.1's PacketListener: takes the packets a Connection hands on.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public interface PacketListener {
    void handle(Packet<?> packet);

    void onDisconnect(Component reason);

    default void tick() {
    }
}
