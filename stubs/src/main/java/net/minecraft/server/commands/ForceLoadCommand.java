// Stand-in for Minecraft 1.21.1's ForceLoadCommand: `forceload add <fromX> <fromZ> <toX> <toZ>` marks the
// chunks of the columns' box force-loaded in the source's level (at most 256 at once). Left out: the single
// column form, remove, query and '~' coordinates.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ForceLoadCommand {
    private static final int MAX_CHUNK_LIMIT = 256;
    private static final Dynamic2CommandExceptionType ERROR_TOO_MANY_CHUNKS = new Dynamic2CommandExceptionType(
            (max, count) -> Component.translatable("commands.forceload.toobig", max, count));
    private static final SimpleCommandExceptionType ERROR_ALL_ADDED =
            new SimpleCommandExceptionType(Component.translatable("commands.forceload.added.failure"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("forceload").requires(s -> s.hasPermission(2))
                .then(Commands.literal("add").then(Commands.argument("fromX", IntegerArgumentType.integer())
                        .then(Commands.argument("fromZ", IntegerArgumentType.integer())
                                .then(Commands.argument("toX", IntegerArgumentType.integer())
                                        .then(Commands.argument("toZ", IntegerArgumentType.integer())
                                                .executes(ForceLoadCommand::addForceLoad)))))));
    }

    private static int addForceLoad(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        int fromX = IntegerArgumentType.getInteger(c, "fromX"), fromZ = IntegerArgumentType.getInteger(c, "fromZ");
        int toX = IntegerArgumentType.getInteger(c, "toX"), toZ = IntegerArgumentType.getInteger(c, "toZ");
        // The game rejects columns outside plus or minus 30000000 blocks as out of the world
        // before this conversion, but this stub converts any int coordinates without that bound
        // check.
        int minX = SectionPos.blockToSectionCoord(Math.min(fromX, toX));
        int minZ = SectionPos.blockToSectionCoord(Math.min(fromZ, toZ));
        int maxX = SectionPos.blockToSectionCoord(Math.max(fromX, toX));
        int maxZ = SectionPos.blockToSectionCoord(Math.max(fromZ, toZ));
        long count = (maxX - minX + 1L) * (maxZ - minZ + 1L);
        if (count > MAX_CHUNK_LIMIT) throw ERROR_TOO_MANY_CHUNKS.create(MAX_CHUNK_LIMIT, count);
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        ChunkPos first = null;
        int changed = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.setChunkForced(x, z, true)) continue;
                changed++;
                if (first == null) first = new ChunkPos(x, z);
            }
        }
        if (changed == 0) throw ERROR_ALL_ADDED.create();
        String dimension = level.dimension().location().toString();
        ChunkPos single = first;
        int n = changed;
        source.sendSuccess(() -> n == 1
                ? Component.translatable("commands.forceload.added.single", single, dimension)
                : Component.translatable("commands.forceload.added.multiple", n, dimension,
                        new ChunkPos(minX, minZ), new ChunkPos(maxX, maxZ)), true);
        return changed;
    }
}
