package com.vallevan.colossalquarry.dig;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.rig.RigRegistry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Holds the chunk tickets that keep running rigs loaded. On load, tickets of
 * rigs that are missing or not running, or all of them when chunk loading is
 * disabled, are dropped.
 */
public final class RigChunkLoader {
    /**
     * Runs when ticket data is loaded, once per owner block holding tickets.
     */
    public static final TicketController TICKETS = new TicketController(
            ModContent.id("rig"),
            (level, helper) -> {
                RigRegistry registry = RigRegistry.get(level);
                helper.getBlockTickets().forEach((owner, tickets) -> {
                    RigRegistry.Entry entry = registry.get(owner);
                    if (entry == null || !entry.running()
                            || !ServerConfig.get(ServerConfig.INSTANCE.chunkLoading)) {
                        helper.removeAllTickets(owner);
                    }
                });
            });

    private RigChunkLoader() {
    }

    public static void register(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    /**
     * Forces the owner chunk plus {@code wanted} up to the per-rig cap and
     * releases everything else; {@code forced} is updated in place.
     */
    public static void update(ServerLevel level, BlockPos owner, Set<Long> forced, Set<Long> wanted) {
        update(level, owner, forced, wanted, 0);
    }

    /** {@code anchorExtra} raises the per-rig chunk cap (negative values count as 0). */
    public static void update(ServerLevel level, BlockPos owner, Set<Long> forced, Set<Long> wanted, int anchorExtra) {
        Set<Long> target = new HashSet<>();
        if (ServerConfig.get(ServerConfig.INSTANCE.chunkLoading)) {
            // For example, a limit of 9 with an anchorExtra of 2 allows 11 chunks, owner chunk
            // included.
            int cap = ServerConfig.get(ServerConfig.INSTANCE.maxChunksPerRig) + Math.max(0, anchorExtra);
            // Added first, so the owner chunk takes one cap slot and stays even when the cap is 0
            // or less.
            target.add(ChunkPos.asLong(owner)); // the owner chunk always rides along
            // The set's iteration order decides which wanted chunks fit under the cap.
            for (long c : wanted) {
                if (target.size() >= cap) break;
                target.add(c);
            }
        }

        // Iterates a copy because forced is shrunk inside the loop. With chunk loading off, target
        // is empty and everything is released.
        for (long c : Set.copyOf(forced)) {
            if (!target.contains(c)) {
                // false releases the ticket; the last argument keeps these tickets ticking.
                TICKETS.forceChunk(level, owner, ChunkPos.getX(c), ChunkPos.getZ(c), false, true);
                forced.remove(c);
            }
        }
        for (long c : target) {
            // add() is true only for chunks not yet held, so held chunks are never forced twice.
            if (forced.add(c)) {
                TICKETS.forceChunk(level, owner, ChunkPos.getX(c), ChunkPos.getZ(c), true, true);
            }
        }
    }

    /** Drop every held ticket. */
    public static void releaseAll(ServerLevel level, BlockPos owner, Set<Long> forced) {
        for (long c : forced) {
            TICKETS.forceChunk(level, owner, ChunkPos.getX(c), ChunkPos.getZ(c), false, true);
        }
        forced.clear();
    }
}
