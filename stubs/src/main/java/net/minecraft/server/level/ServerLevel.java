// Stand-in for Minecraft 1.21.1's ServerLevel: a Level on the server, with its server, chunk cache, saved-data
// storage, player list, game rules (the server's) and force-loaded chunks, and its tick (the clocks, scheduled
// block ticks, entities, block-entity tickers, then the changed blocks sent to the clients). Every chunk of the
// stand-in is loaded, so forcing one only marks it. Particles are not sent; there is no weather.
//
// Constructor: public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension). It uses the server's
// registries and recipes; call server.addLevel(level) to make the server know it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final LongSet forcedChunks = new LongOpenHashSet();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    /**
     * One tick of this level, in vanilla's order: the clock advances, due scheduled block ticks run
     * (Block.tick, if the block is still there), entities tick, then block-entity tickers run.
     */
    public void tick() {
        tickTime();
        runScheduledTicks((state, pos) -> state.tick(this, pos, random));
        tickEntities();
        tickBlockEntities();
        chunkSource.broadcastChanges();
    }

    /** The game clock, and the day clock while doDaylightCycle is on. */
    @Override
    protected void tickTime() {
        super.tickTime();
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    /** Marks the chunk force-loaded or not; false when it already was (or wasn't). */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long pos = ChunkPos.asLong(chunkX, chunkZ);
        return add ? forcedChunks.add(pos) : forcedChunks.remove(pos);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        tick();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return chunkSource.getDataStorage();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) {
            if (p instanceof ServerPlayer sp) out.add(sp);
        }
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) out.add(p);
        }
        return out;
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xOffset, double yOffset, double zOffset, double speed) {
        return 0;
    }
}
