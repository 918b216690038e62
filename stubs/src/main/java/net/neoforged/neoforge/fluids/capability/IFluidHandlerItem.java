// Stand-in for NeoForge's IFluidHandlerItem: a fluid handler of an item, which may swap the item
// (e.g. an empty bucket becoming a full one).
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
