package com.vallevan.colossalquarry.rig;

import com.vallevan.colossalquarry.dig.DigArea;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * State for draining connected fluid bodies during a dig. The scan is a BFS expanded a
 * limited number of nodes per call.
 */
public final class LakeDrain {

    @Nullable
    public long[] seeds;
    public int index;
    public int walk;
    public boolean surveyed;

    /** Whether a position outside the dig footprint may be included in a body. */
    @FunctionalInterface
    public interface Allowed {
        /**
         * Called only for positions outside the footprint. The position passed is immutable.
         */
        boolean test(BlockPos pos, BlockState state);
    }

    /** A discovered body: a fluid type, its source blocks (reverse discovery order, the removal
     *  queue), its non-source blocks, and the spot the head goes to. */
    public static final class Body {
        public final Fluid fluid;
        public final long[] sources;
        public final long[] stray;
        public final BlockPos head;

        Body(Fluid fluid, long[] sources, long[] stray, BlockPos head) {
            this.fluid = fluid;
            this.sources = sources;
            this.stray = stray;
            this.head = head;
        }
    }

    /** An in-progress BFS, expanded a slice at a time so no tick walks the whole lake. */
    public static final class Scan {
        private static final Direction[] DIRS = Direction.values();
        /** Non-source blocks stored per body, so a fast-flowing body can't exhaust memory. */
        private static final int STRAY_MAX = 16384;

        public final Fluid fluid;
        private final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();     // sources to expand from
        private final LongArrayFIFOQueue flowQueue = new LongArrayFIFOQueue(); // flow blocks to expand from
        private final LongOpenHashSet seen = new LongOpenHashSet();        // every node visited
        private final LongArrayList found = new LongArrayList();           // every source in the body
        private final LongArrayList stray = new LongArrayList();           // non-source blocks found
        private final DigArea area;
        /**
         * Only X and Z are widened by reach. Y stays within the dig's bottomY..topY.
         */
        private final int minX, maxX, minZ, maxZ, minY, maxY; // walk bounds: the footprint ± the reach
        private final int max;                                 // ocean cutoff (source count)
        private boolean ocean;
        private boolean done;
        // Blocks are read straight from the loaded chunk; one cached chunk lookup per column.
        private long cachedChunk = Long.MIN_VALUE;
        @Nullable private LevelChunk chunk;

        public Scan(Fluid fluid, BlockPos start, DigArea area, int reach, int max) {
            this.fluid = fluid;
            this.area = area;
            this.minX = area.minX() - reach;
            this.maxX = area.maxX() + reach;
            this.minZ = area.minZ() - reach;
            this.maxZ = area.maxZ() + reach;
            this.minY = area.bottomY();
            this.maxY = area.topY();
            // A max of 0 or less is treated as 1, so an ocean needs at least a second source
            // besides the start.
            this.max = Math.max(1, max);
            long p = start.asLong();
            // The start is counted as a source without being checked. The caller must pass a
            // source block of this fluid.
            seen.add(p);
            found.add(p);
            queue.enqueue(p);
        }

        public boolean isOcean() { return ocean; }
        public boolean isDone() { return done; }
        public int count() { return found.size(); }
        public LongArrayList found() { return found; }

        /**
         * Expand up to {@code budget} nodes — source blocks from {@code queue} first, then flow
         * blocks from {@code flowQueue} once no sources are left. From a flow block only further
         * flow blocks are collected. Positions outside the footprint must pass {@code allowed}.
         * Stops as an ocean once more than {@code max} sources are found. Returns nodes used.
         */
        public int step(ServerLevel level, int budget, Allowed allowed) {
            int used = 0;
            // Drop the cached chunk each slice, since it may have unloaded between ticks.
            cachedChunk = Long.MIN_VALUE; // blocks may have changed since the last slice
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            while (!done && used < budget) {
                // All sources are expanded before any flow block. Flow expansion skips sources, so
                // a source linked to the body only through flowing blocks is never added.
                boolean flowing = queue.isEmpty();
                if (flowing && flowQueue.isEmpty()) { done = true; break; }
                long p = flowing ? flowQueue.dequeueLong() : queue.dequeueLong();
                used++;
                int px = BlockPos.getX(p), py = BlockPos.getY(p), pz = BlockPos.getZ(p);
                for (Direction d : DIRS) {
                    int x = px + d.getStepX(), y = py + d.getStepY(), z = pz + d.getStepZ();
                    if (x < minX || x > maxX || z < minZ || z > maxZ || y < minY || y > maxY) continue;
                    long q = BlockPos.asLong(x, y, z);
                    if (seen.contains(q)) continue;
                    BlockState s = stateIfLoaded(level, m.set(x, y, z));
                    // Unloaded positions are not marked seen, so a later neighbour can try them
                    // again.
                    if (s == null || !(s.getBlock() instanceof LiquidBlock)) continue; // unloaded -> null
                    FluidState f = s.getFluidState();
                    // isSame matches both the source and flowing forms of the fluid.
                    if (f.isEmpty() || !f.getType().isSame(fluid)) continue;
                    if (flowing && f.isSource()) continue;
                    // Marked seen before the allowed test, so a rejected outside position is never
                    // tested again.
                    seen.add(q);
                    boolean outside = x < area.minX() || x > area.maxX() || z < area.minZ() || z > area.maxZ();
                    if (outside && !allowed.test(m.immutable(), s)) continue;
                    if (!f.isSource()) {
                        if (stray.size() < STRAY_MAX) {
                            stray.add(q);
                            flowQueue.enqueue(q);
                        }
                        continue;
                    }
                    found.add(q);
                    // With max = 4096, the 4097th source ends the scan as an ocean. Anything still
                    // queued is abandoned.
                    if (found.size() > max) { ocean = true; done = true; return used; }
                    queue.enqueue(q);
                }
            }
            return used;
        }

        /** The block read straight from its chunk, or null if the chunk isn't loaded. */
        @Nullable
        private BlockState stateIfLoaded(ServerLevel level, BlockPos pos) {
            // The >> 4 shift floors for negatives too: x = -1 gives chunk -1, not 0.
            long c = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            if (c != cachedChunk) {
                cachedChunk = c;
                chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            }
            return chunk == null ? null : chunk.getBlockState(pos);
        }

        /**
         * The body as a removal queue plus the head's spot. Found order is BFS discovery from
         * the start, so reversed it is farthest-first. The head spot comes from
         * {@link LakeDrain#headSpot}.
         */
        public Body toBody(ServerLevel level, int topY, int lowY) {
            long[] order = new long[found.size()];
            // Reversed so the source farthest from the start is removed first. A found order of
            // [a, b, c] becomes [c, b, a].
            for (int i = 0; i < order.length; i++) order[i] = found.getLong(order.length - 1 - i);
            return new Body(fluid, order, stray.toLongArray(), headSpot(level, area, found, topY, lowY));
        }
    }

    /**
     * Where the head goes: the lowest in-footprint source nearest the footprint's centre, if the
     * column above it up to {@code topY} holds only air or fluid. Otherwise the in-footprint
     * source between {@code lowY} and {@code topY} nearest that column, preferring higher ones.
     * A {@code topY} of {@link Integer#MIN_VALUE} uses the highest in-footprint source for both
     * bounds.
     */
    static BlockPos headSpot(ServerLevel level, DigArea area, LongArrayList found, int topY, int lowY) {
        // A double centre keeps the half block. For example, minX 0 and maxX 15 give 7.5.
        double cx = (area.minX() + area.maxX()) / 2.0;
        double cz = (area.minZ() + area.maxZ()) / 2.0;
        long best = Long.MIN_VALUE;
        int bestY = Integer.MAX_VALUE;
        double bestD = Double.MAX_VALUE;
        int highest = Integer.MIN_VALUE; // the footprint's highest source
        for (int i = 0; i < found.size(); i++) {
            long p = found.getLong(i);
            int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
            if (x < area.minX() || x > area.maxX() || z < area.minZ() || z > area.maxZ()) continue;
            highest = Math.max(highest, y);
            double d = (x - cx) * (x - cx) + (z - cz) * (z - cz);
            // The lowest y wins, then the smaller distance. On an exact tie, the earlier-found
            // source stays.
            if (y < bestY || (y == bestY && d < bestD)) { best = p; bestY = y; bestD = d; }
        }
        // found always holds at least the start, so index 0 is the scan's start position.
        if (best == Long.MIN_VALUE) return BlockPos.of(found.getLong(0)); // no source inside the footprint
        if (topY == Integer.MIN_VALUE) {
            topY = highest;
            lowY = highest;
        }
        int bx = BlockPos.getX(best), bz = BlockPos.getZ(best);
        boolean clear = true;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        LevelChunk c = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        // Scans from max(topY, bestY) down to bestY + 1. When topY ≤ bestY the loop does not run
        // and the column counts as clear.
        for (int y = Math.max(topY, bestY); y > bestY; y--) {
            BlockState st = c == null ? null : c.getBlockState(m.set(bx, y, bz));
            // An unloaded chunk counts as blocked. A waterlogged block counts as clear because its
            // fluid state is not empty.
            if (st == null || (!st.isAir() && st.getFluidState().isEmpty())) {
                clear = false;
                break;
            }
        }
        if (clear) return BlockPos.of(best);
        long near = Long.MIN_VALUE;
        double nearD = Double.MAX_VALUE;
        for (int i = 0; i < found.size(); i++) {
            long p = found.getLong(i);
            int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
            // Both lowY and topY are inclusive.
            if (y > topY || y < lowY) continue;
            if (x < area.minX() || x > area.maxX() || z < area.minZ() || z > area.maxZ()) continue;
            // The 0.01 per block below topY only breaks near-ties: at equal horizontal distance, y
            // = topY scores 0 and y = topY - 3 scores 0.03, so the higher source wins.
            double d = (double) (x - bx) * (x - bx) + (double) (z - bz) * (z - bz) + (topY - y) * 0.01;
            if (d < nearD) { nearD = d; near = p; }
        }
        // Falls back to the start when no source fits between lowY and topY.
        return BlockPos.of(near != Long.MIN_VALUE ? near : found.getLong(0));
    }

    /** The source form of a fluid state's fluid. */
    public static Fluid sourceFluid(FluidState f) {
        Fluid t = f.getType();
        // A flowing fluid maps to its source form. Any other fluid is returned unchanged.
        return t instanceof FlowingFluid flowing ? flowing.getSource() : t;
    }

    public final LongOpenHashSet known = new LongOpenHashSet();
    public final Set<Fluid> oceans = new HashSet<>();
    public final List<Body> bodies = new ArrayList<>();
    @Nullable
    public Scan scan;
    public int body;
    public int drained;
    public boolean headSent;
    public int oceanIndex;
    public int oceanWalk;
    /**
     * Long.MIN_VALUE means not yet arrived. reset restores it.
     */
    public long arrived = Long.MIN_VALUE;
    public int sourcesDrained;
    public int trips;

    /** Whether the survey is done and bodies or oceans remain to handle. */
    public boolean busy() {
        // Always false before the survey finishes, even if bodies are already listed.
        return surveyed && (body < bodies.size() || !oceans.isEmpty());
    }

    /**
     * sourcesDrained and trips are left untouched, so they carry across resets.
     */
    public void reset() {
        seeds = null;
        index = 0;
        walk = 0;
        surveyed = false;
        known.clear();
        oceans.clear();
        bodies.clear();
        scan = null;
        body = 0;
        drained = 0;
        headSent = false;
        oceanIndex = 0;
        oceanWalk = 0;
        arrived = Long.MIN_VALUE;
    }
}
