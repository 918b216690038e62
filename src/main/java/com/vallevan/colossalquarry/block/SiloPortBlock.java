/*
 * Defines the silo port block: a silo part whose block state carries a MODE property, starting as
 * PIPE, and whose block entity is a SiloPortBlockEntity. The server ticker is attached only while
 * the state's mode is PUSH, so a mode change made through the block entity also decides whether
 * the push routine runs. Using the block branches three ways. Sneaking cycles and reports the
 * mode. Other non-item ports report their current mode. Item ports open the block entity's menu on
 * the server.
 */
package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.silo.SiloPart;
import com.vallevan.colossalquarry.silo.SiloPortMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Ports through a silo's casing — where items and fluids cross. Sneak-use cycles the port's mode.
 *
 * <p>Ports in push mode get a server ticker (see getTicker); item ports open their menu on use.
 */
public class SiloPortBlock extends SiloPartBlock implements EntityBlock {
  /**
   * Kept in the block state rather than the block entity, so a mode change replaces the state, and
   * the ticker choice below is made again then.
   */
  public static final EnumProperty<SiloPortMode> MODE =
      EnumProperty.create("mode", SiloPortMode.class);

  public SiloPortBlock(BlockBehaviour.Properties properties, SiloPart part) {
    super(properties, part);
    registerDefaultState(stateDefinition.any().setValue(MODE, SiloPortMode.PIPE));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(MODE);
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new SiloPortBlockEntity(pos, state);
  }

  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
      Level level, BlockState state, BlockEntityType<T> type) {
    // No ticker on the client, outside PUSH mode, or for any other block entity type; the type
    // check is what makes the unchecked cast and the cast inside the lambda hold.
    if (level.isClientSide
        || state.getValue(MODE) != SiloPortMode.PUSH
        || type != ModContent.SILO_PORT_BE.get()) {
      return null;
    }
    // Runs every game tick; pushTick keeps its own counter and only moves stock once the
    // configured interval has passed.
    return (l, p, s, be) -> ((SiloPortBlockEntity) be).pushTick();
  }

  @Override
  protected InteractionResult useWithoutItem(
      BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    if (!(level.getBlockEntity(pos) instanceof SiloPortBlockEntity port)) {
      return InteractionResult.PASS;
    }
    // Sneak-use works on every port type; the change happens on the server only, while both sides
    // return the matching success result.
    if (player.isShiftKeyDown()) {
      if (!level.isClientSide) {
        // cycleMode returns the new mode, so the message reports it without reading the state
        // back.
        SiloPortMode mode = port.cycleMode();
        player.displayClientMessage(
            Component.translatable(
                "message.colossalquarry.silo_port_mode",
                Component.translatable(getDescriptionId()),
                Component.translatable("silo_port_mode.colossalquarry." + mode.id)),
            true);
      }
      return InteractionResult.sidedSuccess(level.isClientSide);
    }
    // Only item ports carry a filter; the other faces just answer with the port's name and mode.
    if (part != SiloPart.ITEM_PORT) {
      if (!level.isClientSide) {
        player.displayClientMessage(
            Component.translatable(
                "message.colossalquarry.silo_port_mode",
                Component.translatable(getDescriptionId()),
                Component.translatable(
                    "silo_port_mode.colossalquarry." + state.getValue(MODE).id)),
            true);
      }
      return InteractionResult.sidedSuccess(level.isClientSide);
    }
    // The cast holds because this branch runs only on the server; passing pos sends the port
    // position along with the menu opening data.
    if (!level.isClientSide) {
      ((ServerPlayer) player).openMenu(port, pos);
    }
    return InteractionResult.sidedSuccess(level.isClientSide);
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    // The codec rebuilds the block with this instance's part, so each registered port keeps its
    // type.
    return simpleCodec(p -> new SiloPortBlock(p, part));
  }
}
