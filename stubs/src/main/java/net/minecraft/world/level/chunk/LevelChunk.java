// Stand-in for Minecraft 1.21.1's LevelChunk: a live chunk of a Level. The stand-in's chunk is a view of the
// level's section storage (sections are made on first use, filled with the level's flat floor) and its
// block-entity map. Heightmaps, statuses and saving are left out.
//
// Constructor: public LevelChunk(Level level, int chunkX, int chunkZ).
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        super(new ChunkPos(chunkX, chunkZ), level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public LevelChunkSection getSection(int index) {
        return level.section(chunkPos.x, getSectionYFromSectionIndex(index), chunkPos.z);
    }
}
