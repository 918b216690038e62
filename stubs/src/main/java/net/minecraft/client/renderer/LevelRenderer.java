// Stand-in for Minecraft 1.21.1's LevelRenderer: keeps the block-crack overlays by breaker id
// (what destroyBlockProgress sets) and answers light queries with full brightness; the world
// itself is not drawn.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    /** Breaker id to (position, stage); a stage outside 0..9 removes the entry, as in the game. */
    private final Map<Integer, Progress> destroying = new ConcurrentHashMap<>();

    /** Packed sky and block light (both 15): the stand-in has no light engine. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return 0x00F000F0;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) {
            destroying.remove(breakerId);
        } else {
            destroying.put(breakerId, new Progress(pos.immutable(), progress));
        }
    }

    /** What the crack overlay of each breaker currently is (stand-in only, for checks). */
    public Map<Integer, Progress> destroyingBlocks() {
        return destroying;
    }

    public record Progress(BlockPos pos, int stage) {
    }
}
