/*
 * Gives an approximate byte size for a packet object, trying cheaper sources first. The order is:
 * null → 64, RelayPayload → body length plus 12, the name override table keyed by simple class
 * name, a cached measured size per class, a real serialization through a reflectively found write
 * method, name-keyword buckets, and finally 16 bytes per character of the class name. Both caches
 * are static concurrent maps shared by all callers, and nothing in this class removes entries from
 * them.
 */
package main.relaynm.common.runtime;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import main.relaynm.common.payload.RelayPayload;

import net.minecraft.network.FriendlyByteBuf;

public final class PacketSizeEstimator {
    private static final ConcurrentMap<Class<?>, Method> WRITE_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Class<?>, Integer> OBSERVED_SIZE_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Integer> NAME_OVERRIDES = Map.ofEntries(
            Map.entry("ClientboundLevelChunkWithLightPacket", 32_768),
            Map.entry("ClientboundChunksBiomesPacket", 16_384),
            Map.entry("ClientboundLightUpdatePacket", 8_192),
            Map.entry("ClientboundSectionBlocksUpdatePacket", 2_048),
            Map.entry("ClientboundKeepAlivePacket", 32),
            Map.entry("ServerboundKeepAlivePacket", 32),
            Map.entry("ServerboundMovePlayerPacket", 48),
            Map.entry("ServerboundMovePlayerPosPacket", 48),
            Map.entry("ServerboundMovePlayerPosRotPacket", 64),
            Map.entry("ServerboundMovePlayerRotPacket", 40),
            Map.entry("ServerboundPlayerInputPacket", 32),
            Map.entry("ServerboundUseItemPacket", 32),
            Map.entry("ServerboundUseItemOnPacket", 48),
            Map.entry("ServerboundInteractPacket", 48),
            Map.entry("ClientboundDisconnectPacket", 96),
            Map.entry("ClientboundRespawnPacket", 96)
    );

    private PacketSizeEstimator() {
    }

    public static int estimate(Object packet) {
        if (packet == null) {
            return 64;
        }
        if (packet instanceof RelayPayload relayPayload) {
            // Example: a 100-byte body gives 112; an empty body gives 12, which the floor raises
            // to 16.
            return Math.max(16, relayPayload.body() == null ? 16 : relayPayload.body().length + 12);
        }

        Class<?> type = packet.getClass();
        String name = type.getSimpleName();
        Integer override = NAME_OVERRIDES.get(name);
        if (override != null) {
            return override;
        }

        // A class measured once and judged fixed-size is answered from here without encoding
        // again.
        Integer cachedObserved = OBSERVED_SIZE_CACHE.get(type);
        if (cachedObserved != null) {
            return cachedObserved;
        }

        // Measure by actually serializing; only cache sizes of packets that don't vary
        Integer encoded = tryEncode(packet);
        if (encoded != null && encoded > 0) {
            // Classes whose names match the variable-size keywords are serialized on every call,
            // because one sample size would not hold for later packets.
            if (!isVariableSizePacket(name)) {
                OBSERVED_SIZE_CACHE.put(type, encoded);
            }
            return encoded;
        }

        if (containsAny(name, "LevelChunk", "ChunkData", "ChunkBatch", "ChunkBiomes", "LightUpdate", "SectionBlocksUpdate", "MapItemData")) {
            return 24_576;
        }
        if (containsAny(name, "Inventory", "Container", "SetSlot", "SystemChat", "PlayerInfo", "EntityData")) {
            return 256;
        }
        if (containsAny(name, "KeepAlive", "Disconnect", "Teleport", "Respawn", "Login", "Configuration", "ResourcePack")) {
            return 96;
        }
        // Reached only when encoding fails or finds no write method. Example:
        // "ClientboundSetTimePacket" has 24 characters and gives 384; names of 6 characters or
        // fewer get the 96 floor.
        return Math.max(96, name.length() * 16);
    }

    /**
     * Returns null when no write method is found or the call throws. Empty output is reported as 1
     * so it passes the caller's positive check, and the buffer is released in finally on every
     * path.
     */
    private static Integer tryEncode(Object packet) {
        Method writeMethod = findWriteMethod(packet.getClass());
        if (writeMethod == null) {
            return null;
        }
        ByteBuf backing = Unpooled.buffer();
        try {
            FriendlyByteBuf friendly = new FriendlyByteBuf(backing);
            writeMethod.invoke(packet, friendly);
            return Math.max(1, backing.readableBytes());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        } finally {
            backing.release();
        }
    }

    /**
     * Public methods, including inherited ones, are searched before declared non-public ones, and
     * the first match is cached. A class with no match is not cached, so it is scanned again on
     * each call. If setAccessible fails, the method is still cached, and tryEncode turns the later
     * invoke failure into null.
     */
    private static Method findWriteMethod(Class<?> type) {
        Method cached = WRITE_METHOD_CACHE.get(type);
        if (cached != null) {
            return cached;
        }
        for (Method method : type.getMethods()) {
            if (isFriendlyWrite(method)) {
                WRITE_METHOD_CACHE.put(type, method);
                return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (isFriendlyWrite(method)) {
                try {
                    method.setAccessible(true);
                } catch (RuntimeException ignored) {
                }
                WRITE_METHOD_CACHE.put(type, method);
                return method;
            }
        }
        return null;
    }

    /**
     * The parameter may be FriendlyByteBuf or any supertype of it, such as ByteBuf, since the
     * argument passed is always a FriendlyByteBuf.
     */
    private static boolean isFriendlyWrite(Method method) {
        return method.getName().equals("write")
                && method.getParameterCount() == 1
                && method.getParameterTypes()[0].isAssignableFrom(FriendlyByteBuf.class);
    }

    private static boolean isVariableSizePacket(String name) {
        return NAME_OVERRIDES.containsKey(name)
                || containsAny(name, "Chunk", "Light", "MapItemData", "SectionBlocksUpdate", "Inventory", "Container", "PlayerInfo", "EntityData", "SystemChat", "Chat");
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
