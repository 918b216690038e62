// Stand-in for Minecraft 1.21.1's InventoryMenu: only the block atlas id the renderers name; the player's
// own inventory menu (crafting grid, armour slots) is not rebuilt.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    protected InventoryMenu() {
    }
}
