// Stand-in for Fabric Loader: boots Mixin, loads the game, the mod and the stand-ins through a class loader that applies the mod's mixins, then calls the mod's entrypoints.
package stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static final String[] OWNED = {"net.minecraft.", "net.fabricmc.api.", "net.fabricmc.fabric.", "com.mojang.", "main.relaynm.", "stubs.game."};
    private static ClassLoader loader;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Class.forName("stubs.game.Game", true, boot()).getMethod("console").invoke(null);
    }

    public static synchronized ClassLoader boot() throws Exception {
        if (loader != null) {
            return loader;
        }
        String modJson;
        try (InputStream in = Launcher.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        MixinBootstrap.init();
        Mixins.addConfiguration(first(modJson, "mixins"));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        loader = new TransformingLoader(((HostMixinService) MixinService.getService()).createTransformer());
        for (String entrypoint : new String[]{"main", "client"}) {
            Class<?> type = Class.forName(first(modJson, entrypoint), true, loader);
            type.getMethod(entrypoint.equals("main") ? "onInitialize" : "onInitializeClient").invoke(type.getConstructor().newInstance());
        }
        return loader;
    }

    /**
     * Only the first string in the key's array is returned, so this stub loads one mixin config
     * and one class per entrypoint kind, whereas Fabric Loader takes every listed entry and also
     * accepts entrypoints written as objects with a value field.
     */
    private static String first(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalStateException("fabric.mod.json names no " + key);
        }
        return matcher.group(1);
    }

    private static final class TransformingLoader extends ClassLoader {
        private final IMixinTransformer transformer;

        TransformingLoader(IMixinTransformer transformer) {
            super(Launcher.class.getClassLoader());
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (Arrays.stream(OWNED).noneMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    bytes = in == null ? null : in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        }
    }
}
