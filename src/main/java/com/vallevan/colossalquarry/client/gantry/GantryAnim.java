package com.vallevan.colossalquarry.client.gantry;

import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.client.RenderClock;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.ToolChanger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side animation state of one quarry's gantry.
 *
 * <p>One {@link Track} per drill moves its carriage toward the controller's
 * published drill position and bite, walks the bite in serpentine order, and
 * drives the vanilla block-crack overlay on the blocks it is cutting.
 */
@SuppressWarnings("removal")
public final class GantryAnim {

    /**
     * Weakly keyed: an entry can vanish once nothing else holds its block entity. tickAll also
     * drops removed or unrendered ones.
     */
    private static final Map<QuarryControllerBlockEntity, GantryAnim> ANIMS = new WeakHashMap<>();

    /** Ticks a bite takes per pass-sized group of blocks; a bite's duration
     * scales with its block count over the pass size. */
    static final double BITE_TICKS = 5.0;

    /** How deep the bit sinks below the top of the block it cuts. */
    public static final double DIP = 0.3;

    /** How far a drill that is not working lifts above its cutting height. */
    public static final double REST_LIFT = 1.25;

    /** How far above the frame top a parked drill rides; also the cap for
     * every target height. */
    public static final double PARK_TIP = 0.15;

    /** Most drills one quarry animates. */
    public static final int MAX_DRILLS = 4;

    /** Crack overlay slots per track. */
    static final int CRACKS = 16;

    static final double SYNC_LEAD = 1.5;

    final GantryFrame frame = new GantryFrame();
    final Track[] tracks = new Track[MAX_DRILLS];

    /** How many drills are live: 1 to {@link #MAX_DRILLS}. */
    int drills;

    /** Height of the frame top the carriages ride under. */
    double top;

    // The dig area the tracks were last set up for.
    int minX;
    int maxX;
    int minZ;
    int maxZ;
    int topY;
    boolean hasArea;

    /** Frame pieces animated alongside the tracks. */
    final FramePieces pieces = new FramePieces();

    /** Clock value the animation was last ticked to. */
    private long lastTicked = Long.MIN_VALUE;

    /** Tool-changer hatch opening, at the start of this tick and now. */
    float pHatch;
    float hatch;

    /** Tool-changer swap progress, at the start of this tick and now. */
    float pSwap;
    float swap;

    /** Game time of the last render; {@link #tickAll} drops anims that were
     * not rendered for 40 ticks. */
    long lastRendered;

    /** Base id for the vanilla crack overlay: each track uses {@link #CRACKS}
     * ids below its own base, derived from the controller position. */
    private final int breakerBase;

    private GantryAnim(QuarryControllerBlockEntity be) {
        long h = be.getBlockPos().asLong();
        // Folds the upper bits of the packed position into the 22 low bits the mask keeps, so the
        // high bits also affect the base.
        h ^= h >>> 29;
        // Ids run downward from -2^30 in blocks of MAX_DRILLS × CRACKS = 64, one block per 22-bit
        // hash value. Example: a masked hash of 1 gives base -1,073,741,888. The lowest base is
        // -1,342,177,216, so every id stays a negative int.
        this.breakerBase = -1_073_741_824 - (int) (h & 0x3FFFFF) * (MAX_DRILLS * CRACKS);
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new Track(this, i, breakerBase - i * CRACKS);
        }
    }

    public static GantryAnim of(QuarryControllerBlockEntity be) {
        // One animation per block entity. A new one starts uninitialised and snaps to its first
        // target.
        return ANIMS.computeIfAbsent(be, GantryAnim::new);
    }

    /** Advances every animation of the client level one tick at the level's
     * game time. */
    public static void tickAll() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, every entry is dropped without clearing its cracks.
            ANIMS.clear();
            return;
        }
        // While paused, nothing advances and nothing is dropped.
        if (mc.isPaused() || ANIMS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        Iterator<Map.Entry<QuarryControllerBlockEntity, GantryAnim>> it = ANIMS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<QuarryControllerBlockEntity, GantryAnim> entry = it.next();
            QuarryControllerBlockEntity be = entry.getKey();
            GantryAnim anim = entry.getValue();
            if (be == null || be.isRemoved()) {
                anim.clearCracks();
                it.remove();
                continue;
            }
            // Such entries are advanced by renderTick instead.
            if (be.getLevel() != level) {
                // Belongs to another level: leave it alone.
                continue;
            }
            if (now - anim.lastRendered > 40L) {
                // Not rendered for two seconds: drop it and its cracks.
                anim.clearCracks();
                it.remove();
                continue;
            }
            anim.tick(be, level, now);
        }
    }

    /** Catches the animation up to the render clock for levels other than the
     * client level: at most the last 20 ticks are simulated, and a clock that
     * went backwards restarts from the current tick. */
    public void renderTick(QuarryControllerBlockEntity be, Level level) {
        if (level == Minecraft.getInstance().level) {
            return; // tickAll already drives the client level
        }
        long now = RenderClock.ticks(level);
        // On the first call, or when the clock ran backwards, this starts one tick behind so only
        // the current tick runs.
        if (lastTicked == Long.MIN_VALUE || now < lastTicked) {
            lastTicked = now - 1;
        }
        // Caps the catch-up. Example: lastTicked 100 and now 150 runs ticks 130 to 150, 21 in all.
        for (long t = Math.max(lastTicked + 1, now - 20); t <= now; t++) {
            tick(be, level, t);
        }
        lastTicked = now;
    }

    public static void clear() {
        for (GantryAnim a : ANIMS.values()) {
            a.clearCracks();
        }
        ANIMS.clear();
    }

    private void clearCracks() {
        for (Track t : tracks) {
            t.clearCrack();
        }
    }

    /** Advances one quarry's animation one tick for the given clock value. */
    void tick(QuarryControllerBlockEntity be, Level level, long now) {
        // Set here too, so renderTick does not replay ticks this call already ran.
        lastTicked = now;
        // Previous values are copied before anything changes, so fill can interpolate between
        // them.
        pHatch = hatch;
        pSwap = swap;
        RigLayout layout = be.layout();
        pieces.tick(be, level, now);

        // Without a formed, built frame the tracks hold still and drop their cracks.
        if (layout == null || !be.isFormed() || !be.isFrameBuilt()) {
            for (Track t : tracks) {
                // Saving without moving makes the interpolated pose stand still.
                t.save();
                t.clearCrack();
            }
            return;
        }
        frame.set(layout);
        BoundingBox area = layout.digArea(be.areaWidth(), be.areaLength());
        // The comparison runs before the fields below are overwritten. A changed area or drill
        // count resets every track's bites.
        boolean changed = !hasArea || area.minX() != minX || area.maxX() != maxX
                || area.minZ() != minZ || area.maxZ() != maxZ || area.maxY() != topY;
        minX = area.minX(); maxX = area.maxX(); minZ = area.minZ(); maxZ = area.maxZ(); topY = area.maxY();
        hasArea = true;
        top = be.ringY() + 1.0;
        List<BlockPos> drills = be.clientDrills;
        // At least one track runs even with an empty drill list, because track 0 takes its
        // position from drillPos(). Every other track's index stays below the list size.
        int n = Math.max(1, Math.min(MAX_DRILLS, drills.size()));
        if (n != this.drills) {
            changed = true;
        }
        this.drills = n;
        int[] shape = be.clientBite;
        long[] bites = be.clientBites; // per-drill bite corners, two per drill
        // Each drill's own strip when broadcast, else the whole area.
        int[] strips = be.clientStrips;
        // A shape without exactly two entries means 1×1. Width is at least 1 and depth is clamped
        // to 1 or 2.
        int bw = shape != null && shape.length == 2 ? Math.max(1, shape[0]) : 1;
        int bd = shape != null && shape.length == 2 ? Math.max(1, Math.min(2, shape[1])) : 1;

        // Sieve runs get no jumps ahead of the published bite.
        boolean sieve = be.clientSieve;
        for (int i = 0; i < tracks.length; i++) {
            Track t = tracks[i];
            if (changed) {
                // Bites live in world space, which the new area redefined.
                t.resetBites();
            }
            if (i >= n) {
                // Unused tracks hold still, drop their cracks and start over
                // when they come back.
                t.save();
                t.clearCrack();
                // Returning tracks snap to their first target instead of gliding in from a stale
                // pose.
                t.initialised = false;
                continue;
            }
            // Four ints per drill, in the argument order of strip: minX, minZ, maxX, maxZ.
            if (strips != null && strips.length >= 4 * (i + 1)) {
                t.strip(strips[4 * i], strips[4 * i + 1], strips[4 * i + 2], strips[4 * i + 3]);
            } else {
                // The parked branch recognises this fallback by comparing the strip with the whole
                // area.
                t.strip(minX, minZ, maxX, maxZ);
            }
            // Corners are packed BlockPos longs, decoded in onBite. The zeros are never read when
            // has is false.
            boolean has = bites != null && bites.length >= 2 * (i + 1);
            t.tick(be, level, now, i == 0 ? be.drillPos() : drills.get(i), bw, bd, sieve,
                    has, has ? bites[2 * i] : 0L, has ? bites[2 * i + 1] : 0L);
        }

        // The hatch moves at most 0.08 a tick toward open or closed.
        ToolChanger view = be.toolChanger();
        float wantHatch = view.hatchOpen() ? 1.0F : 0.0F;
        // Example: going from closed to open takes 13 ticks, 12 steps of 0.08 and a final 0.04.
        hatch += Math.max(-0.08F, Math.min(0.08F, wantHatch - hatch));
        // Swap progress is taken as is each tick.
        swap = view.swapProgress(now);
    }

    /** Records the game time the animation was last drawn at. */
    public void markRendered(long gameTime) {
        lastRendered = gameTime;
    }

    /** Whether the first track has a position yet. */
    public boolean isInitialised() {
        return tracks[0].initialised;
    }

    /** How many drills are live. */
    public int drills() {
        return drills;
    }

    public FramePieces pieces() {
        return pieces;
    }

    public Track track(int i) {
        return tracks[i];
    }

    /** Projects track {@code i} and the tool changer into the scene. */
    public void fill(GantryScene s, int i, float pt) {
        tracks[i].fill(s, pt);
        s.hatchOpen = pHatch + (hatch - pHatch) * pt;
        // A swap at or below zero shows as zero at once, with no interpolated tail.
        s.swap = swap <= 0.0F ? 0.0F : pSwap + (swap - pSwap) * pt;
    }

    /** Animation state of one drill's carriage. */
    public static final class Track {

        private final GantryAnim rig;
        final int index;
        private final int breakerBase;
        private final Fx fx = new Fx();
        /** Whether the carriage has a position yet. */
        boolean initialised;

        /** This track's strip of the dig area. */
        private int sx0, sz0, sx1, sz1;

        /** The pass size: width and depth of a bite. */
        int biteW = 1, biteD = 1;

        // The bite shown on this track: its min/max corners, valid only while hasBite.
        private boolean hasBite;
        private int bx0, by0, bz0, bx1, by1, bz1;

        /** Tick the shown bite started at. */
        private double biteStart;
        /** How many ticks the shown bite takes. */
        private double biteTicks = BITE_TICKS;
        /** How many bites the shown one is ahead of the published one. */
        private int ahead;

        /** The published bite's corners as last seen; a change is a new bite. */
        private long lastMin = Long.MIN_VALUE;
        private long lastMax = Long.MIN_VALUE;

        /** Consecutive bites shown without anchoring on the previous one. */
        private int jumps;

        /** Scratch bounds for the next-bite search (filled by {@link #nextOf}). */
        private final int[] next = new int[6];

        /** Last published drill position. */
        private BlockPos lastDrill;
        /** Tick of the last progress sign (a drill move or a new bite) and an
         * exponential moving average of the gaps between them, starting at 10. */
        private long lastProgress = Long.MIN_VALUE;
        private double syncEvery = 10.0;

        /** Horizontal speed scale, from the bite width. */
        double vel = 0.2;

        /** Scratch target from the tool changer while tripping. */
        private final double[] route = new double[3];

        // Carriage position in world space, at the start of this tick and now.
        public double px, py, pz;
        public double x, y, z;

        float pSpin, spin, spinRate;
        float pLights, lights;
        float pSwayX, swayX, swayXv;
        float pSwayZ, swayZ, swayZv;
        double pBridgeTravel, bridgeTravel;
        double pCarTravel, carTravel;
        // Smoothed frame-local velocity and its value last tick, for the sway.
        private double svx, svz;
        private double lastSvx, lastSvz;
        float pMoving, moving;
        float pFold, fold = 1.0F;
        boolean working;

        /** No drill position is published: the carriage rests under the frame top. */
        boolean parked = true;
        /** The first drill is travelling to or from the tool changer. */
        boolean tripping;
        /** Head in use: 0 bit, 1 pump. */
        int tool;

        private final BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        private final BlockPos[] crackPos = new BlockPos[CRACKS];
        private final int[] crackStage = new int[CRACKS];
        private long crackTick;

        Track(GantryAnim rig, int index, int breakerBase) {
            this.rig = rig;
            this.index = index;
            this.breakerBase = breakerBase;
            // -1 marks an empty slot.
            Arrays.fill(crackStage, -1);
        }

        void save() {
            px = x;
            py = y;
            pz = z;
            pSpin = spin;
            pLights = lights;
            pSwayX = swayX;
            pSwayZ = swayZ;
            pBridgeTravel = bridgeTravel;
            pCarTravel = carTravel;
            pMoving = moving;
            pFold = fold;
        }

        /** Sets this track's strip; the corners may come in either order. */
        void strip(int minX, int minZ, int maxX, int maxZ) {
            this.sx0 = Math.min(minX, maxX);
            this.sx1 = Math.max(minX, maxX);
            this.sz0 = Math.min(minZ, maxZ);
            this.sz1 = Math.max(minZ, maxZ);
        }

        /** Forgets the shown bite; the next published one re-anchors. */
        void resetBites() {
            hasBite = false;
            ahead = 0;
            jumps = 0;
            lastMax = lastMin = Long.MIN_VALUE;
        }

        /** Speed factor in [0.3, 1], growing with the log of the bite's block count. */
        public float speed() {
            int n = Math.max(1, biteW * biteD);
            // log2 of the block count over 3: 1 block gives 0.3, 2 give about 0.53, 4 about 0.77,
            // and 8 or more give 1.0.
            return (float) Math.min(1.0, 0.3 + 0.7 * (Math.log(n) / Math.log(2)) / 3.0);
        }

        // Length of the bit below the hub; the pump has none.
        private double bitLength() {
            return tool == 0 ? WeatheredGantry.bitLength(biteW, biteD) : 0.0;
        }

        /** One tick of this track. */
        void tick(QuarryControllerBlockEntity be, Level level, long now, BlockPos d, int bw, int bd,
                  boolean sieve, boolean hasBites, long bMin, long bMax) {
            save();
            GantryAnim rig = this.rig;
            ToolChanger view = be.toolChanger();
            // Only the first drill uses the tool changer.
            tripping = index == 0 && view.tripping();
            tool = index == 0 && view.headShown(now) == QuarryControllerBlockEntity.Tool.PUMP ? 1 : 0;

            // Look-ahead bites were sized for the old pass, so the count ahead restarts.
            if (bw != biteW || bd != biteD) {
                biteW = bw;
                biteD = bd;
                ahead = 0;
            }
            // Example: bite width 5 gives 1.0, which lets the carriage move 0.45 + 1.3 = 1.75
            // blocks a tick.
            vel = bw / BITE_TICKS;

            // A moved drill or a new bite counts as progress.
            boolean progress = false;
            // Moves made while tripping are not progress. lastDrill still follows them, so the
            // return from the trip does not count either.
            if (d != null && !d.equals(lastDrill) && !tripping) {
                progress = true;
            }
            lastDrill = d;

            // The last corners are forgotten, so the next published bite counts as new.
            if (!hasBites) {
                hasBite = false;
                lastMin = lastMax = Long.MIN_VALUE;
            } else if (!tripping && (bMin != lastMin || bMax != lastMax)) {
                // Corners are recorded only outside a trip, so the first bite after the trip still
                // goes through onBite.
                lastMin = bMin;
                lastMax = bMax;
                if (onBite(bMin, bMax, now)) {
                    progress = true;
                }
            }

            if (progress) {
                onProgress(now);
            }

            // Digging stalls when no progress came for three average gaps (at least 30 ticks).
            boolean digging = d != null && be.isRunning()
                    && be.phase() == QuarryControllerBlockEntity.Phase.DIGGING && !tripping;
            // Example: an average gap of 10 ticks stalls after 30 ticks, one of 25 after 75.
            boolean stalled = digging && now - lastProgress > Math.max(30, 3.0 * syncEvery);
            working = digging && !stalled;
            parked = d == null && !tripping;

            // Keep the bite's progress between the columns already cleared and
            // at most one column beyond them.
            if (hasBite && working) {
                int cols = bx1 - bx0 + 1;
                // Example: 4 columns with one cleared give gone 0.25, so progress is held between
                // 0.25 and 0.5.
                double gone = (double) firstStanding(level) / cols;
                double p = (now - biteStart) / biteTicks;
                double want = Math.max(gone, Math.min(p, gone + 1.0 / cols));
                // biteStart is rewritten so that next tick's raw progress starts from the clamped
                // value.
                biteStart = now - want * biteTicks;
            }

            // Once the shown bite is done, move on to the next one in walk
            // order, up to one (or two when progress comes slowly) ahead of
            // the published bite.
            int maxAhead = syncEvery > biteTicks * 1.4 ? 2 : 1;
            // maxAhead example: with 5-tick bites, an average gap above 7 ticks allows two bites
            // ahead. After three unanchored snaps in a row, look-ahead stops until an anchored
            // bite resets jumps.
            if (hasBite && working && !sieve && ahead < maxAhead && jumps < 3
                    && now - biteStart >= biteTicks
                    && nextOf(bx0, by0, bz0, bx1, by1, bz1, next)) {
                int[] nb = next;
                // The next bite starts where the last one ended, but no earlier than one tick ago,
                // so it never starts already part done after a wait.
                show(nb[0], nb[1], nb[2], nb[3], nb[4], nb[5], Math.max(biteStart + biteTicks, now - 1));
                ahead++;
            }

            double len = bitLength();
            double tx, ty, tz;
            if (tripping) {
                // Follow the tool changer's route.
                view.tip(now, 0.0F, route);
                tx = route[0];
                ty = route[1];
                tz = route[2];
            } else if (parked) {
                int n = Math.max(1, rig.drills);
                double l = sz1 - sz0 + 1.0;
                // Centre of the strip's block span: x 10 to 19 gives 15.0, midway between edges 10
                // and 20.
                tx = (sx0 + sx1 + 1) / 2.0;
                tz = sz0 + l * 0.5;
                if (n > 1 && sx0 == rig.minX && sx1 == rig.maxX && sz0 == rig.minZ && sz1 == rig.maxZ) {
                    // Fell back on the whole area: spread the drills along
                    // its depth instead of stacking them at one point.
                    double len2 = rig.maxZ - rig.minZ + 1.0;
                    tx = (rig.minX + rig.maxX + 1) / 2.0;
                    // Example: area z 0 to 11 with 3 drills parks them at z 2, 6 and 10.
                    tz = rig.minZ + len2 * (index + 0.5) / n;
                }
                ty = rig.top + PARK_TIP;
            } else if (hasBite) {
                // Sweep across the bite with its progress: east on even rows
                // of the strip, west on odd ones.
                double p = Math.max(0.0, Math.min(1.0, (now - biteStart) / biteTicks));
                // Minus binds tighter than &, so this is the parity of the row's offset within the
                // strip.
                boolean even = (bz0 - sz0 & 1) == 0;
                // West-bound rows start at the east face of bx1, so the sweep covers whole blocks
                // in both directions.
                double xs = even ? bx0 : bx1 + 1.0;
                double xe = even ? bx1 + 1.0 : bx0;
                tx = xs + (xe - xs) * p;
                // The height set below puts the hub one bit length above the tip, and the tip DIP
                // below the top of the lowest layer. Example: by0 60 with a bit 2 long puts the
                // hub at 62.7 and the tip at 60.7.
                tz = (bz0 + bz1 + 1) / 2.0;
                // Cutting depth while working, lifted otherwise.
                ty = by0 + 1.0 - DIP + len + (working ? 0.0 : REST_LIFT);
            } else {
                // No bite yet: hover over the drill position.
                tx = d.getX() + 0.5;
                // d is never null here: with no drill position and no trip, the parked branch was
                // taken.
                tz = d.getZ() + 0.5;
                // The pump head does not lift when idle.
                ty = d.getY() + 1.0 - DIP + len + (!working && tool != 1 ? REST_LIFT : 0);
            }
            // Never rise above the parked height.
            ty = Math.min(ty, rig.top + PARK_TIP);
            // On first sight the carriage starts at its target with no velocity history, so there
            // is no sway kick.
            if (!initialised) {
                px = x = tx;
                py = y = ty;
                pz = z = tz;
                svx = svz = lastSvx = lastSvz = 0.0;
                initialised = true;
            }

            // Move at most maxH a tick horizontally; snap when close enough or
            // when the target is more than 400 blocks away.
            double dxy = tx - x, dz = tz - z;
            double dist = Math.sqrt(dxy * dxy + dz * dz);
            double maxH = tripping ? 0.5 : 0.45 + Math.min(vel, 6.0) * 1.3;
            // Past 400 blocks the carriage jumps to its target instead of crawling across.
            if (dist > 400.0 || dist <= maxH) {
                x = tx;
                z = tz;
            } else {
                x += dxy / dist * maxH;
                z += dz / dist * maxH;
            }
            // Vertical moves are rate-limited; tripping moves at most 0.35 a tick.
            double dy = ty - y;
            if (tripping) {
                y += Math.max(-0.35, Math.min(0.35, dy));
            } else if (dy < 0.0) {
                // Descends at least 1.2 a tick, or a twentieth of the gap when that is more: a gap
                // of 40 moves 2.
                y += Math.max(dy, -Math.max(1.2, -dy / 20.0));
            } else {
                // Rises at least 0.22 a tick (0.5 when parked), or a fortieth of the gap. The min
                // with dy keeps it from overshooting.
                y += Math.min(dy, Math.max(parked ? 0.5 : 0.22, dy / 40.0));
            }

            // Frame-local velocity changes drive a damped, soft-limited
            // pendulum for the sway; travel accumulates per track.
            GantryFrame frame = rig.frame;
            double wvx = x - px;
            double wvz = z - pz;
            double lvx = frame.dirLocalX(wvx, wvz);
            double lvz = frame.dirLocalZ(wvx, wvz);
            // Velocity is smoothed by 0.3 a tick. Its change is the acceleration, soft-limited to
            // ±0.6 by tanh.
            svx += (lvx - svx) * 0.3;
            svz += (lvz - svz) * 0.3;
            double ax = svx - lastSvx;
            double az = svz - lastSvz;
            lastSvx = svx;
            lastSvz = svz;
            ax = 0.6 * Math.tanh(ax / 0.6);
            az = 0.6 * Math.tanh(az / 0.6);
            // Spring 0.12 and damping 0.34 per tick. swayX follows acceleration along local z, and
            // swayZ the negated acceleration along x. softLimit keeps each within ±4.
            swayXv += (float) (-0.12 * swayX - 0.34 * swayXv + az * 9.0);
            swayZv += (float) (-0.12 * swayZ - 0.34 * swayZv - ax * 9.0);
            swayX = softLimit(swayX + swayXv, 4.0f);
            swayZ = softLimit(swayZ + swayZv, 4.0f);

            if (GantryBench.isSampling() && index == 0) {
                benchSway(wvx, wvz);
            }

            // Clamped per tick, so a snap adds at most 0.35 to bridge travel and 0.25 to carriage
            // travel.
            bridgeTravel += Math.max(-0.35, Math.min(0.35, lvz));
            carTravel += Math.max(-0.25, Math.min(0.25, lvx));

            // Saturates at a local speed of 1/6 block a tick.
            float mv = (float) Math.min(1.0, Math.sqrt(lvx * lvx + lvz * lvz) * 6.0);
            moving += (mv - moving) * 0.2f;
            // Folded while parked or tripping.
            float wantFold = tripping || parked ? 1f : 0f;
            // Fold moves 0.07 a tick, so a full fold takes 15 ticks.
            fold += Math.max(-0.07f, Math.min(0.07f, wantFold - fold));

            // Spin eases toward a target by bit size (6 for the pump), faster
            // spinning up than down.
            int size = WeatheredGantry.bitSize(biteW);
            float target = working ? (size == 2 ? 14f : size == 1 ? 18f : 22f) : 0f;
            if (tool == 1 && working) {
                target = 6f;
            }
            // Spin rate closes 12% of the gap a tick going up and 4% going down. Below 0.05 it
            // stops outright instead of decaying forever.
            spinRate += (target - spinRate) * (target > spinRate ? 0.12f : 0.04f);
            if (spinRate < 0.05f) {
                spinRate = 0.0f;
            }
            spin += spinRate;
            // Both values drop by the same amount, so the interpolated spin in fill stays
            // continuous while the float stays small.
            if (spin > 7200.0f) {
                spin -= 7200.0f;
                pSpin -= 7200.0f;
            }

            boolean lit = working || tripping;
            lights = Math.max(0.0f, Math.min(1.0f, lights + (lit ? 0.25f : -0.06f)));

            // Cracks only for the bit and only near the camera.
            int cut = tool == 0 && nearCamera(x, y - len, z, 40.0) ? updateCracks(level, now) : 0;
            // Far from the camera, or with the pump, cut stays 0 and existing cracks are removed.
            if (tool != 0 || !nearCamera(x, y - len, z, 40.0)) {
                clearCrack();
            }

            // Effects only while working on blocks that are being cracked.
            if (working && cut > 0) {
                fx.level = level;
                fx.random = level.random;
                fx.x = x;
                fx.y = y - len;
                fx.z = z;
                double l = Math.sqrt(wvx * wvx + wvz * wvz);
                // A move under 1e-4 gives no direction, rather than dividing by nearly zero.
                fx.dirX = l > 1.0e-4 ? wvx / l : 0.0;
                fx.dirZ = l > 1.0e-4 ? wvz / l : 0.0;
                fx.speed = speed();
                fx.time = now;
                fx.frame = frame;
                fx.carX = frame.localX(x, z);
                fx.bridgeZ = frame.localZ(x, z);
                fx.top = rig.top;
                WeatheredGantry.effects(fx);
            }
        }

        // Reference pendulum for the bench, driven by unclamped world-space
        // velocity changes and reported next to the live sway.
        private float oX, oXv, oZ, oZv;
        private double oLvx, oLvz;

        private void benchSway(double vx, double vz) {
            float pX = oX, pZ = oZ;
            // Unlike the live sway, this uses world-space changes clamped to ±0.5 and a stiffer,
            // less damped spring, hard-clamped at ±5.
            double ax = Math.max(-0.5, Math.min(0.5, vx - oLvx));
            double az = Math.max(-0.5, Math.min(0.5, vz - oLvz));
            oLvx = vx;
            oLvz = vz;
            oXv += (float) (-0.14 * oX - 0.2 * oXv + az * 40.0);
            oZv += (float) (-0.14 * oZ - 0.2 * oZv - ax * 40.0);
            oX = Math.max(-5.0f, Math.min(5.0f, oX + oXv));
            oZ = Math.max(-5.0f, Math.min(5.0f, oZ + oZv));
            GantryBench.sway(
                    Math.max(Math.abs(swayX - pSwayX), Math.abs(swayZ - pSwayZ)),
                    Math.max(Math.abs(oX - pX), Math.abs(oZ - pZ)),
                    Math.max(Math.abs(swayX), Math.abs(swayZ)),
                    Math.max(Math.abs(oX), Math.abs(oZ)));
        }

        /** Whether a point is within {@code r} blocks of the camera. */
        private static boolean nearCamera(double x, double y, double z, double r) {
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double dx = x - camera.x, dy = y - camera.y, dz = z - camera.z;
            // Squared distances avoid a square root.
            return dx * dx + dy * dy + dz * dz < r * r;
        }

        private static float softLimit(float v, float max) {
            return (float) (max * Math.tanh(v / max));
        }

        // --- live targeting ---

        /** Records a progress sign and updates the average gap between them
         * (gaps capped at 100 ticks). */
        private void onProgress(long now) {
            if (lastProgress != Long.MIN_VALUE) {
                long dt = Math.max(1L, now - lastProgress);
                // Example: an average of 10 and a gap of 20 give 13. A gap of 500 counts as 100
                // and gives 37. The first sign only sets lastProgress.
                syncEvery = syncEvery * 0.7 + Math.min(100L, dt) * 0.3;
            }
            lastProgress = now;
        }

        /** Takes a newly published bite: keeps the shown bite if it is the
         * same, steps to it if it is the next in walk order, stays ahead if the
         * shown bite is one or two steps past it, and otherwise snaps to it.
         * Returns false for an empty bite. */
        private boolean onBite(long min, long max, long now) {
            int x0 = BlockPos.getX(min), y0 = BlockPos.getY(min), z0 = BlockPos.getZ(min);
            int x1 = BlockPos.getX(max), y1 = BlockPos.getY(max), z1 = BlockPos.getZ(max);
            // An empty bite clears the shown one and is not progress.
            if (x0 > x1 || y0 > y1 || z0 > z1) {
                hasBite = false;
                return false;
            }
            if (hasBite) {
                if (is(x0, y0, z0, x1, y1, z1)) {
                    ahead = 0;
                    jumps = 0;
                    return true;
                }
                int[] nb = next;
                // When the published bite is the one after the shown one, it starts 1.5 ticks
                // back, as on a fresh snap.
                if (nextOf(bx0, by0, bz0, bx1, by1, bz1, nb) && same(nb, x0, y0, z0, x1, y1, z1)) {
                    show(x0, y0, z0, x1, y1, z1, now - SYNC_LEAD);
                    ahead = 0;
                    jumps = 0;
                    return true;
                }
                // Is the shown bite one or two steps past the published one?
                int[] at = {x0, y0, z0, x1, y1, z1};
                // Walks forward from the published bite. at keeps each step because nb is
                // overwritten by the next call.
                for (int k = 1; k <= 2 && nextOf(at[0], at[1], at[2], at[3], at[4], at[5], nb); k++) {
                    if (is(nb[0], nb[1], nb[2], nb[3], nb[4], nb[5])) {
                        ahead = k;
                        jumps = 0;
                        return true;
                    }
                    System.arraycopy(nb, 0, at, 0, 6);
                }
            }
            // No anchor: snap to the published bite and count the jump (at most 6).
            show(x0, y0, z0, x1, y1, z1, now - SYNC_LEAD);
            ahead = 0;
            // Any count of 3 or more stops look-ahead; the cap only bounds the counter.
            jumps = Math.min(jumps + 1, 6);
            return true;
        }

        /** Shows a bite and sets its duration from the blocks it covers. */
        private void show(int x0, int y0, int z0, int x1, int y1, int z1, double start) {
            this.bx0 = x0;
            this.by0 = y0;
            this.bz0 = z0;
            this.bx1 = x1;
            this.by1 = y1;
            this.bz1 = z1;
            hasBite = true;
            biteStart = start;
            int blocks = (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
            // Five ticks per pass-sized group, clamped to 1..40. Example: a 4×2 pass and a 4×3×2
            // bite of 24 blocks give 15 ticks.
            biteTicks = Math.max(1.0, Math.min(40.0, BITE_TICKS * blocks / Math.max(1, biteW * biteD)));
        }

        private boolean is(int x0, int y0, int z0, int x1, int y1, int z1) {
            return hasBite && x0 == bx0 && y0 == by0 && z0 == bz0 && x1 == bx1 && y1 == by1 && z1 == bz1;
        }

        private static boolean same(int[] b, int x0, int y0, int z0, int x1, int y1, int z1) {
            return b[0] == x0 && b[1] == y0 && b[2] == z0
                    && b[3] == x1 && b[4] == y1 && b[5] == z1;
        }

        /** Writes into {@code out} the bite after the given one in serpentine
         * walk order, clamped into this track's strip. Returns false at the
         * strip's end or for a bite that is not a single row inside the strip. */
        private boolean nextOf(int x0, int y0, int z0, int x1, int y1, int z1, int[] out) {
            int w = Math.max(1, biteW);
            // A bite spanning two rows has no successor, so it never runs ahead.
            if (z0 != z1 || z0 < sz0 || z0 > sz1 || x0 < sx0 || x1 > sx1) {
                return false;
            }
            boolean even = (z0 - sz0 & 1) == 0;
            if (even ? x1 < sx1 : x0 > sx0) {
                // Example: strip x 0 to 9, width 4. An east-bound bite 4..7 is followed by 8..9. A
                // west-bound bite 4..7 is followed by 0..3, and 2..5 by 0..1.
                out[0] = even ? x1 + 1 : Math.max(sx0, x0 - w);
                out[3] = even ? Math.min(sx1, x1 + w) : x0 - 1;
                out[5] = z0;
                out[2] = z0;
            } else if (z0 < sz1) {
                // End of the row: turn onto the next one.
                out[0] = even ? Math.max(sx0, sx1 - w + 1) : sx0;
                out[3] = even ? sx1 : Math.min(sx1, sx0 + w - 1);
                out[2] = out[5] = z0 + 1;
            } else {
                return false;
            }
            // The height range carries over unchanged.
            out[1] = y0;
            out[4] = y1;
            return true;
        }

        /** Index, in walk order, of the first column of the bite that still
         * has a solid non-fluid block; the column count if all are cleared. */
        private int firstStanding(Level level) {
            boolean even = (bz0 - sz0 & 1) == 0;
            int cols = bx1 - bx0 + 1;
            for (int c = 0; c < cols; c++) {
                int bx = even ? bx0 + c : bx1 - c;
                for (int by = by1; by >= by0; by--) {
                    for (int bz = bz0; bz <= bz1; bz++) {
                        BlockState st = level.getBlockState(mut.set(bx, by, bz));
                        // Fluids, including waterlogged blocks, count as cleared.
                        if (!st.isAir() && st.getFluidState().isEmpty()) {
                            return c;
                        }
                    }
                }
            }
            return cols;
        }

        /** One line on the shown bite and how far the bit is from its front,
         * for debugging. */
        String diag(Level level) {
            if (!hasBite) return "no bite";
            boolean even = (bz0 - sz0 & 1) == 0;
            int c = firstStanding(level);
            int cols = bx1 - bx0 + 1;
            // West-bound fronts are measured from the east face of the column.
            double front = even ? bx0 + c : bx1 + 1 - c;
            return String.format(Locale.ROOT,
                    "bite x %d..%d y %d..%d z %d (%s), bit x %.2f, front x %.1f, bit-front %.2f, ahead %d",
                    bx0, bx1, by0, by1, bz0, even ? "east" : "west",
                    x, front, (x - front) * (even ? 1 : -1), ahead);
        }

        // Cracks up to CRACKS standing blocks of the bite in walk order, staged
        // by the bite's progress, and collects them for the effects. Returns
        // the number of blocks collected.
        private int updateCracks(Level level, long now) {
            Fx fx = this.fx;
            fx.blocks = 0;
            int used = 0;
            // Only a client level gets crack overlays. Other levels still collect blocks for the
            // effects.
            boolean client = level instanceof ClientLevel;
            if (working && hasBite) {
                double p = Math.max(0.0, Math.min(1.0, (now - biteStart) / biteTicks));
                boolean even = (bz0 - sz0 & 1) == 0;
                int cols = bx1 - bx0 + 1;
                for (int c = 0; c < cols && used < CRACKS; c++) {
                    // Stage example: 4 columns at progress 0.25 give stage 9 for column 0, 5 for
                    // column 1, 3 for column 2 and 2 for column 3.
                    int bx = even ? bx0 + c : bx1 - c;
                    // Earlier columns in walk order crack faster.
                    int stage = Math.max(0, Math.min(9,
                            (int) (10 * Math.min(1.0, p * cols / (c + 1.0)))));
                    for (int by = by1; by >= by0 && used < CRACKS; by--) {
                        for (int bz = bz0; bz <= bz1 && used < CRACKS; bz++) {
                            BlockState st = level.getBlockState(mut.set(bx, by, bz));
                            if (st.isAir() || !st.getFluidState().isEmpty()) {
                                continue; // air and fluids get no cracks
                            }
                            fx.add(bx, by, bz, st);
                            if (client) {
                                crack(used, bx, by, bz, stage, now);
                            }
                            used++;
                        }
                    }
                }
            }
            if (client) {
                // Clear the unused slots; every 200 ticks all cracks are re-sent.
                for (int k = used; k < CRACKS; k++) {
                    // Clearing only sends for slots that hold a crack.
                    crack(k, 0, 0, 0, -1, now);
                }
                // This runs after the tick's crack calls, so every slot still sees the resend as
                // due during the tick it falls on.
                if (now - crackTick > 200) {
                    crackTick = now;
                }
            }
            return fx.blocks;
        }

        // Sets slot k's crack; a negative stage clears it. Only sent when the
        // position or stage changed, or when the 200-tick resend is due.
        private void crack(int k, int x, int y, int z, int stage, long now) {
            BlockPos at = crackPos[k];
            if (stage < 0) {
                if (at != null) {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.levelRenderer != null) {
                        // Each slot has its own id, base minus k, so overlays of different slots
                        // and tracks never replace each other.
                        mc.levelRenderer.destroyBlockProgress(breakerBase - k, at, -1);
                    }
                    crackPos[k] = null;
                    crackStage[k] = -1;
                }
                return;
            }
            boolean moved = at == null || at.getX() != x || at.getY() != y || at.getZ() != z;
            if (moved || stage != crackStage[k] || now - crackTick > 200) {
                // An unchanged position reuses the stored BlockPos instead of allocating.
                BlockPos p = moved ? new BlockPos(x, y, z) : at;
                Minecraft.getInstance().levelRenderer.destroyBlockProgress(breakerBase - k, p, stage);
                crackPos[k] = p;
                crackStage[k] = stage;
            }
        }

        void clearCrack() {
            for (int k = 0; k < CRACKS; k++) {
                if (crackPos[k] != null) {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.levelRenderer != null) {
                        mc.levelRenderer.destroyBlockProgress(breakerBase - k, crackPos[k], -1);
                    }
                    crackPos[k] = null;
                    crackStage[k] = -1;
                }
            }
        }

        /** Projects this track's pose into the scene. */
        void fill(GantryScene scene, float pt) {
            GantryFrame f = rig.frame;
            // pt is the partial tick: 0 gives the previous tick's pose and 1 the current one.
            double wx = px + (x - px) * pt, wz = pz + (z - pz) * pt;
            scene.carX = f.localX(wx, wz);
            scene.bridgeZ = f.localZ(wx, wz);
            scene.biteW = biteW;
            scene.biteD = biteD;
            scene.head = tool;
            // The tip is the hub height minus the bit length.
            scene.tipY = py + (y - py) * pt - bitLength();
            scene.fold = pFold + (fold - pFold) * pt;
            scene.spin = pSpin + (spin - pSpin) * pt;
            scene.spinRate = spinRate;
            scene.lights = pLights + (lights - pLights) * pt;
            scene.swayX = pSwayX + (swayX - pSwayX) * pt;
            scene.swayZ = pSwayZ + (swayZ - pSwayZ) * pt;
            scene.bridgeTravel = pBridgeTravel + (bridgeTravel - pBridgeTravel) * pt;
            scene.carTravel = pCarTravel + (carTravel - pCarTravel) * pt;
            scene.moving = pMoving + (moving - pMoving) * pt;
            scene.working = working;
            scene.parked = parked;
            scene.speed = speed();
        }
    }
}
