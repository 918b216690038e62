/*
 * Builds textured geometry (boxes, quads, cylinders, cones) and emissive beams and halos as
 * vertices in two block-atlas layers: entity cutout, and translucent emissive. Each pass starts
 * with begin, which records a frame rotation about a pivot, moves the camera into that frame and
 * checks whether the pose is a pure translation. The caller then sets brush state (sprite, light,
 * colour, UV mode) and nests transforms with push and pop. At depth 0 with an untouched
 * pure-translation pose, vertices take a fast path: they are rotated and offset directly, and
 * faces turned away from the camera are dropped. Otherwise the pose matrix transforms each vertex.
 */
package com.vallevan.colossalquarry.client.gantry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Textured hard surface modeler. Transforms routed through PoseStack.
 *
 * <p>Handles translation/rotation/scale under any chain. Attach to pivots via pose sections.
 *
 * <p>Texture by {@link #tex} then extent per {@link #box}:
 *
 * <ul>
 *   <li>auto: per-face world aligned
 *   <li>{@link #uv}: UV offset px
 *   <li>{@link #anchor}: carve part-wide UV window
 *   <li>{@link #fit}: stretch pixel crop for emblem face.
 * </ul>
 */
public final class Mesh {
    /**
     * Packed lightmap value with block and sky light both at the maximum of 15. The glow brush
     * uses it, and every emissive vertex always uses it.
     */
    public static final int FULL_BRIGHT = 0x00F000F0;

    // face bits, one per box face; OR together to select the faces to draw.
    public static final int UP = 1, DOWN = 2, NORTH = 4, SOUTH = 8, WEST = 16, EAST = 32;
    public static final int ALL = UP | DOWN | NORTH | SOUTH | WEST | EAST;
    // the four side faces, without top and bottom.
    public static final int SIDES = NORTH | SOUTH | WEST | EAST;

    private PoseStack pose;
    /**
     * Kept after begin so the emissive buffer can be fetched only when a beam or halo first needs
     * it.
     */
    private MultiBufferSource buffers;

    private VertexConsumer vc;
    private VertexConsumer glowVc; // emissive sink; resolved lazily on the first glow primitive
    /**
     * Current sprite. face, beam and halo read it without a check, so tex must be called before
     * the first primitive of a pass.
     */
    private TextureAtlasSprite sp;
    private int light = FULL_BRIGHT;
    private int savedLight = FULL_BRIGHT; // caller light; save point for glow/unglow handoff
    private int color = 0xFFFFFFFF;
    /**
     * du and dv are UV offsets as sprite fractions (pixels / 16). fu0 to fv1 hold the fit crop,
     * also as fractions.
     */
    private float du, dv, fu0, fv0, fu1, fv1;
    private boolean fit, local;
    /**
     * Depth at which anchor was called. Anchored UVs apply only to boxes drawn at exactly this
     * depth.
     */
    private int anchorDepth;
    private double ax, ay, az;
    /**
     * Counts boxes that survive culling plus every cone call. begin resets it to zero.
     */
    public int boxes;

    // fast path: the frame rotation is applied per vertex around the pivot (fpx, fpz).
    private int depth;
    /**
     * True when the pose had an identity 3x3 part at begin, so a vertex needs only tx, ty, tz
     * added. Any transform at depth 0 clears it until the next begin.
     */
    private boolean baseOk;
    private float tx, ty, tz;
    /**
     * Camera position in the frame's local space. Culling tests compare it directly with primitive
     * coordinates.
     */
    private double camX, camY, camZ;
    private final Vector3f tmp = new Vector3f();
    private final Vector3f tmpN = new Vector3f();

    /**
     * Integer rotation terms copied from the frame. fc == 1 skips every rotation step.
     */
    private int fc = 1, fs = 0;
    private float fpx, fpz;

    private float frameDeg;

    /**
     * Resets per-pass state. light, savedLight and sp are not reset, so they carry over from the
     * previous pass.
     */
    public void begin(
            PoseStack pose, MultiBufferSource buffers,
            double camX, double camY, double camZ, GantryFrame frame) {
        fc = frame.c;
        fs = frame.s;
        fpx = frame.px;
        fpz = frame.pz;
        frameDeg = frame.degrees();
        // The parameters are overwritten with the frame-local camera position before being stored,
        // so all later culling works in unrotated part coordinates.
        double lx = frame.localX(camX, camZ), lz = frame.localZ(camX, camZ);
        camX = lx;
        camZ = lz;
        this.pose = pose;
        Matrix4f mat = pose.last().pose();
        // Only the rotation/scale block and m33 are compared. If they match, the fast path can
        // skip the full matrix multiply and use the translation column alone.
        baseOk =
                mat.m00() == 1f && mat.m11() == 1f && mat.m22() == 1f
                        && mat.m01() == 0f
                        && mat.m02() == 0f
                        && mat.m10() == 0f
                        && mat.m12() == 0f
                        && mat.m20() == 0f
                        && mat.m21() == 0f
                        && mat.m33() == 1f;
        tx = mat.m30();
        ty = mat.m31();
        tz = mat.m32();
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
        depth = 0;
        this.buffers = buffers;
        vc = buffers.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        // Cleared so the next emissive primitive fetches its buffer from this pass's source, not a
        // previous one.
        glowVc = null;
        color = 0xFFFFFFFF;
        du = dv = 0F;
        fit = false;
        local = false;
        boxes = 0;
    }

    public PoseStack pose() {
        return pose;
    }

    //////////// brush

    public Mesh tex(Tex t) {
        // A new sprite drops any fit crop and pixel offset, falling back to auto mapping. An
        // active anchor is kept.
        sp = t.get();
        fit = false;
        du = dv = 0F;
        return this;
    }

    public Mesh light(int packed) {
        // Also sets the save point, so a later unglow or glow(false) returns to this value rather
        // than an older one.
        light = savedLight = packed;
        return this;
    }

    public Mesh glow() {
        return glow(true);
    } // self luminous until unglow

    public Mesh glow(boolean on) {
        light = on ? FULL_BRIGHT : savedLight;
        return this;
    }

    public Mesh unglow() {
        light = savedLight;
        return this;
    }

    public int light() {
        return light;
    }

    public Mesh color(int argb) {
        color = argb;
        return this;
    }

    public Mesh white() {
        color = 0xFFFFFFFF;
        return this;
    }

    public Mesh uv(float du, float dv) {
        // Offsets are given in pixels of a 16-pixel sprite. For example, uv(4, 8) shifts u by 0.25
        // and v by 0.5. The result is clamped per face.
        this.du = du / 16F;
        this.dv = dv / 16F;
        fit = false;
        return this;
    }

    public Mesh fit(float u0, float v0, float u1, float v1) {
        // The crop is in pixels 0–16 and is applied unchanged to every face and cylinder segment.
        // It stays active until tex, uv or auto.
        fit = true;
        fu0 = u0 / 16F;
        fv0 = v0 / 16F;
        fu1 = u1 / 16F;
        fv1 = v1 / 16F;
        return this;
    }

    public Mesh fitAll() {
        return fit(0, 0, 16, 16);
    }

    public Mesh auto() {
        fit = false;
        du = dv = 0F;
        return this;
    }

    // part-wide UV mapping;
    public Mesh anchor(double x, double y, double z) {
        // Boxes then take UV windows relative to (x, y, z), so adjacent boxes of one part continue
        // a single texture instead of restarting at each block boundary.
        local = true;
        anchorDepth = depth;
        ax = x;
        ay = y;
        az = z;
        return this;
    }

    public Mesh unanchor() {
        local = false;
        return this;
    }

    private static double window(double a0, double a1) {
        // Returns the start of a texture window for span a0..a1, shifted back so the window fits
        // in 0..1. Example: 1.5..2.25 gives w 0.75 and f 0.5. Since 1.25 exceeds 1, the result is
        // 0.25. Spans of 1 or more start at 0.
        double w = a1 - a0;
        if (w >= 1.0) return 0.0;
        // The 1e-4 nudge stops a coordinate a hair below an integer (such as 2.99995) from
        // flooring to the previous block.
        double f = a0 - Math.floor(a0 + 1e-4);
        return f + w > 1.0 ? 1.0 - w : f;
    }

    /** Save pose frame. */
    public Mesh push() {
        // pushPose runs before the frame rotation is added, so the matching popPose discards that
        // rotation when returning to depth 0.
        pose.pushPose();
        // leaving depth 0 applies the frame rotation about the pivot
        if (depth == 0 && fc != 1) {
            pose.translate(fpx, 0, fpz);
            pose.mulPose(Axis.YP.rotationDegrees(frameDeg));
            pose.translate(-fpx, 0, -fpz);
        }
        depth++;
        return this;
    }

    public Mesh pop() {
        pose.popPose();
        depth--;
        return this;
    }

    // translate along part's own axes.
    public Mesh at(double x, double y, double z) {
        // A transform at depth 0 makes the pose more than a translation, so the fast path and its
        // culling stay off for the rest of the pass.
        if (depth == 0) baseOk = false;
        pose.translate(x, y, z);
        return this;
    }

    // valid before any transform at part body depth
    private boolean fast() {
        return depth == 0 && baseOk;
    }

    //////////// culling

    // true when the point is farther than r from the camera.
    public boolean far(double x, double y, double z, double r) {
        // Squared distances avoid a square root. For example, offset (3, 4, 0) with r 5 gives 25 >
        // 25, which is false, so the point counts as near.
        double dx = x - camX, dy = y - camY, dz = z - camZ;
        return dx * dx + dy * dy + dz * dz > r * r;
    }

    public Mesh rotX(float deg) {
        if (depth == 0) baseOk = false;
        if (deg != 0) pose.mulPose(Axis.XP.rotationDegrees(deg));
        return this;
    }

    public Mesh rotY(float deg) {
        if (depth == 0) baseOk = false;
        if (deg != 0) pose.mulPose(Axis.YP.rotationDegrees(deg));
        return this;
    }

    public Mesh rotZ(float deg) {
        if (depth == 0) baseOk = false;
        if (deg != 0) pose.mulPose(Axis.ZP.rotationDegrees(deg));
        return this;
    }

    public Mesh scale(float x, float y, float z) {
        if (depth == 0) baseOk = false;
        pose.scale(x, y, z);
        return this;
    }

    //////////// primitives

    // solid box with all faces.
    public void box(double x0, double y0, double z0, double x1, double y1, double z1) {
        box(x0, y0, z0, x1, y1, z1, ALL);
    }

    // solid box from minecraft pixel coordinates.
    public void px(double x0, double y0, double z0, double x1, double y1, double z1) {
        box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0, ALL);
    }

    // span cx ± w/2, z ± d/2, y y0→y1.
    public void col(double cx, double cz, double w, double d, double y0, double y1) {
        box(cx - w / 2, y0, cz - d / 2, cx + w / 2, y1, cz + d / 2, ALL);
    }

    // box drawing only the faces in the bitmask
    public void box(
            double x0,
            double y0,
            double z0,
            double x1,
            double y1,
            double z1,
            int faces) {
        // Corners may be passed in any order; swapping makes every min/max comparison and face
        // winding below assume x0 ≤ x1, y0 ≤ y1, z0 ≤ z1.
        if (x1 < x0) {
            double t = x0;
            x0 = x1;
            x1 = t;
        }
        if (y1 < y0) {
            double t = y0;
            y0 = y1;
            y1 = t;
        }
        if (z1 < z0) {
            double t = z0;
            z0 = z1;
            z1 = t;
        }
        // A face is dropped when the camera is not strictly outside its plane. For example, UP is
        // removed when camY ≤ y1. A box with every face removed returns before it is counted.
        if (fast()) {
            if (camY <= y1) faces &= ~UP;
            if (camY >= y0) faces &= ~DOWN;
            if (camZ >= z0) faces &= ~NORTH;
            if (camZ <= z1) faces &= ~SOUTH;
            if (camX >= x0) faces &= ~WEST;
            if (camX <= x1) faces &= ~EAST;
            if (faces == 0) return;
        }
        boxes++;
        PoseStack.Pose p = pose.last();
        float ax = (float) x0, ay = (float) y0, az = (float) z0;
        float bx = (float) x1, by = (float) y1, bz = (float) z1;
        float ux0, ux1, uz0, uz1, vz0, vz1, vy0, vy1;
        if (fit) {
            ux0 = uz0 = fu0;
            ux1 = uz1 = fu1;
            vy0 = vz0 = fv0;
            vy1 = vz1 = fv1;
        } else if (local && depth == anchorDepth) {
            // Anchored mapping: widths are capped at 1 so a face never spans more than one sprite.
            // Example with anchor x 0: box x 1.25..1.75 gives fx 0.25, so u runs 0.25..0.75.
            double wx = Math.min(1, x1 - x0), wy = Math.min(1, y1 - y0), wz = Math.min(1, z1 - z0);
            float fx = (float) window(x0 - this.ax, x1 - this.ax), fy = (float) window(y0 - this.ay, y1 - this.ay),
                    fz = (float) window(z0 - this.az, z1 - this.az);
            ux0 = clamp01(fx + du);
            ux1 = clamp01(fx + (float) wx + du); // X: +u image right when facing +Z
            uz0 = clamp01(fz + du);
            uz1 = clamp01(fz + (float) wz + du); // west: +u toward south; east: +u toward north.
            vz0 = clamp01(fz + dv);
            vz1 = clamp01(fz + (float) wz + dv);
            // v is flipped against y so the sprite's top row lands on the box's upper edge.
            vy0 = clamp01(1F - fy - (float) wy + dv);
            vy1 = clamp01(1F - fy + dv);
        } else {
            // Auto mapping measures each coordinate from the block it starts in. Example: x
            // 2.25..2.75 gives u 0.25..0.75, and y 0.5..1.0 gives v 0..0.5.
            double bxs = Math.floor(x0 + 1e-4), bzs = Math.floor(z0 + 1e-4), bys = Math.floor(y0 + 1e-4);
            ux0 = clamp01((float) (x0 - bxs) + du);
            ux1 = clamp01((float) (x1 - bxs) + du);
            uz0 = clamp01((float) (z0 - bzs) + du);
            uz1 = clamp01((float) (z1 - bzs) + du);
            vz0 = clamp01((float) (z0 - bzs) + dv);
            vz1 = clamp01((float) (z1 - bzs) + dv);
            vy0 = clamp01((float) (bys + 1 - y1) + dv);
            vy1 = clamp01((float) (bys + 1 - y0) + dv);
        }
        // Each face lists four corners in one winding with its outward normal. Top and bottom
        // faces take u from x and v from z; north and south take u from x and v from y; west and
        // east take u from z and v from y.
        if ((faces & UP) != 0)
            face(p, 0, 1, 0, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az, ux0, vz0, ux1, vz1);
        if ((faces & DOWN) != 0)
            face(p, 0, -1, 0, ax, ay, bz, ax, ay, az, bx, ay, az, bx, ay, bz, ux0, vz0, ux1, vz1);
        if ((faces & NORTH) != 0)
            face(p, 0, 0, -1, bx, by, az, bx, ay, az, ax, ay, az, ax, by, az, ux0, vy0, ux1, vy1);
        if ((faces & SOUTH) != 0)
            face(p, 0, 0, 1, ax, by, bz, ax, ay, bz, bx, ay, bz, bx, by, bz, ux0, vy0, ux1, vy1);
        if ((faces & WEST) != 0)
            face(p, -1, 0, 0, ax, by, az, ax, ay, az, ax, ay, bz, ax, by, bz, uz0, vy0, uz1, vy1);
        if ((faces & EAST) != 0)
            face(p, 1, 0, 0, bx, by, bz, bx, ay, bz, bx, ay, az, bx, by, az, uz0, vy0, uz1, vy1);
    }

    private static float clamp01(float v) {
        // Keeps offset UVs inside the sprite. A coordinate pushed past either edge sticks at that
        // edge instead of reading a neighbouring atlas sprite.
        return v < 0F ? 0F : v > 1F ? 1F : v;
    }

    private void face(
            PoseStack.Pose p, float nx, float ny, float nz,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float u0, float v0, float u1, float v1) {
        TextureAtlasSprite s = sp;
        // Converts fractions of the sprite (0 to 1) into atlas coordinates.
        float a0 = s.getU(u0), a1 = s.getU(u1);
        float b0 = s.getV(v0), b1 = s.getV(v1);
        // Corner UVs run (u0,v0), (u0,v1), (u1,v1), (u1,v0), so the first and last corners share
        // the v0 edge.
        vertex(p, x0, y0, z0, a0, b0, nx, ny, nz);
        vertex(p, x1, y1, z1, a0, b1, nx, ny, nz);
        vertex(p, x2, y2, z2, a1, b1, nx, ny, nz);
        vertex(p, x3, y3, z3, a1, b0, nx, ny, nz);
    }

    private void vertex(
            PoseStack.Pose p, float x, float y, float z, float u, float v,
            float nx, float ny, float nz) {
        if (fast()) {
            // frame rotation about the pivot, then the pose translation.
            float wx = x, wz = z, wnx = nx, wnz = nz;
            if (fc != 1) {
                // Rotation about the pivot in x/z. Example: fc 0, fs 1 and pivot 0 map (1, 0, 0)
                // to (0, 0, -1). The normal uses the same terms without the pivot.
                float dx = x - fpx, dz = z - fpz;
                wx = fpx + fc * dx + fs * dz;
                wz = fpz - fs * dx + fc * dz;
                wnx = fc * nx + fs * nz;
                wnz = -fs * nx + fc * nz;
            }
            // The fast path adds the pose translation directly, which is valid only because baseOk
            // confirmed the matrix has no other terms.
            vc.addVertex(wx + tx, y + ty, wz + tz)
                    .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(wnx, ny, wnz);
            return;
        }
        // At depth 0 no push has put the frame rotation into the pose, so it is applied here first.
        if (depth == 0 && fc != 1) {
            // onx keeps the original nx, because nx is overwritten before nz is computed from it.
            float dx = x - fpx, dz = z - fpz, onx = nx;
            x = fpx + fc * dx + fs * dz;
            z = fpz - fs * dx + fc * dz;
            nx = fc * nx + fs * nz;
            nz = -fs * onx + fc * nz;
        }
        // Results go into the shared scratch vectors. They are read immediately, before the next
        // vertex overwrites them.
        Vector3f a = p.pose().transformPosition(x, y, z, tmp);
        Vector3f n = p.normal().transform(nx, ny, nz, tmpN);
        vc.addVertex(a.x(), a.y(), a.z())
                .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(n.x(), n.y(), n.z());
    }

    // quad, four corners in winding order.
    public void quad(
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3, float u0, float v0, float u1, float v1) {
        PoseStack.Pose p = pose.last();
        float ex = x1 - x0, ey = y1 - y0, ez = z1 - z0;
        float fx = x3 - x0, fy = y3 - y0, fz = z3 - z0;
        // The normal is the cross product of edge 0→1 and edge 0→3. The length check leaves
        // degenerate quads with an unnormalized zero normal instead of dividing by zero.
        float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1e-6F) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        // back-face cull on the fast path
        if (fast() && (camX - x0) * nx + (camY - y0) * ny + (camZ - z0) * nz <= 0.0) return;
        // quad UVs are given in pixels and are converted to sprite fractions here.
        face(p, nx, ny, nz, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, u0 / 16, v0 / 16, u1 / 16, v1 / 16);
    }

    // upright capped cylinder from y0 to y1, n segments, phase in degrees.
    public void cyl(double cx, double cz, double y0, double y1, double r, int n, float phaseDeg) {
        cone(cx, cz, y0, r, y1, r, n, phaseDeg, true, true, 1F);
    }

    // cylinder without end caps
    public void cylOpen(double cx, double cz, double y0, double y1, double r, int n, float phaseDeg) {
        cone(cx, cz, y0, r, y1, r, n, phaseDeg, false, false, 1F);
    }

    // frustum r0 at y0 to r1 at y1; caps skipped at radius 0. uWrap: u span around the circumference

    public void cone(double cx, double cz, double y0, double r0, double y1, double r1, int n, float phaseDeg,
                     boolean capBottom, boolean capTop, float uWrap) {
        // Counted once per call, regardless of segment count or culling.
        boxes++;
        PoseStack.Pose p = pose.last();
        float h = (float) (y1 - y0);
        float dr = (float) (r0 - r1);
        // Vertical v follows the same block-relative rule as box auto mapping, measured from the
        // lower end's block.
        float base = (float) Math.floor(Math.min(y0, y1) + 1e-4);
        float vt = fit ? fv0 : clamp01(base + 1f - (float) Math.max(y0, y1) + dv);
        float vb = fit ? fv1 : clamp01(base + 1f - (float) Math.min(y0, y1) + dv);
        double ph = Math.toRadians(phaseDeg);
        float fy0 = (float) y0, fy1 = (float) y1;
        for (int i = 0; i < n; i++) {
            double a0 = ph + 2 * Math.PI * i / n, a1 = ph + 2 * Math.PI * (i + 1) / n, am = (a0 + a1) * 0.5;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Slanted side normal: the horizontal part is scaled by the height and the vertical
            // part is r0 - r1. For a cone with r0 1, r1 0 and height 1, this gives (cos, 1,
            // sin)/√2. Equal radii give a horizontal normal.
            float nx = (float) Math.cos(am) * Math.abs(h), nz = (float) Math.sin(am) * Math.abs(h), nyy = dr;
            float len = (float) Math.sqrt(nx * nx + nyy * nyy + nz * nz);
            if (len > 1e-6F) {
                nx /= len;
                nyy /= len;
                nz /= len;
            }
            float u0, u1;
            if (fit) {
                u0 = fu0;
                u1 = fu1;
            } else {
                // per segment texel clamp
                u0 = clamp01((float) i / n * uWrap + du);
                u1 = clamp01((float) (i + 1) / n * uWrap + du);
            }
            float xa0 = (float) (cx + r0 * c0), za0 = (float) (cz + r0 * s0);
            float xa1 = (float) (cx + r0 * c1), za1 = (float) (cz + r0 * s1);
            float xb0 = (float) (cx + r1 * c0), zb0 = (float) (cz + r1 * s0);
            float xb1 = (float) (cx + r1 * c1), zb1 = (float) (cz + r1 * s1);
            boolean cull = fast();
            // skip segments facing away from the camera
            if (!cull || (camX - xa0) * nx + (camY - fy0) * nyy + (camZ - za0) * nz > 0.0 ||
                    (camX - xb1) * nx + (camY - fy1) * nyy + (camZ - zb1) * nz > 0.0) {
                face(p, nx, nyy, nz, xb1, fy1, zb1, xa1, fy0, za1, xa0, fy0, za0, xb0, fy1, zb0, u1, vt, u0, vb);
            }
            float cxf = (float) cx, czf = (float) cz;
            if (cull) {
                // On the fast path, a cap is kept only when the camera is beyond that end.
                // Repeating this in every segment gives the same result.
                capTop &= camY > Math.max(y0, y1);
                capBottom &= camY < Math.min(y0, y1);
            }
            // Each cap slice is a triangle emitted as a quad with its last corner repeated. Its
            // UVs come from a disc of radius 0.5 centred in the sprite.
            if (capTop && r1 > 0F) // top disc out facing
                face(p, 0, 1, 0, cxf, fy1, czf, xb1, fy1, zb1, xb0, fy1, zb0, xb0, fy1, zb0,
                        fit ? fu0 : 0.5F, fit ? fv0 : 0.5F, fit ? fu1 : 0.5F + 0.5F * c0, fit ? fv1 : 0.5F + 0.5F * s0);
            if (capBottom && r0 > 0F) // bottom disc, out facing
                face(p, 0, -1, 0, cxf, fy0, czf, xa0, fy0, za0, xa1, fy0, za1, xa1, fy0, za1,
                        fit ? fu0 : 0.5F, fit ? fv0 : 0.5F, fit ? fu1 : 0.5F + 0.5F * c1, fit ? fv1 : 0.5F + 0.5F * s1);
        }
    }

    //////////// emissive

    // emissive hollow frustum, double-sided; alpha fades from the y0 ring to the y1 ring
    public void beam(
            double cx, double cz, double y0, double r0, double y1, double r1, int argb, int n) {
        // Emissive vertices always go through the pose matrix. At depth 0 with a frame rotation,
        // the call reruns inside push so the rotation is in the pose; depth 1 stops the recursion.
        if (depth == 0 && fc != 1) {
            push();
            beam(cx, cz, y0, r0, y1, r1, argb, n);
            pop();
            return;
        }
        // Fetched once per pass on the first beam or halo, then reused.
        if (glowVc == null)
            glowVc = buffers.getBuffer(RenderType.entityTranslucentEmissive(InventoryMenu.BLOCK_ATLAS));
        VertexConsumer g = glowVc;
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite s = sp;
        // Every vertex samples the single centre texel of the sprite, so only that texel's colour
        // and the argb tint show.
        float u = s.getU(0.5F), v = s.getV(0.5F);
        // Bottom keeps the colour but clears alpha, so the y1 ring is fully transparent.
        int top = argb, bottom = argb & 0x00FFFFFF;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float xt0 = (float) (cx + r0 * c0), zt0 = (float) (cz + r0 * s0);
            float xt1 = (float) (cx + r0 * c1), zt1 = (float) (cz + r0 * s1);
            float xb0 = (float) (cx + r1 * c0), zb0 = (float) (cz + r1 * s0);
            float xb1 = (float) (cx + r1 * c1), zb1 = (float) (cz + r1 * s1);
            float yt = (float) y0, yb = (float) y1;
            // Each segment is written twice with opposite winding, so it shows from inside and
            // outside whatever the face culling.
            glowVertex(g, p, xt0, yt, zt0, u, v, top); // top ring keeps the given alpha
            glowVertex(g, p, xb0, yb, zb0, u, v, bottom); // fade
            glowVertex(g, p, xb1, yb, zb1, u, v, bottom);
            glowVertex(g, p, xt1, yt, zt1, u, v, top);
            glowVertex(g, p, xt1, yt, zt1, u, v, top); // reverse winding, visible both sides
            glowVertex(g, p, xb1, yb, zb1, u, v, bottom);
            glowVertex(g, p, xb0, yb, zb0, u, v, bottom);
            glowVertex(g, p, xt0, yt, zt0, u, v, top);
        }
    }

    // flat double-sided square on plane y
    public void halo(double cx, double y, double cz, double r, int argb) {
        if (depth == 0 && fc != 1) {
            push();
            halo(cx, y, cz, r, argb);
            pop();
            return;
        }
        if (glowVc == null)
            glowVc = buffers.getBuffer(RenderType.entityTranslucentEmissive(InventoryMenu.BLOCK_ATLAS));
        VertexConsumer g = glowVc;
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite s = sp;
        // The square spans 2r on each side, with the whole sprite mapped once and written in both
        // windings.
        float x0 = (float) (cx - r), x1 = (float) (cx + r), z0 = (float) (cz - r), z1 = (float) (cz + r);
        float yy = (float) y;
        glowVertex(g, p, x0, yy, z0, s.getU0(), s.getV0(), argb);
        glowVertex(g, p, x0, yy, z1, s.getU0(), s.getV1(), argb);
        glowVertex(g, p, x1, yy, z1, s.getU1(), s.getV1(), argb);
        glowVertex(g, p, x1, yy, z0, s.getU1(), s.getV0(), argb);
        glowVertex(g, p, x1, yy, z0, s.getU1(), s.getV0(), argb);
        glowVertex(g, p, x1, yy, z1, s.getU1(), s.getV1(), argb);
        glowVertex(g, p, x0, yy, z1, s.getU0(), s.getV1(), argb);
        glowVertex(g, p, x0, yy, z0, s.getU0(), s.getV0(), argb);
    }

    //  vertex call for emissive layer, explicit pose + full bright
    private static void glowVertex(
            VertexConsumer g, PoseStack.Pose p, float x, float y, float z, float u, float v, int argb) {
        // Uses full brightness, the given argb and an up normal. The brush's light and colour
        // fields are ignored.
        g.addVertex(p, x, y, z)
                .setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(p, 0F, 1F, 0F);
    }
}
