package com.vallevan.colossalquarry.client.gantry;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Everything a gantry piece needs to know before it's drawn: the frame, the bounds, the animation state and the
 * camera, with helpers for light, culling and level of detail. */
public final class GantryScene {
    public Level level;
    public final GantryFrame frame = new GantryFrame();
    public int x0, x1, z0, z1, railZ;
    public int areaMinX, areaMaxX, areaMinZ, areaMaxZ;
    public int ringY;
    public double top, roofY, hatchX, hatchZ;
    public boolean hatch;
    public float hatchOpen;
    public double bridgeZ, carX, tipY;
    public float spin, spinRate;
    public float lights;
    public boolean working;
    public boolean parked;
    public float swayX, swayZ;
    public double bridgeTravel, carTravel;
    public float speed;
    public float moving;
    public int biteW = 1, biteD = 1;
    public float fold;
    public int head;
    public float swap;
    public boolean drawBridge = true;
    public float time;

    public Frustum frustum;
    public double camX, camY, camZ;

    // Last looked-up block and its light, so repeated queries inside one block skip the lookup.
    private long lightKey = Long.MIN_VALUE;
    private int lightVal;
    private final BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

    /** Light at a local-space point, taken from the world block it falls in. */
    public int light(double x, double y, double z) {
        // Flooring rather than truncating puts negative coordinates in the right block: -0.5 falls
        // in block -1.
        mut.set(Math.floor(frame.worldX(x, z)), Math.floor(y), Math.floor(frame.worldZ(x, z)));
        long k = mut.asLong();
        if (k != lightKey) {
            lightKey = k;
            lightVal = LevelRenderer.getLightColor(level, mut);
        }
        return lightVal;
    }

    /** Whether a local-space extent reaches the view; always true without a frustum. */
    public boolean visible(double lx0, double ly0, double lz0, double lx1, double ly1, double lz1) {
        if (frustum == null) return true;
        // A rotation can swap which corner is smaller, for example SOUTH flips both axes. The box
        // is therefore rebuilt from min/max.
        var ax = frame.worldX(lx0, lz0); var az = frame.worldZ(lx0, lz0);
        var bx = frame.worldX(lx1, lz1); var bz = frame.worldZ(lx1, lz1);
        // Y passes through unchanged because the frame only rotates about the vertical axis.
        return frustum.isVisible(new AABB(Math.min(ax, bx), ly0, Math.min(az, bz),
            Math.max(ax, bx), ly1, Math.max(az, bz)));
    }

    /** Level of detail by squared distance to the camera: 0 within 32 blocks, 1 within 72, otherwise 2. */
    public int lod(double x, double y, double z) {
        var d = dist2(x, y, z);
        // 1024 = 32² and 5184 = 72², which avoids a square root.
        return d < 1024 ? 0 : d < 5184 ? 1 : 2;
    }
    public double dist2(double x, double y, double z) {
        double dx = x - camX, dy = y - camY, dz = z - camZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The bounds are inclusive, so x0 = 0 and x1 = 9 span 10 blocks.
     */
    public int span() { return x1 - x0 + 1; }
    /**
     * The result is clamped to 0 when the tip is above the top.
     */
    public double depth() { return Math.max(0, top - tipY); }
}
