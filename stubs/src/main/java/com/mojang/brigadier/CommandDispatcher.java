package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher: parses a typed line through literal and argument
 * nodes, one word apart, and runs the command at the node where the line ends. On failure it
 * reports the error that got furthest into the line.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = dispatch(root, reader, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> dispatch(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException furthest = null;
        // Children are tried in registration order and the first branch that ends in a command is
        // taken, whereas Brigadier tries only a literal child matching the next word when one
        // exists, ahead of any argument child.
        for (CommandNode<S> child : node.getChildren()) {
            int start = reader.getCursor();
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
                }
                Command<S> command;
                if (reader.canRead()) {
                    reader.skip();
                    command = dispatch(child, reader, childArguments);
                } else if (child.getCommand() == null) {
                    throw new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
                } else {
                    command = child.getCommand();
                }
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException ex) {
                reader.setCursor(start);
                if (furthest == null || ex.getCursor() > furthest.getCursor()) {
                    furthest = ex;
                }
            }
        }
        throw furthest != null ? furthest : new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
    }
}
