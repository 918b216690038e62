// Stand-in for brigadier's CommandDispatcher: holds the command tree and runs a command line.
// Parsing walks the tree word by word: literal children first, then argument children in order;
// nodes whose requirement fails are invisible. No suggestions, redirects, forks or ambiguity checks.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /**
     * Brigadier reports a parse error, or its own unknown-command error, with the cursor position.
     * This stub throws plain messages and tells an incomplete command apart from an unknown one.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandSyntaxException[] argumentError = new CommandSyntaxException[1];
        CommandNode<S> node = match(root, reader, source, args, argumentError);
        if (node == null && argumentError[0] != null) throw argumentError[0];
        if (node == null || node.getCommand() == null) {
            throw CommandSyntaxException.simple(node == null ? "Unknown command: " + input : "Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, args, node.getCommand()));
    }

    private CommandNode<S> match(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
            CommandSyntaxException[] argumentError) {
        reader.skipWhitespace();
        if (!reader.canRead()) return node;
        int start = reader.getCursor();
        // In brigadier, a word equal to a literal hides the argument children. Here, a literal
        // branch that fails falls back to the argument children below.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S> lit) || !child.canUse(source)) continue;
            reader.setCursor(start);
            if (reader.readUnquotedString().equals(lit.getLiteral())) {
                CommandNode<S> found = match(child, reader, source, args, argumentError);
                if (found != null) return found;
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> arg) || !child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = arg.getType().parse(reader);
                if (reader.canRead() && !Character.isWhitespace(reader.peek())) continue;
                args.put(arg.getName(), value);
                CommandNode<S> found = match(child, reader, source, args, argumentError);
                if (found != null) return found;
                args.remove(arg.getName());
            } catch (CommandSyntaxException e) {
                argumentError[0] = e; // reported if no sibling matches
            }
        }
        reader.setCursor(start);
        return null;
    }
}
