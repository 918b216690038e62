package com.vallevan.colossalquarry.client.gantry;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Particle effects at the gantry's bite: sparks, dust and clouds emitted from the blocks just cut, or from the
 * tool position when nothing was cut. */
public final class Fx {
    public Level level;
    public RandomSource random;
    public double x, y, z;           // fallback emitter position when there's nothing cut to emit from
    public double dirX, dirZ;        // heading — sparks get a back-kick against it
    /**
     * Capacity is 16 cut blocks per tick. Only the first `blocks` entries are meaningful.
     */
    public final int[] bx = new int[16], by = new int[16], bz = new int[16];
    public final BlockState[] states = new BlockState[16]; // the blocks just cut, for block-coloured crumbs
    public int blocks;
    public float speed;              // current advance rate, scales the spawn counts
    public long time;
    public double carX, top, bridgeZ;
    public GantryFrame frame;

    /** Remember a block this tick cut, so sparks and dust can eject from it. Extra blocks past capacity are dropped. */
    void add(int x, int y, int z, BlockState state) {
        if (blocks < states.length) {
            bx[blocks] = x; by[blocks] = y; bz[blocks] = z; states[blocks] = state; blocks++;
        }
    }

    /** Higher of two random picks — effects favour the top of the cut. */
    private int pick() {
        // This needs blocks > 0, because nextInt(0) throws. Every caller checks this first.
        int first = random.nextInt(blocks), second = random.nextInt(blocks);
        return by[second] > by[first] ? second : first;
    }

    /** Scales a per-tick spawn count by advance speed and by how many blocks were cut, rounding the fraction
     * randomly. */
    private int scaled(int base) {
        // For example, base 4, speed 1 and 5 blocks gives 4 * 1.5 * (1 + 0.3 * 2) = 9.6. A single
        // block at speed 0 gives 0.6 * base.
        double n = base * (0.6 + speed * 0.9) * (1.0 + 0.3 * Math.sqrt(Math.max(0, blocks - 1)));
        int floor = (int) n;
        // Random rounding keeps the mean at n: 9.6 yields 10 with 60% chance and 9 otherwise.
        return floor + (random.nextDouble() < n - floor ? 1 : 0);
    }

    /** Sparks sprayed in a random direction from just above a cut block, or around the fallback position when
     * nothing was cut. */
    public void sparks(ParticleOptions type, int base, double speedScale) {
        int n = scaled(base);
        for (; n > 0; n--) {
            var a = random.nextDouble() * Math.PI * 2;
            double px, pz, py;
            if (blocks > 0) {
                int k = pick();
                py = by[k] + 1.02;                      // just over the block's top
                px = bx[k] + 0.15 + random.nextDouble() * 0.7;
                pz = bz[k] + 0.15 + random.nextDouble() * 0.7;
            } else {
                var r = 0.18 + random.nextDouble() * 0.15;
                // The fallback ring has a radius of 0.18 to 0.33 and is pushed 0.25 ahead along
                // the heading.
                px = x + Math.cos(a) * r + dirX * 0.25;
                pz = z + Math.sin(a) * r + dirZ * 0.25;
                py = y + 0.05;
            }
            // Subtracting 0.8 of the heading tilts the spray backwards, away from the direction of
            // travel.
            var dx = (Math.cos(a) - dirX * 0.8) * speedScale * (0.4 + random.nextDouble());
            var dz = (Math.sin(a) - dirZ * 0.8) * speedScale * (0.4 + random.nextDouble());
            var dy = speedScale * (0.3 + random.nextDouble() * 0.9);
            level.addParticle(type, px, py, pz, dx, dy, dz);
        }
    }

    /** Crumbs textured like the blocks just cut, thrown up off their top faces. Nothing is emitted when nothing
     * was cut. */
    public void dust(int base) {
        if (blocks <= 0) return;  // crumbs need something cut to throw up
        int n = scaled(base);
        for (; n > 0; n--) {
            int k = pick();
            var crumbs = new BlockParticleOption(ParticleTypes.BLOCK, states[k]);
            var px = bx[k] + 0.1 + random.nextDouble() * 0.8;
            var pz = bz[k] + 0.1 + random.nextDouble() * 0.8;
            level.addParticle(crumbs, px, by[k] + 1.0 + random.nextDouble() * 0.3, pz,
                (random.nextDouble() - 0.5) * 0.3, 0.1 + random.nextDouble() * 0.25, (random.nextDouble() - 0.5) * 0.3);
        }
    }

    /** A single slowly rising particle over the cut, or over the fallback position when nothing was cut. */
    public void cloud(ParticleOptions type, int thin) {               // thin: spawn 1 in N
        // A thin of 1 or less always spawns. A thin of 4 spawns on about one call in four.
        if (thin > 1 && random.nextInt(thin) != 0) return;
        double px, pz, py;
        if (blocks > 0) { // over a block just cut
            int k = pick();
            px = bx[k] + random.nextDouble();
            pz = bz[k] + random.nextDouble();
            py = by[k] + 1.2;
        } else {        // nothing cut: around the fallback position
            px = x + (random.nextDouble() - 0.5) * 0.8;
            pz = z + (random.nextDouble() - 0.5) * 0.8;
            py = y + 0.2;
        }
        level.addParticle(type, px, py, pz, 0, 0.02 + random.nextDouble() * 0.03, 0);
    }

    /** A particle at a local-space spot, converted to world space through {@link #frame} when one is set, with a
     * little horizontal jitter on its velocity. Spawns 1 in {@code thin} calls. */
    public void puff(ParticleOptions type, double lx, double y, double lz, int thin, double vx, double vy, double vz) {
        if (thin > 1 && random.nextInt(thin) != 0) return;
        // Without a frame, the local coordinates are used directly as world coordinates.
        var px = frame != null ? frame.worldX(lx, lz) : lx;
        var pz = frame != null ? frame.worldZ(lx, lz) : lz;
        level.addParticle(type, px, y, pz, vx + (random.nextDouble() - 0.5) * 0.02, vy, vz + (random.nextDouble() - 0.5) * 0.02);
    }

}
