/*
 * Block for rig wall ports, whose part type decides what the port does. The PUSH state property
 * gates a server-side ticker, and the part type picks which push method of PortBlockEntity that
 * ticker runs. PortBlockEntity writes PUSH when its mode changes, so switching modes starts or
 * stops ticking. Shift-using an item, fluid or energy port with an empty hand cycles its mode and
 * reports the new mode. Redstone ports relay neighbour changes to the linked controller and give
 * out its comparator signal.
 */
package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.rig.EnergyPortMode;
import com.vallevan.colossalquarry.rig.ItemPortMode;
import com.vallevan.colossalquarry.rig.PartType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A rig wall part that exposes the formed rig's items, fluids, energy or
 * redstone to the outside, depending on its part type.
 */
public class PortBlock extends RigPartBlock implements EntityBlock {

    /** On for item, fluid and energy ports that actively push; enables the ticker. */
    public static final BooleanProperty PUSH = BooleanProperty.create("push");

    public PortBlock(BlockBehaviour.Properties properties, PartType partType) {
        super(properties, partType);
        // New ports start with PUSH off, so they do not tick until a push mode is chosen.
        registerDefaultState(stateDefinition.any().setValue(PUSH, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PUSH);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PortBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, with PUSH off, or for any other block entity type. A changed
        // block state makes the game ask for the ticker again, so flipping PUSH attaches or drops
        // it.
        if (level.isClientSide || !state.getValue(PUSH) || type != ModContent.PORT_BE.get()) {
            return null;
        }
        if (partType == PartType.ITEM_PORT) {
            // The type check above ensures be is a PortBlockEntity, so the cast holds.
            return (l, p, s, be) -> ((PortBlockEntity) be).pushTick();
        }
        if (partType == PartType.FLUID_PORT) {
            return (l, p, s, be) -> ((PortBlockEntity) be).fluidPushTick();
        }
        if (partType == PartType.ENERGY_PORT) {
            return (l, p, s, be) -> ((PortBlockEntity) be).energyPushTick();
        }
        // Redstone ports and any other part types never tick, even if PUSH were set.
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only shift-use on item, energy or fluid ports is handled; everything else returns PASS
        // so normal use goes ahead.
        if ((partType == PartType.ITEM_PORT || partType == PartType.ENERGY_PORT || partType == PartType.FLUID_PORT)
            && player.isShiftKeyDown()) {
            // The mode changes only on the server, while the client still returns success so the
            // hand swings.
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof PortBlockEntity port) {
                if (partType == PartType.ENERGY_PORT) {
                    EnergyPortMode mode = port.cycleEnergyMode();
                    // The true flag shows the message above the hotbar rather than in chat.
                    player.displayClientMessage(Component.translatable(
                            "message.colossalquarry.energy_port_mode",
                            Component.translatable("energy_port_mode.colossalquarry." + mode.id)), true);
                } else {
                    // Fluid ports share ItemPortMode and cycleMode with item ports; only the
                    // translation keys differ, built as prefix + mode.id.
                    ItemPortMode mode = port.cycleMode();
                    String key = partType == PartType.FLUID_PORT
                        ? "message.colossalquarry.fluid_port_mode"
                        : "message.colossalquarry.item_port_mode";
                    String modeKey = partType == PartType.FLUID_PORT
                        ? "fluid_port_mode.colossalquarry."
                        : "item_port_mode.colossalquarry.";
                    player.displayClientMessage(Component.translatable(
                            key, Component.translatable(modeKey + mode.id)), true);
                }
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Redstone ports forward neighbour updates to the controller so it can
     * re-read its redstone input.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide && partType == PartType.REDSTONE_PORT
            && level.getBlockEntity(pos) instanceof PortBlockEntity port) {
            // controller() yields null unless the rig is loaded and formed, so unformed rigs get
            // no redstone update.
            var rig = port.controller();
            if (rig != null) {
                rig.onRedstoneChanged();
            }
        }
    }

    /**
     * Only redstone ports emit a comparator signal, taken from the linked
     * controller.
     */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return partType == PartType.REDSTONE_PORT;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof PortBlockEntity port) {
            var rig = port.controller();
            if (rig != null) {
                return rig.comparatorSignal();
            }
        }
        // With no formed, loaded controller the comparator reads 0.
        return 0;
    }
}
