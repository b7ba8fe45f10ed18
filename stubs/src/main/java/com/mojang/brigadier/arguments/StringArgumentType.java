package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's StringArgumentType: one word, or the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = greedy ? reader.getRemaining() : reader.readWord();
        if (greedy) {
            reader.setCursor(start + text.length());
        }
        // Empty text throws here, while Brigadier returns an empty word or an empty rest as it is.
        if (text.isEmpty() || !greedy && !text.matches("[0-9A-Za-z_.+-]+")) {
            throw new CommandSyntaxException("Invalid string", start);
        }
        return text;
    }
}
