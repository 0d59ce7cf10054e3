// Stand-in for Minecraft 26.1's ServerboundKeepAlivePacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Unlike the game's packet, this has no stream codec or handle method, and accepts any
 * PacketListener.
 */
public record ServerboundKeepAlivePacket(long id) implements Packet<PacketListener> {
}
