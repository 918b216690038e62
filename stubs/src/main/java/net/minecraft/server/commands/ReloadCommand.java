// Stand-in for Minecraft 1.21.1's ReloadCommand: /reload (permission level 2) answers "Reloading!" and has the
// server reload its data (MinecraftServer.reloadResources). Pack selection is left out: the stand-in's one pack
// is the class path, so no pack ids are passed, and the reload runs at once rather than in the background.
package net.minecraft.server.commands;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    source.sendSuccess(() -> Component.literal("Reloading!"), true);
                    source.getServer().reloadResources(List.of());
                    return 0;
                }));
    }
}
