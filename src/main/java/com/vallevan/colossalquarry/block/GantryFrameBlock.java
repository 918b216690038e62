package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.rig.RigRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The rig's frame block; removal notifies the rigs that own it. */
public class GantryFrameBlock extends Block {

    public GantryFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onRemove(
            BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Computed before super runs. It is true only when the block type changes, so a state
        // change on the same frame block notifies no rig.
        boolean replaced = !state.is(newState.getBlock());
        super.onRemove(state, level, pos, newState, movedByPiston);
        // Client levels and same-block state changes return here.
        if (!replaced || !(level instanceof ServerLevel server)) {
            return;
        }
        // Only rigs known to own this frame, and only if their controller is loaded.
        for (BlockPos controller : RigRegistry.get(server).frameOwners(pos)) {
            // The isLoaded check keeps getBlockEntity from loading the controller's chunk. Rigs
            // whose controller is unloaded are not told.
            if (server.isLoaded(controller)
                    && server.getBlockEntity(controller) instanceof QuarryControllerBlockEntity rig) {
                rig.onFrameBroken(pos);
            }
        }
    }
}
