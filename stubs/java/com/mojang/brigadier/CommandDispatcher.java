// Stand-in for Brigadier's CommandDispatcher: literal command trees, with nodes hidden from sources that fail their requirement.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> nodes = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.strip().split("\\s+")) {
            node = nodes.get(word);
            if (node == null || !node.getRequirement().test(source)) {
                node = null;
                break;
            }
            nodes = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            // Brigadier throws CommandSyntaxException here; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
