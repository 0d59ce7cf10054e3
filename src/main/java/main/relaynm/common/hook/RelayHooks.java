/*
 * Holds per-thread bypass flags and two per-connection tables: a one-second custom payload counter
 * for flood limiting, and the keep-alive times already extended. Both tables are weak-keyed, so an
 * entry goes once its connection object is no longer referenced, and both are wrapped for
 * synchronized access.
 */
package main.relaynm.common.hook;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import main.relaynm.common.RelayNmCommon;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.mixin.access.ServerCommonPacketListenerAccess;
import main.relaynm.common.runtime.RelayRuntime;

public final class RelayHooks {
    private static final ThreadLocal<Boolean> CLIENT_BYPASS = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> SERVER_BYPASS = ThreadLocal.withInitial(() -> false);
    private static final Map<Object, long[]> PAYLOAD_WINDOWS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, Long> GRACED_KEEPALIVES = Collections.synchronizedMap(new WeakHashMap<>());

    private RelayHooks() {
    }

    public static RelayRuntime runtime() {
        return RelayNmCommon.bootstrap().runtime();
    }

    public static boolean clientBypass() {
        return CLIENT_BYPASS.get();
    }

    public static void withClientBypass(Runnable action) {
        runWith(CLIENT_BYPASS, action);
    }

    public static boolean serverBypass() {
        return SERVER_BYPASS.get();
    }

    public static void withServerBypass(Runnable action) {
        runWith(SERVER_BYPASS, action);
    }

    private static void runWith(ThreadLocal<Boolean> flag, Runnable action) {
        // The earlier value is restored rather than cleared, so a nested call with the same flag
        // leaves it set until the outermost call returns, even if the action throws.
        boolean previous = flag.get();
        flag.set(true);
        try {
            action.run();
        } finally {
            flag.set(previous);
        }
    }

    /**
     * Counts a connection's custom payloads per one-second window: up to the limit they pass, up to
     * twice the limit they are dropped, and beyond that the connection is closed.
     */
    public static PayloadRateLimitResult handleGenericCustomPayloadRateLimit(Object connection, Object payload) {
        RelayConfig.Flood flood = RelayNmCommon.bootstrap().config().flood();
        if (!flood.enabled()) {
            return PayloadRateLimitResult.ALLOW;
        }
        long second = System.currentTimeMillis() / 1000L;
        // window[0] holds the epoch second and window[1] the count; the window resets at each
        // whole-second boundary rather than sliding.
        long[] window = PAYLOAD_WINDOWS.computeIfAbsent(connection, key -> new long[2]);
        synchronized (window) {
            if (window[0] != second) {
                window[0] = second;
                window[1] = 0;
            }
            long count = ++window[1];
            // With the default limit of 64, payloads 1 to 64 in one second pass, 65 to 128 are
            // dropped, and the 129th and later return DISCONNECT.
            if (count <= flood.relayPacketsPerSecond()) {
                return PayloadRateLimitResult.ALLOW;
            }
            return count <= 2L * flood.relayPacketsPerSecond() ? PayloadRateLimitResult.DROP : PayloadRateLimitResult.DISCONNECT;
        }
    }

    /**
     * Grants one grace per pending keep-alive by moving its send time on; a keep-alive whose time
     * was already moved gets none.
     */
    public static boolean tryUseTimeoutGrace(Object connection, ServerCommonPacketListenerAccess listener, long nowMs) {
        RelayConfig.Timeouts timeouts = RelayNmCommon.bootstrap().config().timeouts();
        if (!timeouts.enabled() || !listener.relaynm$getKeepAlivePending()) {
            return false;
        }
        Long granted = GRACED_KEEPALIVES.get(connection);
        // The stored value is the time after moving, so an unchanged keep-alive time means this
        // grace was already given, while a new keep-alive brings a fresh time and earns one more.
        // Example: time 1000 with 15000 ms of grace becomes 16000, and a second call sees 16000
        // and refuses.
        if (granted != null && granted == listener.relaynm$getKeepAliveTime()) {
            return false;
        }
        long moved = listener.relaynm$getKeepAliveTime() + timeouts.extraKeepaliveGraceMs();
        listener.relaynm$setKeepAliveTime(moved);
        GRACED_KEEPALIVES.put(connection, moved);
        return true;
    }

    public enum PayloadRateLimitResult {
        ALLOW,
        DROP,
        DISCONNECT
    }
}
