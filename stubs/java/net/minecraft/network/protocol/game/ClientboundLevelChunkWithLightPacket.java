// Stand-in for Minecraft 26.1's ClientboundLevelChunkWithLightPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Carries only coordinates, no chunk or light data.
 */
public record ClientboundLevelChunkWithLightPacket(int x, int z) implements Packet<PacketListener> {
}
