// Stand-in for brigadier's Dynamic3CommandExceptionType: an error kind whose message is made from three arguments.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class Dynamic3CommandExceptionType implements CommandExceptionType {
    private final Function function;

    public Dynamic3CommandExceptionType(Function function) { this.function = function; }

    public CommandSyntaxException create(Object a, Object b, Object c) {
        return new CommandSyntaxException(this, function.apply(a, b, c));
    }

    public interface Function {
        Message apply(Object a, Object b, Object c);
    }
}
