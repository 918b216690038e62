// Stand-in for Minecraft 1.21.1's GameRuleCommand: `gamerule <rule> <true|false>` sets one of the server's
// GameRules. Left out: querying a rule (`gamerule <rule>`) and rules of other value types.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = Commands.literal("gamerule").requires(s -> s.hasPermission(2));
        for (GameRules.Key<GameRules.BooleanValue> key : GameRules.keys()) {
            gamerule.then(Commands.literal(key.getId())
                    .then(Commands.argument("value", BoolArgumentType.bool()).executes(c -> setRule(c, key))));
        }
        dispatcher.register(gamerule);
    }

    private static int setRule(CommandContext<CommandSourceStack> context, GameRules.Key<GameRules.BooleanValue> key) {
        CommandSourceStack source = context.getSource();
        GameRules.BooleanValue rule = source.getServer().getGameRules().getRule(key);
        rule.set(BoolArgumentType.getBool(context, "value"), source.getServer());
        source.sendSuccess(() -> Component.translatable("commands.gamerule.set", key.getId(), rule.toString()), true);
        return rule.getCommandResult();
    }
}
