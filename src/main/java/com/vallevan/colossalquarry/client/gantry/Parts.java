package com.vallevan.colossalquarry.client.gantry;

/** Shared geometry helpers for the gantry renderer, all textured and drawn into the builder. */
public final class Parts {

    /** Squared detail distance: 48 blocks. */
    public static final double DETAIL2 = 48.0 * 48.0;

    private Parts() {}

    public static boolean near(GantryScene s, double x, double y, double z, double r) {
        // Compares squared distances so no square root is needed; a point exactly at distance r
        // counts as not near.
        return s.dist2(x, y, z) < r * r;
    }

    /** Draws a repeating segment along the bridge: {@link Segment#draw(int, int)}
        for each bridge block between x0 and x1 that's actually on screen, lit from just
        above the top and with the LOD level for that block. Call with world coords. */
    public static void bridge(GantryScene s, Mesh m, double halfWidth, double y0, double y1, Segment seg) {
        double z = s.bridgeZ;
        for (int bx = s.x0; bx <= s.x1; bx++) {
            // The x range is widened by 0.1 on each side, so a block whose edge just touches the
            // view is still drawn.
            if (!s.visible(bx - 0.1, y0, z - halfWidth, bx + 1.1, y1, z + halfWidth)) continue;
            // Light is sampled half a block above the bridge top at the block's centre.
            m.light(s.light(bx + 0.5, s.top + 0.5, z));
            seg.draw(bx, s.lod(bx + 0.5, (y0 + y1) / 2.0, z));
        }
    }

    /** One block of a {@link #bridge}: block x and LOD level. */
    public interface Segment { void draw(int bx, int lod); }

    /** Vertical cylinder split into whole-block shafts, with a bottom cap on the first
        and a top cap on the last. phase = ring rotation in degrees. */
    public static void cylY(Mesh m, double cx, double cz, double y0, double y1, double r,
                            int sides, float phase) {
        // Spans under 0.001 draw nothing.
        if (y1 - y0 < 0.001) return;
        double y = y0;
        while (y < y1 - 1.0E-4) {
            // Next whole-block boundary. The epsilon makes a y already on a boundary advance a
            // full block. Example: y0=2.3, y1=4.5 gives pieces 2.3–3, 3–4 and 4–4.5.
            double next = Math.min(y1, Math.floor(y + 1.0E-4) + 1);
            // The bottom cap goes only on the first piece and the top cap only on the last.
            m.cone(cx, cz, y, r, next, r, sides, phase, y == y0, next >= y1 - 1.0E-4, 1f);
            y = next;
        }
    }

    /** Wheel with its axle along X, spun by angle u degrees. Far away the side count
        is capped at 6. */
    public static void wheelX(Mesh m, double cx, double cy, double cz, double r, double width,
                              float u, int sides) {
        if (m.far(cx, cy, cz, 28.0)) sides = Math.min(sides, 6);
        m.push().at(cx, cy, cz).rotZ(90).rotY(u);
        m.cone(0, 0, -width / 2, r, width / 2, r, sides, 0f, true, true, 1f);
        m.pop();
    }

    /** Same wheel with its axle along Z. */
    public static void wheelZ(Mesh m, double cx, double cy, double cz, double r, double width,
                              float u, int sides) {
        if (m.far(cx, cy, cz, 28.0)) sides = Math.min(sides, 6);
        m.push().at(cx, cy, cz).rotX(90).rotY(u);
        m.cone(0, 0, -width / 2, r, width / 2, r, sides, 0f, true, true, 1f);
        m.pop();
    }

    /** Gear on an axis: 0 = X, 2 = Z, anything else = Y. Far away the teeth are
        dropped and the body becomes a plain 8-sided disc. */
    public static void gear(Mesh m, double cx, double cy, double cz, double r, double thick,
                            int teeth, float u, int axis) {
        boolean far = m.far(cx, cy, cz, 28.0);
        m.push().at(cx, cy, cz);
        if (axis == 0) m.rotZ(90);
        else if (axis == 2) m.rotX(90);
        m.rotY(u);
        // Far away the disc widens from 0.86r to 0.93r to stand in for the missing teeth. Near, it
        // uses at least 8 sides.
        m.cone(0, 0, -thick / 2, far ? r * 0.93 : r * 0.86, thick / 2,
                far ? r * 0.93 : r * 0.86, far ? 8 : Math.max(8, teeth), 0f, true, true, 1f);
        // Each tooth takes 45% of its share of the circumference. Example: r=1, 12 teeth gives
        // about 0.236 wide. With teeth=0 no teeth are drawn.
        double tw = 2 * Math.PI * r / teeth * 0.45;
        for (int i = 0; i < (far ? 0 : teeth); i++) {
            m.push().rotY(360f * i / teeth);
            m.box(r * 0.8, -thick / 2, -tw / 2, r, thick / 2, tw / 2);
            m.pop();
        }
        m.pop();
    }

    /** A telescoping column from yTop down to yBottom made of radii.length nested stages;
        lower stages are hidden where they slip under the one above. radii[i]/texs[i] per
        stage; collar = ring texture at each joint (may be null). phase aligns the rings. */
    public static void telescope(GantryScene s, Mesh m, double cx, double cz, double yTop, double yBottom,
                                 double[] radii, Tex[] texs, Tex collar, int sides, float phase, double minStage) {
        double span = yTop - yBottom;
        if (span < 0.02) return;
        int k = radii.length;
        // Overlapping sleeves: each stage is at least minStage long.
        double stage = Math.min(span, Math.max(minStage, span / k + 0.6));
        // NaN marks the first stage, which has nothing above it.
        double prevBottom = Double.NaN;
        for (int i = 0; i < k; i++) {
            // Stage tops are evenly spaced so the first starts at yTop and the last ends exactly
            // at yBottom. Example: span=6, stage=2.6, k=3 gives offsets 0, 1.7, 3.4.
            double tFrom = k == 1 ? 0 : (span - stage) * i / (k - 1);
            double a = yTop - tFrom;       // this stage's top
            double b = a - stage;          // this stage's bottom
            // Only draw the part that isn't covered by the stage above.
            double visTop = Double.isNaN(prevBottom) ? a : Math.min(a, prevBottom + 0.05);
            m.tex(texs[i]);
            // Walk down from the top, splitting at block boundaries; distant pieces drop to 4 sides.
            double r = radii[i];
            double y = visTop;
            while (y > b + 1.0E-4) {
                // Next whole-block boundary going down, clamped to this stage's bottom.
                double next = Math.max(b, Math.ceil(y - 1.0E-4) - 1);
                if (s.visible(cx - r, next, cz - r, cx + r, y, cz + r)) {
                    // 1600 is 40 blocks squared.
                    int sd = s.dist2(cx, (y + next) / 2, cz) < 1600.0 ? sides : 4;
                    m.cone(cx, cz, next, r, y, r, sd, phase, false, false, 1f);
                }
                y = next;
            }
            // ring where this stage meets the one below
            if (collar != null && i < k - 1 && b < visTop) {
                m.tex(collar);
                m.cone(cx, cz, b, radii[i] + 0.035, b + 0.1, radii[i] + 0.035, sides, phase, true, true, 1f);
            }
            prevBottom = b;
        }
    }

    /** Bottom y of stage i of a {@link #telescope} with the same arguments. */
    public static double stageBottom(double yTop, double yBottom, int k, int i, double minStage) {
        double span = yTop - yBottom;
        double stage = Math.min(span, Math.max(minStage, span / k + 0.6));
        double tFrom = k == 1 ? 0 : (span - stage) * i / (k - 1);
        return yTop - tFrom - stage;
    }

    /** Vertical chain from y0 to y1: two crossed, double-sided planes of width w turned by
        turn degrees about Y, split at block boundaries. */
    public static void chain(GantryScene s, Mesh m, double x, double z, double y0, double y1, double w, float turn) {
        double y = y0;
        double hw = w / 2;
        // (ca, sa) and (sa, -ca) are the half-width directions of the two perpendicular planes.
        double ca = Math.cos(Math.toRadians(turn)) * hw;
        double sa = Math.sin(Math.toRadians(turn)) * hw;
        while (y < y1 - 1.0E-4) {
            double next = Math.min(y1, Math.floor(y + 1.0E-4) + 1);
            if (!s.visible(x - hw, y, z - hw, x + hw, next, z + hw)) {
                y = next;
                continue;
            }
            // V is taken from the position inside the block so the texture stays on the block grid
            float v0 = (float) ((Math.floor(y + 1.0E-4) + 1 - next) * 16);
            float v1 = (float) ((Math.floor(y + 1.0E-4) + 1 - y) * 16);
            float yy0 = (float) y;
            float yy1 = (float) next;
            // Each plane is emitted twice, with reversed winding and mirrored U, so it shows from
            // both sides.
            m.quad((float) (x - ca), yy1, (float) (z - sa), (float) (x - ca), yy0, (float) (z - sa), (float) (x + ca),
                    yy0, (float) (z + sa), (float) (x + ca), yy1, (float) (z + sa), 0f, v0, 16f, v1);
            m.quad((float) (x + ca), yy1, (float) (z + sa), (float) (x + ca), yy0, (float) (z + sa), (float) (x - ca),
                    yy0, (float) (z - sa), (float) (x - ca), yy1, (float) (z - sa), 16f, v0, 0f, v1);
            m.quad((float) (x + sa), yy1, (float) (z - ca), (float) (x + sa), yy0, (float) (z - ca), (float) (x - sa),
                    yy0, (float) (z + ca), (float) (x - sa), yy1, (float) (z + ca), 0f, v0, 16f, v1);
            m.quad((float) (x - sa), yy1, (float) (z + ca), (float) (x - sa), yy0, (float) (z + ca), (float) (x + sa),
                    yy0, (float) (z - ca), (float) (x + sa), yy1, (float) (z - ca), 16f, v0, 0f, v1);
            y = next;
        }
    }

    /** Vertical square cable of width w from y0 to y1, split at block boundaries. */
    public static void cable(GantryScene s, Mesh m, double x, double z, double y0, double y1, double w) {
        double y = y0;
        while (y < y1 - 1.0E-4) {
            double next = Math.min(y1, Math.floor(y + 1.0E-4) + 1);
            if (s.visible(x - w, y, z - w, x + w, next, z + w)) {
                m.box(x - w / 2, y, z - w / 2, x + w / 2, next, z + w / 2, Mesh.SIDES);
            }
            y = next;
        }
    }

    /** Hanging line from (x0,y0,z0) to (x1,y1,z1) drawn as n rods along a parabola that
        dips by dip at the middle. */
    public static void sag(Mesh m, double x0, double y0, double z0, double x1, double y1, double z1,
                           double dip, double w, int n) {
        double px = x0, py = y0, pz = z0;
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double x = x0 + (x1 - x0) * t;
            double z = z0 + (z1 - z0) * t;
            // 4t(1-t) peaks at 1 when t=0.5, so the midpoint sits exactly dip below the straight
            // line. With n=0 nothing is drawn.
            double y = y0 + (y1 - y0) * t - dip * 4 * t * (1 - t);
            // Each rod starts where the previous one ended, so the segments join.
            rod(m, px, py, pz, x, y, z, w);
            px = x; py = y; pz = z;
        }
    }

    /** Square rod of width w from (ax,ay,az) to (bx,by,bz). */
    public static void rod(Mesh m, double ax, double ay, double az, double bx, double by, double bz, double w) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Skips zero-length rods, which avoids dividing by len below.
        if (len < 1.0E-4) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
        // Clamped because rounding can push dy/len just past ±1, where asin returns NaN.
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dy / len))));
        m.push().at(ax, ay, az).rotY(yaw).rotX(-pitch);
        m.box(-w / 2, -w / 2, 0, w / 2, w / 2, len);
        m.pop();
    }

    /** Down-facing lamp: cube housing with a lens underneath that glows when lights > 0.5,
        and a fading beam cone of colour argb reaching range blocks down. */
    public static void lampDown(Mesh m, Tex housing, Tex lens, Tex fixture, Tex beam, double cx, double cy, double cz,
                                double size, float lights, int argb, double range) {
        double h = size / 2;
        m.tex(housing).box(cx - h, cy, cz - h, cx + h, cy + size * 0.6, cz + h);
        // The lens lights above 0.5, but the beam already shows from 0.02, so the beam fades in
        // first.
        boolean on = lights > 0.5f;
        m.tex(on ? lens : fixture).fitAll().glow(on).box(cx - h * 0.8, cy - 0.02, cz - h * 0.8, cx + h * 0.8, cy, cz + h * 0.8,
                Mesh.DOWN);
        // Clears the glow and fitAll() state so later boxes don't inherit them.
        m.unglow().auto();
        if (lights > 0.02f && range > 0) {
            // beam alpha scaled by the lights fade
            m.tex(beam).beam(cx, cz, cy - 0.02, h * 0.8, cy - range, h * 0.8 + range * 0.35, ((int) ((argb >>> 24) * lights) << 24) | (argb & 0xFFFFFF), 8);
        }
    }

    /** Flat side lamp facing along Z (axisZ) or X; face picks the positive or negative side.
        Glows when lights > 0.5. */
    public static void lampSide(Mesh m, Tex lens, Tex fixture, double cx, double cy, double cz, double size, float lights,
                                int face, boolean axisZ) {
        boolean on = lights > 0.5f;
        double h = size / 2;
        m.tex(on ? lens : fixture).fitAll().glow(on);
        if (axisZ) {
            m.box(cx - h, cy - h, cz - 0.01, cx + h, cy + h, cz + 0.01, face > 0 ? Mesh.SOUTH : Mesh.NORTH);
        } else {
            m.box(cx - 0.01, cy - h, cz - h, cx + 0.01, cy + h, cz + h, face > 0 ? Mesh.EAST : Mesh.WEST);
        }
        m.unglow().auto();
    }

    /**
     * Helical auger built from thin tilted boxes along the helix. y0/y1 = vertical extent;
     * rIn/rOut = inner/outer radius; turns = whole turns; steps = segments; thick = blade
     * thickness; taperTo = outer radius fraction at y0, growing to rOut at y1.
     */
    public static void auger(Mesh m, double y0, double y1, double rIn, double rOut,
                             double turns, int steps, double thick, double taperTo) {
        for (int i = 0; i < steps; i++) {
            // Samples each segment at its midpoint.
            double t = (i + 0.5) / steps;
            double y = y0 + (y1 - y0) * t;
            double ro = rOut * (taperTo + (1 - taperTo) * t);
            // The inner radius is kept at most 60% of the outer, so tapered blades keep some
            // width.
            double ri = Math.min(rIn, ro * 0.6);
            float ang = (float) (360 * turns * t);
            // seg is a half-length, so each box spans 1.24 times its arc and neighbours overlap.
            double seg = 2 * Math.PI * ro * turns / steps * 0.62;
            m.push().rotY(ang).at(0, y, 0).rotX(-14);
            m.box(ri, -thick / 2, -seg, ro, thick / 2, seg);
            m.pop();
        }
    }

    /** Ring of n teeth at height y and radius r, each tilted by tilt degrees. */
    public static void teeth(Mesh m, double y, double r, int n, double root, double base, double tip, float tilt) {
        for (int i = 0; i < n; i++) {
            m.push().rotY(360f * i / n).at(r, y, 0).rotZ(-tilt);
            m.box(-root / 2, -base, -root / 2, root / 2 + tip, 0, root / 2);
            m.pop();
        }
    }
}
