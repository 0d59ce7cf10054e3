// Stand-in for a single-player session of the game: a server and one client joined as Player in this process, 20 ticks a second, with a console that runs commands.
package stubs.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Game {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+):\\s*/(.*)");
    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = new Minecraft();
    public final ServerPlayer player;

    public Game() {
        Connection serverSide = new Connection(null);
        player = server.placeNewPlayer("Player", serverSide);
        client.join(new Connection(serverSide));
    }

    public static void console() throws InterruptedException {
        Game game = new Game();
        AtomicBoolean running = new AtomicBoolean(true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
                    String command = line;
                    game.server.execute(() -> game.run(command));
                }
            } catch (IOException ignored) {
            }
            game.server.execute(() -> running.set(false));
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started: type a command, NAME: /command, or stop");
        while (running.get()) {
            long start = System.nanoTime();
            game.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        System.out.println("Stopping the server");
    }

    /**
     * Runs the server tick and then the client tick on one thread, whereas the game runs the
     * integrated server on a thread of its own.
     */
    public void tick() {
        server.tick();
        client.tick();
    }

    public List<String> run(String line) {
        List<String> out = new ArrayList<>();
        if (line.isBlank()) {
            return out;
        }
        Matcher matcher = PLAYER_LINE.matcher(line.strip());
        boolean asPlayer = matcher.matches();
        String prefix = asPlayer ? "[" + matcher.group(1) + "] " : "";
        try {
            if (asPlayer && !matcher.group(1).equals(player.getName().getString())) {
                throw new IllegalArgumentException("No player was found");
            }
            CommandSourceStack source = new CommandSourceStack(asPlayer ? player : null, asPlayer ? 0 : 4, message -> out.add(message.getString()));
            server.getCommands().execute(asPlayer ? matcher.group(2) : line.strip().replaceFirst("^/", ""), source);
        } catch (RuntimeException e) {
            out.add(e.getMessage());
        }
        out.forEach(message -> System.out.println(prefix + message));
        return out;
    }
}
