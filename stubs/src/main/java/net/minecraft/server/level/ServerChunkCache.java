// Stand-in for Minecraft 1.21.1's ServerChunkCache: a server level's chunks and its saved-data storage. Every
// chunk of the stand-in is loaded (a view of the level); tickets are accepted and have no effect yet. Changed
// blocks are noted and sent to the players' clients once per level tick.
//
// Constructor: public ServerChunkCache(ServerLevel level) (ServerLevel makes its own).
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerChunkCache {
    public final ServerLevel level;
    private final DimensionDataStorage dataStorage;
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.dataStorage = new DimensionDataStorage(level.registryAccess());
    }

    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    /** Notes a block the clients must be told about (ServerLevel.sendBlockUpdated). */
    public void blockChanged(BlockPos pos) {
        if (level.isOutsideBuildHeight(pos.getY())) return;
        synchronized (changedBlocks) {
            changedBlocks.add(pos.immutable());
        }
    }

    /**
     * Sends the blocks changed since the last call to the players with a client: the new state, then the block
     * entity's update packet when it gives one (vanilla's ChunkHolder.broadcastChanges, run each level tick).
     */
    public void broadcastChanges() {
        List<BlockPos> changed;
        synchronized (changedBlocks) {
            if (changedBlocks.isEmpty()) return;
            changed = List.copyOf(changedBlocks);
            changedBlocks.clear();
        }
        List<ServerPlayer> players = level.getPlayers(p -> p.connection != null && p.connection.getConnection().isConnected());
        if (players.isEmpty()) return;
        for (BlockPos pos : changed) {
            BlockState state = level.getBlockState(pos);
            BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            Packet<ClientGamePacketListener> data = be == null ? null : be.getUpdatePacket();
            for (ServerPlayer p : players) {
                p.connection.send(l -> l.handleBlockUpdate(pos, state));
                if (data != null) p.connection.send(data);
            }
        }
    }

    /**
     * What a joining player's client is sent with the chunks: here every block entity of the level, with its
     * block and update tag (the stand-in keeps every chunk loaded and watched).
     */
    public void sendChunks(ServerPlayer player) {
        if (player.connection == null) return;
        for (BlockEntity be : level.blockEntities()) {
            BlockPos pos = be.getBlockPos();
            BlockState state = be.getBlockState();
            CompoundTag tag = be.getUpdateTag(level.registryAccess());
            player.connection.send(l -> l.handleChunkBlockEntity(pos, state, tag));
        }
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
