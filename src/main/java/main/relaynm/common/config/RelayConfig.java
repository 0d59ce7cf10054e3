/*
 * Loads the settings as nested records from a properties file, creating the file from built-in
 * defaults when it is absent. Keys missing from the file fall back to those same defaults through
 * a chained Properties. read walks the record components by reflection, recursing into nested
 * records with a dotted prefix and parsing each leaf as a Mode, a boolean or an int.
 */
package main.relaynm.common.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

public record RelayConfig(
        Mode mode,
        Scheduler scheduler,
        Bulk bulk,
        Compression compression,
        Flood flood,
        Timeouts timeouts,
        Breaker breaker,
        Security security
) {
    /**
     * Written as the config file when it is absent, and read for any key the file leaves out.
     */
    private static final String DEFAULTS = """
            mode=optimized
            scheduler.enabled=true
            scheduler.sameTickFlushCoalescing=true
            scheduler.adaptiveFlushPacketThreshold=256
            scheduler.adaptiveFlushByteThreshold=1048576
            scheduler.highLatencyThresholdMs=150
            scheduler.veryHighLatencyThresholdMs=300
            scheduler.safeModeGameplayDrainBudget=64
            bulk.enabled=true
            bulk.maxPacketsPerTick=16
            bulk.maxBytesPerTick=524288
            bulk.maxQueuedPackets=1024
            bulk.maxQueuedBytes=8388608
            compression.enabled=true
            compression.loginThreshold=256
            compression.rejectBadPackets=false
            compression.customPayload.enabled=true
            compression.customPayload.threshold=256
            compression.customPayload.level=6
            flood.enabled=true
            flood.relayPacketsPerSecond=64
            timeouts.enabled=true
            timeouts.extraKeepaliveGraceMs=15000
            breaker.safeModeRecoverySeconds=300
            breaker.passthroughRecoverySeconds=600
            security.maxRelayPayloadBytes=32768
            """;

    public static RelayConfig load(Path file) {
        Properties defaults = new Properties();
        // Chained to defaults, so getProperty falls back to the built-in value for any key the
        // file omits.
        Properties values = new Properties(defaults);
        try {
            defaults.load(new StringReader(DEFAULTS));
            if (Files.notExists(file)) {
                // The path is made absolute first so that a bare file name still has a parent
                // directory to create.
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, DEFAULTS);
            }
            try (Reader reader = Files.newBufferedReader(file)) {
                values.load(reader);
            }
        } catch (IOException e) {
            // Read and write failures surface unchecked, so a failed load throws out of init or
            // reloadConfig instead of returning a config.
            throw new UncheckedIOException(e);
        }
        return read(RelayConfig.class, "", values);
    }

    /**
     * Each record component is read from the key of its name under the prefix of its record, such
     * as scheduler.enabled or compression.customPayload.level.
     */
    private static <T extends Record> T read(Class<T> type, String prefix, Properties values) {
        RecordComponent[] components = type.getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] arguments = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            String key = prefix + components[i].getName();
            types[i] = components[i].getType();
            // Values are stripped, so a mode written as " Safe " becomes SAFE. A number that does
            // not parse or an unknown mode name throws and fails the whole load, while any boolean
            // text other than true, in any case, reads as false.
            arguments[i] = types[i].isRecord() ? read(types[i].asSubclass(Record.class), key + ".", values)
                    : types[i] == Mode.class ? Mode.valueOf(values.getProperty(key).strip().toUpperCase(Locale.ROOT))
                    : types[i] == boolean.class ? (Object) Boolean.parseBoolean(values.getProperty(key).strip())
                    : Integer.parseInt(values.getProperty(key).strip());
        }
        try {
            // Components are visited in declaration order, so the collected types match the
            // canonical constructor's parameter list.
            return type.getDeclaredConstructor(types).newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Declared from the least to the most strict, so a later constant overrides an earlier one.
     */
    public enum Mode {
        OPTIMIZED,
        SAFE,
        PASSTHROUGH;

        /**
         * Gives the lowercase form used in the file, so SAFE yields safe.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Component names must match the key suffixes in DEFAULTS exactly, because read builds each
     * key from the component name.
     */
    public record Scheduler(boolean enabled, boolean sameTickFlushCoalescing, int adaptiveFlushPacketThreshold,
                            int adaptiveFlushByteThreshold, int highLatencyThresholdMs, int veryHighLatencyThresholdMs,
                            int safeModeGameplayDrainBudget) {
    }

    public record Bulk(boolean enabled, int maxPacketsPerTick, int maxBytesPerTick, int maxQueuedPackets, int maxQueuedBytes) {
    }

    public record Compression(boolean enabled, int loginThreshold, boolean rejectBadPackets, CustomPayload customPayload) {
        public record CustomPayload(boolean enabled, int threshold, int level) {
        }
    }

    public record Flood(boolean enabled, int relayPacketsPerSecond) {
    }

    public record Timeouts(boolean enabled, int extraKeepaliveGraceMs) {
    }

    public record Breaker(int safeModeRecoverySeconds, int passthroughRecoverySeconds) {
    }

    public record Security(int maxRelayPayloadBytes) {
    }
}
