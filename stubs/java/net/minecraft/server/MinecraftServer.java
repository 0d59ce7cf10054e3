// Stand-in for Minecraft 26.1's MinecraftServer: its task queue, its player connections and its command dispatcher.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Connection> connections = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public MinecraftServer() {
        CommandRegistrationCallback.EVENT.callbacks().forEach(callback -> callback.register(dispatcher, null, null));
    }

    /**
     * Minecraft's getCommands returns a Commands object that holds the dispatcher; this returns
     * the dispatcher itself.
     */
    public CommandDispatcher<CommandSourceStack> getCommands() {
        return dispatcher;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * In Minecraft the player list places new players, not the server.
     */
    public ServerPlayer placeNewPlayer(String name, Connection connection) {
        ServerPlayer player = new ServerPlayer(name);
        new ServerGamePacketListenerImpl(this, connection, player, new CommonListenerCookie(0));
        connections.add(connection);
        connection.setupCompression(256, true);
        System.out.println(name + " joined the game");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                player.connection.send(new ClientboundLevelChunkWithLightPacket(x, z));
            }
        }
        return player;
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        connections.removeIf(connection -> {
            connection.tick();
            return !connection.isConnected();
        });
    }
}
