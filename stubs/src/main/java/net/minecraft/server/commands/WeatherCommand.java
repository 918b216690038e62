// Stand-in for Minecraft 1.21.1's WeatherCommand: `weather clear`. The stand-in's levels have no weather (it is
// always clear), so there is nothing to change and the command only answers. Left out: rain, thunder, durations.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class WeatherCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("weather").requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear").executes(c -> setClear(c.getSource()))));
    }

    private static int setClear(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("commands.weather.set.clear"), true);
        return 1;
    }
}
