package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.silo.SiloPart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The silo's terminal: the shell part that owns the silo's block entity, its storage and its
 * screen. It has no ticker; it works from scheduled ticks and storage changes.
 */
public class SiloTerminalBlock extends SiloPartBlock implements EntityBlock {

    /**
     * The face of the box the terminal sits on, pointing out. Any of the six, since a silo can be
     * read from its top or bottom; forming turns it to the face it was found on.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public SiloTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties, SiloPart.TERMINAL);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The terminal's facing, or null for a state without one (another block's). */
    @Nullable
    public static Direction facing(BlockState state) {
        return state.hasProperty(FACING) ? state.getValue(FACING) : null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only where the search for the box starts: forming sets the real face.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SiloTerminalBlockEntity(pos, state);
    }

    /** The terminal's scheduled tick runs its deferred recheck. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof SiloTerminalBlockEntity terminal) {
            terminal.scheduledTick();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The position goes with the menu so the client can find this terminal.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SiloTerminalBlockEntity terminal) {
            sp.openMenu(terminal, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Before super, which removes the block entity: the silo unlinks its ports and leaves the
        // registry. A FACING change keeps the same block and is not a removal.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof SiloTerminalBlockEntity terminal) {
            terminal.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    /** How full the silo is, read by comparators. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SiloTerminalBlockEntity terminal ? terminal.comparatorSignal() : 0;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(SiloTerminalBlock::new);
    }
}
