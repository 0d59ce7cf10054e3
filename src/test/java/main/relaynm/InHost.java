package main.relaynm;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import main.relaynm.common.RelayNmCommon;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

import stubs.loader.Launcher;

/**
 * Runs each test method in the stand-in host's class loader, where the mixins apply, after a fresh
 * start of the mod with the default config file.
 */
public final class InHost implements InvocationInterceptor {
    private static final Path CONFIG_FILE = Path.of("config", "relaynm.properties");

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context, ExtensionContext extensionContext) throws Throwable {
        invocation.skip();
        ClassLoader loader = Launcher.boot();
        Files.deleteIfExists(CONFIG_FILE);
        Class<?> entrypoint = Class.forName("main.relaynm.v261.RelayNm261", true, loader);
        entrypoint.getMethod("onInitialize").invoke(entrypoint.getConstructor().newInstance());
        Class<?> type = Class.forName(context.getExecutable().getDeclaringClass().getName(), true, loader);
        Method method = type.getDeclaredMethod(context.getExecutable().getName());
        Constructor<?> constructor = type.getDeclaredConstructor();
        method.setAccessible(true);
        constructor.setAccessible(true);
        try {
            method.invoke(constructor.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Writes the given lines as the config file and reloads it; keys left out take their defaults.
     */
    public static void configure(String... lines) throws Exception {
        Files.writeString(CONFIG_FILE, String.join("\n", lines));
        RelayNmCommon.reloadConfig();
    }
}
