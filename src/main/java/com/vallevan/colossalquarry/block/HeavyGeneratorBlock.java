/*
 * Keeps all of the coal generator's block behaviour and changes only the block entity it creates,
 * which here is the heavy one.
 */
package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The heavy generator: the coal generator's block with the heavy block entity. */
public class HeavyGeneratorBlock extends CoalGeneratorBlock {

    public HeavyGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HeavyGeneratorBlockEntity(pos, state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Rebuilds this subclass; the inherited codec would rebuild a plain coal generator block,
        // which creates the coal block entity.
        return simpleCodec(HeavyGeneratorBlock::new);
    }
}
