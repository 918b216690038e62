/*
 * Runs the coal generator's logic unchanged, but reads buffer, output, push rate and burn speed
 * from the heavy generator's config entries and registers under its own block entity type.
 */
package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The upgraded coal generator: its buffer, output, push rate and burn speed come from their own config values. */
public class HeavyGeneratorBlockEntity extends CoalGeneratorBlockEntity {

    public HeavyGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.HEAVY_GENERATOR_BE.get(), pos, state);
    }

    @Override
    public int capacity() {
        return ServerConfig.get(ServerConfig.INSTANCE.heavyGeneratorBuffer);
    }

    @Override
    public int output() {
        return ServerConfig.get(ServerConfig.INSTANCE.heavyGeneratorOutput);
    }

    @Override
    public int pushPerSide() {
        return ServerConfig.get(ServerConfig.INSTANCE.heavyGeneratorPushPerSide);
    }

    @Override
    public int burnSpeed() {
        // A burn speed above 1 uses up fuel faster; the last tick of a burn yields proportionally
        // less FE, as computed in serverTick.
        return ServerConfig.get(ServerConfig.INSTANCE.heavyGeneratorBurnSpeed);
    }
}
