// Stand-in for brigadier's CommandSyntaxException: a checked command error with its message.
// No input/cursor context and no built-in exception table.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
    }

    public CommandExceptionType getType() { return type; }

    @Override
    public String getMessage() { return message.getString(); }

    /** A plain syntax error (stand-in helper for the parsers here). */
    public static CommandSyntaxException simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).create();
    }
}
