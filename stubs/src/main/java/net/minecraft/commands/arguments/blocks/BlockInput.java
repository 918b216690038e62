// Stand-in for Minecraft 1.21.1's BlockInput: the block state a command places. Left out: the block-entity tag
// of the `block{...}` form and the shape update from the neighbours (the stand-in's level has no shape updates).
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInput {
    private final BlockState state;

    public BlockInput(BlockState state) {
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    /** Sets the state at the position with the flags; false when it was already there. */
    public boolean place(ServerLevel level, BlockPos pos, int flags) {
        return level.setBlock(pos, state, flags);
    }
}
