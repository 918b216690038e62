package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.silo.SiloPart;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Silo glass: a face-only shell part that lets the fill level be seen. The silo renders its fill
 * only when it has some.
 */
public class SiloGlassBlock extends SiloPartBlock {

    public SiloGlassBlock(BlockBehaviour.Properties properties) {
        super(properties, SiloPart.GLASS);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(SiloGlassBlock::new);
    }
}
