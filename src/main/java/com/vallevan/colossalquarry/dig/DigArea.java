/*
 * Describes an inclusive dig box with its dimensions and lists the chunks it overlaps as a snake,
 * each chunk row reversed against the previous one, so consecutive chunks are neighbours.
 */
package com.vallevan.colossalquarry.dig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * A dig box, inclusive on all sides.
 */
public record DigArea(int minX, int minZ, int maxX, int maxZ, int topY, int bottomY) {

    public int width() { return maxX - minX + 1; }
    public int length() { return maxZ - minZ + 1; }
    public int layerSize() { return width() * length(); }
    /**
     * Clamped to 0 when bottomY lies above topY.
     */
    public int layers() { return Math.max(0, topY - bottomY + 1); }

    /** Every chunk the area overlaps, in zigzag order. */
    public List<ChunkPos> chunks() {
        final List<ChunkPos> out = new ArrayList<>();
        // Shifting by 4 floor-divides by 16, so negative coordinates land in the right chunk: -1
        // >> 4 is -1.
        final int cx0 = minX >> 4, cx1 = maxX >> 4;
        final int cz0 = minZ >> 4, cz1 = maxZ >> 4;
        for (int cz = cz0; cz <= cz1; cz++) {
            // Odd rows counted from cz0 run from cx1 back to cx0.
            final boolean reverse = ((cz - cz0) & 1) == 1;
            for (int i = 0; i <= cx1 - cx0; i++) {
                out.add(new ChunkPos(reverse ? cx1 - i : cx0 + i, cz));
            }
        }
        return out;
    }
}
