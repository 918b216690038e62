// Stand-in for Minecraft 1.21.1's BlockEntityRendererProvider: the renderer factory registered
// per block entity type. Its Context holds nothing here (the mod's renderers take none of the
// dispatchers, model sets or font the real one carries).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
    }
}
