package com.vallevan.colossalquarry.rig;

import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Tool swap on a quarry head as a state machine of straight moves.
 *
 * One move runs at a time. Its length comes from the head's horizontal/vertical speeds (or a fixed
 * tick count for the hatch moves), and the client eases the position along it with smoothstep:
 *
 *   RAISE    — lift from the trip origin to the park height
 *   TRAVEL   — drive at park height to over the hatch
 *   LOWER    — descend into the hatch
 *   SWAP     — the bit is exchanged; the tool changes when this move ends
 *   LIFT     — come back up to park height
 *   RETURN   — drive at park height to the return point
 *   DESCEND  — go down to the return point
 *
 * A demo trip that ends with the pump waits a short time at home, then trips back for the drill.
 */
public final class ToolChanger {
    /**
     * Fixed lengths in ticks for the hatch moves. RAISE, TRAVEL, RETURN and DESCEND instead take
     * distance divided by speed.
     */
    public static final int LOWER_TICKS = 14;
    public static final int SWAP_TICKS = 30;
    public static final int LIFT_TICKS = 14;
    public static final int DEMO_HOLD_TICKS = 40;
    /** How far below the roof the head sits in the hatch during the swap. */
    public static final double INTO_HATCH = 0.55;

    /**
     * Declaration order is the trip order. tick() advances by ordinal + 1 and save() stores the
     * ordinal, so reordering breaks both.
     */
    public enum Move {
        RAISE, TRAVEL, LOWER, SWAP, LIFT, RETURN, DESCEND;

        /** Looks up a move by ordinal, clamping out-of-range values. */
        static Move byOrdinal(int i) {
            Move[] all = values();
            // A bad saved ordinal maps to RAISE (below 0) or DESCEND (too high) instead of
            // throwing.
            return all[Math.max(0, Math.min(all.length - 1, i))];
        }
    }

    private QuarryControllerBlockEntity.Tool tool = QuarryControllerBlockEntity.Tool.DRILL;
    @Nullable private QuarryControllerBlockEntity.Tool target;
    private Move move = Move.RAISE;
    private int elapsed;
    private int length;
    /**
     * f* and t* are the current move's endpoints, which tip() eases between.
     */
    private double fx, fy, fz, tx, ty, tz;
    private double ox, oy, oz;        // trip origin
    private double rx, ry, rz;        // return point for the trip home
    private double hx, hz;            // hatch column
    private double roofY, parkY;
    private double speedH, speedV;
    private boolean demo;
    private int hold;
    private long clientStart;

    public QuarryControllerBlockEntity.Tool tool() { return tool; }

    @Nullable public QuarryControllerBlockEntity.Tool target() { return target; }

    /**
     * A trip is running exactly while target is set. The post-demo dwell runs with target null.
     */
    public boolean tripping() {
        return target != null;
    }

    /** Dwell at the home pose before the post-demo trip home. */
    public boolean holding() {
        return hold > 0;
    }

    public Move move() {
        return move;
    }

    /** Starts a trip that returns to where it began. */
    public void start(QuarryControllerBlockEntity.Tool want,
                      double headX, double headY, double headZ,
                      double hx, double hz, double roofY, double parkY,
                      double speedH, double speedV, boolean demo) {
        start(want, headX, headY, headZ, headX, headY, headZ, hx, hz, roofY, parkY, speedH, speedV, demo);
    }

    /** Starts a trip from the head position that ends at a separate return point. */
    public void start(QuarryControllerBlockEntity.Tool want,
                      double headX, double headY, double headZ,
                      double returnX, double returnY, double returnZ,
                      double hx, double hz, double roofY, double parkPlaneY,
                      double speedH, double speedV, boolean demo) {
        this.target = want;
        this.ox = headX;
        // The origin is clamped to the park plane. A head above it counts as at park height, and
        // RAISE becomes a zero-distance, 2-tick leg.
        this.oy = Math.min(headY, parkPlaneY);
        this.oz = headZ;
        this.rx = returnX;
        this.ry = Math.min(returnY, parkPlaneY);
        this.rz = returnZ;
        this.hx = hx;
        this.hz = hz;
        this.roofY = roofY;
        this.parkY = parkPlaneY;
        // The 0.1 floor keeps distance/speed lengths finite. For example, a 20-block TRAVEL at
        // speed 0 takes 200 ticks.
        this.speedH = Math.max(0.1, speedH);
        this.speedV = Math.max(0.1, speedV);
        this.demo = demo;
        this.hold = 0;
        begin(Move.RAISE);
    }

    /** Switches to the given tool at once, cancelling any trip. */
    public void swapNow(QuarryControllerBlockEntity.Tool want) {
        // Move and endpoints are left as they were; they are only read while target is set.
        this.target = null;
        this.tool = want;
        this.demo = false;
        this.hold = 0;
    }

    public void reset() {
        this.target = null;
        this.tool = QuarryControllerBlockEntity.Tool.DRILL;
        this.demo = false;
        this.hold = 0;
    }

    /**
     * Resets elapsed, then sets the endpoints and tick length for move m.
     */
    private void begin(Move m) {
        this.move = m;
        this.elapsed = 0;
        switch (m) {
            case RAISE -> leg(ox, oy, oz, ox, parkY, oz, Math.abs(parkY - oy) / speedV);
            case TRAVEL -> leg(ox, parkY, oz, hx, parkY, hz,
                    Math.hypot(hx - ox, hz - oz) / speedH);
            case LOWER -> leg(hx, parkY, hz, hx, roofY - INTO_HATCH, hz,
                    LOWER_TICKS);
            // Zero-distance leg. The head stays put and only the dip in tip() animates it.
            case SWAP -> leg(hx, roofY - INTO_HATCH, hz, hx, roofY - INTO_HATCH, hz,
                    SWAP_TICKS);
            case LIFT -> leg(hx, roofY - INTO_HATCH, hz, hx, parkY, hz, LIFT_TICKS);
            case RETURN -> leg(hx, parkY, hz, rx, parkY, rz,
                    Math.hypot(hx - rx, hz - rz) / speedH);
            case DESCEND -> leg(rx, parkY, rz, rx, ry, rz, Math.abs(parkY - ry) / speedV);
        }
    }

    private void leg(double ax, double ay, double az, double bx, double by, double bz, double ticks) {
        fx = ax; fy = ay; fz = az; tx = bx; ty = by; tz = bz;
        // At least 2 ticks, so no move is instant and progress() never divides by zero. For
        // example, 4.3 ticks becomes 5.
        length = Math.max(2, (int) Math.ceil(ticks));
    }

    /** Advance one tick (server). Returns true when the state changed. */
    public boolean tick() {
        // Idle: only the post-demo dwell counts down. When it reaches 0 it starts a new trip.
        if (target == null) {
            if (hold > 0) {
                if (--hold == 0) {
                    // dwell over: trip back for the drill, starting from the return point
                    target = QuarryControllerBlockEntity.Tool.DRILL;
                    demo = false;
                    // The drill trip begins where the demo trip ended.
                    ox = rx; oy = ry; oz = rz;
                    begin(Move.RAISE);
                    return true;
                }
                return false;
            }
            return false;
        }
        // A move ends on the tick elapsed reaches length, so it lasts exactly length ticks.
        if (++elapsed < length) {
            return false;
        }
        switch (move) {
            // The tool itself changes only when SWAP ends. headShown() already shows the new bit
            // from halfway.
            case SWAP -> { tool = target; begin(Move.LIFT); }
            case DESCEND -> {
                // Clearing target ends the trip. DESCEND is the only move not followed by begin().
                target = null;
                if (demo && tool == QuarryControllerBlockEntity.Tool.PUMP) {
                    // Only a demo trip that delivered the pump schedules the return trip for the
                    // drill.
                    hold = DEMO_HOLD_TICKS;   // wait at home, then go back for the drill
                }
                demo = false;
            }
            default -> begin(Move.byOrdinal(move.ordinal() + 1));
        }
        return true;
    }

    /** 0..1 through the current move (linear). */
    public double progress(long gameTime, float partialTick) {
        if (target == null) {
            return 1;
        }
        // clientStart is assigned only in readSync, so this timing follows the synced start.
        double p = (gameTime - clientStart + partialTick) / length;
        return Mth.clamp(p, 0, 1);
    }

    /** Write the current tip position (smoothstep-eased between move endpoints, client-side)
        into out[0..2]. */
    public boolean tip(long gameTime, float partialTick, double[] out) {
        if (target == null) {
            return false;
        }
        double p = progress(gameTime, partialTick);
        // Smoothstep 3p² − 2p³: p = 0.25 gives about 0.156 and p = 0.5 gives 0.5, so motion starts
        // and stops gently.
        double s = p * p * (3 - 2 * p);   // smoothstep
        out[0] = fx + (tx - fx) * s;
        out[1] = fy + (ty - fy) * s;
        out[2] = fz + (tz - fz) * s;
        if (move == Move.SWAP) {
            // The dip peaks at 0.8 blocks at p = 0.5 and is zero at both ends.
            out[1] -= 0.8 * Math.sin(Math.PI * p);   // the bit dips down and back during the swap
        }
        return true;
    }

    /** The bit shown on the head: the new one from halfway through the swap. */
    public QuarryControllerBlockEntity.Tool headShown(long gameTime) {
        if (target != null && move == Move.SWAP && progress(gameTime, 0) >= 0.5) {
            return target;
        }
        return tool;
    }

    /** The hatch is open while the head is lowering into it, swapping or lifting out. */
    public boolean hatchOpen() {
        return target != null && (move == Move.LOWER || move == Move.SWAP || move == Move.LIFT);
    }

    public float swapProgress(long gameTime) {
        // The 0.001 floor keeps a just-started swap distinct from 0, which means no swap.
        return target != null && move == Move.SWAP ? (float) Math.max(0.001, progress(gameTime, 0)) : 0;
    }

    /** The hatch column. */
    public double hatchX() {
        return hx;
    }

    public double hatchZ() {
        return hz;
    }

    // ═══════════ persistence ═══════════

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("tool", tool.id);
        // Trip fields are written only while tripping. load() treats a missing target key as idle.
        if (target != null) {
            t.putString("target", target.id);
            t.putInt("move", move.ordinal());
            t.putInt("elapsed", elapsed);
            t.putInt("length", length);
            t.putDouble("fx", fx); t.putDouble("fy", fy); t.putDouble("fz", fz);
            t.putDouble("tx", tx); t.putDouble("ty", ty); t.putDouble("tz", tz);
            t.putDouble("ox", ox); t.putDouble("oy", oy); t.putDouble("oz", oz);
            t.putDouble("rx", rx); t.putDouble("ry", ry); t.putDouble("rz", rz);
            t.putDouble("hx", hx); t.putDouble("hz", hz);
            t.putDouble("roof", roofY); t.putDouble("park", parkY);
            t.putDouble("sh", speedH); t.putDouble("sv", speedV);
            t.putBoolean("demo", demo);
        }
        // hold and the geometry of the pending trip are saved even when idle, so a pending
        // post-demo trip survives a reload.
        if (hold > 0) {
            t.putInt("hold", hold);
            t.putDouble("rx", rx); t.putDouble("ry", ry); t.putDouble("rz", rz);
            t.putDouble("hx", hx); t.putDouble("hz", hz);
            t.putDouble("roof", roofY); t.putDouble("park", parkY);
            t.putDouble("sh", speedH); t.putDouble("sv", speedV);
        }
        return t;
    }

    public void load(CompoundTag t) {
        tool = QuarryControllerBlockEntity.Tool.byId(t.getString("tool"));
        // A missing key reads as 0, which means no dwell.
        hold = t.getInt("hold");
        if (!t.contains("target")) {
            target = null;
            demo = false;
            if (hold > 0) {
                rx = t.getDouble("rx"); ry = t.getDouble("ry"); rz = t.getDouble("rz");
                hx = t.getDouble("hx"); hz = t.getDouble("hz");
                roofY = t.getDouble("roof"); parkY = t.getDouble("park");
                speedH = t.getDouble("sh"); speedV = t.getDouble("sv");
            }
            return;
        }
        target = QuarryControllerBlockEntity.Tool.byId(t.getString("target"));
        move = Move.byOrdinal(t.getInt("move"));
        elapsed = t.getInt("elapsed");
        // Same 2-tick floor as leg().
        length = Math.max(2, t.getInt("length"));
        fx = t.getDouble("fx"); fy = t.getDouble("fy"); fz = t.getDouble("fz");
        tx = t.getDouble("tx"); ty = t.getDouble("ty"); tz = t.getDouble("tz");
        ox = t.getDouble("ox"); oy = t.getDouble("oy"); oz = t.getDouble("oz");
        rx = t.contains("rx") ? t.getDouble("rx") : ox;   // no saved return point: use the trip origin
        ry = t.contains("ry") ? t.getDouble("ry") : oy;
        rz = t.contains("rz") ? t.getDouble("rz") : oz;
        hx = t.getDouble("hx");
        hz = t.getDouble("hz");
        roofY = t.getDouble("roof"); parkY = t.getDouble("park");
        speedH = t.getDouble("sh"); speedV = t.getDouble("sv");
        demo = t.getBoolean("demo");
    }

    public void writeSync(CompoundTag tag, long gameTime) {
        CompoundTag t = save();
        // For example, elapsed 10 at game time 1000 sends start 990, so the client begins 10 ticks
        // into the move.
        t.putLong("start", gameTime - elapsed);   // back-date so the client animates in phase
        tag.put("tool_change", t);
    }

    public void readSync(CompoundTag tag) {
        CompoundTag t = tag.getCompound("tool_change");
        load(t);
        clientStart = t.getLong("start");
    }
}
