package com.vallevan.colossalquarry.silo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Pure geometry of one silo box, from {@code min} to {@code max} inclusive, shell included, with
 * no dependency on a level. Storage counts every cell of it, shell too: a 3x3x3 silo holds 27
 * blocks' worth. Callers pass corners already sorted.
 */
public record SiloLayout(BlockPos min, BlockPos max) {

    public int sizeX() {
        return max.getX() - min.getX() + 1;
    }

    public int sizeY() {
        return max.getY() - min.getY() + 1;
    }

    public int sizeZ() {
        return max.getZ() - min.getZ() + 1;
    }

    /** The number of cells in the box, shell included; the storage capacity is counted from it. */
    public long volume() {
        return (long) sizeX() * sizeY() * sizeZ();
    }

    /**
     * On how many axes {@code p} lies on a face of the box: 0 inside, 1 on a face, 2 on an edge,
     * 3 on a corner. Face-only parts (glass, terminal, ports) need exactly 1.
     */
    public int extremes(BlockPos p) {
        return end(p.getX(), min.getX(), max.getX())
                + end(p.getY(), min.getY(), max.getY())
                + end(p.getZ(), min.getZ(), max.getZ());
    }

    private static int end(int v, int lo, int hi) {
        return v == lo || v == hi ? 1 : 0;
    }

    public boolean isShell(BlockPos p) {
        return extremes(p) > 0;
    }

    /** The whole box, as the silo registry stores it to find overlapping shells. */
    public BoundingBox box() {
        return BoundingBox.fromCorners(min, max);
    }

    /** The box's render bounds, covering the max corner's block too. */
    public AABB aabb() {
        return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
    }

    /**
     * The direction pointing out of the box from the face {@code p} lies on, e.g. SOUTH on the
     * max-z wall: where a port there pushes. On an edge the first axis of x, y, z wins; inside
     * the box it is null.
     */
    @Nullable
    public Direction outward(BlockPos p) {
        if (p.getX() == min.getX()) return Direction.WEST;
        if (p.getX() == max.getX()) return Direction.EAST;
        if (p.getY() == min.getY()) return Direction.DOWN;
        if (p.getY() == max.getY()) return Direction.UP;
        if (p.getZ() == min.getZ()) return Direction.NORTH;
        if (p.getZ() == max.getZ()) return Direction.SOUTH;
        return null;
    }

    /**
     * The size for the terminal's title, such as "3x9x5". Sizes are at most SiloShape.MAX, well
     * within the 32 characters the sync packet allows.
     */
    public String sizeText() {
        return sizeX() + "x" + sizeY() + "x" + sizeZ();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("min", NbtUtils.writeBlockPos(min));
        tag.put("max", NbtUtils.writeBlockPos(max));
        return tag;
    }

    /** Reads what {@link #save} wrote; a missing corner reads as the origin. */
    public static SiloLayout load(CompoundTag tag) {
        return new SiloLayout(NbtUtils.readBlockPos(tag, "min").orElse(BlockPos.ZERO),
                NbtUtils.readBlockPos(tag, "max").orElse(BlockPos.ZERO));
    }
}
