// Stand-in for Jade's IWailaCommonRegistration: server-data providers by block-entity class (blocks only).
package snownee.jade.api;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider,
            Class<? extends BlockEntity> blockEntityClass);
}
