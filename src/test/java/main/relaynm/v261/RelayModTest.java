/*
 * Exercises the mod end to end on a Game that is ticked and fed command lines. game.run returns
 * the command's output lines. Lines prefixed "Player: " are refused benchmark, connections and
 * reload with "Unknown or incomplete command", while the bare form runs. Tests usually tick first,
 * then act and compare runtime snapshots taken before and after. Some tests change settings
 * through InHost.configure or by rewriting the config file before /relay reload.
 */
package main.relaynm.v261;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import main.relaynm.InHost;
import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.client.RelayClientHandshakeState;
import main.relaynm.common.client.RelayClientHandshakeState.Action;
import main.relaynm.common.hook.RelayHooks;
import main.relaynm.common.hook.RelayHooks.PayloadRateLimitResult;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.payload.RelayPayload;
import main.relaynm.common.platform.RelayPlatformHooks;
import main.relaynm.common.runtime.RelayRuntime;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import stubs.game.Game;

@ExtendWith(InHost.class)
class RelayModTest {
    /**
     * Tests use 10 ticks before relying on the handshake, and 120 before reading a measured ping
     * time.
     */
    private static Game started(int ticks) {
        Game game = new Game();
        for (int i = 0; i < ticks; i++) {
            game.tick();
        }
        return game;
    }

    private static RelayRuntime.RuntimeSnapshot snapshot() {
        return RelayHooks.runtime().snapshot();
    }

    @Test
    void startAppliesEveryMixinWritesDefaultsAndOverridesCompressionValidation() throws Exception {
        Set<String> applied = new TreeSet<>();
        // Each merged method carries @MixinMerged naming its mixin class. The simple names found
        // across the three targets must be exactly these five.
        for (Class<?> target : List.of(Connection.class, ServerCommonPacketListenerImpl.class, ServerGamePacketListenerImpl.class)) {
            for (Method method : target.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged != null) {
                    applied.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
                }
            }
        }
        assertEquals(Set.of("ConnectionClientMixin", "ConnectionCompressionMixin", "ConnectionServerboundMixin",
                "ServerCommonPacketListenerImplMixin", "ServerGamePacketListenerImplMixin"), applied);
        // Start-up writes the defaults file with bad-packet rejection off, and the player's
        // server-side connection does not validate decompressed packets.
        assertTrue(Files.readString(Path.of("config", "relaynm.properties")).contains("compression.rejectBadPackets=false"));
        Game game = started(0);
        assertFalse(((Connection) RelayNmCommon.bootstrap().platformHooks().resolveConnection(game.player)).validatesDecompressed());
    }

    @Test
    void everyHandleOfOneConnectionResolvesToIt() {
        Game game = started(0);
        RelayPlatformHooks hooks = RelayNmCommon.bootstrap().platformHooks();
        // The server listener, the Connection itself and a command source holding the player all
        // resolve to one server Connection. The client listener resolves to its own Connection,
        // and a source with no player gives null.
        Object server = hooks.resolveConnection(game.player.connection);
        assertTrue(server instanceof Connection);
        assertSame(server, hooks.resolveConnection(server));
        assertSame(server, hooks.resolveConnection(new CommandSourceStack(game.player, 0, message -> { })));
        assertSame(game.client.getConnection().getConnection(), hooks.resolveConnection(game.client.getConnection()));
        assertNull(hooks.resolveConnection(new CommandSourceStack(null, 4, message -> { })));
    }

    @Test
    void statusAndStatsPrintTheRunningFigures() {
        // Three ticks give at least nine sent packets and a flush. The stats line must quote that
        // same flush count, with no forced flushes or overflows.
        Game game = started(3);
        List<String> status = game.run("/relay");
        assertTrue(status.contains("range=26.1 - 26.1.2, mode=optimized"));
        assertTrue(status.contains("platform=Fabric 26.1 - 26.1.2"));
        RelayRuntime.RuntimeSnapshot figures = snapshot();
        assertTrue(figures.sentPackets() >= 9 && figures.flushes() > 0);
        assertTrue(game.run("/relay stats").contains("flushes=" + figures.flushes() + ", forcedFlushes=0, overflows=0"));
    }

    @Test
    void benchmarkReportsTheDeltasOfOneSession() {
        Game game = started(3);
        // The queued delta around one chunk send and tick must match the active report's second
        // line. After stop, report repeats the stopped output; after reset, stop finds no session.
        assertTrue(game.run("Player: /relay benchmark start").get(0).startsWith("Unknown or incomplete command"));
        game.run("/relay benchmark start");
        RelayRuntime.RuntimeSnapshot before = snapshot();
        game.player.connection.send(new ClientboundLevelChunkWithLightPacket(4, 4));
        game.tick();
        long queued = snapshot().queuedPackets() - before.queuedPackets();
        List<String> active = game.run("/relay benchmark report");
        assertTrue(active.get(0).startsWith("RelayNM benchmark (active)"));
        assertTrue(active.get(1).startsWith("packets queued=" + queued + ", "));
        List<String> stopped = game.run("/relay benchmark stop");
        assertTrue(stopped.get(0).startsWith("RelayNM benchmark (stopped)"));
        assertEquals(stopped, game.run("/relay benchmark report"));
        game.run("/relay benchmark reset");
        assertEquals(List.of("RelayNM benchmark: no active or stored benchmark session"), game.run("/relay benchmark stop"));
    }

    @Test
    void handshakeMarksThePlayerAsRelayPeerForTheSelfTest() {
        // After 10 ticks the self-test passes 16 checks when run as the player and 14 from the
        // console.
        Game game = started(10);
        assertEquals("RelayNM self-test: 16/16 checks passed", game.run("Player: /relay test").get(0));
        assertEquals("RelayNM self-test: 14/14 checks passed", game.run("/relay test").get(0));
    }

    @Test
    void pingsAreAnsweredAndTheRttIsListed() {
        // Two connections are listed. The player's server side shows 0 ms and relay peer set. The
        // unnamed client side must show at least 1 ms, a measured ping round trip.
        Game game = started(120);
        List<String> lines = game.run("/relay connections");
        assertEquals("RelayNM connections: 2", lines.get(0));
        assertTrue(lines.get(1).startsWith("Player [server]: latency=0ms, queued=0 (0 bytes), relayPeer=true"));
        assertTrue(lines.get(2).matches("\\(unnamed\\) \\[client\\]: latency=[1-9]\\d*ms.*"), lines.get(2));
        assertTrue(game.run("Player: /relay connections").get(0).startsWith("Unknown or incomplete command"));
    }

    @Test
    void handshakeStateResendsHelloUntilAcknowledgedThenPings() {
        // A tick before onJoin does nothing. After joining, the first hello comes at index 59, and
        // two come within 120 ticks. After acknowledgement, index 99 holds the only ping and the
        // other 99 ticks are NONE. After reset, 200 ticks do nothing.
        RelayClientHandshakeState state = new RelayClientHandshakeState();
        assertEquals(List.of(Action.NONE), ticks(state, 1));
        state.onJoin();
        List<Action> waiting = ticks(state, 120);
        assertEquals(List.of(59, 2), List.of(waiting.indexOf(Action.SEND_HELLO), Collections.frequency(waiting, Action.SEND_HELLO)));
        state.onAcknowledge();
        List<Action> acknowledged = ticks(state, 100);
        assertEquals(List.of(99, 99), List.of(acknowledged.indexOf(Action.SEND_PING), Collections.frequency(acknowledged, Action.NONE)));
        state.reset();
        assertEquals(200, Collections.frequency(ticks(state, 200), Action.NONE));
    }

    /**
     * One action per tick, in order, so a list index is the tick number minus one.
     */
    private static List<Action> ticks(RelayClientHandshakeState state, int count) {
        List<Action> actions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            actions.add(state.tick());
        }
        return actions;
    }

    @Test
    void reloadPutsTheEditedFileInForce() throws Exception {
        Game game = started(1);
        // Keys left out of the rewritten file take their defaults. The reload reports mode=safe
        // and flood=false with every other subsystem on, and status then shows safe mode.
        Files.writeString(Path.of("config", "relaynm.properties"), "mode=safe\nflood.enabled=false\n");
        assertEquals(List.of("RelayNM reloaded: mode=safe, scheduler=true, bulk=true, compression=true, flood=false, timeoutGrace=true"),
                game.run("/relay reload"));
        assertEquals("range=26.1 - 26.1.2, mode=safe", game.run("/relay status").get(1));
        assertTrue(game.run("Player: /relay reload").get(0).startsWith("Unknown or incomplete command"));
    }

    @Test
    void serverPacketsLeaveAtTheEndOfThePlayersTickInOneFlush() {
        Game game = started(10);
        RelayRuntime.RuntimeSnapshot before = snapshot();
        // Both packets sent through the player's listener are only queued, the chunk counted as
        // 32,768 bytes and the keep-alive as 32. One server tick sends both in a single flush.
        game.player.connection.send(new ClientboundLevelChunkWithLightPacket(2, 0));
        game.player.connection.send(new ClientboundKeepAlivePacket(1));
        RelayRuntime.RuntimeSnapshot queued = snapshot();
        assertEquals(List.of(2L, 32_768L + 32L, 0L), List.of(queued.queuedPackets() - before.queuedPackets(),
                queued.queuedBytes() - before.queuedBytes(), queued.sentPackets() - before.sentPackets()));
        game.server.tick();
        RelayRuntime.RuntimeSnapshot after = snapshot();
        assertEquals(List.of(2L, 1L), List.of(after.sentPackets() - queued.sentPackets(), after.flushes() - queued.flushes()));
    }

    @Test
    void clientPacketsLeaveAtTheConnectionsTick() {
        Game game = started(10);
        Connection connection = game.client.getConnection().getConnection();
        RelayRuntime.RuntimeSnapshot before = snapshot();
        // On the client side, a heartbeat payload and a move packet are likewise only queued. The
        // connection's own tick sends both in one flush.
        ClientPlayNetworking.send(RelayPayload.heartbeat());
        connection.send(new ServerboundMovePlayerPacket());
        RelayRuntime.RuntimeSnapshot queued = snapshot();
        assertEquals(List.of(2L, 0L), List.of(queued.queuedPackets() - before.queuedPackets(), queued.sentPackets() - before.sentPackets()));
        connection.tick();
        RelayRuntime.RuntimeSnapshot after = snapshot();
        assertEquals(List.of(2L, 1L), List.of(after.sentPackets() - queued.sentPackets(), after.flushes() - queued.flushes()));
    }

    @Test
    void floodWindowsAllowThenDropThenDisconnectAndStartOverEachSecond() throws Exception {
        InHost.configure("flood.relayPacketsPerSecond=1");
        Object connection = new Object();
        Supplier<PayloadRateLimitResult> next = () -> RelayHooks.handleGenericCustomPayloadRateLimit(connection, null);
        // Sleeping to the next whole wall-clock second puts the three calls in one window if they
        // finish within it. With a limit of 1 the first is allowed, the second dropped and the
        // third disconnects; in the next window counting starts over.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        assertEquals(List.of(PayloadRateLimitResult.ALLOW, PayloadRateLimitResult.DROP, PayloadRateLimitResult.DISCONNECT), List.of(next.get(), next.get(), next.get()));
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        assertEquals(PayloadRateLimitResult.ALLOW, next.get());
    }

    @Test
    void customPayloadFloodDisconnectsThePlayer() throws Exception {
        // With a limit of 2, ten payloads sent at once exceed it, and within two ticks the client
        // connection closes with this reason.
        InHost.configure("flood.relayPacketsPerSecond=2");
        Game game = started(10);
        Connection link = game.client.getConnection().getConnection();
        for (int opcode = 10; opcode < 20; opcode++) {
            ClientPlayNetworking.send(new RelayPayload(RelayPayload.PROTOCOL_VERSION, opcode, new byte[0]));
        }
        game.tick();
        game.tick();
        assertEquals("Custom payload rate limit exceeded", link.getDisconnectedReason().getString());
    }

    @Test
    void malformedRelayPayloadDisconnectsThePlayerAndDropsItsState() {
        Game game = started(10);
        Connection link = game.client.getConnection().getConnection();
        // Opcode 6 is the ping, whose body is read as a long; three bytes cannot hold one. Within
        // four ticks the client is disconnected and the player's runtime state is gone.
        ClientPlayNetworking.send(new RelayPayload(RelayPayload.PROTOCOL_VERSION, 6, new byte[3]));
        for (int i = 0; i < 4; i++) {
            game.tick();
        }
        assertEquals("Malformed Relay payload", link.getDisconnectedReason().getString());
        assertNull(RelayHooks.runtime().findBySource(game.player));
    }

    @Test
    void timeoutIsGracedOnceThenRecordedForTheBreakerAndForgotten() throws Exception {
        InHost.configure("timeouts.extraKeepaliveGraceMs=1");
        Game game = started(10);
        ServerCommonPacketListenerAccess access = (ServerCommonPacketListenerAccess) game.player.connection;
        // The keep-alive has been pending for twenty seconds. The first tick grants the 1 ms grace
        // by moving its send time forward by 1 and keeps the client connected. The second tick
        // drops the player's state, and afterwards a fresh connection's chunk is no longer queued.
        long sentAt = System.currentTimeMillis() - 20_000;
        access.relaynm$setKeepAlivePending(true);
        access.relaynm$setKeepAliveTime(sentAt);
        game.tick();
        assertEquals(sentAt + 1, access.relaynm$getKeepAliveTime());
        assertTrue(game.client.getConnection().getConnection().isConnected());
        game.tick();
        assertNull(RelayHooks.runtime().findBySource(game.player));
        assertFalse(RelayHooks.runtime().shouldQueueServerSend(new Connection(null), new ClientboundLevelChunkWithLightPacket(0, 0), null, 0));
    }
}
