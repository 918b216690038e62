package com.vallevan.colossalquarry.dig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * The resumable position of a digging sequence, saved and loaded as NBT.
 */
public final class DigCursor {

    public enum Mode {
        DIG_ALL("dig_all"),
        SIEVE("sieve");

        public final String id;

        Mode(final String id) { this.id = id; }

        /**
         * A missing or unknown id falls back to DIG_ALL.
         */
        static Mode byId(final String id) { return SIEVE.id.equals(id) ? SIEVE : DIG_ALL; }
    }

    private Mode mode = Mode.DIG_ALL;
    /** Current depth layer. */
    private int y = Integer.MAX_VALUE;
    /** Progress within the current pass. */
    private int index;
    /** Sieve only: index into the area's chunk list. */
    private int chunk;
    private boolean done;
    /** The vertical depth of the current layer pass, in blocks (1 or 2). Dig All only: Sieve
     * always breaks a single layer. {@link #depth} is locked in at the current pass's start;
     * {@link #nextDepth} takes effect at the next pass. */
    private int depth = 1;
    private int nextDepth = 1;

    public Mode mode() { return mode; }
    public boolean isDone() { return done; }

    /**
     * Whether the dig has begun. From here on {@link #reset} would throw the dig back to the
     * top; {@link #restartAt} keeps a layer.
     */
    public boolean isStarted() { return y != Integer.MAX_VALUE || done; }

    /** Arm the depth for the next layer pass; the current pass keeps its {@link #depth}.
     * Clamped to the [1, 2] range. */
    public void setBiteDepth(final int d) { nextDepth = Math.max(1, Math.min(2, d)); }

    /** The depth of the current pass. */
    public int depth() { return depth; }

    /** The queued depth for the next pass. */
    public int nextDepth() { return nextDepth; }

    /** The lowest y of the current pass, not below the area's bottom. */
    public int lowY(final DigArea area) { return Math.max(area.bottomY(), y - depth + 1); }

    /** Start a fresh sequence in {@code mode} at the top of the area. */
    public void reset(final Mode mode) {
        this.mode = mode;
        this.y = Integer.MAX_VALUE;
        this.index = 0;
        this.chunk = 0;
        this.done = false;
        // Promote the queued next-pass depth at the top of a fresh dig.
        this.depth = nextDepth;
    }

    /** Begin a new layer pass at the current {@code y}, taking the depth from the queued
     * {@link #nextDepth} but capped to what remains down to the bottom of the area, so a
     * depth-2 pass on the last layer doesn't run off the floor. */
    private void startPass(final DigArea area) {
        this.index = 0;
        // Only Dig All honours the queued depth; Sieve always clears a single layer.
        this.depth = mode == Mode.DIG_ALL
                ? Math.max(1, Math.min(nextDepth, this.y - area.bottomY() + 1)) : 1;
    }

    /**
     * The next position, or null once the box is spent. {@code chunks} is the area's chunk
     * list in zigzag order, which Sieve walks chunk by chunk, top to bottom.
     *
     * <p>DIG_ALL is a serpentine (each row reversed against the one before) so consecutive
     * blocks are adjacent.
     */
    @Nullable
    public BlockPos current(final DigArea area, final List<ChunkPos> chunks) {
        if (done) return null;
        // Integer.MAX_VALUE means not started; a y above the top also restarts at the top.
        if (y == Integer.MAX_VALUE || y > area.topY()) {
            y = area.topY();
            startPass(area);
        }
        while (true) {
            if (y < area.bottomY()) {
                // Sieve finishes one chunk's column down to the bottom, then starts the next chunk
                // at the top.
                if (mode == Mode.SIEVE && chunk + 1 < chunks.size()) {
                    chunk++;
                    y = area.topY();
                    index = 0;
                    continue;
                }
                done = true;
                return null;
            }
            if (mode == Mode.DIG_ALL) {
                final int w = area.width(), d = depth;
                // A pass holds layerSize × d positions, e.g. 12 for a 3×2 area at depth 2.
                if (index >= area.layerSize() * d) {
                    y -= d;
                    startPass(area);
                    continue;
                }
                // Inside a pass each (row, column) carries its d depth rows from the top down,
                // the columns zigzagging row to row; at d 1 this is the plain serpentine.
                int row = index / (w * d), inRow = index % (w * d), col = inRow / d;
                final int y = this.y - (inRow % d);
                if (y < area.bottomY()) {
                    // A depth larger than what is left of the dig: skip the missing rows.
                    index++;
                    continue;
                }
                if ((row & 1) == 1) col = w - 1 - col;
                return new BlockPos(area.minX() + col, y, area.minZ() + row);
            }
            // An empty chunk list ends a Sieve dig at once.
            if (chunk >= chunks.size()) {
                done = true;
                return null;
            }
            final ChunkPos c = chunks.get(chunk);
            final int x0 = Math.max(area.minX(), c.getMinBlockX());
            final int x1 = Math.min(area.maxX(), c.getMaxBlockX());
            final int z0 = Math.max(area.minZ(), c.getMinBlockZ());
            final int z1 = Math.min(area.maxZ(), c.getMaxBlockZ());
            // w and size cover only the part of this chunk inside the area.
            final int w = x1 - x0 + 1, size = w * (z1 - z0 + 1);
            if (index >= size) {
                y--;
                index = 0;
                continue;
            }
            int row = index / w, col = index % w;
            if ((row & 1) == 1) col = w - 1 - col;
            return new BlockPos(x0 + col, y, z0 + row);
        }
    }

    /**
     * Start a fresh sequence in {@code mode} that resumes at layer {@code y}.
     */
    public void restartAt(final Mode mode, final int y) {
        // The depth comes from the queued nextDepth via reset. A y above the top is pulled back to
        // the top by current().
        reset(mode);
        this.y = y;
    }

    /**
     * The Dig All strip of up to {@code width} columns around the current position in the
     * current row, spanning the pass's depth. Null outside a running Dig All pass or once the
     * pass is spent.
     */
    @Nullable
    public BoundingBox bite(final DigArea area, final int width) {
        if (mode != Mode.DIG_ALL || done || y == Integer.MAX_VALUE || y < area.bottomY()) return null;
        final int w = area.width(), d = depth;
        // Same end-of-pass test as current().
        if (index >= area.layerSize() * d) return null;
        final int row = index / (w * d);
        final int col = index % (w * d) / d;
        final int bw = Math.max(1, width);
        // Strips are aligned to multiples of bw, e.g. bw 4, col 6 gives columns 4..7, capped at w
        // - 1. On odd rows they are mirrored to the same cells the serpentine visits.
        final int from = (col / bw) * bw;
        final int to = Math.min(w - 1, from + bw - 1);
        final int x0, x1;
        if ((row & 1) == 1) { x0 = w - 1 - to; x1 = w - 1 - from; } else { x0 = from; x1 = to; }
        final int z = area.minZ() + row;
        return new BoundingBox(area.minX() + x0, lowY(area), z, area.minX() + x1, y, z);
    }

    /**
     * The top position at the end of {@code bite}'s strip where the serpentine enters it.
     */
    public BlockPos biteAnchor(final BoundingBox bite, final DigArea area) {
        final int row = bite.minZ() - area.minZ();
        // Odd rows are walked from maxX down, so that end is entered first.
        return new BlockPos((row & 1) == 1 ? bite.maxX() : bite.minX(), bite.maxY(), bite.minZ());
    }

    /**
     * Whether the position {@code (x, y, z)} has already been passed by the cursor.
     * {@code chunkIndex} is the position's index in {@code chunks} (Sieve only).
     */
    public boolean dug(final DigArea area, final List<ChunkPos> chunks, final int chunkIndex,
            final int x, final int y, final int z) {
        // Positions outside the area's layers are never dug.
        if (y > area.topY() || y < area.bottomY()) return false;
        if (done) return true;
        if (this.y == Integer.MAX_VALUE || this.y > area.topY()) return false;
        if (mode == Mode.DIG_ALL) {
            // Every layer above the current pass is already cleared.
            if (y > this.y) return true;
            if (y < lowY(area)) return false;
            final int w = area.width();
            // Same ordering as current(): row, then column, then depth row from the top.
            final int row = z - area.minZ();
            int col = x - area.minX();
            if ((row & 1) == 1) col = w - 1 - col;
            // Uses long so row × w × depth cannot overflow on large areas.
            final long order = (long) row * w * depth + (long) col * depth + (this.y - y);
            return order < index;
        }
        // A negative chunkIndex, meaning the position is not in the list, counts as not dug.
        if (chunkIndex < 0) return false;
        // Chunks earlier in the list are finished; later ones are untouched.
        if (chunkIndex != chunk) return chunkIndex < chunk;
        // Within a chunk the walk goes downward, so higher layers are done.
        if (y != this.y) return y > this.y;
        final ChunkPos c = chunks.get(chunk);
        final int x0 = Math.max(area.minX(), c.getMinBlockX());
        final int x1 = Math.min(area.maxX(), c.getMaxBlockX());
        final int z0 = Math.max(area.minZ(), c.getMinBlockZ());
        final int w = x1 - x0 + 1;
        final int row = z - z0;
        int col = x - x0;
        if ((row & 1) == 1) col = w - 1 - col;
        return row * w + col < index;
    }

    /**
     * The lowest y the dig has reached: the bottom once done, {@code topY + 1} before it
     * started.
     */
    public int lowestDug(final DigArea area) {
        if (done) return area.bottomY();
        if (y == Integer.MAX_VALUE || y > area.topY()) return area.topY() + 1;
        // Once past chunk 0, that chunk has already reached the bottom.
        if (mode == Mode.SIEVE) return chunk > 0 ? area.bottomY() : y;
        return lowY(area);
    }

    /** Un-finish the sequence in place. */
    public void reopen() { done = false; }

    /** Advance one position through the current pass. */
    public void advance() { index++; }

    public int index() { return index; }

    /** {@code area}'s {@code index}-th position at layer {@code y} in serpentine order. */
    public static BlockPos layerPos(final DigArea area, final int y, final int index) {
        final int w = area.width();
        int row = index / w, col = index % w;
        if ((row & 1) == 1) col = w - 1 - col;
        return new BlockPos(area.minX() + col, y, area.minZ() + row);
    }

    /** Fraction of the area already passed, for a status readout. Sieve spreads it across its
     * chunk list. */
    public double fraction(final DigArea area, final List<ChunkPos> chunks) {
        if (done) return 1;
        if (!isStarted() || area.layers() == 0) return 0;
        // Example: top 64, bottom 0, y 32 gives 32 / 65.
        final double inLayer = (double) (area.topY() - y) / area.layers();
        final double f = mode == Mode.DIG_ALL || chunks.isEmpty()
                ? inLayer : (chunk + inLayer) / chunks.size();
        return Math.max(0, Math.min(1, f));
    }

    /** The layer the current pass is on. */
    public int y() { return y; }

    public CompoundTag save() {
        final CompoundTag n = new CompoundTag();
        n.putString("mode", mode.id);
        n.putInt("y", y);
        n.putInt("index", index);
        n.putInt("chunk", chunk);
        n.putBoolean("done", done);
        n.putInt("depth", depth);
        // The queued next-pass depth is saved too so it survives a reload.
        n.putInt("next_depth", nextDepth);
        return n;
    }

    public void load(final CompoundTag n) {
        mode = Mode.byId(n.getString("mode"));
        // A missing y loads as not started.
        y = n.contains("y") ? n.getInt("y") : Integer.MAX_VALUE;
        index = n.getInt("index");
        chunk = n.getInt("chunk");
        done = n.getBoolean("done");
        // Missing depth keys fall back to a single layer.
        depth = n.contains("depth") ? Math.max(1, Math.min(2, n.getInt("depth"))) : 1;
        nextDepth = n.contains("next_depth") ? Math.max(1, Math.min(2, n.getInt("next_depth"))) : 1;
    }
}
