// Stand-in for the decayguides guidebook mod's Structure, written from its callers alone: a build the book
// draws step by step — its blocks from (0,0,0), each with the step it appears at, its size, the point the
// view jumps to, and the size variant it was built at. Drawing is left out.
package com.vallevan.decayguides.structure;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class Structure {
    private final ResourceLocation id;
    private final Vec3i size;
    private final Map<BlockPos, Entry> blocks;
    private final BlockPos jump;
    private final int variant;

    public Structure(ResourceLocation id, Vec3i size, Map<BlockPos, Entry> blocks, BlockPos jump) {
        this(id, size, blocks, jump, 0);
    }

    private Structure(ResourceLocation id, Vec3i size, Map<BlockPos, Entry> blocks, BlockPos jump, int variant) {
        this.id = id;
        this.size = size;
        Map<BlockPos, Entry> copy = new LinkedHashMap<>();
        blocks.forEach((pos, entry) -> copy.put(pos.immutable(), entry));
        this.blocks = Collections.unmodifiableMap(copy);
        this.jump = jump.immutable();
        this.variant = variant;
    }

    /** The same build, marked as the given size variant. */
    public Structure withVariant(int variant) {
        return new Structure(id, size, blocks, jump, variant);
    }

    public ResourceLocation id() {
        return id;
    }

    public Vec3i size() {
        return size;
    }

    /** The blocks in the order they were put, keyed by position. */
    public Map<BlockPos, Entry> blocks() {
        return blocks;
    }

    public BlockPos jump() {
        return jump;
    }

    public int variant() {
        return variant;
    }

    /** The number of steps: the highest step of any block (steps count from 1). */
    public int stepCount() {
        int max = 0;
        for (Entry e : blocks.values()) max = Math.max(max, e.step());
        return max;
    }

    /** How many of each block the build uses. */
    public Map<Block, Integer> blockCounts() {
        Map<Block, Integer> counts = new LinkedHashMap<>();
        for (Entry e : blocks.values()) counts.merge(e.state().getBlock(), 1, Integer::sum);
        return counts;
    }

    /** One block of a build and the step it is placed at. */
    public record Entry(BlockState state, int step) {
    }
}
