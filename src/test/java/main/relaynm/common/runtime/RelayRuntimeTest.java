/*
 * Drives RelayRuntime's per-connection server send queue directly, with no game ticking. offer
 * asks shouldQueueServerSend whether a packet is held (true) or bypasses the queue (false). drain
 * runs one drainServer pass through an adapter that reports a fixed latency and records, in order,
 * each packet handed to send. Settings change through InHost.configure between steps, and counters
 * are read as differences between two snapshots.
 */
package main.relaynm.common.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import main.relaynm.InHost;
import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.payload.RelayPayload;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InHost.class)
class RelayRuntimeTest {
    private static final Object CHUNK = new ClientboundLevelChunkWithLightPacket(0, 0);
    private static final Object KEEP_ALIVE = new ClientboundKeepAlivePacket(0);

    private static RelayRuntime runtime() {
        return RelayHooks.runtime();
    }

    private static boolean offer(Object connection, Object packet) {
        return runtime().shouldQueueServerSend(connection, packet, null, 0);
    }

    /**
     * Each call is one drain pass. The empty beginBatch and endBatch mean only send order and
     * count are observed.
     */
    private static List<Object> drain(Object connection, int latencyMs) {
        List<Object> sent = new ArrayList<>();
        runtime().drainServer(connection, new RelayRuntime.ServerDrainAdapter() {
            @Override
            public void beginBatch() {
            }

            @Override
            public void send(Object packet, Object listener) {
                sent.add(packet);
            }

            @Override
            public void endBatch() {
            }

            @Override
            public int latencyMs() {
                return latencyMs;
            }

            @Override
            public Object connectionHandle() {
                return connection;
            }
        });
        return sent;
    }

    @Test
    void bulkBudgetsShrinkWithLatencyAndHoldBackLaterPackets() throws Exception {
        // Twenty chunks are queued with a cap of 8. Passes at 0, 150 and 300 ms send 8, 4 and 2,
        // so the packet budget halves at 150 ms and quarters at 300 ms, leaving 6 queued.
        InHost.configure("bulk.maxPacketsPerTick=8");
        Connection connection = new Connection(null);
        for (int i = 0; i < 20; i++) {
            offer(connection, CHUNK);
        }
        assertEquals(List.of(8, 4, 2), List.of(drain(connection, 0).size(), drain(connection, 150).size(), drain(connection, 300).size()));
        // The reload keeps the 6 queued chunks. With a byte cap of 98,304, three 32,768-byte
        // chunks fit at 0 ms, and at 300 ms one still goes out, leaving 2.
        InHost.configure("bulk.maxPacketsPerTick=8", "bulk.maxBytesPerTick=98304");
        assertEquals(List.of(3, 1), List.of(drain(connection, 0).size(), drain(connection, 300).size()));
        // The keep-alive queued behind the last 2 chunks is held back while the 300 ms pass sends
        // one chunk. It leaves only after the final chunk on the next pass.
        offer(connection, KEEP_ALIVE);
        assertEquals(List.of(CHUNK), drain(connection, 300));
        assertEquals(List.of(CHUNK, KEEP_ALIVE), drain(connection, 0));
    }

    @Test
    void reachingTheAdaptiveThresholdForcesAFlush() throws Exception {
        // The threshold counts queued packets: 2 stay below it and the third reaches it. The drain
        // that follows adds exactly one forced flush.
        InHost.configure("scheduler.adaptiveFlushPacketThreshold=3");
        Connection connection = new Connection(null);
        offer(connection, KEEP_ALIVE);
        offer(connection, KEEP_ALIVE);
        assertFalse(runtime().shouldDrainImmediately(connection));
        offer(connection, KEEP_ALIVE);
        assertTrue(runtime().shouldDrainImmediately(connection));
        long forced = runtime().snapshot().forcedFlushes();
        drain(connection, 0);
        assertEquals(forced + 1, runtime().snapshot().forcedFlushes());
    }

    @Test
    void aPacketPastTheQueueCapOverflowsAndBypasses() throws Exception {
        // With room for two, the third offer returns false and is counted once as an overflow and
        // once as bypassed.
        InHost.configure("bulk.maxQueuedPackets=2");
        Connection connection = new Connection(null);
        assertTrue(offer(connection, KEEP_ALIVE) && offer(connection, KEEP_ALIVE));
        RelayRuntime.RuntimeSnapshot before = runtime().snapshot();
        assertFalse(offer(connection, KEEP_ALIVE));
        RelayRuntime.RuntimeSnapshot after = runtime().snapshot();
        assertEquals(List.of(1L, 1L), List.of(after.queueOverflows() - before.queueOverflows(), after.bypassedPackets() - before.bypassedPackets()));
    }

    @Test
    void aQueuedRelayPayloadIsSupersededByOneWithTheSameOpcode() {
        // Default settings apply here. All three packets add to queued bytes (20 + 32,768 + 20).
        // The newer ping replaces the older one, which is counted as superseded and dropped, and
        // it is sent after the chunk rather than in the older ping's place.
        Connection connection = new Connection(null);
        RelayRuntime.RuntimeSnapshot before = runtime().snapshot();
        Object newer = new ClientboundCustomPayloadPacket(RelayPayload.ping(2));
        offer(connection, new ClientboundCustomPayloadPacket(RelayPayload.ping(1)));
        offer(connection, CHUNK);
        offer(connection, newer);
        RelayRuntime.RuntimeSnapshot after = runtime().snapshot();
        assertEquals(List.of(20L + 32_768L + 20L, 1L, 1L), List.of(after.queuedBytes() - before.queuedBytes(),
                after.supersededRelayPackets() - before.supersededRelayPackets(), after.droppedPackets() - before.droppedPackets()));
        assertEquals(List.of(CHUNK, newer), drain(connection, 0));
    }

    @Test
    void removingAConnectionDropsWhatIsStillQueued() {
        // Removing the state drops both queued chunks as stale bulk drops, stops tracking the
        // connection and leaves nothing for findBySource.
        Connection connection = new Connection(null);
        offer(connection, CHUNK);
        offer(connection, CHUNK);
        RelayRuntime.RuntimeSnapshot before = runtime().snapshot();
        runtime().removeStateFor(connection);
        RelayRuntime.RuntimeSnapshot after = runtime().snapshot();
        assertEquals(List.of(2L, 2L, -1), List.of(after.droppedPackets() - before.droppedPackets(),
                after.staleBulkDrops() - before.staleBulkDrops(), after.trackedConnections() - before.trackedConnections()));
        assertNull(runtime().findBySource(connection));
    }

    @Test
    void breakerStepsToSafeThenPassthroughAndRecovers() throws Exception {
        // A disconnect recorded on another connection still lets chunks queue. After the second,
        // chunks bypass but keep-alives are held; after the third, keep-alives bypass too. The 1.1
        // s sleep outlasts the one-second recovery, so chunks queue again.
        InHost.configure("breaker.passthroughRecoverySeconds=1");
        Connection connection = new Connection(null);
        runtime().recordOptimizedDisconnect(new Connection(null));
        assertTrue(offer(connection, CHUNK));
        runtime().recordOptimizedDisconnect(connection);
        assertFalse(offer(connection, CHUNK));
        assertTrue(offer(connection, KEEP_ALIVE));
        runtime().recordOptimizedDisconnect(connection);
        assertFalse(offer(connection, KEEP_ALIVE));
        Thread.sleep(1100);
        assertTrue(offer(connection, CHUNK));
    }

    @Test
    void safeModeQueuesNoBulkAndCapsEachDrain() throws Exception {
        // Safe mode sends chunks straight through. With a budget of 2, one drain releases only 2
        // of the 5 queued keep-alives.
        InHost.configure("mode=safe", "scheduler.safeModeGameplayDrainBudget=2");
        Connection connection = new Connection(null);
        assertFalse(offer(connection, CHUNK));
        for (int i = 0; i < 5; i++) {
            offer(connection, KEEP_ALIVE);
        }
        assertEquals(2, drain(connection, 0).size());
    }
}
