package com.vallevan.colossalquarry.silo;

import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

/** Server-side reactions to level changes, fanned out to the terminals they affect. */
public final class SiloEvents {
    private SiloEvents() {
    }

    /** A block just changed — ask every loaded terminal affected by that position to recheck.
        Client-side calls are ignored. */
    public static void blockChanged(LevelAccessor accessor, BlockPos pos) {
        if (!(accessor instanceof ServerLevel level)) return;
        // isLoaded is checked before getBlockEntity, so terminals in unloaded chunks are skipped
        // rather than loaded.
        for (BlockPos terminalPos : SiloRegistry.get(level).affectedBy(pos)) {
            if (level.isLoaded(terminalPos) && level.getBlockEntity(terminalPos) instanceof SiloTerminalBlockEntity be)
                be.requestRecheck();
        }
    }
}
