// Stand-in for Jade's BlockAccessor: the block the player looks at and its block entity.
package snownee.jade.api;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockAccessor extends Accessor<BlockHitResult> {
    Block getBlock();

    @Nullable BlockEntity getBlockEntity();
}
