package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The heavy lava generator: the lava generator's block (bucket use included) with the heavy
 * variant of its block entity.
 */
public class HeavyLavaGeneratorBlock extends LavaGeneratorBlock {

    public HeavyLavaGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return LavaGeneratorBlockEntity.heavy(pos, state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(HeavyLavaGeneratorBlock::new);
    }
}
