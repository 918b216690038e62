// Stand-in for Minecraft 1.21.1's ServerChunkCache: a server level's chunks and its saved-data storage. Every
// chunk of the stand-in is loaded (a view of the level); tickets are accepted and have no effect yet.
//
// Constructor: public ServerChunkCache(ServerLevel level) (ServerLevel makes its own).
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerChunkCache {
    public final ServerLevel level;
    private final DimensionDataStorage dataStorage;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.dataStorage = new DimensionDataStorage(level.registryAccess());
    }

    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
