// Stand-in for Minecraft 1.21.1's GameModeCommand: `gamemode <mode>` sets the player's own game mode (on the
// server; the stand-in's client is not told). Left out: the target argument and the admin broadcast.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode").requires(s -> s.hasPermission(2));
        for (GameType type : GameType.values()) {
            gamemode.then(Commands.literal(type.getName())
                    .executes(c -> setMode(c.getSource(), c.getSource().getPlayerOrException(), type)));
        }
        dispatcher.register(gamemode);
    }

    private static int setMode(CommandSourceStack source, ServerPlayer player, GameType type) {
        if (!player.setGameMode(type)) return 0;
        source.sendSuccess(() -> Component.translatable("commands.gamemode.success.self", type.getLongDisplayName()), true);
        return 1;
    }
}
