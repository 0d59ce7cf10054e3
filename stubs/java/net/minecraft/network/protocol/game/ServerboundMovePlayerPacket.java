// Stand-in for Minecraft 26.1's ServerboundMovePlayerPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Carries no position, rotation or ground flag.
 */
public record ServerboundMovePlayerPacket() implements Packet<PacketListener> {
}
