// Stand-in for Minecraft 26.1's ClientboundKeepAlivePacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Unlike the game's packet, this has no stream codec or handle method, and accepts any
 * PacketListener.
 */
public record ClientboundKeepAlivePacket(long id) implements Packet<PacketListener> {
}
