package com.vallevan.colossalquarry.dig;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * Refilling a dug area: a height map of the ground top of each column of the area, recorded
 * as blocks are mined, and a layer walk from the area's bottom up to the highest recorded
 * ground that places the fill.
 */
public final class FillBack {

    /** "No ground observed" sentinel. */
    private static final short UNSET = Short.MIN_VALUE;

    /** One entry per column of the area; UNSET until ground was recorded for it. */
    private short[] heights = new short[0];
    private int minX, minZ, width, length;
    /** Progress of the fill walk: current layer and index within it. */
    private int fillY = Integer.MIN_VALUE, fillIndex;
    /** Highest recorded ground top; the fill stops there. */
    private int maxHeight = Integer.MIN_VALUE;

    /** (Re)attach the map to {@code area}, discarding map and progress when the area changed. */
    public void ensureFor(final DigArea area) {
        // layerSize equal with equal width implies equal length. A change in topY or bottomY alone
        // keeps the map.
        if (heights.length == area.layerSize() && minX == area.minX() && minZ == area.minZ()
                && width == area.width()) return; // same area: keep the map
        minX = area.minX();
        minZ = area.minZ();
        width = area.width();
        length = area.length();
        heights = new short[area.layerSize()];
        Arrays.fill(heights, UNSET);
        maxHeight = Integer.MIN_VALUE;
        fillY = Integer.MIN_VALUE;
        fillIndex = 0;
    }

    /** Drop the map and the fill progress. */
    public void clear() {
        heights = new short[0];
        fillY = Integer.MIN_VALUE;
        fillIndex = 0;
        maxHeight = Integer.MIN_VALUE;
    }

    /** Whether any ground height has been recorded. */
    public boolean hasMap() { return heights.length > 0 && maxHeight != Integer.MIN_VALUE; }

    private int index(final int x, final int z) {
        final int dx = x - minX, dz = z - minZ;
        // Columns outside the area give -1, which record ignores and height reports as UNSET.
        return dx >= 0 && dz >= 0 && dx < width && dz < length ? dz * width + dx : -1;
    }

    /** Whether a block counts as ground: solid, without fluid, and not leaves or logs. */
    public static boolean isGround(final BlockState top) {
        // blocksMotion excludes non-colliding blocks such as plants, so the recorded height is the
        // solid surface.
        return !top.isAir() && top.getFluidState().isEmpty() && top.blocksMotion()
                && !top.is(BlockTags.LEAVES) && !top.is(BlockTags.LOGS);
    }

    /**
     * Record {@code pos} as its column's ground height if the column has none yet and
     * {@code top} is ground. The first observation per column wins.
     */
    public void record(final BlockPos pos, final BlockState top) {
        final int i = index(pos.getX(), pos.getZ());
        if (i >= 0 && heights[i] == UNSET && isGround(top)) {
            // The height is stored as a short; a y of Short.MIN_VALUE would read back as UNSET.
            heights[i] = (short) pos.getY();
            maxHeight = Math.max(maxHeight, pos.getY());
        }
    }

    /** The ground top recorded for a column, or {@link #UNSET} if none or outside the area. */
    public int height(final int x, final int z) {
        final int i = index(x, z);
        return i < 0 ? UNSET : heights[i];
    }

    // The fill walks layer fillY from fillIndex onward, from the area's bottom up to the highest
    // recorded ground.

    public boolean started() { return fillY != Integer.MIN_VALUE; }

    /** The walk has passed the highest recorded ground (or the area's top). */
    public boolean isDone(final DigArea area) {
        // With no recorded ground, maxHeight is Integer.MIN_VALUE, so any started walk is already
        // done.
        return started() && fillY > Math.min(maxHeight, area.topY());
    }

    /** Arm the walk at the area's bottom (a started walk keeps its place). */
    public void start(final DigArea area) {
        if (!started()) {
            fillY = area.bottomY();
            fillIndex = 0;
        }
    }

    public int fillY() { return fillY; }

    /** The next cell of the layer walk, advancing past finished layers, or null when done. */
    public BlockPos current(final DigArea area) {
        // Capped at the area's top even if recorded ground lies above it.
        final int top = Math.min(maxHeight, area.topY());
        while (fillY <= top) {
            if (fillIndex < area.layerSize()) {
                return DigCursor.layerPos(area, fillY, fillIndex);
            }
            fillY++;
            fillIndex = 0;
        }
        return null;
    }

    public void advance() { fillIndex++; }

    /** Progress for a readout: filled layers over the layers to fill. */
    public double fraction(final DigArea area) {
        if (!started()) return 0;
        final int top = Math.min(maxHeight, area.topY());
        final int span = Math.max(1, top - area.bottomY() + 1);
        // Example: bottom 0, top 9 gives span 10, so fillY 5 reads 0.5.
        return Math.max(0, Math.min(1, (double) (fillY - area.bottomY()) / span));
    }

    /**
     * The block to fill layer {@code y} of a column with ground top {@code ground}, or null
     * above the ground or where none was recorded. Netherrack in the Nether, end stone in the
     * End, otherwise dirt in the top three blocks and cobblestone (cobbled deepslate below
     * y 0) beneath.
     */
    public static BlockState fillBlock(final ServerLevel level, final int y, final int ground) {
        if (ground == UNSET || y > ground) return null;
        if (level.dimension() == Level.NETHER) return Blocks.NETHERRACK.defaultBlockState();
        if (level.dimension() == Level.END) return Blocks.END_STONE.defaultBlockState();
        // Example: ground 70 fills 70, 69 and 68 with dirt and 67 down with stone-type blocks.
        return y > ground - 3 ? Blocks.DIRT.defaultBlockState() : (y < 0 ? Blocks.COBBLED_DEEPSLATE : Blocks.COBBLESTONE).defaultBlockState();
    }

    /** The rock to leave in place of a mined ore, chosen by the ore's tags and the dimension. */
    public static BlockState rockFor(final BlockState rock, final BlockPos pos, final ServerLevel level) {
        // Tags take priority over dimension: a deepslate-ore tag wins even in the Nether. Untagged
        // ores fall back to the dimension, then to y.
        if (rock.is(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE)) return Blocks.DEEPSLATE.defaultBlockState();
        if (rock.is(Tags.Blocks.ORES_IN_GROUND_NETHERRACK)
                || level.dimension() == Level.NETHER) return Blocks.NETHERRACK.defaultBlockState();
        if (rock.is(Tags.Blocks.ORES_IN_GROUND_STONE)) return Blocks.STONE.defaultBlockState();
        if (level.dimension() == Level.END) return Blocks.END_STONE.defaultBlockState();
        return pos.getY() < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    // Save: the map's bounds, the heights packed two shorts per int, and the fill progress.

    public CompoundTag save() {
        final CompoundTag n = new CompoundTag();
        // An empty map saves an empty tag, which load turns back into no map.
        if (heights.length == 0) return n;
        n.putInt("min_x", minX);
        n.putInt("min_z", minZ);
        n.putInt("width", width);
        n.putInt("length", length);
        // Two heights per int, even index in the low half, odd in the high half; 5 heights need 3
        // ints.
        final int[] packed = new int[(heights.length + 1) / 2];
        for (int i = 0; i < heights.length; i++)
            packed[i / 2] |= (heights[i] & 0xFFFF) << ((i & 1) * 16); // sign restored by the short cast in load()
        n.putIntArray("heights", packed);
        if (fillY != Integer.MIN_VALUE) {
            n.putInt("fill_y", fillY);
            n.putInt("fill_index", fillIndex);
        }
        return n;
    }

    public void load(final CompoundTag n) {
        // Clearing first means a missing or short array leaves no map and no fill progress.
        clear();
        if (!n.contains("heights")) return;
        minX = n.getInt("min_x");
        minZ = n.getInt("min_z");
        width = n.getInt("width");
        length = n.getInt("length");
        final int[] packed = n.getIntArray("heights");
        final int n2 = width * length;
        if (n2 <= 0 || packed.length < (n2 + 1) / 2) return;
        heights = new short[n2];
        for (int i = 0; i < n2; i++) {
            final short h = (short) (packed[i / 2] >>> ((i & 1) * 16)); // low half for even i, high half for odd
            heights[i] = h;
            // maxHeight is not saved; it is rebuilt from the loaded heights.
            if (h != UNSET) maxHeight = Math.max(maxHeight, h);
        }
        // Fill progress is restored only when it was saved; otherwise the walk stays unstarted.
        fillY = n.contains("fill_y") ? n.getInt("fill_y") : Integer.MIN_VALUE;
        fillIndex = n.getInt("fill_index");
    }
}
