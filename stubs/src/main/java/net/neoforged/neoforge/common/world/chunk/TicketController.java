// Stand-in for NeoForge's TicketController: forces chunks for owners (block positions) and remembers them
// per level. The chunks are not actually kept loaded yet (no chunk system); validate(level) runs the
// callback over the remembered tickets (stand-in helper for a launcher loading a level). Entity owners
// are left out.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

public final class TicketController {
    private final ResourceLocation id;
    @Nullable
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, TicketSet>> tickets = new WeakHashMap<>();

    public TicketController(ResourceLocation id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public TicketController(ResourceLocation id) { this(id, null); }

    public ResourceLocation id() { return id; }

    @Nullable
    public LoadingValidationCallback callback() { return callback; }

    /** Adds or removes the ticket of owner for the chunk; true when something changed. */
    public synchronized boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<BlockPos, TicketSet> byOwner = tickets.computeIfAbsent(level, l -> new LinkedHashMap<>());
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        if (add) {
            TicketSet set = byOwner.computeIfAbsent(owner.immutable(), o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
            return (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        }
        TicketSet set = byOwner.get(owner);
        if (set == null) return false;
        boolean changed = (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
        if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) byOwner.remove(owner);
        return changed;
    }

    /** Runs the validation callback over this level's tickets (stand-in helper). */
    public synchronized void validate(ServerLevel level) {
        if (callback == null) return;
        Map<BlockPos, TicketSet> byOwner = tickets.computeIfAbsent(level, l -> new LinkedHashMap<>());
        callback.validateTickets(level, new TicketHelper(byOwner, new HashMap<>()));
    }

}
