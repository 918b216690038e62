// Stand-in for NeoForge's TicketHelper: what a controller's validation callback sees of the tickets
// loaded for it, and lets it drop them.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class TicketHelper {
    private final Map<BlockPos, TicketSet> blockTickets;
    private final Map<UUID, TicketSet> entityTickets;

    TicketHelper(Map<BlockPos, TicketSet> blockTickets, Map<UUID, TicketSet> entityTickets) {
        this.blockTickets = blockTickets;
        this.entityTickets = entityTickets;
    }

    public Map<BlockPos, TicketSet> getBlockTickets() { return Collections.unmodifiableMap(blockTickets); }

    public void removeAllTickets(BlockPos owner) { blockTickets.remove(owner); }

    public void removeAllTickets(UUID owner) { entityTickets.remove(owner); }
}
