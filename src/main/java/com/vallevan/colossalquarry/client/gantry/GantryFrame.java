package com.vallevan.colossalquarry.client.gantry;

import com.vallevan.colossalquarry.rig.RigLayout;

import net.minecraft.core.Direction;

/** One facing's conversion between a rig's local frame and the world, as a quarter-turn rotation about the rig's
 * origin. */
public final class GantryFrame {
    /** Rotation as cosine/sine of the quarter-turn, and the pivot block. */
    public int c = 1, s = 0, px, pz;

    public void set(RigLayout rig) {
        var f = rig.facing();
        switch (f) {
            // For EAST, a local point one block east of the pivot maps to one block south of it in
            // the world.
            case EAST -> { c = 0; s = -1; }
            case SOUTH -> { c = -1; s = 0; }
            case WEST -> { c = 0; s = 1; }
            default -> { c = 1; s = 0; }
        }
        px = rig.origin().getX();
        pz = rig.origin().getZ();
    }

    /**
     * This gives EAST -90, WEST 90, SOUTH 180, and 0 otherwise.
     */
    public float degrees() { return s == 0 ? (c == 1 ? 0f : 180f) : (s == 1 ? 90f : -90f); }
    /**
     * This is true for every facing except the default branch.
     */
    public boolean turned() { return c != 1; }

    public double worldX(double lx, double lz) { return px + c * (lx - px) + s * (lz - pz); }
    public double worldZ(double lx, double lz) { return pz - s * (lx - px) + c * (lz - pz); }
    /**
     * This is the inverse of worldX/worldZ, using the transposed rotation, so local -> world ->
     * local returns the start point.
     */
    public double localX(double wx, double wz) { return px + c * (wx - px) - s * (wz - pz); }
    public double localZ(double wx, double wz) { return pz + s * (wx - px) + c * (wz - pz); }
    // Directions rotate without the pivot — a heading is a vector, not a place.
    public double dirLocalX(double wx, double wz) { return c * wx - s * wz; }
    public double dirLocalZ(double wx, double wz) { return s * wx + c * wz; }
    /** A local vector in world terms. */
    public double dirWorldX(double lx, double lz) { return c * lx + s * lz; }
    public double dirWorldZ(double lx, double lz) { return -s * lx + c * lz; }
}
