package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.rig.RigRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Signals rigs that their surroundings changed: when a block is placed or broken, every loaded
 * quarry controller whose rig is affected by that position gets a tick scheduled.
 */
public final class RigEvents {
  private RigEvents() {}

  public static void blockChanged(LevelAccessor accessor, BlockPos pos) {
    // Rig positions are only tracked on the server, so changes reported on a client level are
    // ignored.
    if (!(accessor instanceof ServerLevel level)) return;
    for (BlockPos controller : RigRegistry.get(level).affectedBy(pos)) {
      // Only wake controllers that are loaded and still in place.
      if (level.isLoaded(controller)
          && level.getBlockState(controller).is(ModContent.QUARRY_CONTROLLER.get())) {
        // A one-tick delay means the controller reacts on its next scheduled tick rather than
        // inside the place or break event.
        level.scheduleTick(controller, ModContent.QUARRY_CONTROLLER.get(), 1);
      }
    }
  }

  public static void onPlace(BlockEvent.EntityPlaceEvent event) {
    blockChanged(event.getLevel(), event.getPos());
  }

  public static void onBreak(BlockEvent.BreakEvent event) {
    blockChanged(event.getLevel(), event.getPos());
  }
}
