// Stand-in for Minecraft 1.21.1's BlockItem: an item that stands for a block. It records itself in Item.BY_BLOCK
// when made (vanilla and NeoForge do that at registration); a shulker box's item stays out of container items.
// Using it on a block places its block where the click allows (the block's placement state, the stack's
// components handed to the new block entity, then setPlacedBy), then posts NeoForge's EntityPlaceEvent (with the
// block it was placed against): a cancelled event puts the old state back and fails, otherwise one item is used
// up outside creative. NeoForge posts the event after the placement has run with its block updates held back;
// here the block is already set, with its updates.
// Placement sounds, collision checks and the stack's custom block-entity data tag are left out.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(place);
        Level level = place.getLevel();
        BlockPos pos = place.getClickedPos();
        BlockSnapshot before = BlockSnapshot.create(level.dimension(), level, pos);
        if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        BlockState placed = level.getBlockState(pos);
        if (placed.is(block)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntity.applyComponentsFromItemStack(place.getItemInHand());
                blockEntity.setChanged();
            }
            block.setPlacedBy(level, pos, placed, place.getPlayer(), place.getItemInHand());
        }
        BlockState against = level.getBlockState(pos.relative(place.getClickedFace().getOpposite()));
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(before, against, place.getPlayer());
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            level.setBlock(pos, before.getState(), Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        if (place.getPlayer() == null || !place.getPlayer().isCreative()) place.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public Block getBlock() {
        return block;
    }

    /** A shulker box can't go inside another container item (a box, a bundle). */
    @Override
    public boolean canFitInsideContainerItems() {
        return !(block instanceof ShulkerBoxBlock);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
