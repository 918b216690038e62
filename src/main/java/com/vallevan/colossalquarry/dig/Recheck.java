package com.vallevan.colossalquarry.dig;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Re-check of the dig area for blocks the drills left behind.
 *
 * <p>{@link #scan} walks the dig area column chunk by column chunk, and
 * within each column downward section by section, using {@link
 * LevelChunkSection#maybeHas} so a section without any candidate state costs
 * one palette check. Every block the owning drill's cursor counts as dug but
 * the host still wants is logged per drill (fluids separately when the host
 * pumps them) and then handed out one at a time.
 *
 * <p>The scan is resumable: it keeps the column index, section y and
 * in-section block index, and charges one step per section header, one per
 * block checked and {@link #TAKE_STEPS} more per block handed to the host.
 */
public final class Recheck {

    /** Number of following columns offered to the host with each chunk request. */
    private static final int AHEAD = 8;

    /** Extra step charge for each block handed to {@link Host#take}. */
    private static final int TAKE_STEPS = 16;

    /** The host's view of the group. */
    public interface Host {
        /** The dig area (re-read on each call). */
        DigArea area();

        /** The area's XZ chunk columns in scan order. */
        List<ChunkPos> areaChunks();

        int drills();

        /** Drill {@code d}'s current strip. */
        DigArea strip(int d);

        /** Drill {@code d}'s strip XZ chunk columns. */
        List<ChunkPos> stripChunks(int d);

        DigCursor cursor(int d);

        /**
         * Chunk access for one column. {@code ahead} lists up to {@link #AHEAD}
         * of the next columns in scan order. Null when the chunk isn't available.
         */
        @Nullable
        LevelChunk chunk(ChunkPos pos, List<ChunkPos> ahead);

        /** Cheap screen: could this state need to be taken? */
        boolean mayTake(BlockState state);

        /**
         * A screened block the owning drill's cursor counts as dug. Returns 0
         * when there is nothing to log, 2 for a fluid, any other value for a
         * block to log.
         */
        int take(BlockPos pos, BlockState state);

        /** Whether logged fluids go to {@link #fluids()} instead of the drill lists. */
        boolean pumpsFluid();
    }

    /**
     * IDLE goes to DUE via due(), start() moves to SCANNING, and a finished scan ends in LEFTOVERS
     * when anything was found, else IDLE.
     */
    public enum State { IDLE, DUE, SCANNING, LEFTOVERS }

    private State state = State.IDLE;
    private int column;      // index into the dig-order column list
    private int section = Integer.MIN_VALUE; // section y being walked; MIN_VALUE = start at the top
    private int inSection;
    private int lowY;        // scan floor: lowest dug y of any strip, not below the area bottom
    private final List<LongArrayList> lists = new ArrayList<>();
    /**
     * Per-drill drain position into the matching entry of lists; both are sized by start().
     */
    private final IntList next = new IntList();
    private final LongArrayList fluids = new LongArrayList();
    /**
     * Counts every find, including those after the cap was hit.
     */
    private int found;

    // Metering (reset by clear()).
    private boolean capped;
    private int highestY = Integer.MIN_VALUE;
    private long startTime;
    private int ticks;
    private long longestNanos;
    private long sectionsLooked;
    private long blocksLooked;
    private int lastFound;

    public State state() { return state; }

    /** DUE or SCANNING: a re-check is owed or running. */
    public boolean pending() {
        return state == State.DUE || state == State.SCANNING;
    }

    public boolean scanning() { return state == State.SCANNING; }

    /** Drops any scan or leftovers and marks a re-check as owed. */
    public void due() {
        // lastFound and startTime are not reset here, so the last scan's results survive.
        clear();
        state = State.DUE;
    }

    /** Drops any scan or leftovers and goes idle. */
    public void cancel() {
        clear();
        state = State.IDLE;
    }

    private void clear() {
        column = 0;
        section = Integer.MIN_VALUE;
        inSection = 0;
        lists.clear();
        next.clear();
        fluids.clear();
        found = 0;
        capped = false;
        highestY = Integer.MIN_VALUE;
        ticks = 0;
        longestNanos = 0;
        sectionsLooked = 0;
        blocksLooked = 0;
    }

    /**
     * Arms a scan from the area's top down to the lowest y any strip's cursor
     * has dug (not below the area's bottom). When nothing was dug yet the scan
     * has no columns to walk and finishes on the next {@link #scan}.
     */
    public void start(Host h, long gameTime) {
        clear();
        state = State.SCANNING;
        startTime = gameTime;
        DigArea area = h.area();
        // One above the top acts as "nothing dug": it survives the loop when no strip has dug or
        // there are no drills.
        int low = area.topY() + 1;
        for (int d = 0; d < h.drills(); d++) {
            low = Math.min(low, h.cursor(d).lowestDug(h.strip(d)));
            lists.add(new LongArrayList());
            next.add(0);
        }
        lowY = Math.max(area.bottomY(), low);
        // Pushes column past any list size, so the next scan() skips the walk and goes straight to
        // finishScan with zero finds.
        if (low > area.topY()) column = Integer.MAX_VALUE;
    }

    /** Runs up to {@code budget} steps; returns true once the pass is finished. */
    public boolean scan(Host h, int budget) {
        long t0 = System.nanoTime();
        try {
            return scanSteps(h, budget);
        } finally {
            // Counts every call, including the one that finishes the pass.
            ticks++;
            longestNanos = Math.max(longestNanos, System.nanoTime() - t0);
        }
    }

    private boolean scanSteps(Host h, int budget) {
        DigArea area = h.area();
        List<ChunkPos> cols = h.areaChunks();
        int steps = 0;
        while (column < cols.size()) {
            ChunkPos cp = cols.get(column);
            int top = area.topY(); // re-read for each column
            // once capped, only rows above the highest find still matter
            int low = capped ? Math.max(lowY, highestY + 1) : lowY;
            if (low > top) { nextColumn(); continue; }
            LevelChunk chunk = h.chunk(cp,
                    cols.subList(Math.min(cols.size(), column + 1), Math.min(cols.size(), column + 1 + AHEAD)));
            if (chunk == null) {
                // Unavailable: pause here unless unloaded columns are skipped.
                if (!skipUnloaded) return false;
                nextColumn();
                continue;
            }
            // The area clipped to this chunk column, so w and l are each at most 16.
            int x0 = Math.max(area.minX(), cp.getMinBlockX());
            int x1 = Math.min(area.maxX(), cp.getMaxBlockX());
            int z0 = Math.max(area.minZ(), cp.getMinBlockZ());
            int z1 = Math.min(area.maxZ(), cp.getMaxBlockZ());
            int w = x1 - x0 + 1, l = z1 - z0 + 1;
            int drills = h.drills();
            int[] stripChunk = new int[drills];
            for (int d = 0; d < drills; d++) {
                // -1 when this column isn't in drill d's strip.
                stripChunk[d] = h.stripChunks(d).indexOf(cp);
            }

            if (section == Integer.MIN_VALUE) section = SectionPos.blockToSectionCoord(top);
            int lowSection = SectionPos.blockToSectionCoord(low);
            while (section >= lowSection) {
                int si = chunk.getSectionIndexFromSectionY(section);
                // Section y outside this chunk's height range: skip it without charging a step.
                if (si < 0 || si >= chunk.getSectionsCount()) {
                    section--;
                    inSection = 0;
                    continue;
                }
                LevelChunkSection sec = chunk.getSection(si);
                if (inSection == 0) {
                    // section header: charged once, not again on a resumed walk
                    if (steps >= budget) return false;
                    steps++; sectionsLooked++;
                    // Whole section ruled out for one step: either all air, or the palette holds
                    // no state the host could take.
                    if (sec.hasOnlyAir() || !sec.maybeHas(h::mayTake)) {
                        section--;
                        continue;
                    }
                }
                int base = SectionPos.sectionToBlockCoord(section);
                int y0 = Math.max(low, base);
                int y1 = Math.min(top, base + 15);
                // A full 16x16 column and full section gives 16*16*16 = 4096 blocks.
                int n = w * l * (y1 - y0 + 1);
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                // block order: y from the top down, then z, then x
                while (inSection < n) {
                    if (steps >= budget) return false; // resume here next call
                    int idx = inSection++;
                    steps++; blocksLooked++;
                    // With w = l = 16, idx 300 is layer 1 (y = y1 - 1) and r = 44, so z = z0 + 2
                    // and x = x0 + 12.
                    int y = y1 - idx / (w * l);
                    // y only falls from here, so the rest of this section is at or below highestY.
                    // Setting inSection to n lets the code below reset it and move down.
                    if (capped && y <= highestY) { inSection = n; break; }
                    int r = idx % (w * l);
                    int z = z0 + r / w, x = x0 + r % w;
                    // &15 gives the in-section coordinate, negative coordinates included.
                    BlockState s = sec.getBlockState(x & 15, y & 15, z & 15);
                    if (s.isAir() || !h.mayTake(s)) continue;
                    int d = stripOf(h, x, z);
                    if (d < 0) continue;
                    if (!h.cursor(d).dug(h.strip(d), h.stripChunks(d), stripChunk[d], x, y, z)) continue;
                    m.set(x, y, z);
                    // Charged before the take, so steps may overshoot the budget. The next loop
                    // check then returns.
                    steps += TAKE_STEPS;
                    int kind = h.take(m, s);
                    // m is reused for every block, so the log keeps an immutable copy.
                    if (kind != 0) record(h, d, m.immutable(), kind == 2);
                }
                inSection = 0;
                section--;
            }
            nextColumn();
        }
        finishScan();
        return true;
    }

    /**
     * When set, {@link #scanSteps} skips columns whose chunk isn't available
     * instead of pausing on them.
     */
    private boolean skipUnloaded;
    public void setSkipUnloaded(boolean v) { skipUnloaded = v; }

    private void nextColumn() {
        column++;
        section = Integer.MIN_VALUE;
        inSection = 0;
    }

    /** The drill whose strip contains (x,z); -1 = none. */
    private static int stripOf(Host h, int x, int z) {
        for (int d = 0; d < h.drills(); d++) {
            DigArea s = h.strip(d);
            if (x >= s.minX() && x <= s.maxX() && z >= s.minZ() && z <= s.maxZ()) return d;
        }
        return -1;
    }

    /** Capture ceiling for one scan. */
    private int cap = 16384;

    /** Sets the capture ceiling (at least 1); past it the scan is capped and its logs dropped. */
    public void setCap(int cap) { this.cap = Math.max(1, cap); }

    private void record(Host h, int d, BlockPos pos, boolean fluid) {
        found++;
        highestY = Math.max(highestY, pos.getY());
        if (capped) return;
        // The first find past the cap (16385 with the default) drops every log, drill lists and
        // fluids alike.
        if (found > cap) {
            capped = true;
            for (LongArrayList list : lists) list.clear();
            fluids.clear();
            return;
        }
        // When the host doesn't pump, fluids go into the drill's own list like any other block.
        if (fluid && h.pumpsFluid()) fluids.add(pos.asLong());
        else lists.get(d).add(pos.asLong());
    }

    private void finishScan() {
        lastFound = found;
        // A capped scan keeps no leftovers. lastFound, capped and highestY still report it.
        if (capped) {
            state = State.IDLE;
            return;
        }
        // y desc, then z, then x
        for (LongArrayList list : lists) {
            // Sorts only the first size() slots, since elements() may be longer than the list.
            // Every drill list is drained top layer first.
            LongArrays.quickSort(list.elements(), 0, list.size(), (p, q) -> {
                int c = Integer.compare(BlockPos.getY(q), BlockPos.getY(p));
                if (c != 0) return c;
                c = Integer.compare(BlockPos.getZ(p), BlockPos.getZ(q));
                return c != 0 ? c : Integer.compare(BlockPos.getX(p), BlockPos.getX(q));
            });
        }
        // left() counts the whole live fluids list, so LEFTOVERS retires only after that list has
        // been emptied too.
        state = found > 0 ? State.LEFTOVERS : State.IDLE;
    }

    // Metering results. `capped`: more finds than the cap. `highestY`: highest
    // y of any find.
    public boolean capped() { return capped; }
    public int highestY() { return highestY; }

    // Fluid pump targets (empty unless pumpsFluid()). Unsorted.
    public LongArrayList fluids() { return fluids; }

    // ---- Leftovers drain: one block per call, per-drill lists ------------

    public boolean has(int d) {
        return state == State.LEFTOVERS && d < lists.size() && next.get(d) < lists.get(d).size();
    }

    public BlockPos peek(int d) {
        // Call only when has(d) is true; there is no bounds check here.
        return BlockPos.of(lists.get(d).getLong(next.get(d)));
    }

    /** Consume drill {@code d}'s current target WITHOUT touching the cursor. */
    public void advance(int d) {
        // No bounds check: call only after has(d).
        next.set(d, next.get(d) + 1);
    }

    /** Undrained entries across all lists, fluids included. */
    public int left() {
        if (state != State.LEFTOVERS) return 0;
        int n = fluids.size();
        for (int d = 0; d < lists.size(); d++) n += lists.get(d).size() - next.get(d);
        return n;
    }

    /** LEFTOVERS with nothing left retires to IDLE and returns true. */
    public boolean finishIfDone() {
        if (state != State.LEFTOVERS || left() != 0) return false;
        state = State.IDLE;
        return true;
    }

    public int lastFound() { return lastFound; }

    // Running stats of the current or last scan; startTime is the game time
    // passed to start().
    public int ticks() { return ticks; }
    public double longestMillis() { return longestNanos / 1_000_000.0; }
    public long sectionsLooked() { return sectionsLooked; }
    public long blocksLooked() { return blocksLooked; }
    public long startTime() { return startTime; }

    /** Minimal growable int list. */
    private static final class IntList {
        private int[] v = new int[4];
        private int size;
        void add(int i) {
            // Doubles capacity when full: 4, 8, 16 and so on.
            if (size == v.length) v = Arrays.copyOf(v, size * 2);
            v[size++] = i;
        }
        int get(int i) { return v[i]; }
        void set(int i, int x) { v[i] = x; }
        /**
         * Keeps the array; later adds overwrite the old values.
         */
        void clear() { size = 0; }
    }
}
