// Stand-in for Minecraft 1.21.1's BlockItem: an item that stands for a block. It records itself in Item.BY_BLOCK
// when made (vanilla and NeoForge do that at registration); a shulker box's item stays out of container items.
// Placing the block from the item is not rebuilt yet.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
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
