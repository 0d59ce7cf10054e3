/*
 * Registers a Brigadier command tree under "relay" and answers each subcommand by reading the
 * shared bootstrap from RelayNmCommon and echoing its config and runtime counters to the sender as
 * chat lines. Status, stats, test and connections only read state. The benchmark subcommands
 * start, stop, report on or reset a session held by the runtime, and reload swaps in a freshly
 * loaded config. Every handler writes its output through send, and each handler's int return value
 * is the Brigadier command result.
 */
package main.relaynm.common.command;

import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.runtime.RelayConnectionState;
import main.relaynm.common.runtime.RelayRuntime;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RelayCommands {
    /**
     * Guard flag shared by all calls to register, so the registration callback is added at most
     * once per class load.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private RelayCommands() {
    }

    public static void register() {
        // compareAndSet lets exactly one caller flip the flag, even when calls race; every later
        // call returns here without adding a second listener.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        // The lambda builds the tree each time the registration event fires. Bare "relay" runs the
        // same handler as "relay status". The requires on the benchmark literal gates all four of
        // its children at once. Benchmark, connections and reload need permission level 2, while
        // status, stats and test are open to any source.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("relay")
                        .executes(RelayCommands::executeStatus)
                        .then(Commands.literal("status").executes(RelayCommands::executeStatus))
                        .then(Commands.literal("stats").executes(RelayCommands::executeStats))
                        .then(Commands.literal("benchmark")
                                .requires(source -> hasPermissionCompat(source, 2))
                                .then(Commands.literal("start").executes(RelayCommands::executeBenchmarkStart))
                                .then(Commands.literal("stop").executes(RelayCommands::executeBenchmarkStop))
                                .then(Commands.literal("report").executes(RelayCommands::executeBenchmarkReport))
                                .then(Commands.literal("reset").executes(RelayCommands::executeBenchmarkReset)))
                        .then(Commands.literal("test").executes(RelayCommands::executeTest))
                        .then(Commands.literal("connections")
                                .requires(source -> hasPermissionCompat(source, 2))
                                .executes(RelayCommands::executeConnections))
                        .then(Commands.literal("reload")
                                .requires(source -> hasPermissionCompat(source, 2))
                                .executes(RelayCommands::executeReload))
        ));
    }

    /**
     * Prints a summary of config feature flags, breaker recovery times and runtime packet and byte
     * counters. It always returns 1.
     */
    private static int executeStatus(CommandContext<CommandSourceStack> context) {
        RelayNmCommon.RelayBootstrap bootstrap = RelayNmCommon.bootstrap();
        RelayConfig config = bootstrap.config();
        // The snapshot is taken once, so every counter printed below comes from the same read
        // rather than from separate live lookups.
        RelayRuntime.RuntimeSnapshot snapshot = bootstrap.runtime().snapshot();

        send(context, "RelayNM status");
        send(context, "range=" + bootstrap.supportedVersionRange() + ", mode=" + config.mode().id());
        send(context,
                "features: scheduler=" + config.scheduler().enabled()
                        + ", bulk=" + config.bulk().enabled()
                        + ", compression=" + config.compression().enabled()
                        + ", flood=" + config.flood().enabled()
                        + ", timeoutGrace=" + config.timeouts().enabled());
        send(context,
                "breaker: safeRecovery=" + config.breaker().safeModeRecoverySeconds()
                        + "s, passthroughRecovery=" + config.breaker().passthroughRecoverySeconds() + "s");
        send(context,
                "runtime: trackedConnections=" + snapshot.trackedConnections()
                        + ", relayPeers=" + snapshot.relayPeers()
                        + ", queued=" + snapshot.queuedPackets()
                        + ", sent=" + snapshot.sentPackets()
                        + ", bypassed=" + snapshot.bypassedPackets()
                        + ", dropped=" + snapshot.droppedPackets());
        send(context,
                "bytes: queued=" + snapshot.queuedBytes()
                        + ", sent=" + snapshot.sentBytes()
                        + ", bypassed=" + snapshot.bypassedBytes()
                        + ", dropped=" + snapshot.droppedBytes());
        // Platform hooks may be absent, in which case the platform line is simply left out.
        if (bootstrap.platformHooks() != null) {
            send(context, "platform=" + bootstrap.platformHooks().platformName());
        }
        return 1;
    }

    /**
     * Reports a wider counter set than status, including flushes, overflows, queue ages and drop
     * reasons. The age values are doubles passed through fmt, so they print with two decimals.
     */
    private static int executeStats(CommandContext<CommandSourceStack> context) {
        RelayRuntime.RuntimeSnapshot snapshot = RelayNmCommon.bootstrap().runtime().snapshot();
        send(context, "RelayNM stats");
        send(context, "tracked=" + snapshot.trackedConnections() + ", relayPeers=" + snapshot.relayPeers());
        send(context,
                "queued=" + snapshot.queuedPackets()
                        + ", sent=" + snapshot.sentPackets()
                        + ", bypassed=" + snapshot.bypassedPackets()
                        + ", dropped=" + snapshot.droppedPackets());
        send(context,
                "bytes queued=" + snapshot.queuedBytes()
                        + ", sent=" + snapshot.sentBytes()
                        + ", bypassed=" + snapshot.bypassedBytes()
                        + ", dropped=" + snapshot.droppedBytes());
        send(context,
                "flushes=" + snapshot.flushes()
                        + ", forcedFlushes=" + snapshot.forcedFlushes()
                        + ", overflows=" + snapshot.queueOverflows());
        send(context,
                "queueAgeMs avg=" + fmt(snapshot.averageQueueAgeMs())
                        + ", max=" + fmt(snapshot.maxQueueAgeMs())
                        + ", staleBulkDrops=" + snapshot.staleBulkDrops()
                        + ", supersededRelay=" + snapshot.supersededRelayPackets());
        return 1;
    }

    private static int executeBenchmarkStart(CommandContext<CommandSourceStack> context) {
        RelayNmCommon.bootstrap().runtime().startBenchmark();
        send(context, "RelayNM benchmark started");
        return 1;
    }

    /**
     * stopBenchmark yields null when there is neither a running nor a stored session. That case
     * returns 0 instead of 1, so the command result signals that nothing was reported.
     */
    private static int executeBenchmarkStop(CommandContext<CommandSourceStack> context) {
        RelayRuntime.BenchmarkReport report = RelayNmCommon.bootstrap().runtime().stopBenchmark();
        if (report == null) {
            send(context, "RelayNM benchmark: no active or stored benchmark session");
            return 0;
        }
        sendBenchmarkReport(context, report);
        return 1;
    }

    /**
     * Unlike stop, this reads the current report without ending the session, so it may print a
     * header marked "(active)".
     */
    private static int executeBenchmarkReport(CommandContext<CommandSourceStack> context) {
        RelayRuntime.BenchmarkReport report = RelayNmCommon.bootstrap().runtime().benchmarkReport();
        if (report == null) {
            send(context, "RelayNM benchmark: no active or stored benchmark session");
            return 0;
        }
        sendBenchmarkReport(context, report);
        return 1;
    }

    private static int executeBenchmarkReset(CommandContext<CommandSourceStack> context) {
        RelayNmCommon.bootstrap().runtime().resetBenchmark();
        send(context, "RelayNM benchmark reset");
        return 1;
    }

    /**
     * Prints the report's per-session delta counters in three groups after a header. The header
     * shows whether the session is still running and the elapsed time, for example 12.3456 seconds
     * printed as "elapsed=12.35s".
     */
    private static void sendBenchmarkReport(CommandContext<CommandSourceStack> context, RelayRuntime.BenchmarkReport report) {
        send(context,
                "RelayNM benchmark " + (report.active() ? "(active)" : "(stopped)")
                        + ": elapsed=" + fmt(report.elapsedSeconds()) + "s");
        send(context,
                "packets queued=" + report.deltaQueuedPackets()
                        + ", sent=" + report.deltaSentPackets()
                        + ", bypassed=" + report.deltaBypassedPackets()
                        + ", dropped=" + report.deltaDroppedPackets());
        send(context,
                "bytes queued=" + report.deltaQueuedBytes()
                        + ", sent=" + report.deltaSentBytes()
                        + ", bypassed=" + report.deltaBypassedBytes()
                        + ", dropped=" + report.deltaDroppedBytes());
        send(context,
                "flushes=" + report.deltaFlushes()
                        + ", forcedFlushes=" + report.deltaForcedFlushes()
                        + ", overflows=" + report.deltaOverflows()
                        + ", avgQueueMs=" + fmt(report.averageQueueAgeMs())
                        + ", maxQueueMs=" + fmt(report.maxQueueAgeMs()));
    }

    /**
     * Self-test that collects named pass or warn rows from config and runtime state, prints a pass
     * tally followed by each row, and returns the number of passing checks as the command result.
     */
    private static int executeTest(CommandContext<CommandSourceStack> context) {
        RelayNmCommon.RelayBootstrap bootstrap = RelayNmCommon.bootstrap();
        RelayConfig config = bootstrap.config();
        RelayRuntime runtime = bootstrap.runtime();
        List<CheckResult> checks = new ArrayList<>();

        // This row is hard-coded to pass, so the tally is never below one.
        checks.add(check("bootstrap", true, "common bootstrap active"));
        checks.add(check("runtime", runtime != null, "runtime object available"));
        checks.add(check("config", config != null, "config loaded"));
        checks.add(check("scheduler", config.scheduler().enabled(), "sameTick=" + config.scheduler().sameTickFlushCoalescing()));
        checks.add(check("bulk", config.bulk().enabled(), "maxPackets=" + config.bulk().maxPacketsPerTick() + ", maxBytes=" + config.bulk().maxBytesPerTick()));
        checks.add(check("compression", config.compression().enabled(), "threshold=" + config.compression().loginThreshold()));
        checks.add(check("flood", config.flood().enabled(), "relayPps=" + config.flood().relayPacketsPerSecond()));
        checks.add(check("timeout_grace", config.timeouts().enabled(), "extraMs=" + config.timeouts().extraKeepaliveGraceMs()));
        // The payload guard counts as active only when its byte limit is positive; zero or a
        // negative value gives a warning.
        checks.add(check("payload_guard", config.security().maxRelayPayloadBytes() > 0, "maxBytes=" + config.security().maxRelayPayloadBytes()));
        checks.add(check("platform_hooks", bootstrap.platformHooks() != null,
                bootstrap.platformHooks() == null ? "not set" : bootstrap.platformHooks().platformName()));
        checks.add(check("adaptive_flush", config.scheduler().adaptiveFlushPacketThreshold() > 0 && config.scheduler().adaptiveFlushByteThreshold() > 0,
                "thresholds=" + config.scheduler().adaptiveFlushPacketThreshold() + "/" + config.scheduler().adaptiveFlushByteThreshold()));
        checks.add(check("queue_caps", config.bulk().maxQueuedPackets() > 0 && config.bulk().maxQueuedBytes() > 0,
                "caps=" + config.bulk().maxQueuedPackets() + "/" + config.bulk().maxQueuedBytes()));
        // Passes only when the high threshold is positive and the very-high threshold is not below
        // it. For example, high=150 with veryHigh=300 passes, while high=300 with veryHigh=150
        // warns.
        checks.add(check("latency_profiles", config.scheduler().highLatencyThresholdMs() > 0 && config.scheduler().veryHighLatencyThresholdMs() >= config.scheduler().highLatencyThresholdMs(),
                "high=" + config.scheduler().highLatencyThresholdMs() + ", veryHigh=" + config.scheduler().veryHighLatencyThresholdMs()));
        checks.add(check("safe_mode_budget", config.scheduler().safeModeGameplayDrainBudget() > 0,
                "gameplayDrain=" + config.scheduler().safeModeGameplayDrainBudget()));

        // The two per-connection checks apply only when a player ran the command. A console or
        // command-block source gets 14 rows, and a player gets 16.
        ServerPlayer player = context.getSource().getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (player != null) {
            // findBySource can return null when the runtime tracks no state for this source. Both
            // rows below then warn, using their "not yet" details.
            RelayConnectionState state = runtime.findBySource(context.getSource());
            checks.add(check("relay_peer", state != null && state.relayPeerDetected(),
                    state != null && state.relayPeerDetected() ? "handshake observed" : "no relay peer seen on this connection yet"));
            checks.add(check("compression_configured", state != null && state.compressionConfigured(),
                    state != null && state.compressionConfigured() ? "relay compression negotiated" : "not yet configured on this connection"));
        }

        // Failing checks are printed with a [WARN] prefix instead of [FAIL], and they still appear
        // in the total after the slash.
        long passed = checks.stream().filter(CheckResult::passed).count();
        send(context, "RelayNM self-test: " + passed + "/" + checks.size() + " checks passed");
        for (CheckResult check : checks) {
            send(context, (check.passed() ? "[PASS] " : "[WARN] ") + check.name() + " - " + check.detail());
        }
        // The result is the pass count, not a fixed 1. For example, 13 of 16 passing returns 13.
        return (int) passed;
    }

    /**
     * Lists one runtime-built summary line per tracked connection. It returns 1 when there are
     * none, and otherwise the number of summaries.
     */
    private static int executeConnections(CommandContext<CommandSourceStack> context) {
        RelayRuntime runtime = RelayNmCommon.bootstrap().runtime();
        List<String> summaries = runtime.connectionSummaries();
        if (summaries.isEmpty()) {
            send(context, "RelayNM connections: none tracked yet");
            return 1;
        }

        send(context, "RelayNM connections: " + summaries.size());
        for (String summary : summaries) {
            send(context, summary);
        }
        return summaries.size();
    }

    /**
     * reloadConfig returns the newly loaded config, and the reply reports that config's mode and
     * feature flags rather than the ones in use before the reload.
     */
    private static int executeReload(CommandContext<CommandSourceStack> context) {
        RelayConfig config = RelayNmCommon.reloadConfig();
        send(context, "RelayNM reloaded: mode=" + config.mode().id() + ", scheduler=" + config.scheduler().enabled()
                + ", bulk=" + config.bulk().enabled()
                + ", compression=" + config.compression().enabled()
                + ", flood=" + config.flood().enabled()
                + ", timeoutGrace=" + config.timeouts().enabled());
        return 1;
    }

    private static void send(CommandContext<CommandSourceStack> context, String message) {
        // The Supplier builds the component lazily, and passing false keeps this feedback from
        // being broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.literal(message), false);
    }

    /**
     * Calls the permission check directly, so the build's name mapping reaches it in every
     * environment.
     */
    private static boolean hasPermissionCompat(CommandSourceStack source, int level) {
        // Level 2 is the value the command tree passes for benchmark, connections and reload.
        return source.hasPermission(level);
    }

    /**
     * Small factory that keeps the check rows in executeTest on one line each.
     */
    private static CheckResult check(String name, boolean passed, String detail) {
        return new CheckResult(name, passed, detail);
    }

    private static String fmt(double value) {
        // Locale.ROOT fixes the decimal separator as a dot whatever the server's default locale,
        // so 3.14159 prints as "3.14" and never "3,14".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * One self-test row: its label, whether it passed, and the detail text printed after the dash.
     */
    private record CheckResult(String name, boolean passed, String detail) {
    }
}
