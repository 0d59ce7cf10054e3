/*
 * Resolves connections and inspects packets by class and member names alone. resolveConnection
 * follows getter and field names toward an object of a class named Connection, while customPayload
 * and isBulkPacket test the packet's simple class name. The private helpers turn every lookup
 * failure into null or false.
 */
package main.relaynm.common.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds classes and members by name through reflection, so one implementation serves every game
 * version that keeps these names.
 */
public abstract class AbstractNameBasedPlatformHooks implements RelayPlatformHooks {
    /**
     * Matched as substrings, so any packet class whose simple name contains Chunk anywhere counts
     * as bulk.
     */
    private static final String[] BULK_NAME_PARTS = {"Chunk", "Light", "Biome", "SectionBlocksUpdate", "MapItemData"};

    /**
     * A command source leads to its player, a player to its game listener and a listener to its
     * connection, so a few steps reach the connection from any handle.
     */
    @Override
    public Object resolveConnection(Object handle) {
        Object current = handle;
        // The check runs at the top of each of the four steps, so a connection up to three hops
        // from the handle is found and the result of a fourth hop is never checked. Example:
        // source, player, listener, connection returns at step 3.
        for (int step = 0; current != null && step < 4; step++) {
            if (isNamed(current.getClass(), "Connection")) {
                return current;
            }
            Object next = invoke(current, "getConnection");
            if (next == null) {
                next = invoke(current, "getEntity");
            }
            // Each hop tries getConnection, then getEntity, then a field named connection; a null
            // from all three ends the walk.
            current = next != null ? next : field(current, "connection");
        }
        return null;
    }

    @Override
    public Object customPayload(Object packet) {
        return packet != null && packet.getClass().getSimpleName().endsWith("CustomPayloadPacket") ? invoke(packet, "payload") : null;
    }

    @Override
    public boolean isBulkPacket(Object packet) {
        String name = packet.getClass().getSimpleName();
        for (String part : BULK_NAME_PARTS) {
            if (name.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNamed(Class<?> type, String simpleName) {
        // Superclasses count too, so a subclass of a class named Connection matches; interfaces
        // are not checked.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current.getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    private static Object invoke(Object target, String name) {
        try {
            Method method = target.getClass().getMethod(name);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Object field(Object target, String name) {
        for (Class<?> current = target.getClass(); current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
