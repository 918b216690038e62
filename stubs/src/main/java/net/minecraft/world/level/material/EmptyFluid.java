// Stand-in for Minecraft 1.21.1's EmptyFluid: the "no fluid" fluid.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

public class EmptyFluid extends Fluid {
    @Override public Item getBucket() { return Items.AIR; }
    @Override protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
    @Override public boolean isSource(FluidState state) { return false; }
    @Override public int getAmount(FluidState state) { return 0; }
    @Override protected boolean isEmpty() { return true; }
    @Override public FluidType getFluidType() { return NeoForgeMod.EMPTY_TYPE.value(); }
}
