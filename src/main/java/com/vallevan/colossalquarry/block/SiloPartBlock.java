package com.vallevan.colossalquarry.block;

import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.silo.SiloPart;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A block of a silo's shell: casing, glass, terminal or port. SiloShape reads {@link #part} to
 * decide what sits at each shell spot.
 *
 * <p>It needs no hooks of its own: changes around a silo reach its terminal through SiloEvents.
 * It adds no block-state properties, so subclasses define their own without calling super.
 */
public class SiloPartBlock extends Block {

    /** What this block counts as in the silo's shell. */
    public final SiloPart part;

    public SiloPartBlock(BlockBehaviour.Properties properties, SiloPart part) {
        super(properties);
        this.part = part;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The part is not stored in Properties, so the codec rebuilds the block with this
        // instance's part.
        return simpleCodec(p -> new SiloPartBlock(p, part));
    }
}
