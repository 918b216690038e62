// Stand-in for NeoForge's BlockCapabilityCache: remembers one capability at a position and is told when
// it becomes invalid. Caches live in a per-level listener table; invalidate(level, pos) is what
// Level.invalidateCapabilities should call (null pos = the whole level). No chunk-load invalidation.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class BlockCapabilityCache<T, C> {
    private static final Map<Level, Map<BlockPos, List<BlockCapabilityCache<?, ?>>>> LISTENERS = new WeakHashMap<>();

    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable invalidationListener;
    private boolean cacheValid;
    @Nullable
    private T cached;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
            BooleanSupplier isValid, Runnable invalidationListener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos;
        this.context = context;
        this.isValid = isValid;
        this.invalidationListener = invalidationListener;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context) {
        return create(capability, level, pos, context, () -> true, () -> {});
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos,
            C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos.immutable(), context, isValid, invalidationListener);
        synchronized (LISTENERS) {
            LISTENERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(cache.pos, p -> new ArrayList<>()).add(cache);
        }
        return cache;
    }

    /** Tells the caches at a position (or every cache of the level when pos is null) that they are stale. */
    public static void invalidate(Level level, @Nullable BlockPos pos) {
        List<BlockCapabilityCache<?, ?>> hit = new ArrayList<>();
        synchronized (LISTENERS) {
            Map<BlockPos, List<BlockCapabilityCache<?, ?>>> byPos = LISTENERS.get(level);
            if (byPos == null) return;
            if (pos == null) byPos.values().forEach(hit::addAll);
            else hit.addAll(byPos.getOrDefault(pos, List.of()));
        }
        List<BlockCapabilityCache<?, ?>> dead = new ArrayList<>();
        for (BlockCapabilityCache<?, ?> c : hit) {
            if (!c.isValid.getAsBoolean()) {
                dead.add(c);
                continue;
            }
            c.cacheValid = false;
            c.cached = null;
            c.invalidationListener.run();
        }
        if (!dead.isEmpty()) {
            synchronized (LISTENERS) {
                Map<BlockPos, List<BlockCapabilityCache<?, ?>>> byPos = LISTENERS.get(level);
                if (byPos != null) for (BlockCapabilityCache<?, ?> c : dead) {
                    List<BlockCapabilityCache<?, ?>> l = byPos.get(c.pos);
                    if (l != null) l.remove(c);
                }
            }
        }
    }

    public ServerLevel level() { return level; }

    public BlockPos pos() { return pos; }

    public C context() { return context; }

    @Nullable
    public T getCapability() {
        if (!isValid.getAsBoolean()) return null;
        if (!cacheValid) {
            // This stub asks the capability for the position even when its chunk is not loaded,
            // unlike NeoForge, which stores null for an unloaded position and keeps it until the
            // cache is invalidated when the chunk loads.
            cached = capability.getCapability(level, pos, null, null, context);
            cacheValid = true;
        }
        return cached;
    }
}
