// Stand-in for Minecraft 26.1's ClientboundCustomPayloadPacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Unlike the game's packet, this record has no stream codec or handle method, and accepts any
 * PacketListener.
 */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<PacketListener> {
}
