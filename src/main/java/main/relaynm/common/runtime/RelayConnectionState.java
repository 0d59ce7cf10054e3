/*
 * Per-connection mutable state whose fields are package-private and are updated by RelayRuntime
 * under its lock; queuedBytes tracks the byte total of queue, and forcedFlush lasts until the next
 * drain.
 */
package main.relaynm.common.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

public final class RelayConnectionState {
    final Deque<RelayRuntime.QueuedPacket> queue = new ArrayDeque<>();
    boolean serverSide;
    long queuedBytes;
    int latencyMs;
    String playerName;
    boolean forcedFlush;
    boolean relayPeerDetected;
    boolean compressionConfigured;

    RelayConnectionState(boolean serverSide) {
        this.serverSide = serverSide;
    }

    public boolean relayPeerDetected() {
        return relayPeerDetected;
    }

    public boolean compressionConfigured() {
        return compressionConfigured;
    }
}
