// Stand-in for NeoForge's TicketSet: the chunks one owner keeps loaded, split by whether they tick.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

public record TicketSet(LongSet nonTicking, LongSet ticking) {}
