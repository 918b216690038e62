// Stand-in for Minecraft 1.21.1's DataCommands: `data merge block <pos> <nbt>` merges the tag into the block
// entity's saved tag, loads the result back and sends the block to the clients. Left out: get, modify, remove,
// entity and storage targets.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DataCommands {
    private static final SimpleCommandExceptionType ERROR_MERGE_UNCHANGED =
            new SimpleCommandExceptionType(Component.translatable("commands.data.merge.failed"));
    private static final SimpleCommandExceptionType ERROR_NOT_A_BLOCK_ENTITY =
            new SimpleCommandExceptionType(Component.translatable("commands.data.block.invalid"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("data").requires(s -> s.hasPermission(2))
                .then(Commands.literal("merge").then(Commands.literal("block")
                        .then(Commands.argument("targetPos", BlockPosArgument.blockPos())
                                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                                        .executes(c -> mergeData(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "targetPos"),
                                                CompoundTagArgument.getCompoundTag(c, "nbt"))))))));
    }

    private static int mergeData(CommandSourceStack source, BlockPos pos, CompoundTag nbt) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) throw ERROR_NOT_A_BLOCK_ENTITY.create();
        // This tag is saved without the id and position keys, while the game merges into and
        // compares the full-metadata tag, so a merge that only repeats those keys' current values
        // fails as unchanged in the game but succeeds here.
        CompoundTag old = blockEntity.saveWithoutMetadata(level.registryAccess());
        CompoundTag merged = old.copy().merge(nbt);
        if (merged.equals(old)) throw ERROR_MERGE_UNCHANGED.create();
        blockEntity.loadWithComponents(merged, level.registryAccess());
        blockEntity.setChanged();
        BlockState state = level.getBlockState(pos);
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        source.sendSuccess(() -> Component.translatable("commands.data.block.modified", pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }
}
