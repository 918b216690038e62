// Stand-in for NeoForge's CapabilityHooks: the capabilities NeoForge itself gives vanilla content, registered on
// RegisterCapabilitiesEvent (the launcher calls registerVanillaProviders before the mods' listeners run):
// a FluidBucketWrapper for every bucket item, and an item handler for the chest and barrel containers (a double
// chest is seen as its own half here). Other vanilla providers are left out.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class CapabilityHooks {
    private CapabilityHooks() {}

    public static void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        for (var item : BuiltInRegistries.ITEM) {
            if (item instanceof BucketItem) event.registerItem(Capabilities.FluidHandler.ITEM, (stack, ctx) -> new FluidBucketWrapper(stack), item);
        }
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.CHEST, (chest, side) -> new InvWrapper(chest));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.BARREL, (barrel, side) -> new InvWrapper(barrel));
    }
}
