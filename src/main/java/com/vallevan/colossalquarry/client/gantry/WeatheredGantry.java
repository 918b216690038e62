/*
 * Emits the quarry gantry's geometry into a Mesh from a GantryScene. render draws the bridge
 * girders and both end trucks when drawBridge is set, then the swaying carriage, the telescoping
 * drill string with hoses and clamps, and either the pump head or the drill head with its bit,
 * chosen by g.head. Mesh calls act as a state machine: tex, light, color, glow and texture fitting
 * stay set until changed, and every push/pop and anchor/unanchor must pair. Distance tests compare
 * dist2 with a squared radius so that small parts are dropped far away. hatch and effects are
 * separate entry points, and bitSize and bitLength are public so that callers get the same bit
 * height that render uses.
 */
package com.vallevan.colossalquarry.client.gantry;

import net.minecraft.core.particles.ParticleTypes;

/**
 * The weathered-girder gantry model: bridge girders, end trucks, carriage, drill string and head.
 */
public final class WeatheredGantry {

    /**
     * Texture handles are looked up by name once, through Tex.of, and shared by every draw call
     * below.
     */
    private static final Tex GIRDER = tex("girder");
    private static final Tex FLANGE = tex("flange");
    private static final Tex RAIL = tex("rail");
    private static final Tex TEAL = tex("teal");
    private static final Tex CHECKER = tex("checker");
    private static final Tex HANDRAIL = tex("handrail");
    private static final Tex CABIN = tex("cabin");
    private static final Tex HOSE = tex("hose");
    private static final Tex CHROME = tex("chrome");
    private static final Tex CYL = tex("cylinder");
    private static final Tex HEAD = tex("head");
    private static final Tex BIT = tex("bit");
    private static final Tex CONE = tex("cone");
    private static final Tex WARNING = tex("warning");
    private static final Tex LAMP_ON = tex("lamp_on");
    private static final Tex LAMP_OFF = tex("lamp_off");
    private static final Tex GLOW = tex("glow");
    private static final Tex EXHAUST = tex("exhaust");
    private static final Tex STENCIL = tex("stencil");
    private static final Tex TOOTH = tex("tooth");
    private static final Tex FITTINGS = tex("fittings");
    /**
     * BEAM is the beam colour passed to every Parts.lampDown call; AMBER tints only the beacon
     * lens.
     */
    private static final int BEAM = 0x48E8F4FF;
    private static final int AMBER = 0xFFFFB12E;

    /**
     * Only static members, so no instance is ever made.
     */
    private WeatheredGantry() {}

    private static Tex tex(String n) {
        return Tex.of(n);
    }

    /**
     * The anchor and light state left by one part is reset by the next part's own light and anchor
     * calls, so the call order here decides which state each part starts from.
     */
    public static void render(GantryScene g, Mesh m) {
        double T = g.top;
        double Z = g.bridgeZ;
        double X = g.carX;

        if (g.drawBridge) {
            bridge(g, m, T, Z);
            truck(g, m, g.x0 + 0.5, T, Z, -1);
            truck(g, m, g.x1 + 0.5, T, Z, 1);
        }
        carriage(g, m, T, Z, X);

        // The housing bottom sits 0.92 above the tip, plus the bit length for the drill head. For
        // example, biteW 2 and biteD 1 give bitLength 0.30 + 0.415 + 0.08 - 0.46 = 0.335, so
        // headTop = tipY + 1.255. The pump head adds nothing because it carries no bit.
        double headTop = g.tipY + 0.92 + (g.head == 1 ? 0.0 : bitLength(g.biteW, g.biteD));
        // Light is sampled halfway between the bridge top and the tip, so one value lights the
        // whole string.
        m.light(g.light(X, (T + g.tipY) / 2.0, Z));
        // The string runs from the carriage down to headTop. The radius and texture arrays are
        // paired by index: the widest stage uses the cylinder texture and the three thinner stages
        // use chrome.
        Parts.telescope(g, m, X, Z, T + 1.25, headTop,
                new double[] { 0.20, 0.15, 0.12, 0.09 }, new Tex[] { CYL, CHROME, CHROME, CHROME },
                FLANGE, 10, 0.0f, 1.2);

        // Hoses run beside the drill string from the head up to the carriage.
        m.tex(HOSE).light(g.light(X, g.tipY + 1.0, Z));
        // Two hoses at the same x, offset in z, run from just below the housing top up to the
        // carriage.
        Parts.cable(g, m, X - 0.27, Z + 0.06, headTop - 0.02, T + 1.45, 0.06);
        Parts.cable(g, m, X - 0.27, Z - 0.08, headTop - 0.02, T + 1.45, 0.06);
        // Clamps stop at T+1.30, below the hose top at T+1.45.
        hoseClamps(g, m, X, Z, headTop, T + 1.30);

        // This test must match the head == 1 test on headTop, because only the drill head lifts
        // its housing by the bit length.
        if (g.head == 1) {
            pumpHead(g, m, X, Z);
        } else {
            head(g, m, X, Z);
        }
    }

    private static void hoseClamps(GantryScene g, Mesh m, double X, double Z, double headTop,
                                   double yMax) {
        // Both ends of the run are tested, so the clamps are skipped only when the housing and the
        // carriage end are both more than 32 blocks away. Squared distances avoid a square root.
        if (g.dist2(X, headTop, Z) > 32.0 * 32.0 && g.dist2(X, yMax, Z) > 32.0 * 32.0) return;
        m.tex(FLANGE);
        // One clamp every 1.25 starting 0.35 above the housing. If yMax is at or below headTop +
        // 0.35, no clamp is drawn.
        for (double y = headTop + 0.35; y < yMax; y += 1.25) {
            // The visibility box is a little larger than the drawn clamp, so a clamp is not culled
            // at the frustum edge.
            if (g.visible(X - 0.32, y, Z - 0.13, X - 0.22, y + 0.04, Z + 0.11)) {
                m.box(X - 0.31, y, Z - 0.12, X - 0.23, y + 0.035, Z + 0.10);
            }
        }
    }

    /**
     * Each of the twin girders sits this far either side of the bridge centre Z. The carriage
     * wheels use the same 0.45, so they sit on the girder rails.
     */
    private static final double GZ = 0.45; // girder z offset

    /**
     * Parts.bridge calls the lambda once per one-block panel with an integer x and a level of
     * detail: 0 full, 1 reduced, 2 plain. The anchor set here applies to every panel until
     * unanchor.
     */
    private static void bridge(GantryScene g, Mesh m, double T, double Z) {
        m.anchor(0.0, 0.0, Z);
        Parts.bridge(g, m, 1.1, T + 0.25, T + 1.20, (x, lod) -> {
        double xa = x;
        double xb = x + 1.0;
        // Some details are only placed on every other panel.
        boolean even = (x & 1) == 0;

        // Twin plate girders.
        for (int side = -1; side <= 1; side += 2) {
            // side -1 places the -z girder and +1 the +z girder.
            double zc = Z + side * GZ;
            // At lod 2 a single box covers the web and both flanges, spanning the full T+0.29 to
            // T+1.11 height.
            if (lod == 2) {
                // Far away: one plain girder per side.
                m.tex(GIRDER).box(xa, T + 0.29, zc - 0.13, xb, T + 1.11, zc + 0.13, 13);
                continue;
            }
            // Web.
            m.tex(GIRDER).box(xa, T + 0.35, zc - 0.04, xb, T + 1.05, zc + 0.04, 12);
            // Flanges.
            m.tex(FLANGE).box(xa, T + 1.05, zc - 0.14, xb, T + 1.11, zc + 0.14, 15);
            // The bottom flange keeps the FLANGE texture set on the line above.
            m.box(xa, T + 0.29, zc - 0.14, xb, T + 0.35, zc + 0.14, 15);
            // lod 1 ends here with the web and flanges, with no rail or stiffeners.
            if (lod != 0) continue;
            // Rail on top.
            m.tex(RAIL).box(xa, T + 1.11, zc - 0.04, xb, T + 1.17, zc + 0.04, 13);
            // Stiffener on the outer face of every panel, a heavier one every fourth panel.
            double o = side < 0 ? zc - 0.13 : zc + 0.04;
            // o puts the stiffener outside the web: at zc-0.13 to zc-0.04 on the -z girder and at
            // zc+0.04 to zc+0.13 on the +z girder, centred in the panel.
            m.tex(FLANGE).box(xa + 0.47, T + 0.35, o, xa + 0.53, T + 1.05, o + 0.09, Mesh.SIDES);
            // (x & 3) == 0 selects panels 0, 4, 8 and so on. The heavier block straddles the
            // panel's start edge.
            if ((x & 3) == 0) {
                m.box(xa - 0.08, T + 0.42, zc - 0.06, xa + 0.08, T + 0.98, zc + 0.06);
            }
        }

        // Cable tray on the +z girder.
        double zt = Z + GZ + 0.04;
        // The tray appears at lod 0 and 1 and differs only in its face selection. Its cables and
        // lip are added at lod 0.
        if (lod <= 1) {
            m.tex(FLANGE).box(xa, T + 0.56, zt, xb, T + 0.58, zt + 0.085, lod == 0 ? 11 : 10);
            m.tex(HOSE).box(xa, T + 0.58, zt + 0.012, xb, T + 0.612, zt + 0.044, 9);

            if (lod == 0) {
                m.box(xa, T + 0.58, zt + 0.048, xb, T + 0.606, zt + 0.074, 9);
                m.tex(FLANGE).box(xa, T + 0.58, zt + 0.078, xb, T + 0.63, zt + 0.085, 13);
                if (even) {
                    // The tray hanger appears only on even panels, at mid-panel.
                    m.box(xa + 0.44, T + 0.52, zt, xa + 0.56, T + 0.56, zt + 0.10, 62);
                }
            }
        }
        // Pipes and brackets appear only at full detail.
        if (lod == 0) {
            // Pipes and brackets on the -z girder, walkway supports below.
            double zp = Z - GZ - 0.04;
            m.tex(FLANGE);
            m.box(xa, T + 0.74, zp - 0.034, xb, T + 0.768, zp - 0.006, 7);
            m.box(xa, T + 0.82, zp - 0.034, xb, T + 0.848, zp - 0.006, 7);
            m.box(xa + 0.23, T + 0.72, zp - 0.044, xa + 0.27, T + 0.87, zp, Mesh.ALL);
            if (even) {
                // These walkway support brackets appear on even panels only, under the outer edge
                // of the grating.
                m.box(xa + 0.47, T + 0.20, Z - 1.06, xa + 0.53, T + 0.29, Z - GZ - 0.14, 62);
                m.box(xa + 0.475, T + 0.12, Z - GZ - 0.32, xa + 0.525, T + 0.20, Z - GZ - 0.14, 62);
            }
        }
        // Walkway grating.
        m.tex(CHECKER).box(xa, T + 0.29, Z - 1.08, xb, T + 0.33, Z - GZ - 0.14,
                lod == 0 ? 7 : Mesh.UP);
        // The guard rail is built only on even panels, and each rail piece spans two panels.
        if (lod == 0 && even) {
            // Guard rail along the walkway edge, one post every other panel.
            double x2 = Math.min(g.x1 + 1.0, xa + 2.0);
            m.tex(HANDRAIL).box(xa + 0.46, T + 0.33, Z - 1.07, xa + 0.53, T + 1.25, Z - 1.0,
                    Mesh.SIDES);
            m.box(xa, T + 1.20, Z - 1.07, x2, T + 1.26, Z - 1.01, 15);
            m.box(xa, T + 0.78, Z - 1.07, x2, T + 0.82, Z - 1.02, 13);
            m.box(xa + 0.445, T + 1.18, Z - 1.08, xa + 0.545, T + 1.28, Z - 0.99);
            m.tex(FLANGE).box(xa + 0.42, T + 0.33, Z - 1.09, xa + 0.57, T + 0.355, Z - 0.975,
                    61);
            m.tex(WARNING).box(xa, T + 0.25, Z - 1.10, x2, T + 0.33, Z - 1.07,
                    5);
        }
        });
        // Pairs with the anchor at the start of bridge, after all panels are emitted.
        m.unanchor();
    }

    /** A bridge end truck: body, wheels, drive cylinder and, on the -x end, the cable reel. */
    private static void truck(GantryScene g, Mesh m, double xc, double T, double Z, int dir) {
        m.light(g.light(xc, T + 0.5, Z));
        // near is computed once and gates all small truck details within 40 blocks.
        boolean near = g.dist2(xc, T, Z) < 40.0 * 40.0;
        m.anchor(0.0, T, Z);
        // The body is split at Z into two halves that share one plane. Each half passes its own
        // face selection.
        m.tex(TEAL).box(xc - 0.46, T + 0.18, Z - 1.0, xc + 0.46, T + 0.78, Z,
                55);
        m.box(xc - 0.46, T + 0.18, Z, xc + 0.46, T + 0.78, Z + 1.0, 59);
        // Stencil plates on both x faces of the body.
        m.tex(STENCIL).fitAll()
                .box(xc - 0.47, T + 0.32, Z - 0.30, xc - 0.46, T + 0.66, Z + 0.30, Mesh.WEST);
        m.box(xc + 0.46, T + 0.32, Z - 0.30, xc + 0.47, T + 0.66, Z + 0.30, Mesh.EAST);
        m.auto();
        // Warning plates cover both z ends of the body.
        m.tex(WARNING).box(xc - 0.36, T + 0.26, Z - 1.16, xc + 0.36, T + 0.62, Z - 1.0);
        m.box(xc - 0.36, T + 0.26, Z + 1.0, xc + 0.36, T + 0.62, Z + 1.16);
        if (near) {
            m.tex(FLANGE);
            m.box(xc - 0.12, T + 0.03, Z - 1.06, xc + 0.12, T + 0.20, Z - 1.0);
            m.box(xc - 0.12, T + 0.03, Z + 1.0, xc + 0.12, T + 0.20, Z + 1.06);
            for (int sz = -1; sz <= 1; sz += 2) {
                m.box(xc - 0.05, T + 0.78, Z + sz * 0.78 - 0.06, xc + 0.05, T + 0.86,
                        Z + sz * 0.78 + 0.06);
            }
            // Control box on top of the truck with a fittings panel on its outer face.
            double jx = xc + dir * 0.18;
            m.tex(TEAL).box(jx - 0.16, T + 0.78, Z - 0.22, jx + 0.16, T + 0.94, Z + 0.12);
            // fit selects a sub-area of the fittings texture. auto below resets it.
            m.tex(FITTINGS).fit(0, 8, 16, 12);
            if (dir < 0) {
                m.box(jx - 0.161, T + 0.80, Z - 0.20, jx - 0.16, T + 0.92, Z + 0.10, Mesh.WEST);
            } else {
                m.box(jx + 0.16, T + 0.80, Z - 0.20, jx + 0.161, T + 0.92, Z + 0.10, Mesh.EAST);
            }
            m.auto();
        }
        // The wheels and cylinder below are drawn without the anchor.
        m.unanchor();

        // Wheels roll with the bridge travel.
        float roll = (float) Math.toDegrees(g.bridgeTravel / 0.22);
        m.tex(FLANGE);
        Parts.wheelX(m, xc, T + 0.22, Z - 0.62, 0.22, 0.16, roll, 14);
        Parts.wheelX(m, xc, T + 0.22, Z + 0.62, 0.22, 0.16, roll, 14);

        // Drive cylinder on the outer face.
        m.tex(CYL).push().at(xc + dir * 0.62, T + 0.5, Z).rotX(90);
        // Both cone ends are capped.
        m.cone(0, 0, -0.42, 0.15, 0.42, 0.15, 10, 0, true, true, 1.0f);
        if (near) {
            // End collars.
            m.tex(FLANGE);
            m.cone(0, 0, -0.46, 0.165, -0.38, 0.165, 10, 0, true, true, 1.0f);
            m.cone(0, 0, 0.38, 0.165, 0.46, 0.165, 10, 0, true, true, 1.0f);
        }
        // Pairs with the push above, so the mount plate below is in world space again.
        m.pop();
        // The mount plate joins the body face at dir*0.46 to the cylinder.
        m.tex(FLANGE).box(xc + dir * 0.46, T + 0.42, Z - 0.1, xc + dir * 0.5, T + 0.58, Z + 0.1);
        if (near) {
            // The small top box is anchored like the body.
            m.anchor(0.0, T, Z);
            m.tex(TEAL).box(xc + dir * 0.62 - 0.07, T + 0.63, Z - 0.12, xc + dir * 0.62 + 0.07,
                    T + 0.73, Z + 0.08);
            m.unanchor();
        }

        // Cable reel on the -x truck, turning with the carriage travel.
        if (dir < 0 && g.dist2(xc, T, Z) < 40.0 * 40.0) {
            // Carriage travel divided by 0.24 sets the reel angle. For example, carTravel 0.24
            // gives about 57.3°.
            float reel = (float) Math.toDegrees(g.carTravel / 0.24);
            m.tex(HOSE);
            // The hose drum sits between two thin flanges at Z+0.28 and Z+0.62, each held by a
            // post at the matching z.
            Parts.wheelZ(m, xc, T + 1.08, Z + 0.45, 0.22, 0.30, reel, 12);
            m.tex(FLANGE);
            Parts.wheelZ(m, xc, T + 1.08, Z + 0.28, 0.27, 0.03, reel, 12);
            Parts.wheelZ(m, xc, T + 1.08, Z + 0.62, 0.27, 0.03, reel, 12);
            m.box(xc - 0.05, T + 0.78, Z + 0.24, xc + 0.05, T + 1.08, Z + 0.27);
            m.box(xc - 0.05, T + 0.78, Z + 0.63, xc + 0.05, T + 1.08, Z + 0.66);
        }
    }

    /** Carriage: wheels, deck, cabin, engine, fan, hoist drum and floodlights. */
    private static void carriage(GantryScene s, Mesh m, double T, double Z, double X) {
        m.light(s.light(X, T + 1.6, Z));
        double y0 = T + 1.17;
        boolean near = s.dist2(X, T + 1.5, Z) < 40.0 * 40.0;
        // Moving to (X, y0, Z), rotating, then moving back makes the sway pivot at the rail top,
        // T+1.17, rather than at the origin.
        m.push()
                .at(X, y0, Z)
                .rotX(s.swayX)
                .rotZ(s.swayZ)
                .at(-X, -y0, -Z);

        // Carriage wheels on the girder rails.
        float roll = (float) Math.toDegrees(s.carTravel / 0.13);
        m.tex(FLANGE);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // Four wheels at x ±0.44 and z ±0.45; the z offset matches GZ, so they run on the
                // girders.
                Parts.wheelZ(m, X + sx * 0.44, T + 1.30, Z + sz * 0.45, 0.13, 0.08, roll, 12);
            }
        }

        // Deck plate; toe plates and corner posts only up close.
        m.anchor(X, T, Z);
        m.box(X - 0.62, T + 1.34, Z - 0.70, X + 0.62, T + 1.42, Z + 0.70);
        if (near) {
            for (int sz = -1; sz <= 1; sz += 2) { // toe plates on both sides
                m.box(X - 0.58, T + 1.24, Z + sz * 0.51 - 0.012, X + 0.58, T + 1.34,
                        Z + sz * 0.51 + 0.012, 62);
            }
            // Posts stand at three deck corners. The fourth, -x/-z corner is under the cabin,
            // which spans X-0.58 to X-0.02 and Z-0.70 to Z-0.20.
            m.box(X + 0.54, T + 1.42, Z - 0.68, X + 0.60, T + 1.50, Z - 0.64);
            m.box(X + 0.54, T + 1.42, Z + 0.64, X + 0.60, T + 1.50, Z + 0.68);
            m.box(X - 0.60, T + 1.42, Z + 0.64, X - 0.54, T + 1.50, Z + 0.68);
        }
        // Warning plates cover both x ends of the deck.
        m.tex(WARNING)
                .box(X - 0.70, T + 1.24, Z - 0.55, X - 0.62, T + 1.42, Z + 0.55);
        m.box(X + 0.62, T + 1.24, Z - 0.55, X + 0.70, T + 1.42, Z + 0.55);

        // Operator cabin.
        m.tex(CABIN).fitAll();
        m.box(X - 0.58, T + 1.42, Z - 0.70, X - 0.02, T + 2.08, Z - 0.20, Mesh.SIDES);
        m.tex(TEAL)
                .auto()
                .box(X - 0.62, T + 2.08, Z - 0.74, X + 0.02, T + 2.14, Z - 0.16);
        if (near) {
            // X-0.30 and Z-0.45 are the centre of the cabin roof: (-0.58 - 0.02)/2 and (-0.70 -
            // 0.20)/2.
            beacon(s, m, X - 0.30, T + 2.14, Z - 0.45);
            // Grab handle and hose fitting on the cabin corner.
            m.tex(HANDRAIL).box(X - 0.60, T + 1.56, Z - 0.67, X - 0.585, T + 1.94, Z - 0.645);
            m.tex(FLANGE).box(X - 0.70, T + 1.93, Z - 0.72, X - 0.58, T + 1.945, Z - 0.705);
            m.tex(HOSE).box(X - 0.745, T + 1.82, Z - 0.73, X - 0.70, T + 1.96, Z - 0.70);
            // Control box and antenna on the cabin roof.
            m.tex(TEAL).box(X - 0.54, T + 2.14, Z - 0.70, X - 0.38, T + 2.23, Z - 0.52);
            m.tex(FITTINGS).fit(0, 0, 8, 8)
                    .box(X - 0.53, T + 2.23, Z - 0.69, X - 0.39, T + 2.231, Z - 0.53, Mesh.UP);
            m.box(X - 0.53, T + 2.15, Z - 0.701, X - 0.39, T + 2.22, Z - 0.70, Mesh.NORTH);
            // auto resets the fittings mapping before the thin antenna mast.
            m.auto().tex(FLANGE).box(X - 0.10, T + 2.14, Z - 0.24, X - 0.09, T + 2.46, Z - 0.23,
                    61);
            // Two side lamps on brackets, lit with the floodlights.
            for (int i = 0; i < 2; i++) {
                // The lamps sit at x -0.52 and -0.12, just outside the cabin's -z wall at Z-0.79.
                double lx = X + (i == 0 ? -0.52 : -0.12);
                m.tex(FLANGE).box(lx - 0.045, T + 2.05, Z - 0.79, lx + 0.045, T + 2.12, Z - 0.74);
                Parts.lampSide(m, LAMP_ON, LAMP_OFF, lx, T + 2.085, Z - 0.79, 0.06, s.lights, -1, true);
            }
        }

        // Engine block with its exhaust stack.
        m.tex(TEAL).box(X + 0.02, T + 1.42, Z + 0.15, X + 0.60, T + 1.86, Z + 0.68);
        m.tex(STENCIL)
                .fitAll()
                .box(X + 0.08, T + 1.48, Z + 0.68, X + 0.54, T + 1.80, Z + 0.69, Mesh.SOUTH);
        m.auto();
        m.tex(EXHAUST);
        // The stack top at T+2.40 sits directly under the smoke that effects puffs at top + 2.45
        // with the same +0.48 x and +0.30 z offsets.
        Parts.cylY(m, X + 0.48, Z + 0.30, T + 1.86, T + 2.40, 0.05, 8, 0);
        if (near) {
            m.tex(TEAL).box(X - 0.52, T + 1.42, Z + 0.26, X - 0.10, T + 1.66, Z + 0.62);
            // Auxiliary box with fittings, pipes and hose stubs.
            m.tex(FITTINGS).fit(8, 0, 16, 8).box(X - 0.44, T + 1.47, Z + 0.62, X - 0.32, T + 1.59, Z + 0.621,
                    Mesh.SOUTH);
            m.box(X - 0.14, T + 1.52, Z + 0.135, X - 0.06, T + 1.60, Z + 0.15, Mesh.NORTH);
            m.auto()
                    .tex(CYL);
            Parts.cylY(m, X - 0.20, Z + 0.44, T + 1.66, T + 1.72, 0.045, 8, 0);
            Parts.cylY(m, X - 0.04, Z + 0.50, T + 1.42, T + 1.62, 0.05, 8, 0);
            m.tex(FLANGE);
            Parts.cylY(m, X - 0.42, Z + 0.34, T + 1.66, T + 1.71, 0.025, 6, 0);
            // A wider collar sits on the stack's lower part, and a cap plate goes at the top.
            Parts.cylY(m, X + 0.48, Z + 0.30, T + 1.86, T + 2.02, 0.075, 8, 0);
            m.box(X + 0.42, T + 2.40, Z + 0.24, X + 0.54, T + 2.415, Z + 0.36);
            m.box(X - 0.16, T + 1.42, Z + 0.15, X - 0.04, T + 1.62, Z + 0.26);
            m.tex(HOSE)
                    .box(X - 0.04, T + 1.50, Z + 0.19, X + 0.02, T + 1.53, Z + 0.22, 13);
            m.box(X - 0.04, T + 1.56, Z + 0.19, X + 0.02, T + 1.59, Z + 0.22, 13);

            // Cooling fan on the engine's +x face: blades and hub spin faster with the lights on,
            // the guard stays still.
            float fan = s.time * (4.0f + 26.0f * s.lights);
            m.tex(FLANGE)
                    .box(X + 0.60, T + 1.47, Z + 0.20, X + 0.62, T + 1.81, Z + 0.63,
                            35);
            // The blades and hub are drawn in a frame at the fan centre rotated by the fan angle.
            // Popping before the guard keeps the guard still.
            m.push().at(X + 0.635, T + 1.64, Z + 0.415).rotX(fan % 360.0f);
            m.tex(CHROME);
            for (int b = 0; b < 4; b++) {
                // Four blades at 90° steps, each pitched 18° about its own y.
                m.push().rotX(90.0f * b).rotY(18.0f);
                m.box(-0.006, -0.02, 0.02, 0.006, 0.02, 0.15);
                m.pop();
            }
            m.tex(FLANGE).box(-0.010, -0.03, -0.03, 0.012, 0.03, 0.03); // hub
            m.pop();
            // The guard plane at X+0.695 is in front of the blades at X+0.635. The struts reach
            // back to X+0.62, the housing face.
            double gx = X + 0.695;
            double gy = T + 1.64;
            double gz = Z + 0.415;
            double g = 0.17; // cage half-size
            double b = 0.012; // bar width
            m.box(gx - 0.006, gy + g - b, gz - g, gx + 0.006, gy + g, gz + g);   // top
            m.box(gx - 0.006, gy - g, gz - g, gx + 0.006, gy - g + b, gz + g);   // bottom
            m.box(gx - 0.006, gy - g + b, gz - g, gx + 0.006, gy + g - b, gz - g + b); // -z side
            m.box(gx - 0.006, gy - g + b, gz + g - b, gx + 0.006, gy + g - b, gz + g); // +z side
            m.box(gx - 0.004, gy - 0.005, gz - g + b, gx + 0.004, gy + 0.005, gz + g - b); // horizontal cross bar
            m.box(gx - 0.004, gy - g + b, gz - 0.005, gx + 0.004, gy + g - b, gz + 0.005); // vertical cross bar
            for (int i = 0; i < 4; i++) { // four struts back to the housing
                // Bit 0 of i picks the low or high y corner and bit 1 picks the low or high z
                // corner, so i = 0..3 covers all four cage corners.
                double sy = gy + ((i & 1) == 0 ? -g + 0.006 : g - 0.006);
                double sz = gz + ((i & 2) == 0 ? -g + 0.006 : g - 0.006);
                m.box(X + 0.62, sy - 0.006, sz - 0.006, gx - 0.006, sy + 0.006, sz + 0.006,
                        15);
            }

            // Two meshing gears turning with the spindle.
            m.tex(FLANGE);
            // Teeth 12 and 8: the small gear turns the other way, 12/8 = 1.5 times as fast. The
            // 22.5° offset is half its 45° tooth pitch.
            Parts.gear(m, X + 0.30, T + 1.66, Z + 0.135, 0.12, 0.03, 12, s.spin * 0.35f, 2);
            Parts.gear(m, X + 0.47, T + 1.56, Z + 0.135, 0.075, 0.03, 8,
                    -s.spin * 0.35f * 12.0f / 8.0f + 22.5f, 2);
        }
        // Pairs with the anchor at the deck.
        m.unanchor();

        // Hoist drum, wound by the drill depth.
        float wind = (float) Math.toDegrees(s.depth() / 0.14);
        m.tex(HOSE);
        Parts.wheelX(m, X + 0.20, T + 1.60, Z - 0.02, 0.14, 0.32, wind, 12);
        m.tex(FLANGE);
        Parts.wheelX(m, X + 0.03, T + 1.60, Z - 0.02, 0.18, 0.03, wind, 12);
        Parts.wheelX(m, X + 0.37, T + 1.60, Z - 0.02, 0.18, 0.03, wind, 12);

        // Ends the sway frame.
        m.pop();

        // Floodlights under the deck; the beam reach follows the drill depth.
        double reach = Math.min(7.0, Math.max(1.2, s.depth()));
        for (int sx = -1; sx <= 1; sx += 2) {
            Parts.lampDown(m, FLANGE, LAMP_ON, LAMP_OFF, GLOW, X + sx * 0.50, T + 1.26, Z + 0.60, 0.20,
                    s.lights, BEAM, reach);
        }
    }

    /**
     * Amber beacon on the cabin roof: lens, rotating bar and cage.
     * Lit and rotating while the machine moves or a swap is in progress.
     */
    private static void beacon(GantryScene g, Mesh m, double x, double y, double z) {
        // Lit while moving exceeds 0.15 or any swap is in progress.
        boolean on = g.moving > 0.15f || g.swap > 0.0f;
        m.tex(FLANGE).box(x - 0.06, y, z - 0.06, x + 0.06, y + 0.03, z + 0.06);
        // The lens state (lamp texture, amber tint, stretch and glow) must be set before the
        // rotated frame, and it is cleared before the bar.
        m.tex(on ? LAMP_ON : LAMP_OFF).color(AMBER).fitAll().glow(on);
        // The lens spins at 24 degrees per time unit while on and stays at 0° while off.
        m.push().at(x, y + 0.03, z).rotY(on ? g.time * 24.0f % 360.0f : 0.0f);
        m.box(-0.045, 0.0, -0.045, 0.045, 0.100, 0.045);
        // The bar is drawn inside the same rotated frame, so it turns with the lens. It needs
        // plain colour and mapping without glow.
        m.white().tex(FLANGE).auto().unglow();
        m.box(-0.050, 0.030, -0.012, 0.050, 0.070, 0.012);
        m.pop();
        // The tint, glow and fit are reset again after the pop, so nothing leaks into the cage or
        // later parts.
        m.white().unglow().auto();
        m.tex(FLANGE);
        for (int i = 0; i < 4; i++) {
            // Bits 0 and 1 of i pick the x and z signs, giving a post at each of the four lens
            // corners.
            double ox = (i & 1) == 0 ? -0.062 : 0.062;
            double oz = (i & 2) == 0 ? -0.062 : 0.062;
            m.box(x + ox - 0.006, y + 0.030, z + oz - 0.006, x + ox + 0.006, y + 0.140, z + oz + 0.006,
                     Mesh.SIDES);
        }
        // The cage cap sits on top of the four posts.
        m.box(x - 0.068, y + 0.140, z - 0.068, x + 0.068, y + 0.152, z + 0.068);
    }

    // ── Bit ──────────────────────────────────────────────────────────────────────────────
    // The bit grows with the bite width: a plain tri-cone, then a reamer with four or six
    // hinged arms. A deeper bite adds a pilot section below the reamer.

    public static int bitSize(int biteW) {
        // Gives 0 for biteW of 1 or less, 1 for 2 or 3, and 2 for 4 and up. The result indexes the
        // tables below.
        return biteW >= 4 ? 2 : (biteW >= 2 ? 1 : 0);
    }

    /**
     * Each table is indexed by bitSize. Index 0 is never read, because size 0 returns from
     * bitLength and reamer before the tables are used.
     */
    private static final int[] ARMS = { 0, 4, 6 };
    private static final double[] HINGE_R = { 0.0, 0.30, 0.36 };
    private static final double[] HINGE_UP = { 0.0, 0.415, 0.624 };
    private static final double[] ARM_L = { 0.0, 0.37, 0.84 };
    private static final float[] OPEN = { 0.0f, 60.0f, 66.0f };
    private static final double[] CONE_L = { 0.0, 0.30, 0.36 };
    private static final double[] CONE_R = { 0.0, 0.15, 0.20 };
    private static final double[] BLADE_T = { 0.0, 0.075, 0.10 };
    private static final double[] BLADE_W = { 0.0, 0.16, 0.22 };
    private static final float CONE_TILT = 30.0f;
    private static final float FOLDED = -8.0f; // arm angle when fully folded

    /** Length the bit adds below the drill head. */
    public static double bitLength(int biteW, int biteD) {
        int size = bitSize(biteW);
        double surface = 0.30 + (biteD >= 2 ? 1.0 : 0.0);
        // For the tri-cone alone, the length is 1.0 with a pilot and 0 without.
        if (size == 0) return biteD >= 2 ? 1.0 : 0.0;
        // The reamer top is the hinge height plus 0.08, less the 0.46 base of the housing. For
        // example, size 2 with a pilot gives 1.30 + 0.624 + 0.08 - 0.46 = 1.544.
        return surface + HINGE_UP[size] + 0.08 - 0.46;
    }

    private static void head(GantryScene g, Mesh m, double X, double Z) {
        double tip = g.tipY;
        boolean near = g.dist2(X, tip, Z) < 32.0 * 32.0;
        int size = bitSize(g.biteW);
        boolean pilot = g.biteD >= 2;
        double lift = bitLength(g.biteW, g.biteD);
        // Light is sampled at the lifted housing rather than at the tip.
        m.light(g.light(X, tip + 0.6 + lift, Z));
        // Placed at the tip; the head housing sits above the bit by the bit length.
        m.push().at(X, tip, Z);
        m.anchor(0.0, 0.0, 0.0);
        m.push().at(0.0, lift, 0.0);
        m.anchor(0.0, 0.0, 0.0);

        // Head housing, collars and side motor.
        if (near) headDetails(m);
        m.tex(HEAD);
        m.cone(0, 0, 0.50, 0.34, 0.86, 0.34, 10, 0, true, false, 1.0f);
        m.tex(FLANGE);
        m.cone(0, 0, 0.86, 0.38, 0.92, 0.26, 10, 0, false, true, 1.0f);
        m.cone(0, 0, 0.46, 0.37, 0.52, 0.37, 10, 0, true, true, 1.0f);
        // The side motor is a short cylinder turned 90° about z and set 0.36 to the -x side.
        m.tex(CYL).push().at(-0.36, 0.70, 0.0).rotZ(90);
        m.cone(0, 0, -0.10, 0.10, 0.10, 0.10, 8, 0, true, true, 1.0f);
        m.pop();
        // Lamps on both sides of the head.
        Parts.lampDown(m, FLANGE, LAMP_ON, LAMP_OFF, GLOW, 0.0, 0.62, -0.40, 0.14, g.lights, BEAM, 1.3);
        Parts.lampDown(m, FLANGE, LAMP_ON, LAMP_OFF, GLOW, 0.0, 0.62, 0.40, 0.14, g.lights, BEAM, 1.3);
        m.pop();

        // The tri-cone and the reamer share this spindle rotation. Their own cones add extra spin
        // inside it.
        m.push().rotY(g.spin);

        // Tri-cone tip.
        triCone(g, m, near);

        // Pilot and reamer arms for larger bites.
        if (pilot || size > 0) reamer(g, m, size, pilot, lift, near);

        m.pop();
        m.unanchor();
        m.pop();
    }

    /** Tri-cone bit at the tip: body, bolts and three spinning cones. */
    private static void triCone(GantryScene g, Mesh m, boolean near) {
        m.tex(BIT);
        // The body spans 0.30 to 0.46 above the tip. The pilot shaft starts at 0.44, overlapping
        // it.
        m.cone(0, 0, 0.30, 0.30, 0.46, 0.32, 10, 0, true, true, 1.0f);
        if (near) {
            m.tex(FLANGE);
            for (int i = 0; i < 6; i++) {
                // Six bolts at 60° steps, offset 30°.
                m.push().rotY(60.0f * i + 30.0f);
                m.box(0.295, 0.36, -0.022, 0.335, 0.40, 0.022);
                m.pop();
            }
        }
        for (int i = 0; i < 3; i++) {
            // Three legs at 120° steps, each tilted 35° inward about z under its hub block.
            m.push().rotY(120.0f * i).at(0.13, 0.28, 0.0).rotZ(-35.0f);
            m.tex(BIT).box(-0.05, -0.020, -0.07, 0.05, 0.080, 0.07);
            // Each cone spins 2.4 times the spindle angle about its own axis.
            m.push().rotY(g.spin * 2.4f); // each cone also spins on its own axis
            m.tex(CONE);
            m.cone(0, 0, -0.30, 0.03, -0.02, 0.14, 8, 0, false, true, 1.0f);
            m.pop();
            m.pop();
        }
    }

    /**
     * The reamer: optional pilot, the reamer body and four or six hinged arms with spinning
     * cones at their ends.
     */
    private static void reamer(GantryScene g, Mesh m, int size, boolean pilot, double lift, boolean near) {
        // surface is the reamer's working base: 0.30 above the tip, or 1.30 when a pilot section
        // lies below it.
        double surface = 0.30 + (pilot ? 1.0 : 0.0);
        // top is lift + 0.46, the height of the housing's lower collar in the tip frame, so the
        // reamer body meets the housing. With bitLength this equals hingeY + 0.08.
        double top = lift + 0.46;
        if (pilot) {
            m.tex(CHROME);
            // The chrome pilot shaft runs from the tri-cone body up to 0.10 below surface.
            m.cone(0, 0, 0.44, 0.13, surface - 0.10, 0.13, 8, 0, false, false, 1.0f);
            // Pilot stabiliser fins.
            m.tex(FLANGE);
            for (int i = 0; i < 3; i++) {
                // The fins sit at 60°, 180° and 300°, between the tri-cone legs at 0°, 120° and
                // 240°.
                m.push().rotY(120.0f * i + 60.0f);
                m.box(0.11, 0.60, -0.025, 0.27, 0.95, 0.025);
                if (near) m.box(0.24, 0.62, -0.035, 0.28, 0.93, 0.035);
                m.pop();
            }
        }
        // A pilot without arms is just a plain shaft up to the housing.
        if (size == 0) {
            m.tex(CHROME);
            m.cone(0, 0, surface - 0.12, 0.13, top, 0.13, 8, 0, false, false, 1.0f);
            return;
        }
        double rb = size == 2 ? 0.34 : 0.28;
        double hingeY = surface + HINGE_UP[size];
        double hingeR = HINGE_R[size];

        m.tex(BIT);
        // The body tapers from the shaft radius (0.13 with a pilot, 0.22 without) up to rb, then
        // runs straight to top.
        m.cone(0, 0, surface - 0.12, pilot ? 0.13 : 0.22, surface + 0.10, rb, 10, 0, true, false, 1.0f);
        m.cone(0, 0, surface + 0.10, rb, top, rb, 10, 0, false, true, 1.0f);

        // Hinge collar; the top ring and its bolts only up close.
        m.tex(FLANGE);
        m.cone(0, 0, hingeY - 0.07, hingeR + 0.05, hingeY + 0.07, hingeR + 0.05, 12, 0, true, true, 1.0f);
        if (near) {
            // The top ring and its eight bolts sit just under the housing at top.
            m.cone(0, 0, top - 0.06, rb + 0.03, top, rb + 0.03, 10, 0, true, true, 1.0f);
            for (int i = 0; i < 8; i++) {
                m.push().rotY(45.0f * i + 22.5f);
                m.box(rb + 0.000, top - 0.05, -0.020, rb + 0.05, top - 0.010, 0.020);
                m.pop();
            }
        }

        // Arms swing from open towards folded as the fold amount goes from 0 to 1.
        int arms = ARMS[size];
        float open = OPEN[size];
        // fold is held to the range 0 to 1 and blends from OPEN to FOLDED. For size 1: fold 0
        // gives 60°, fold 0.5 gives 60 - 68*0.5 = 26°, and fold 1 gives -8°.
        float angle = open + (FOLDED - open) * Math.max(0.0f, Math.min(1.0f, g.fold));
        double len = ARM_L[size];
        double cl = CONE_L[size];
        double cr = CONE_R[size];
        double at = BLADE_T[size];
        double aw = BLADE_W[size];
        for (int i = 0; i < arms; i++) {
            // Arms are evenly spaced, 90° apart for four and 60° for six. Each is hinged at radius
            // hingeR and height hingeY and swung by angle about z.
            m.push().rotY(360.0f * i / arms).at(hingeR, hingeY, 0.0).rotZ(angle);
            // Arm, hinge block and back strip.
            m.tex(HEAD).box(-at / 2.0, -len, -aw / 2.0, at / 2.0, 0.0, aw / 2.0);
            m.tex(FLANGE).box(-at * 0.8, -0.075, -aw * 0.56, at * 0.8, 0.075, aw * 0.56);
            m.box(-at / 2.0 - 0.035, -len * 0.85, -0.025, -at / 2.0, -0.060, 0.025);
            // Tooth plate, its bolts and a lug on the back.
            if (near) {
                m.tex(TOOTH).box(at / 2.0, -len * 0.80, -aw * 0.38, at / 2.0 + 0.035, -len * 0.32, aw * 0.38);
                m.tex(FLANGE);
                // Two bolts on the tooth plate, at 42% and 70% of the arm length.
                for (int b = 0; b < 2; b++) {
                    m.box(at / 2.0 + 0.035, -len * (0.42 + 0.28 * b) - 0.015, -0.015, at / 2.0 + 0.05,
                             -len * (0.42 + 0.28 * b) + 0.015, 0.015);
                }
                m.box(-at / 2.0 - 0.060, -len * 0.25, -0.015, -at / 2.0 - 0.035, -len * 0.25 + 0.030, 0.015);
            }
            // The counter-tilt of CONE_TILT - open means that at the fully open angle the cone
            // mount's total tilt is exactly CONE_TILT, 30°.
            m.push().at(0.0, -len, 0.0).rotZ(CONE_TILT - open);
            m.tex(BIT).box(-aw * 0.42, -0.050, -aw * 0.42, aw * 0.42, 0.060, aw * 0.42);
            // Adding 37° per arm offsets each cone's phase, so the cones do not turn in step.
            m.push().rotY(g.spin * 2.4f + 37.0f * i);
            m.tex(CONE);
            m.cone(0, 0, -cl, cr * 0.25, -0.02, cr, 8, 0, false, true, 1.0f);
            // Three pops match the arm, cone-mount and cone-spin pushes, in reverse order.
            m.pop();
            m.pop();
            m.pop();
        }
    }

    /** Close-up head details: ribs on the top collar and the hose connections on the side. */
    private static void headDetails(Mesh m) {
        m.tex(FLANGE);
        // Ten ribs at 36° steps, offset 18°, stand on the top collar.
        for (int i = 0; i < 10; i++) {
            m.push().rotY(36.0f * i + 18.0f);
            m.box(0.28, 0.92, -0.02, 0.32, 0.945, 0.02);
            m.pop();
        }
        m.tex(HOSE);
        m.box(-0.30, 0.79, 0.03, -0.24, 0.90, 0.09, Mesh.SIDES);
        m.box(-0.30, 0.79, -0.11, -0.24, 0.90, -0.05, Mesh.SIDES);
        m.tex(FLANGE);
        m.box(-0.31, 0.78, 0.02, -0.23, 0.80, 0.10);
        m.box(-0.31, 0.78, -0.12, -0.23, 0.80, -0.04);
    }

    // ── Pump head ────────────────────────────────────────────────────────────────────────

    private static void pumpHead(GantryScene g, Mesh m, double X, double Z) {
        double tip = g.tipY;
        // The pump head has no bit, so the frame stays at the tip and there is no lift.
        m.light(g.light(X, tip + 0.6, Z));
        m.push().at(X, tip, Z);
        m.anchor(0.0, 0.0, 0.0);

        // Head body and collars.
        m.tex(HEAD);
        m.cone(0, 0, 0.6, 0.3, 0.86, 0.3, 10, 0, true, false, 1.0f);
        m.tex(FLANGE);
        m.cone(0, 0, 0.86, 0.34, 0.92, 0.26, 10, 0, false, true, 1.0f);
        m.cone(0, 0, 0.56, 0.34, 0.62, 0.34, 10, 0, true, true, 1.0f);

        // Pump barrel, collar and the hose feeding it.
        m.tex(CYL);
        // The pump barrel fills the space between the teal collar and the body.
        m.cone(0, 0, 0.34, 0.22, 0.56, 0.22, 10, 0, false, false, 1.0f);
        m.tex(TEAL);
        m.cone(0, 0, 0.20, 0.33, 0.34, 0.33, 12, 0, true, true, 1.0f);
        m.tex(HOSE);
        // The hose enters at the -x side and rises to the housing top as a sides-only column.
        m.box(-0.42, 0.22, -0.06, -0.30, 0.32, 0.06);
        m.box(-0.42, 0.32, -0.06, -0.30, 0.92, 0.06, Mesh.SIDES);
        m.tex(FLANGE).box(-0.44, 0.30, -0.08, -0.28, 0.34, 0.08);

        if (g.dist2(X, tip, Z) < 32.0 * 32.0) {
            // Bolts on the hose flange.
            for (int i = 0; i < 4; i++) {
                // Bit 0 of i shifts x by 0.11 and bit 1 shifts z by 0.11. i = 0..3 puts a bolt at
                // each flange corner; i = 3 spans x -0.32 to -0.30 and z 0.04 to 0.06.
                m.box(-0.43 + (i & 1) * 0.11, 0.34, -0.07 + (i >> 1) * 0.11,
                        -0.41 + (i & 1) * 0.11, 0.36, -0.05 + (i >> 1) * 0.11);
            }
            headDetails(m);
        }

        // Spinning intake ring with ribs.
        m.push().rotY(g.spin);
        m.tex(TOOTH);
        m.cone(0, 0, 0.02, 0.26, 0.20, 0.30, 10, 0, true, false, 1.0f);
        m.tex(FLANGE);
        m.cone(0, 0, 0.00, 0.20, 0.04, 0.26, 10, 0, true, false, 1.0f);
        for (int i = 0; i < 4; i++) {
            m.push().rotY(90.0f * i);
            m.box(0.24, 0.04, -0.02, 0.31, 0.18, 0.02);
            m.pop();
        }
        m.pop();

        // The lamps hang at z ±0.36, inside the ±0.40 used on the drill head, matching the
        // narrower pump housing.
        Parts.lampDown(m, FLANGE, LAMP_ON, LAMP_OFF, GLOW, 0.0, 0.66, -0.36, 0.14, g.lights, BEAM, 1.3);
        Parts.lampDown(m, FLANGE, LAMP_ON, LAMP_OFF, GLOW, 0.0, 0.66, 0.36, 0.14, g.lights, BEAM, 1.3);
        m.unanchor();
        m.pop();
    }

    // --- Roof hatch: steel frame + two doors on hinges ------------------------------------

    public static void hatch(GantryScene g, Mesh m) {
        double cx = g.hatchX;
        double cz = g.hatchZ;
        double y = g.roofY;
        // Everything is skipped when the 2 × 0.8 × 2 region around the hatch is outside the view.
        if (!g.visible(cx - 1.0, y, cz - 1.0, cx + 1.0, y + 0.8, cz + 1.0)) return;

        m.light(g.light(cx, y + 0.5, cz));
        // Frame ring; bolts and hinge knuckles only up close.
        m.tex(FLANGE);
        // o is the outer half-width, i the inner half-width and h the height of the frame.
        double o = 0.46;
        double i = 0.36;
        double h = 0.06;
        // The two z strips run the full outer width, and the two x strips fill only between -i and
        // i, so the four boxes do not overlap.
        m.box(cx - o, y, cz - o, cx + o, y + h, cz - i);
        m.box(cx - o, y, cz + i, cx + o, y + h, cz + o);
        m.box(cx - o, y, cz - i, cx - i, y + h, cz + i);
        m.box(cx + i, y, cz - i, cx + o, y + h, cz + i);
        if (g.dist2(cx, y, cz) < 40.0 * 40.0) {
            for (int k = 0; k < 8; k++) {
                // k maps to x of -0.41 for 0 to 2, 0 for 3 and 4, and +0.41 for 5 to 7. With the z
                // rule below, the eight bolts fill a 3 × 3 grid minus its centre.
                double bx = cx + (k < 3 ? -0.41 : (k < 5 ? 0.0 : 0.41));
                double bz = cz + ((k == 0 || k == 3 || k == 5) ? -0.41 : (k == 1 || k == 6 ? 0.0 : 0.41));
                m.box(bx - 0.02, y + h, bz - 0.02, bx + 0.02, y + h + 0.018, bz + 0.02, 61);
            }
            // Hinge knuckles along both door edges.
            for (int side = -1; side <= 1; side += 2) {
                // Three knuckles, at z -0.25, 0 and +0.25, along each hinge edge at x = ±i.
                for (int k = -1; k <= 1; k++) {
                    m.box(cx + side * i - 0.025, y + h, cz + k * 0.25 - 0.04, cx + side * i + 0.025,
                            y + h + 0.04, cz + k * 0.25 + 0.04);
                }
            }
        }

        // Dark opening shown once the doors start to open.
        float open = g.hatchOpen;
        if (open > 0.01f) {
            // A thin dark plate just above the frame base shows the opening. white restores the
            // colour before the doors.
            m.color(0xFF141414).box(cx - i, y + 0.002, cz - i, cx + i, y + 0.004, cz + i, Mesh.UP);
            m.white();
        }
        // A fully open hatch turns each door 105°; open 0.5 gives 52.5°.
        float a = open * 105.0f;
        for (int side = -1; side <= 1; side += 2) {
            double hx = cx + side * i;
            // Each door pivots on its own edge at x = ±i. The sign flips with side, so the two
            // doors swing in opposite directions.
            m.push().at(hx, y + h, cz).rotZ(-side * a);
            m.anchor(0.0, 0.0, 0.0);
            // Door panel and handle.
            m.tex(WARNING).box(side < 0 ? 0.0 : -i, -0.035, -i, side < 0 ? i : 0.0, 0.0, i);
            m.tex(FLANGE).box(side < 0 ? 0.12 : -0.24, 0.0, -0.04, side < 0 ? 0.24 : -0.12, 0.03, 0.04);
            m.unanchor();
            m.pop();
        }
    }

    // --- Effects -------------------------------------------------------------------------

    public static void effects(Fx fx) {
        // One electric spark is made per call.
        fx.sparks(ParticleTypes.ELECTRIC_SPARK, 1, 0.30);
        // nextInt(4) == 0 adds a lava spark on about one call in four.
        if (fx.random.nextInt(4) == 0) fx.sparks(ParticleTypes.LAVA, 1, 0.08);
        fx.dust(2);
        fx.cloud(ParticleTypes.POOF, 10);
        // The smoke comes from the exhaust stack's position, 0.05 above its top at T+2.40.
        fx.puff(ParticleTypes.SMOKE, fx.carX + 0.48, fx.top + 2.45, fx.bridgeZ + 0.30, 3, 0.0, 0.05, 0.0);
    }

}
