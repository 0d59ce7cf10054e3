/*
 * Holds the process-wide bootstrap record: init loads the config, creates a fresh runtime and
 * registers commands, and other code reads config, runtime and platform hooks through bootstrap().
 * reloadConfig swaps in a new record that keeps the runtime, version range and hooks but carries
 * the newly loaded config.
 */
package main.relaynm.common;

import java.nio.file.Path;

import main.relaynm.common.command.RelayCommands;
import main.relaynm.common.config.RelayConfig;
import main.relaynm.common.platform.RelayPlatformHooks;
import main.relaynm.common.runtime.RelayRuntime;

public final class RelayNmCommon {
    private static final Path CONFIG_FILE = Path.of("config", "relaynm.properties");
    /**
     * Volatile so a record swapped in by init or reloadConfig is seen whole by other threads
     * without locking.
     */
    private static volatile RelayBootstrap bootstrap;

    private RelayNmCommon() {
    }

    public static void init(String supportedVersionRange, RelayPlatformHooks platformHooks) {
        bootstrap = new RelayBootstrap(RelayConfig.load(CONFIG_FILE), new RelayRuntime(), supportedVersionRange, platformHooks);
        RelayCommands.register();
    }

    public static RelayBootstrap bootstrap() {
        RelayBootstrap current = bootstrap;
        if (current == null) {
            throw new IllegalStateException("RelayNM is not initialized");
        }
        return current;
    }

    public static RelayConfig reloadConfig() {
        RelayBootstrap current = bootstrap();
        RelayConfig config = RelayConfig.load(CONFIG_FILE);
        bootstrap = new RelayBootstrap(config, current.runtime(), current.supportedVersionRange(), current.platformHooks());
        return config;
    }

    public record RelayBootstrap(RelayConfig config, RelayRuntime runtime, String supportedVersionRange, RelayPlatformHooks platformHooks) {
    }
}
