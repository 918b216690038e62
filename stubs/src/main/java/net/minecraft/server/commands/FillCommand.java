// Stand-in for Minecraft 1.21.1's FillCommand: `fill <from> <to> <block> [hollow]` places the state over the box
// (hollow: on its faces, air inside) as the game does, telling the clients, then updates the neighbours of every
// block placed. At most 32768 blocks, the game rule commandModificationBlockLimit's default (the stand-in has no
// such rule). Left out: the destroy/keep/outline/replace modes and clearing old block entities' contents first.
package net.minecraft.server.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class FillCommand {
    private static final int LIMIT = 32768;
    private static final Dynamic2CommandExceptionType ERROR_AREA_TOO_LARGE = new Dynamic2CommandExceptionType(
            (max, count) -> Component.translatable("commands.fill.toobig", max, count));
    private static final SimpleCommandExceptionType ERROR_FAILED =
            new SimpleCommandExceptionType(Component.translatable("commands.fill.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("fill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .then(Commands.argument("block", BlockStateArgument.block())
                                        .executes(c -> fillBlocks(c, false))
                                        .then(Commands.literal("hollow").executes(c -> fillBlocks(c, true)))))));
    }

    private static int fillBlocks(CommandContext<CommandSourceStack> c, boolean hollow) throws CommandSyntaxException {
        BoundingBox box = BoundingBox.fromCorners(BlockPosArgument.getLoadedBlockPos(c, "from"),
                BlockPosArgument.getLoadedBlockPos(c, "to"));
        BlockInput block = BlockStateArgument.getBlock(c, "block");
        long area = (long) (box.maxX() - box.minX() + 1) * (box.maxY() - box.minY() + 1) * (box.maxZ() - box.minZ() + 1);
        if (area > LIMIT) throw ERROR_AREA_TOO_LARGE.create(LIMIT, area);
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        BlockInput air = new BlockInput(Blocks.AIR.defaultBlockState());
        List<BlockPos> placed = new ArrayList<>();
        // The box is walked with z changing fastest and x slowest, while the game walks it with x
        // fastest and z slowest, so the placed list, and with it the order of the neighbour
        // updates below, differs from the game's.
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    boolean inside = x > box.minX() && x < box.maxX() && y > box.minY() && y < box.maxY()
                            && z > box.minZ() && z < box.maxZ();
                    BlockPos pos = new BlockPos(x, y, z);
                    if ((hollow && inside ? air : block).place(level, pos, Block.UPDATE_CLIENTS)) placed.add(pos);
                }
            }
        }
        for (BlockPos pos : placed) level.blockUpdated(pos, level.getBlockState(pos).getBlock());
        if (placed.isEmpty()) throw ERROR_FAILED.create();
        int count = placed.size();
        source.sendSuccess(() -> Component.translatable("commands.fill.success", count), true);
        return count;
    }
}
