package com.vallevan.colossalquarry.rig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Pure geometry of one shell placement, with no dependency on a level. Local axes are oriented
 * to the controller facing: u runs along facing.counterClockWise, v is up, w runs along the
 * reversed facing (0 at the controller side, size-1 at the back wall).
 */
public record RigLayout(BlockPos origin, Direction facing, int size) {

    /** Older frame format: rings on the shell's top layer, rails starting behind the shell. */
    public static final int FRAME_LEGACY = 1;
    /** Current frame format: rings one block above the shell, rails starting at its front. */
    public static final int FRAME_V2 = 2;

    public Direction right() {
        return facing.getCounterClockWise();
    }

    public Direction back() {
        return facing.getOpposite();
    }

    /**
     * u steps along right(), w steps along back(), and v goes straight up. Example facing north:
     * right is west and back is south, so at(1, 0, 2) is origin + (-1, 0, +2).
     */
    public BlockPos at(int u, int v, int w) {
        Direction r = right();
        Direction b = back();
        return origin.offset(
                r.getStepX() * u + b.getStepX() * w,
                v,
                r.getStepZ() * u + b.getStepZ() * w);
    }

    /** The placement that puts the controller at local (a, b, 0). */
    public static RigLayout around(BlockPos controller, Direction facing, int size, int a, int b) {
        Direction r = facing.getCounterClockWise();
        // The origin is moved back by a along right() and down by b. w stays 0, so the controller
        // sits on the front wall. Example: controller (10, 64, 10), north, a = b = 2 gives origin
        // (12, 62, 10).
        return new RigLayout(controller.offset(-r.getStepX() * a, -b, -r.getStepZ() * a), facing, size);
    }

    public BoundingBox shellBox() {
        return BoundingBox.fromCorners(at(0, 0, 0), at(size - 1, size - 1, size - 1));
    }

    public boolean isShell(int u, int v, int w) {
        int last = size - 1;
        return u == 0 || v == 0 || w == 0 || u == last || v == last || w == last;
    }

    /** How many of the three local axes sit on their extreme — 1 means a face block. */
    public int extremes(int u, int v, int w) {
        int last = size - 1;
        int n = 0;
        if (u == 0 || u == last) n++;
        if (v == 0 || v == last) n++;
        if (w == 0 || w == last) n++;
        return n;
    }

    public int topY() {
        return origin.getY() + size - 1;
    }

    /** Y of the shell's bottom layer. */
    public int bottomY() {
        return origin.getY();
    }

    /** First u index of an area of the given width centred on the shell. */
    public int areaStartU(int width) {
        // Example: size 5 and width 3 give 1, so the area covers u 1 to 3 around centre 2. An even
        // width such as 4 covers u 1 to 4, leaning one block to higher u. A width larger than the
        // shell gives a negative start.
        return (size - 1) / 2 - (width - 1) / 2;
    }

    /** The dig area: width by length on the shell's top layer, starting just behind the shell. */
    public BoundingBox digArea(int width, int length) {
        int u0 = areaStartU(width);
        // The area starts at w = size + 1, which leaves row w = size free for the frame's cross
        // rail and legs between the back wall and the area.
        int w0 = size + 1;
        return BoundingBox.fromCorners(
                at(u0, size - 1, w0), at(u0 + width - 1, size - 1, w0 + length - 1));
    }

    /**
     * The area the rig claims: the dig area plus a one-block ring around it, from minY up to the
     * shell's top layer.
     */
    public BoundingBox claimedArea(int width, int length, int minY) {
        // One block wider on each side than the dig area, and from w = size to size + length + 1.
        // The lower bound is then replaced by minY, while the top stays at the shell's top layer.
        int u0 = areaStartU(width) - 1;
        int w0 = size;
        BoundingBox ring = BoundingBox.fromCorners(at(u0, 0, w0), at(u0 + width + 1, size - 1, w0 + length + 1));
        return new BoundingBox(ring.minX(), minY, ring.minZ(), ring.maxX(), ring.maxY(), ring.maxZ());
    }

    /** V of the crane rings for a format version. */
    public int ringV(int version) {
        return version == FRAME_LEGACY ? size - 1 : size;
    }

    /** World Y of the crane rings for a format version. */
    public int ringY(int version) {
        return origin.getY() + ringV(version);
    }

    /** W where the rails begin: at the controller side when the rings span the whole rig. */
    public int railStartW(int version) {
        return version == FRAME_LEGACY ? size : 0;
    }

    /** True when a local position lies within the shell's bounds. */
    public boolean inShell(int u, int v, int w) {
        return u >= 0 && v >= 0 && w >= 0 && u < size && v < size && w < size;
    }

    /**
     * Leg columns as {u, w} local pairs: on both sides of the area at the front of the shell,
     * just behind the shell, and at the far end of the area.
     */
    public int[][] legColumns(int width, int length) {
        // u0 and u1 are the ring's side columns. The front pair at w = 0 can fall within the
        // shell's width; framePositions skips those shell positions.
        int u0 = areaStartU(width) - 1;
        int u1 = u0 + width + 1;
        int w0 = size;
        int w1 = w0 + length + 1;
        return new int[][] {{u0, 0}, {u1, 0}, {u0, w0}, {u1, w0}, {u0, w1}, {u1, w1}};
    }

    /** V of the top of the legs: one below the rings. */
    public int legTopV(int version) {
        return ringV(version) - 1;
    }

    /**
     * The v2 frame: each leg column outside the shell, from its given bottom (or the shell floor)
     * up to the rings, plus the rings and rails.
     */
    public List<BlockPos> framePositions(int width, int length, int[] legBottoms) {
        List<BlockPos> out = new ArrayList<>();
        int top = legTopV(FRAME_V2);
        int[][] legs = legColumns(width, length);
        for (int i = 0; i < legs.length; i++) {
            int u = legs[i][0];
            int w = legs[i][1];
            // Leg bottoms are world Y values converted to local v, and may be negative below the
            // shell floor. Example: origin Y 60 and bottom 40 give v = -20. A missing entry starts
            // at v = 0.
            int bottomV = legBottoms != null && i < legBottoms.length ? legBottoms[i] - origin.getY() : 0;
            for (int v = bottomV; v <= top; v++) {
                // Leg blocks inside the shell are skipped so the frame never replaces a shell
                // block. If a bottom lies above top, that leg adds nothing.
                if (!inShell(u, v, w)) {
                    out.add(at(u, v, w));
                }
            }
        }
        out.addAll(ringPositions(width, length, FRAME_V2));
        return out;
    }

    /** @see #framePositions(int, int, int[]) */
    public List<BlockPos> framePositions(int width, int length) {
        return framePositions(width, length, null);
    }

    /**
     * Crane rings and rails for a format version: two rails along the area's sides starting at
     * railStartW, joined by cross rails just behind the shell and at the far end of the area.
     */
    public List<BlockPos> ringPositions(int width, int length, int version) {
        List<BlockPos> out = new ArrayList<>();
        int u0 = areaStartU(width) - 1;
        int u1 = u0 + width + 1;
        int w0 = size;
        int w1 = w0 + length + 1;
        int v = ringV(version);
        // The side rails include both corners. The cross rails below run strictly between u0 and
        // u1, so no position is listed twice.
        for (int w = railStartW(version); w <= w1; w++) {
            out.add(at(u0, v, w));
            out.add(at(u1, v, w));
        }
        for (int u = u0 + 1; u < u1; u++) {
            out.add(at(u, v, w0));
        }
        for (int u = u0 + 1; u < u1; u++) {
            out.add(at(u, v, w1));
        }
        return out;
    }

    /**
     * The legacy frame: a rectangle around the dig area on the top layer, with corner columns
     * down to the shell floor.
     */
    public List<BlockPos> legacyFramePositions(int width, int length) {
        List<BlockPos> out = new ArrayList<>();
        int u0 = areaStartU(width) - 1;
        int u1 = u0 + width + 1;
        int w0 = size;
        int w1 = w0 + length + 1;
        int top = size - 1;
        // The front edge includes both corners, the sides start one row later, and the back edge
        // excludes the corners. Each position appears once.
        for (int u = u0; u <= u1; u++) {
            out.add(at(u, top, w0));
        }
        for (int w = w0 + 1; w <= w1; w++) {
            out.add(at(u0, top, w));
            out.add(at(u1, top, w));
        }
        for (int u = u0 + 1; u < u1; u++) {
            out.add(at(u, top, w1));
        }
        for (int v = top - 1; v >= 0; v--) {
            out.add(at(u0, v, w0));
            out.add(at(u1, v, w0));
            out.add(at(u0, v, w1));
            out.add(at(u1, v, w1));
        }
        return out;
    }

    /**
     * Bounds of the frame for a format version: legacy frames reach down to the shell floor,
     * v2 frames down to minY.
     */
    public BoundingBox frameBox(int width, int length, int version, int minY) {
        int u0 = areaStartU(width) - 1;
        int u1 = u0 + width + 1;
        int w1 = size + length + 1;
        // For v2 the lower bound becomes minY because legs may reach below the shell floor.
        BoundingBox b = BoundingBox.fromCorners(at(u0, 0, railStartW(version)), at(u1, ringV(version), w1));
        return new BoundingBox(b.minX(), version == FRAME_LEGACY ? b.minY() : minY, b.minZ(),
                b.maxX(), b.maxY(), b.maxZ());
    }

    /** The hatch position: the centre of the shell's top layer. */
    public BlockPos hatch() {
        // For an even size the centre rounds down; size 4 gives local (1, 3, 1).
        return at((size - 1) / 2, size - 1, (size - 1) / 2);
    }
}
