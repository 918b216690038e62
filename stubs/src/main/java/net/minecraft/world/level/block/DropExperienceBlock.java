// Stand-in for Minecraft 1.21.1's DropExperienceBlock (ores): a plain block whose NeoForge getExpDrop samples its
// experience range; the caller applies EnchantmentHelper.processBlockExperience (Silk Touch makes it 0).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class DropExperienceBlock extends Block {
    /**
     * This codec always decodes a block with zero experience, while the game's codec reads the
     * block's experience range.
     */
    public static final MapCodec<DropExperienceBlock> CODEC = simpleCodec(p -> new DropExperienceBlock(ConstantInt.ZERO, p));
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    protected MapCodec<? extends DropExperienceBlock> codec() {
        return CODEC;
    }

    @Override
    public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos, @Nullable BlockEntity blockEntity,
                          @Nullable Entity breaker, ItemStack tool) {
        return xpRange.sample(level.getRandom());
    }
}
