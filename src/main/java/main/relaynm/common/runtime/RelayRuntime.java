/*
 * Decides per packet whether to queue it or let it pass, drains queues in budgeted batches, and
 * keeps cumulative counters that feed snapshots and benchmarks. Send hooks call
 * shouldQueueServerSend or shouldQueueClientSend, shouldDrainImmediately flags a queue past its
 * flush thresholds, and drainServer or drainClient pulls a batch through take and hands each
 * packet to a platform adapter. A breaker tripped by recordOptimizedDisconnect makes mode() return
 * a stricter mode for a recovery period. Every method that touches the map or counters holds the
 * runtime's lock, and the drain methods hold it only inside take, so adapter sends run outside it.
 */
package main.relaynm.common.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.platform.RelayPlatformHooks;

/**
 * Queues packets per connection and sends them in batches. Connections are keyed by what the
 * platform hooks resolve a handle to, and the config is read at each decision, so a reload takes
 * effect at once.
 */
public final class RelayRuntime {
    /**
     * Insertion-ordered, so connectionSummaries lists connections in the order they were first
     * seen.
     */
    private final Map<Object, RelayConnectionState> states = new LinkedHashMap<>();
    /**
     * The counters from here to maxQueueAgeMs are lifetime totals that are never reset; benchmarks
     * work on differences between snapshots.
     */
    private long queuedPackets;
    private long sentPackets;
    private long bypassedPackets;
    private long droppedPackets;
    private long queuedBytes;
    private long sentBytes;
    private long bypassedBytes;
    private long droppedBytes;
    private long flushes;
    private long forcedFlushes;
    private long queueOverflows;
    private long staleBulkDrops;
    private long supersededRelayPackets;
    private double totalQueueAgeMs;
    private double maxQueueAgeMs;
    /**
     * Null while the breaker is not tripped; mode() clears it once breakerUntilMs has passed.
     */
    private RelayConfig.Mode breakerMode;
    private long breakerUntilMs;
    private RuntimeSnapshot benchmarkBaseline;
    private long benchmarkStartNanos;
    private BenchmarkReport storedReport;

    public synchronized boolean shouldQueueServerSend(Object connection, Object packet, Object listener, int latencyMs) {
        RelayConnectionState state = state(connection, true);
        // Stored for connectionSummaries; server drains take their latency from the adapter
        // instead.
        state.latencyMs = latencyMs;
        // True means the packet now waits in the queue until a drain; false means it was counted
        // as bypassed and not kept.
        return offer(state, packet, listener);
    }

    /**
     * In one process the client hooks also see the server's connections; those are left to the
     * server side, so no packet is queued twice.
     */
    public synchronized boolean shouldQueueClientSend(Object connection, Object packet, Object listener, boolean flush) {
        RelayConnectionState state = state(connection, false);
        // Once any server-side call has tagged the connection, this returns false without counting
        // the packet.
        return !state.serverSide && offer(state, packet, listener);
    }

    public synchronized boolean shouldDrainImmediately(Object connection) {
        RelayConnectionState state = states.get(hooks().resolveConnection(connection));
        if (state == null) {
            return false;
        }
        RelayConfig.Scheduler scheduler = config().scheduler();
        // With the defaults, 256 queued packets or 1048576 queued bytes force a flush; the flag
        // stays set until take, which counts that flush as forced.
        state.forcedFlush = state.queue.size() >= scheduler.adaptiveFlushPacketThreshold()
                || state.queuedBytes >= scheduler.adaptiveFlushByteThreshold();
        return state.forcedFlush;
    }

    public void drainServer(Object connection, ServerDrainAdapter adapter) {
        List<QueuedPacket> batch = take(connection, true, adapter.latencyMs());
        if (batch.isEmpty()) {
            return;
        }
        adapter.beginBatch();
        // take has already released the lock, so sending runs unlocked; the finally pairs every
        // beginBatch with endBatch even if a send throws.
        try {
            batch.forEach(queued -> adapter.send(queued.packet(), queued.listener()));
        } finally {
            adapter.endBatch();
        }
    }

    public void drainClient(Object connection, ClientDrainAdapter adapter) {
        // Client drains pass no latency; take reads the round-trip time stored by recordClientRtt.
        List<QueuedPacket> batch = take(connection, false, 0);
        if (!batch.isEmpty()) {
            batch.forEach(queued -> adapter.send(queued.packet(), queued.listener()));
            adapter.flush();
        }
    }

    public synchronized void markRelayPeer(Object connection, String playerName) {
        // Tags the connection as server-side, so from here on the client hooks stop queueing for
        // it.
        RelayConnectionState state = state(connection, true);
        state.relayPeerDetected = true;
        state.playerName = playerName;
    }

    public synchronized void markCompressionConfigured(Object connection) {
        state(connection, false).compressionConfigured = true;
    }

    public synchronized void recordClientRtt(Object connection, int rttMs) {
        state(connection, false).latencyMs = rttMs;
    }

    public synchronized void removeStateFor(Object connection) {
        RelayConnectionState state = states.remove(hooks().resolveConnection(connection));
        if (state == null) {
            return;
        }
        // Each packet still queued counts once as dropped and once as a stale drop, whether bulk
        // or not.
        for (QueuedPacket queued : state.queue) {
            droppedPackets++;
            droppedBytes += queued.bytes();
            staleBulkDrops++;
        }
    }

    /**
     * Each recorded disconnect of a tracked connection moves one step stricter, optimized to safe
     * and safe to passthrough, for that step's recovery time.
     */
    public synchronized void recordOptimizedDisconnect(Object connection) {
        // Disconnects of connections never tracked leave the breaker alone, and in passthrough
        // nothing changes.
        if (!states.containsKey(hooks().resolveConnection(connection))) {
            return;
        }
        RelayConfig.Breaker breaker = config().breaker();
        RelayConfig.Mode mode = mode();
        if (mode == RelayConfig.Mode.OPTIMIZED) {
            // Example: with optimized configured, a first disconnect gives safe for 300 seconds by
            // default; a second one within that time reads safe from mode() and gives passthrough
            // for 600 seconds, replacing the earlier trip.
            trip(RelayConfig.Mode.SAFE, breaker.safeModeRecoverySeconds());
        } else if (mode == RelayConfig.Mode.SAFE) {
            trip(RelayConfig.Mode.PASSTHROUGH, breaker.passthroughRecoverySeconds());
        }
    }

    public synchronized RelayConnectionState findBySource(Object source) {
        return states.get(hooks().resolveConnection(source));
    }

    public synchronized List<String> connectionSummaries() {
        List<String> summaries = new ArrayList<>();
        for (RelayConnectionState state : states.values()) {
            summaries.add((state.playerName == null ? "(unnamed)" : state.playerName)
                    + " [" + (state.serverSide ? "server" : "client") + "]"
                    + ": latency=" + state.latencyMs + "ms"
                    + ", queued=" + state.queue.size() + " (" + state.queuedBytes + " bytes)"
                    + ", relayPeer=" + state.relayPeerDetected
                    + ", compression=" + state.compressionConfigured);
        }
        return summaries;
    }

    public synchronized RuntimeSnapshot snapshot() {
        int relayPeers = (int) states.values().stream().filter(RelayConnectionState::relayPeerDetected).count();
        // The average age divides total queue time by packets sent and is 0.0 when none were sent;
        // ages of 2, 4 and 6 ms give 4.
        return new RuntimeSnapshot(states.size(), relayPeers, queuedPackets, sentPackets, bypassedPackets, droppedPackets,
                queuedBytes, sentBytes, bypassedBytes, droppedBytes, flushes, forcedFlushes, queueOverflows,
                sentPackets == 0 ? 0.0 : totalQueueAgeMs / sentPackets, maxQueueAgeMs, staleBulkDrops, supersededRelayPackets);
    }

    public synchronized void startBenchmark() {
        // Starting again while a benchmark runs replaces the baseline and restarts the clock
        // without storing a report.
        benchmarkBaseline = snapshot();
        benchmarkStartNanos = System.nanoTime();
    }

    public synchronized BenchmarkReport stopBenchmark() {
        // With no benchmark running, the last stored report is returned unchanged, or null if none
        // was stored or resetBenchmark cleared it.
        if (benchmarkBaseline != null) {
            storedReport = report(false);
            benchmarkBaseline = null;
        }
        return storedReport;
    }

    public synchronized BenchmarkReport benchmarkReport() {
        return benchmarkBaseline != null ? report(true) : storedReport;
    }

    public synchronized void resetBenchmark() {
        benchmarkBaseline = null;
        storedReport = null;
    }

    private BenchmarkReport report(boolean active) {
        RuntimeSnapshot now = snapshot();
        RuntimeSnapshot base = benchmarkBaseline;
        // Counters are deltas from the baseline, but the average and maximum queue ages are
        // lifetime values from the current snapshot. The baseline must be non-null, which both
        // callers check.
        return new BenchmarkReport(active, (System.nanoTime() - benchmarkStartNanos) / 1_000_000_000.0,
                now.queuedPackets() - base.queuedPackets(), now.sentPackets() - base.sentPackets(),
                now.bypassedPackets() - base.bypassedPackets(), now.droppedPackets() - base.droppedPackets(),
                now.queuedBytes() - base.queuedBytes(), now.sentBytes() - base.sentBytes(),
                now.bypassedBytes() - base.bypassedBytes(), now.droppedBytes() - base.droppedBytes(),
                now.flushes() - base.flushes(), now.forcedFlushes() - base.forcedFlushes(),
                now.queueOverflows() - base.queueOverflows(), now.averageQueueAgeMs(), now.maxQueueAgeMs());
    }

    private RelayConnectionState state(Object connection, boolean serverSide) {
        RelayConnectionState state = states.computeIfAbsent(hooks().resolveConnection(connection), key -> new RelayConnectionState(serverSide));
        // ORed in so the server-side tag, once set, survives client-side calls.
        state.serverSide |= serverSide;
        return state;
    }

    private boolean offer(RelayConnectionState state, Object packet, Object listener) {
        RelayConfig config = config();
        RelayConfig.Mode mode = mode();
        Object payload = hooks().customPayload(packet);
        // A relay payload is sized by itself rather than by its enclosing packet.
        int bytes = PacketSizeEstimator.estimate(payload instanceof RelayPayload ? payload : packet);
        boolean bulk = hooks().isBulkPacket(packet);
        // Passthrough and a disabled scheduler queue nothing. Bulk packets need bulk enabled and a
        // mode other than safe, and all other packets queue only when same-tick coalescing is on.
        boolean queue = mode != RelayConfig.Mode.PASSTHROUGH && config.scheduler().enabled()
                && (bulk ? config.bulk().enabled() && mode != RelayConfig.Mode.SAFE : config.scheduler().sameTickFlushCoalescing());
        // The bulk queue limits apply to every packet: with the default cap of 8388608 bytes,
        // 8388000 bytes already queued plus a 1000-byte packet overflows, and the packet is
        // counted as bypassed.
        if (queue && (state.queue.size() >= config.bulk().maxQueuedPackets() || state.queuedBytes + bytes > config.bulk().maxQueuedBytes())) {
            queueOverflows++;
            queue = false;
        }
        if (!queue) {
            bypassedPackets++;
            bypassedBytes += bytes;
            return false;
        }
        // -1 marks a packet that carries no relay payload, and such a packet is never superseded.
        int relayOpcode = payload instanceof RelayPayload relay ? relay.opcode() : -1;
        if (relayOpcode >= 0) {
            supersede(state, relayOpcode);
        }
        state.queue.add(new QueuedPacket(packet, listener, bytes, bulk, relayOpcode, System.nanoTime()));
        state.queuedBytes += bytes;
        queuedPackets++;
        queuedBytes += bytes;
        return true;
    }

    private void supersede(RelayConnectionState state, int relayOpcode) {
        // Only the oldest match is removed; because offer runs this before each relay packet it
        // queues, offer never leaves two queued packets with one opcode.
        for (Iterator<QueuedPacket> it = state.queue.iterator(); it.hasNext(); ) {
            QueuedPacket queued = it.next();
            if (queued.relayOpcode() == relayOpcode) {
                it.remove();
                state.queuedBytes -= queued.bytes();
                supersededRelayPackets++;
                droppedPackets++;
                droppedBytes += queued.bytes();
                return;
            }
        }
    }

    /**
     * Bulk packets are held to the per-tick budgets, halved at high latency and quartered at very
     * high latency; the first bulk packet of a drain always leaves, so a queue never stalls.
     */
    private synchronized List<QueuedPacket> take(Object connection, boolean serverSide, int latencyMs) {
        RelayConnectionState state = states.get(hooks().resolveConnection(connection));
        // A client drain never takes a queue tagged server-side, and a server drain never takes a
        // queue still tagged client-side.
        if (state == null || state.serverSide != serverSide || state.queue.isEmpty()) {
            return List.of();
        }
        RelayConfig config = config();
        int latency = serverSide ? latencyMs : state.latencyMs;
        // With the defaults, a latency of 200 ms gives divisor 2, so 8 bulk packets and 262144
        // bytes per drain; 300 ms or more gives 4, so 4 packets and 131072 bytes.
        int divisor = latency >= config.scheduler().veryHighLatencyThresholdMs() ? 4
                : latency >= config.scheduler().highLatencyThresholdMs() ? 2 : 1;
        // At least one packet, even when maxPacketsPerTick divided by the divisor rounds down to
        // 0, as 3 / 4 does.
        int packetBudget = Math.max(1, config.bulk().maxPacketsPerTick() / divisor);
        long byteBudget = config.bulk().maxBytesPerTick() / divisor;
        // In safe mode the whole batch, bulk or not, stops at safeModeGameplayDrainBudget packets,
        // 64 by default.
        int limit = mode() == RelayConfig.Mode.SAFE ? config.scheduler().safeModeGameplayDrainBudget() : Integer.MAX_VALUE;
        List<QueuedPacket> batch = new ArrayList<>();
        int bulkPackets = 0;
        long bulkBytes = 0;
        long now = System.nanoTime();
        while (!state.queue.isEmpty() && batch.size() < limit) {
            QueuedPacket next = state.queue.peek();
            if (next.bulk()) {
                // An over-budget bulk packet ends the whole drain, so non-bulk packets behind it
                // wait too and queue order is kept.
                if (bulkPackets >= packetBudget || (bulkPackets > 0 && bulkBytes + next.bytes() > byteBudget)) {
                    break;
                }
                bulkPackets++;
                bulkBytes += next.bytes();
            }
            state.queue.poll();
            state.queuedBytes -= next.bytes();
            batch.add(next);
            double ageMs = (now - next.enqueuedNanos()) / 1_000_000.0;
            sentPackets++;
            sentBytes += next.bytes();
            totalQueueAgeMs += ageMs;
            maxQueueAgeMs = Math.max(maxQueueAgeMs, ageMs);
        }
        if (!batch.isEmpty()) {
            flushes++;
            if (state.forcedFlush) {
                forcedFlushes++;
            }
        }
        state.forcedFlush = false;
        return batch;
    }

    private void trip(RelayConfig.Mode mode, int recoverySeconds) {
        breakerMode = mode;
        // Multiplied as long so a large seconds value cannot overflow int; 300 seconds sets the
        // end 300000 ms ahead.
        breakerUntilMs = System.currentTimeMillis() + recoverySeconds * 1000L;
    }

    /**
     * The configured mode, or the breaker's while it is tripped, whichever is stricter.
     */
    private RelayConfig.Mode mode() {
        RelayConfig.Mode configured = config().mode();
        // Expiry is checked lazily on each read, and nothing else clears the breaker.
        if (breakerMode != null && System.currentTimeMillis() >= breakerUntilMs) {
            breakerMode = null;
        }
        // Example: with passthrough configured and the breaker at safe, the result stays
        // passthrough, since PASSTHROUGH is declared later.
        return breakerMode != null && breakerMode.compareTo(configured) > 0 ? breakerMode : configured;
    }

    private static RelayConfig config() {
        return RelayNmCommon.bootstrap().config();
    }

    private static RelayPlatformHooks hooks() {
        return RelayNmCommon.bootstrap().platformHooks();
    }

    /**
     * bytes is the estimate taken in offer, so the queued byte totals add and subtract the same
     * value.
     */
    record QueuedPacket(Object packet, Object listener, int bytes, boolean bulk, int relayOpcode, long enqueuedNanos) {
    }

    public interface ClientDrainAdapter {
        void send(Object packet, Object listener);

        void flush();
    }

    public interface ServerDrainAdapter {
        void beginBatch();

        void send(Object packet, Object listener);

        void endBatch();

        int latencyMs();

        Object connectionHandle();
    }

    public record RuntimeSnapshot(int trackedConnections, int relayPeers, long queuedPackets, long sentPackets,
                                  long bypassedPackets, long droppedPackets, long queuedBytes, long sentBytes,
                                  long bypassedBytes, long droppedBytes, long flushes, long forcedFlushes,
                                  long queueOverflows, double averageQueueAgeMs, double maxQueueAgeMs,
                                  long staleBulkDrops, long supersededRelayPackets) {
    }

    public record BenchmarkReport(boolean active, double elapsedSeconds, long deltaQueuedPackets, long deltaSentPackets,
                                  long deltaBypassedPackets, long deltaDroppedPackets, long deltaQueuedBytes,
                                  long deltaSentBytes, long deltaBypassedBytes, long deltaDroppedBytes, long deltaFlushes,
                                  long deltaForcedFlushes, long deltaOverflows, double averageQueueAgeMs,
                                  double maxQueueAgeMs) {
    }
}
