// Stand-in for Minecraft 1.21.1's LevelChunkSection: one 16x16x16 cube of a chunk. The stand-in's section is a
// view of its level (no palette): hasOnlyAir and maybeHas scan the cube's states.
//
// Constructor: public LevelChunkSection(Level level, int chunkX, int sectionY, int chunkZ).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;

    public LevelChunkSection(Level level, int chunkX, int sectionY, int chunkZ) {
        this.level = level;
        this.baseX = chunkX << 4;
        this.baseY = sectionY << 4;
        this.baseZ = chunkZ << 4;
    }

    /** Local coordinates 0..15 within the section. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (predicate.test(level.getBlockState(p.set(baseX + x, baseY + y, baseZ + z)))) return true;
                }
            }
        }
        return false;
    }
}
