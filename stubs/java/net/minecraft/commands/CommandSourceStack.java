// Stand-in for Minecraft 26.1's CommandSourceStack: who runs a command, at which permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Object entity;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(Object entity, int permissionLevel, Consumer<Component> output) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public Object getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }
}
