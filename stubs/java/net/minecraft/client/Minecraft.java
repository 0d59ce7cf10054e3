// Stand-in for Minecraft 26.1's client: its task queue, its play connection and its tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

public class Minecraft {
    private static Minecraft instance;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void join(Connection link) {
        connection = new ClientPacketListener(this, link);
        // The packet sender argument is null here; Fabric API passes one that can send payloads.
        ClientPlayConnectionEvents.JOIN.callbacks().forEach(callback -> callback.onPlayReady(connection, null, this));
    }

    public void disconnect() {
        connection = null;
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (connection != null) {
            connection.send(new ServerboundMovePlayerPacket());
            connection.getConnection().tick();
        }
        ClientTickEvents.END_CLIENT_TICK.callbacks().forEach(callback -> callback.onEndTick(this));
    }
}
