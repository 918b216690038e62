package com.vallevan.colossalquarry.silo;

import com.vallevan.colossalquarry.block.SiloPartBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The multiblock formation test. Given a terminal and the way it faces, either finds
 * the box it belongs to or explains — with a position to point at — why not.
 *
 * <p>The box is measured rather than flood-filled: from the terminal, the nearest part
 * block straight inward gives the far wall, and casting along the four axes
 * perpendicular to the facing gives the side walls.
 *
 * <p>The result is a best-effort answer rather than an exception: a failed check
 * carries its {@link Result#error} and the block that caused it.
 */
public final class SiloShape {
    // Allowed outer size of the box on each side.
    public static final int MIN = 3;
    public static final int MAX = 9;

    // Score for a facing where no box was found at all.
    private static final int NO_BOX = 100_000;

    private SiloShape() {
    }

    /**
     * @param formed    the box exists and is well built
     * @param layout    the measured box, or {@code null} if no box was found
     * @param outward   the direction the check was made for
     * @param error     why it is <em>not</em> formed, or {@code null} if it is
     * @param badPos    the block that decided {@code error}
     * @param ports     port blocks on the casing
     * @param hasGlass  the casing contains glass
     */
    public record Result(
            boolean formed,
            @Nullable SiloLayout layout,
            Direction outward,
            @Nullable Component error,
            @Nullable BlockPos badPos,
            List<BlockPos> ports,
            boolean hasGlass,
            /** Number of faults found, 0 when {@code formed}. Lower is closer to a formed
             * box; {@link #check} keeps the lowest. */
            int score
    ) {
    }

    /** The part this block is, or {@code null} if it is not part of a silo. */
    @Nullable
    public static SiloPart partOf(BlockState state) {
        return state.getBlock() instanceof SiloPartBlock b ? b.part : null;
    }

    /**
     * Finds the box this terminal belongs to and measures it.
     *
     * <p>Every direction is tried, {@code facing} first. The first formed box wins;
     * otherwise the result with the lowest score is returned.
     */
    public static Result check(Level level, BlockPos terminal, Direction facing) {
        // The facing goes first, then the other five in Direction order. Check only replaces the
        // best on a strictly lower score, so ties go to the earlier direction and the facing wins
        // a tie.
        Result best = null;
        List<Direction> order = new ArrayList<>(6);
        order.add(facing);
        for (Direction d : Direction.values()) {
            if (d != facing) {
                order.add(d);
            }
        }
        for (Direction out : order) {
            Result r = checkFacing(level, terminal, out);
            if (r.formed) {
                return r;
            }
            if (best == null || r.score < best.score) {
                best = r;
            }
        }
        // Never null, because the order always holds six directions.
        return best;
    }

    public static Result checkFacing(Level level, BlockPos t, Direction out) {
        // Points from the terminal toward the far wall.
        Direction in = out.getOpposite();

        // First part block the other way is the far wall.
        int back = -1;
        // d stops at MAX - 1, so the depth back + 1, terminal to far wall inclusive, is at most
        // MAX.
        for (int d = 1; d < MAX; d++) {
            if (partOf(level.getBlockState(t.relative(in, d))) != null) {
                back = d;
                break;
            }
        }
        if (back < 0) {
            return noBox(out, t.relative(in, SiloRegistry.REACH), "message.colossalquarry.silo.no_box");
        }
        // back + 1 counts both the terminal and the far wall, so only back = 1 (depth 2) lands
        // here.
        if (back + 1 < MIN) {
            // too thin through the middle to put an interior in
            return noBox(out, t.relative(in), "message.colossalquarry.silo.no_box");
        }

        // Walls to each side, one block in from the terminal.
        Direction[] along = new Direction[4];
        int n = 0;
        // These are exactly the four directions off the facing axis, so n ends at 4.
        for (Direction d : Direction.values()) {
            if (d.getAxis() != out.getAxis()) {
                along[n++] = d;
            }
        }
        int[] reach = new int[4];
        for (int i = 0; i < 4; i++) {
            int edge = -1;
            // Offsets run from 1 to REACH - 1. Each is tested one block inward, so part blocks in
            // the terminal's own plane never mark a side wall.
            for (int k = 1; k < SiloRegistry.REACH; k++) {
                BlockPos q = t.relative(along[i], k);
                // Only the nearest part block on each side counts as the wall.
                if (partOf(level.getBlockState(q.relative(in))) != null) {
                    edge = k;
                    break;
                }
            }
            if (edge < 0) {
                // Points at the last offset searched on that side.
                return noBox(out, t.relative(along[i], SiloRegistry.REACH - 1), "message.colossalquarry.silo.no_box");
            }
            reach[i] = edge;
        }

        // The box is the bounding box of the terminal, the far wall and the four side walls.
        BlockPos t1 = t;
        // Example: out NORTH, terminal (0, 0, 0), back 4, and side reaches east 2, west 2, up 3,
        // down 1. These give a box spanning x -2..2, y -1..3 and z 0..4.
        BlockPos t2 = t.relative(in, back);
        BlockPos[] corners = new BlockPos[6];
        corners[0] = t1;
        corners[1] = t2;
        for (int i = 0; i < 4; i++) {
            corners[2 + i] = t.relative(along[i], reach[i]);
        }
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (BlockPos p : corners) {
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
        }

        SiloLayout layout = new SiloLayout(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1));
        if (layout.sizeX() > MAX || layout.sizeY() > MAX || layout.sizeZ() > MAX) {
            // The 50_000 score ranks a wrongly sized box below any box that reaches checkBox, but
            // above a facing where no box was found.
            return new Result(
                    false, layout, out,
                    Component.translatable("message.colossalquarry.silo.too_big"),
                    t, List.of(), false, 50_000
            );
        }
        // Too small on some side to have an interior.
        if (layout.sizeX() < MIN || layout.sizeY() < MIN || layout.sizeZ() < MIN) {
            return new Result(
                    false, layout, out,
                    Component.translatable("message.colossalquarry.silo.no_box"),
                    t, List.of(), false, 50_000
            );
        }
        return checkBox(level, t, layout, out);
    }

    /**
     * Checks one known box: casing on the outside, air inside, a single terminal, and
     * face-only parts only on faces.
     */
    public static Result checkBox(Level level, BlockPos terminal, SiloLayout layout, Direction out) {
        int missing = 0;
        int inside = 0;
        int badPlace = 0;
        int extraTerminals = 0;
        BlockPos firstMissing = null;
        BlockPos firstInside = null;
        BlockPos firstBadPlace = null;
        BlockPos firstExtra = null;
        List<BlockPos> ports = new ArrayList<>();
        boolean glass = false;

        // betweenClosed reuses one mutable position, so any position kept past this iteration is
        // copied with immutable().
        for (BlockPos p : BlockPos.betweenClosed(layout.min(), layout.max())) {
            // 0 is treated as interior, and 1 as the only value a face-only part may sit at.
            int ext = layout.extremes(p);
            BlockState state = level.getBlockState(p);

            if (ext == 0) {
                if (!state.isAir()) {
                    inside++;
                    if (firstInside == null) {
                        firstInside = p.immutable();
                    }
                }
                continue;
            }

            SiloPart part = partOf(state);
            if (part == null) {
                missing++;
                if (firstMissing == null) {
                    firstMissing = p.immutable();
                }
                continue;
            }
            // The checking terminal itself passes as casing. Any other terminal is a fault and is
            // not counted as a port or glass.
            if (part == SiloPart.TERMINAL && !p.equals(terminal)) {
                extraTerminals++;
                if (firstExtra == null) {
                    firstExtra = p.immutable();
                }
                continue;
            }
            if (part.faceOnly && ext != 1) {
                badPlace++;
                if (firstBadPlace == null) {
                    firstBadPlace = p.immutable();
                }
                continue;
            }

            if (part.isPort()) {
                ports.add(p.immutable());
            }
            if (part == SiloPart.GLASS) {
                glass = true;
            }
        }

        // Each block adds at most one fault, since every fault branch continues, so the score
        // never exceeds the block count.
        int score = missing + inside + badPlace + extraTerminals;
        Component error = null;
        BlockPos bad = null;
        // Only one category is reported, in this priority, pointing at that category's first block
        // in scan order. The score still sums all of them.
        if (missing > 0) {
            error = Component.translatable("message.colossalquarry.silo.missing_casing", missing);
            bad = firstMissing;
        } else if (inside > 0) {
            error = Component.translatable("message.colossalquarry.silo.inside_not_empty", inside);
            bad = firstInside;
        } else if (extraTerminals > 0) {
            error = Component.translatable("message.colossalquarry.silo.extra_terminal");
            bad = firstExtra;
        } else if (badPlace > 0) {
            error = Component.translatable("message.colossalquarry.silo.part_on_edge");
            bad = firstBadPlace;
        }

        // Formed exactly when no fault was found, and the score is then 0.
        return new Result(
                error == null, layout, out, error, bad,
                ports, glass, score
        );
    }

    /**
     * No box was measured, so the layout is null and the score is NO_BOX.
     */
    private static Result noBox(Direction out, BlockPos bad, String key) {
        return new Result(false, null, out, Component.translatable(key), bad, List.of(), false, NO_BOX);
    }
}
