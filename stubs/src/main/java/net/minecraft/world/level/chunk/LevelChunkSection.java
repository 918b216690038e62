// Stand-in for Minecraft 1.21.1's LevelChunkSection: one 16x16x16 cube of a chunk. It stores its states in a
// plain array plus a count per distinct state (the stand-in's "palette"), so hasOnlyAir and maybeHas are
// cheap. The level keeps these sections and reads/writes through them; light and biomes are left out.
//
// Constructor: public LevelChunkSection(IntFunction<BlockState> stateAtLocalY) fills each layer (0..15).
package net.minecraft.world.level.chunk;

import java.util.function.IntFunction;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private final Reference2IntOpenHashMap<BlockState> counts = new Reference2IntOpenHashMap<>();
    private int nonAir;

    public LevelChunkSection(IntFunction<BlockState> stateAtLocalY) {
        for (int y = 0; y < 16; y++) {
            BlockState s = stateAtLocalY.apply(y);
            for (int i = 0; i < 256; i++) states[y << 8 | i] = s;
            counts.addTo(s, 256);
            if (!s.isAir()) nonAir += 256;
        }
    }

    /** Local coordinates 0..15 within the section. */
    public BlockState getBlockState(int x, int y, int z) {
        return states[(y & 15) << 8 | (z & 15) << 4 | (x & 15)];
    }

    /** Stores a state and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        BlockState old = states[i];
        if (old == state) return old;
        states[i] = state;
        if (counts.addTo(old, -1) == 1) counts.removeInt(old);
        counts.addTo(state, 1);
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** True if some state held in the section matches (checked per distinct state). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (BlockState s : counts.keySet()) {
            if (predicate.test(s)) return true;
        }
        return false;
    }
}
