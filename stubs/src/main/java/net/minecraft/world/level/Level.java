// Stand-in for Minecraft 1.21.1's Level (with NeoForge's ILevelExtension capability look-ups folded in).
// Blocks live in 16x16x16 sections (LevelChunkSection) made on first write; a never-written position reads as
// the flat floor of the overworld (bedrock -64, dirt -63/-62, grass -61, air above) or air elsewhere.
// setBlock follows the vanilla flags: the old state's onRemove then the new state's onPlace (server side),
// the block entity made/kept/dropped, flag 1 tells the six neighbours (after NeoForge's cancellable
// NeighborNotifyEvent) and the comparator hook; capabilities at the position are invalidated when the block
// changes. Block entities are registered for ticking (their ticker re-asked when their state changes) and get
// onLoad when set into the level. Scheduled block ticks are kept here and run by ServerLevel.tick().
// Left out: shape updates, light, sounds, particles, level events, block-breaking explosions.
//
// Constructor: protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    private static final DamageSource EXPLOSION_DAMAGE = new DamageSource(Holder.direct(new DamageType("explosion", 0.1F)));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean flatFloor;
    private final Long2ObjectOpenHashMap<LevelChunkSection> sections = new Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    private final List<TickingBlockEntity> pendingBlockEntityTickers = new ArrayList<>();
    private final Map<BlockEntity, TickingBlockEntity> tickerOf = new IdentityHashMap<>();
    private boolean tickingBlockEntities;
    private final List<Entity> entities = new ArrayList<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private final Set<ScheduledTick.Key> scheduledKeys = new HashSet<>();
    private long tickSequence;
    private long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.flatFloor = dimension == OVERWORLD;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public abstract RecipeManager getRecipeManager();

    // ---- time

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Advances the game clock by one tick (ServerLevel.tick). */
    protected void tickTime() {
        gameTime++;
    }

    // ---- height, chunks and sections

    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && hasChunkAt(pos);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, chunkX, chunkZ);
    }

    private static long sectionKey(int chunkX, int sectionY, int chunkZ) {
        return ((long) chunkX & 0x3FFFFFL) << 42 | ((long) chunkZ & 0x3FFFFFL) << 20 | ((long) sectionY & 0xFFFFFL);
    }

    /** The flat world's state at a height, for positions never written. */
    private BlockState floorAt(int y) {
        if (!flatFloor || y > -61) return Blocks.AIR.defaultBlockState();
        if (y == -61) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= -63) return Blocks.DIRT.defaultBlockState();
        return y == -64 ? Blocks.BEDROCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /** The stored section (stand-in helper for LevelChunk), made on first use and filled with the floor. */
    public LevelChunkSection section(int chunkX, int sectionY, int chunkZ) {
        return sections.computeIfAbsent(sectionKey(chunkX, sectionY, chunkZ),
                k -> new LevelChunkSection(y -> floorAt((sectionY << 4) + y)));
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        LevelChunkSection s = sections.get(sectionKey(pos.getX() >> 4, y >> 4, pos.getZ() >> 4));
        return s == null ? floorAt(y) : s.getBlockState(pos.getX(), y, pos.getZ());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos key = pos.immutable();
        BlockState old = section(key.getX() >> 4, key.getY() >> 4, key.getZ() >> 4)
                .setBlockState(key.getX(), key.getY(), key.getZ(), state);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        Block block = state.getBlock();
        boolean blockChanged = !old.is(block);
        if (!isClientSide) old.onRemove(this, key, state, moved);
        else if (blockChanged && old.hasBlockEntity()) removeBlockEntity(key);
        if (blockChanged && !state.hasBlockEntity() && blockEntities.containsKey(key)) removeBlockEntity(key);
        if (blockChanged) invalidateCapabilities(key);
        if (!getBlockState(key).is(block)) return false; // onRemove put something else here
        if (!isClientSide) state.onPlace(this, key, old, moved);
        if (state.hasBlockEntity() && getBlockState(key) == state) {
            BlockEntity be = blockEntities.get(key);
            if (be == null) {
                BlockEntity created = block instanceof EntityBlock eb ? eb.newBlockEntity(key, state) : null;
                if (created != null) setBlockEntity(created);
            } else {
                be.setBlockState(state);
            }
        }
        BlockState now = getBlockState(key);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(key, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                blockUpdated(key, old.getBlock());
                if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(key, block);
            }
        }
        return true;
    }

    /** Drops the block's loot (with its block entity) and puts the fluid's own block, or air, in its place. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, ItemStack.EMPTY);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /** Posts NeoForge's NeighborNotifyEvent (server side; cancelling it skips the update), then tells the six neighbours. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (!isClientSide) {
            BlockEvent.NeighborNotifyEvent event = new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos),
                    EnumSet.allOf(Direction.class), false);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        }
        neighborChanged(pos.west(), block, pos);
        neighborChanged(pos.east(), block, pos);
        neighborChanged(pos.below(), block, pos);
        neighborChanged(pos.above(), block, pos);
        neighborChanged(pos.north(), block, pos);
        neighborChanged(pos.south(), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (isClientSide || isOutsideBuildHeight(pos.getY())) return;
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    /** Vanilla tells comparators beside the block; the stand-in has no comparator block, so nobody listens. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    // ---- scheduled block ticks

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        ScheduledTick.Key k = new ScheduledTick.Key(pos.immutable(), block);
        if (scheduledKeys.add(k)) scheduledTicks.add(new ScheduledTick(k, gameTime + delay, tickSequence++));
    }

    /** Runs the ticks due by now: a tick runs only if the block is still there (ServerLevel.tick). */
    protected void runScheduledTicks(BlockTickRunner runner) {
        List<ScheduledTick> due = new ArrayList<>();
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().due() <= gameTime) {
            ScheduledTick t = scheduledTicks.poll();
            scheduledKeys.remove(t.key());
            due.add(t);
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.key().pos());
            if (state.is(t.key().block())) runner.run(state, t.key().pos());
        }
    }

    protected interface BlockTickRunner {
        void run(BlockState state, BlockPos pos);
    }

    private record ScheduledTick(Key key, long due, long seq) implements Comparable<ScheduledTick> {
        record Key(BlockPos pos, Block block) {
        }

        @Override
        public int compareTo(ScheduledTick o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq);
        }
    }

    // ---- block entities

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Puts a block entity in the level where its block carries one; it is registered to tick and gets onLoad. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos key = blockEntity.getBlockPos().immutable();
        if (isOutsideBuildHeight(key.getY()) || !getBlockState(key).hasBlockEntity()) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(key, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        if (!tickerOf.containsKey(blockEntity)) {
            TickingBlockEntity t = new TickingBlockEntity(blockEntity);
            tickerOf.put(blockEntity, t);
            (tickingBlockEntities ? pendingBlockEntityTickers : blockEntityTickers).add(t);
        }
        blockEntity.onLoad();
    }

    /** Stand-in helper: the block entities in the level now (the client's renderers walk them). */
    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    /** Runs each loaded block entity's ticker once; ones added while this runs start next tick. */
    protected void tickBlockEntities() {
        tickingBlockEntities = true;
        blockEntityTickers.addAll(pendingBlockEntityTickers);
        pendingBlockEntityTickers.clear();
        try {
            blockEntityTickers.removeIf(t -> !t.tick());
        } finally {
            tickingBlockEntities = false;
        }
    }

    /** One block entity's ticker, asked again whenever the block state under the block entity changes. */
    private final class TickingBlockEntity {
        private final BlockEntity blockEntity;
        private @Nullable BlockState boundState;
        private @Nullable BlockEntityTicker<BlockEntity> ticker;

        TickingBlockEntity(BlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        /** False once the block entity is gone. */
        @SuppressWarnings("unchecked")
        boolean tick() {
            BlockPos pos = blockEntity.getBlockPos();
            if (blockEntity.isRemoved() || blockEntities.get(pos) != blockEntity) {
                tickerOf.remove(blockEntity);
                return false;
            }
            BlockState state = getBlockState(pos);
            if (state != boundState) {
                boundState = state;
                ticker = (BlockEntityTicker<BlockEntity>) state.getTicker(Level.this, blockEntity.getType());
            }
            if (ticker != null && blockEntity.getType().isValid(state)) ticker.tick(Level.this, pos, state, blockEntity);
            return true;
        }
    }

    // ---- NeoForge capabilities (ILevelExtension)

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, C context) {
        return cap.getCapability(this, pos, state, blockEntity, context);
    }

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> cap, BlockPos pos, C context) {
        return cap.getCapability(this, pos, null, null, context);
    }

    public <T> @Nullable T getCapability(BlockCapability<T, Void> cap, BlockPos pos) {
        return cap.getCapability(this, pos, null, null, null);
    }

    public void invalidateCapabilities(BlockPos pos) {
        BlockCapabilityCache.invalidate(this, pos);
    }

    // ---- entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** Drops an entity that was removed; called by Entity.setRemoved. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Ticks every entity still in the level (ServerLevel.tick). */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved()) e.tick();
        }
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(area)
                    && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p && !p.isRemoved()) out.add(p);
        }
        return out;
    }

    /**
     * Hurts the entities within twice the radius, more the closer they are (no line-of-sight check); an
     * entity whose hurt refuses the damage (e.g. an item whose canBeHurtBy says no) is left alone. Blocks
     * are not broken, whatever the interaction.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(source, x, y, z, radius);
        if (isClientSide) return explosion;
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        for (Entity e : getEntitiesOfClass(Entity.class, box, e -> true)) {
            double dist = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (dist > 1.0) continue;
            double impact = 1.0 - dist;
            e.hurt(EXPLOSION_DAMAGE, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
        }
        return explosion;
    }

    // ---- sounds and particles (nothing is played or shown by the stand-in)

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }

    @Override
    public void close() {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
