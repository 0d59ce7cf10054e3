package main.relaynm.common.platform;

/**
 * What the common code needs from the game it runs in. Handles and packets are passed as Object so
 * the common code names no game class.
 */
public interface RelayPlatformHooks {
    String platformName();

    /**
     * Gives the connection behind a connection, a packet listener, a player or a command source,
     * or null when there is none, as for the console.
     */
    Object resolveConnection(Object handle);

    /**
     * Gives the payload a custom payload packet carries, or null for any other packet.
     */
    Object customPayload(Object packet);

    boolean isBulkPacket(Object packet);
}
