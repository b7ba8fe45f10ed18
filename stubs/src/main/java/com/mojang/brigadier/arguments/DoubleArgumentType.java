package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's DoubleArgumentType: a decimal number within bounds. */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return doubleArg(min, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWord();
        // Here any word that does not fit this pattern fails as Expected double, whereas Brigadier
        // reads only number characters, so it reports 1.2.3 as Invalid double and 1x as trailing
        // data.
        if (!text.matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
            throw new CommandSyntaxException("Expected double", start);
        }
        double value = Double.parseDouble(text);
        if (value < minimum) {
            throw new CommandSyntaxException("Double must not be less than " + minimum + ", found " + value, start);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("Double must not be more than " + maximum + ", found " + value, start);
        }
        return value;
    }
}
