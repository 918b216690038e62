package com.vallevan.colossalquarry.silo;

import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Coalesces silo fill syncs: terminals are queued with a due game time and synced once that
 * time is reached, at most once per queued entry.
 */
public final class SiloFillSync {
    /**
     * Keys are matched by instance, not equals(). Removed or level-less terminals are dropped in
     * tick().
     */
    private static final Map<SiloTerminalBlockEntity, Long> DUE = new IdentityHashMap<>();

    private SiloFillSync() {
    }

    /** Queue a fill sync due at {@code gameTime}; if one is already queued, the earlier time wins. */
    public static void schedule(SiloTerminalBlockEntity terminal, long gameTime) {
        // Rescheduling can only bring the due time forward, never delay it.
        DUE.merge(terminal, gameTime, Math::min);
    }

    /** Run every due sync and drop removed or level-less terminals. */
    public static void tick() {
        if (DUE.isEmpty()) return;
        Iterator<Map.Entry<SiloTerminalBlockEntity, Long>> it = DUE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SiloTerminalBlockEntity, Long> e = it.next();
            SiloTerminalBlockEntity t = e.getKey();
            if (t.isRemoved() || t.getLevel() == null) {
                it.remove();
            } else if (t.getLevel().getGameTime() >= e.getValue()) {
                // Each queued entry syncs once and is dropped. A later schedule() queues a fresh
                // one.
                it.remove();
                t.syncFillNow();
            }
        }
    }

    /** Drop every pending sync. */
    public static void clear() {
        DUE.clear();
    }
}
