package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.hologram.Holograms;
import com.vallevan.colossalquarry.rig.PartType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The rig's controller: a shell part that owns the rig's block entity, opens its screen once
 * formed, and otherwise shows the build hologram.
 */
public class QuarryControllerBlock extends RigPartBlock implements EntityBlock {

    /** Points out of the rig, toward where the player stood; the shell lies behind it. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Set while the rig has work to do (digging, removing its frame, a pending recheck). It gates
     * the ticker, so an idle rig costs nothing per tick, and it lights the block.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public QuarryControllerBlock(BlockBehaviour.Properties properties) {
        super(properties, PartType.CONTROLLER);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing the player puts the shell in front of them, away from where they stand.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuarryControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // ACTIVE is changed through setBlock, which makes the chunk ask again, so an idle rig has
        // no ticker at all.
        if (level.isClientSide || !state.getValue(ACTIVE) || type != ModContent.CONTROLLER_BE.get()) {
            return null;
        }
        return (l, p, s, be) -> QuarryControllerBlockEntity.serverTick(l, p, s, (QuarryControllerBlockEntity) be);
    }

    /** The scheduled tick is the rig's recheck: RigEvents and {@link #onPlace} schedule it. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof QuarryControllerBlockEntity rig) {
            rig.recheck();
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The block entity doesn't exist yet here, so the first recheck waits a tick. A rig built
        // with setBlock forms this way, with no place event.
        if (!level.isClientSide && !oldState.is(state.getBlock())) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide || placer == null
                || !(level.getBlockEntity(pos) instanceof QuarryControllerBlockEntity rig)) {
            return;
        }
        // The rig's stand-in player acts under the owner's id for claim and place checks.
        rig.setOwner(placer.getUUID(), placer.getName().getString());
        if (placer instanceof ServerPlayer player) {
            Holograms.placed(player, rig);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof QuarryControllerBlockEntity rig) {
            if (rig.isFormed()) {
                // The position goes with the menu so the client can find this controller.
                sp.openMenu(rig, pos);
            } else {
                // An unformed rig answers with its hologram; a reason comes back when none can
                // be shown, and goes to chat so it stays readable.
                Component reason = Holograms.use(sp, rig, player.isShiftKeyDown());
                if (reason != null) {
                    player.displayClientMessage(Component.translatable("message.colossalquarry.not_formed", reason), false);
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Before super, which removes the block entity: the rig drops its items and lets go of
        // its chunks, ports and hologram.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof QuarryControllerBlockEntity rig) {
            rig.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(QuarryControllerBlock::new);
    }
}
