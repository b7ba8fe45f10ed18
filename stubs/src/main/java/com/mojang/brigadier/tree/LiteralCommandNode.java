package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/** Stand-in for Brigadier's LiteralCommandNode: matches its own name. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, command);
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        // A different word throws Unknown or incomplete command here, whereas Brigadier throws
        // Expected literal and names the literal.
        if (!reader.readWord().equals(getName())) {
            throw new CommandSyntaxException("Unknown or incomplete command", start);
        }
    }
}
