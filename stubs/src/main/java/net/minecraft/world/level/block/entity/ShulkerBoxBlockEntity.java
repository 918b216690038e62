// Stand-in for Minecraft 1.21.1's ShulkerBoxBlockEntity: 27 slots that refuse shulker boxes and items that may not
// go inside container items (its hopper rule, with NeoForge's stack-aware check). Colour and lid animation are left out.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SHULKER_BOX, pos, state, 27);
    }

    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return !(Block.byItem(stack.getItem()) instanceof ShulkerBoxBlock) && stack.canFitInsideContainerItems();
    }
}
