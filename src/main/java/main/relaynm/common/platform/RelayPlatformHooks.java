package main.relaynm.common.platform;

public interface RelayPlatformHooks {
    String platformName();

    /**
     * Gives the connection behind a connection, a packet listener, a player or a command source,
     * or null when there is none, as for the console.
     */
    Object resolveConnection(Object handle);

    Object customPayload(Object packet);

    boolean isBulkPacket(Object packet);
}
