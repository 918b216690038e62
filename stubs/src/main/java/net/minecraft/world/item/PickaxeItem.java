// Stand-in for Minecraft 1.21.1's PickaxeItem: the right tool for the blocks in #minecraft:mineable/pickaxe. Vanilla
// keeps that in the item's Tool component, made from its tier; here the item reads the tag itself. Tiers (the
// blocks a weak tier can't drop), mining speed and tool wear are left out.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class PickaxeItem extends Item {
    public PickaxeItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.is(BlockTags.MINEABLE_WITH_PICKAXE);
    }
}
