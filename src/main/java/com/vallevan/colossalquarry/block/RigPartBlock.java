package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.rig.PartType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block of the rig's shell: casing, controller or port. RigShape reads {@link #partType} to
 * decide what sits at each shell spot.
 *
 * <p>It adds no block-state properties, so subclasses define their own without calling super.
 */
public class RigPartBlock extends Block {

    /** What this block counts as in the rig's shell. */
    public final PartType partType;

    public RigPartBlock(BlockBehaviour.Properties properties, PartType partType) {
        super(properties);
        this.partType = partType;
    }

    /**
     * A rig built with setBlock fires no place event, so the placement itself tells the rigs
     * around it. State changes of the same block (a port's PUSH, the controller's ACTIVE) do not.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!level.isClientSide && !oldState.is(state.getBlock())) {
            RigEvents.blockChanged(level, pos);
        }
    }

    /** The removal counterpart of {@link #onPlace}: destroyBlock and setBlock fire no break event. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Read before super runs; only a change of block counts.
        boolean replaced = !state.is(newState.getBlock());
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (replaced && !level.isClientSide) {
            RigEvents.blockChanged(level, pos);
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The part type is not stored in Properties, so the codec rebuilds the block with this
        // instance's type.
        return simpleCodec(p -> new RigPartBlock(p, partType));
    }
}
