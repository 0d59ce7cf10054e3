// Stand-in for Minecraft 26.1's CustomPacketPayload.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <T extends CustomPacketPayload> Type<T> createType(String path) {
        return new Type<>("minecraft:" + path);
    }

    /**
     * The id is a plain string here, not a resource location.
     */
    record Type<T extends CustomPacketPayload>(String id) {
    }
}
