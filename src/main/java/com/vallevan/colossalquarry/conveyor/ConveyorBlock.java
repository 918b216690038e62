package com.vallevan.colossalquarry.conveyor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A conveyor belt carrying a rig's item-port output to a silo's item port. The belts themselves
 * hold nothing: {@link ConveyorLines} walks each connected line and links the ports at its ends.
 */
public class ConveyorBlock extends Block {

    /** Set by ConveyorLines on every belt of a line that joins a rig to a silo, false otherwise. */
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");

    public ConveyorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.Y).setValue(LINKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.AXIS, LINKED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Like a log: the belt runs along the axis of the face it was placed against.
        return defaultBlockState().setValue(BlockStateProperties.AXIS, context.getClickedFace().getAxis());
    }

    /**
     * A placed belt can join lines. Only a change of block counts: ConveyorLines sets LINKED
     * through setBlock itself, and that must not walk the line again.
     */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!oldState.is(state.getBlock()) && level instanceof ServerLevel server) {
            ConveyorLines.changedAt(server, pos);
        }
    }

    /** A removed belt can split a line, or cut it from its ports. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Read before super runs.
        boolean replaced = !state.is(newState.getBlock());
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (replaced && level instanceof ServerLevel server) {
            ConveyorLines.changedAt(server, pos);
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(ConveyorBlock::new);
    }
}
