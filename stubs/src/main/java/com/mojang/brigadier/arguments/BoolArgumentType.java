// Stand-in for brigadier's BoolArgumentType: a true/false argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() { return new BoolArgumentType(); }

    public static boolean getBool(CommandContext<?> context, String name) { return context.getArgument(name, Boolean.class); }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // An empty word gives the invalid-bool message here, whereas brigadier reports that a bool
        // was expected.
        String value = reader.readUnquotedString();
        if (value.equals("true") || value.equals("false")) return value.equals("true");
        reader.setCursor(start);
        throw CommandSyntaxException.simple("Invalid bool, expected true or false but found '" + value + "'");
    }
}
