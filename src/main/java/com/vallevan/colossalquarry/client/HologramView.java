/*
 * Holds the latest visible HologramSync and shows its plan in the world as translucent ghost boxes
 * with wire outlines, plus the plan's status line in the action bar. receive replaces or clears
 * that state, tick counts down to re-send the status line, and render draws the plan in two depth
 * passes through draw, box, quad, edges and line. All state is static, so only one hologram is
 * held at a time, and every entry point reads it into a local first.
 */
package com.vallevan.colossalquarry.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.vallevan.colossalquarry.hologram.HologramPlan;
import com.vallevan.colossalquarry.hologram.HologramSync;
import com.vallevan.colossalquarry.rig.RigLayout;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;

/**
 * Client side of the hologram: draws the shown quarry plan as ghost blocks (blue to place,
 * red to remove) with the rig's shell outlined, and keeps its status line in the action bar.
 * The state comes entirely from {@link HologramSync}.
 */
public final class HologramView {

    /**
     * Ticks between action-bar refreshes; at 20 ticks per second this is every 2 seconds.
     */
    private static final int STATUS_REFRESH = 40;

    // r, g, b
    private static final float[] BLUE = {0.30f, 0.65f, 1.0f};
    private static final float[] RED = {1.0f, 0.18f, 0.12f};
    /**
     * Outline colour for the rig's shell box.
     */
    private static final float[] FRAME = {0.65f, 0.85f, 1.0f};

    /**
     * Null means no hologram, and tick and render then return at once.
     */
    @Nullable
    private static HologramSync shown;
    /**
     * Decremented by tick and reset to STATUS_REFRESH by showStatus.
     */
    private static int statusTimer;

    private HologramView() {
    }

    public static void receive(HologramSync sync) {
        var mc = Minecraft.getInstance();
        boolean wasShown = shown != null;
        // An invisible sync clears the hologram. The action bar is cleared only when one was
        // shown, so a sync arriving with nothing shown leaves other messages alone.
        shown = sync.visible() ? sync : null;
        if (shown != null) {
            showStatus(mc);
        } else if (wasShown) {
            mc.gui.setOverlayMessage(Component.empty(), false);
        }
    }

    /** Drops the shown hologram. */
    public static void reset() {
        // The action-bar line is not cleared here; tick simply stops re-sending it.
        shown = null;
    }

    public static void tick() {
        var s = shown;
        if (s == null) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // No level or player any more: drop the hologram.
            shown = null;
            return;
        }
        // The status line is only refreshed while in the hologram's dimension.
        if (!mc.level.dimension().equals(s.dimension())) return;
        // Pre-decrement after a reset to 40 reaches 0 on the 40th call, which is when the line is
        // re-sent.
        if (--statusTimer <= 0) showStatus(mc);
    }

    private static void showStatus(Minecraft mc) {
        // The timer resets even when the dimension check below fails, for example when receive
        // arrives in another dimension.
        statusTimer = STATUS_REFRESH;
        // Re-sent periodically so the action-bar line stays up.
        var s = shown;
        if (s != null && mc.level != null && mc.level.dimension().equals(s.dimension())) {
            mc.gui.setOverlayMessage(s.plan().statusLine(), false);
        }
    }

    public static void render(Camera camera) {
        var s = shown;
        var mc = Minecraft.getInstance();
        if (s == null || mc.level == null || !mc.level.dimension().equals(s.dimension())) return;
        HologramPlan plan = s.plan();
        var cam = camera.getPosition();
        // Camera rotation only; vertices are given relative to the camera position.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        // identity drops the caller's model-view transform. The conjugate of the unit camera
        // quaternion is its inverse rotation, and it is written into a new Quaternionf so the
        // camera's own rotation stays unchanged.
        view.identity();
        view.rotate(camera.rotation().conjugate(new Quaternionf()));
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Translucent ghosts don't write depth, so they can't hide one another. The depth mask is
        // restored after both passes.
        RenderSystem.depthMask(false);
        RenderSystem.enableCull();
        // Two passes: faint through walls without depth testing, then brighter where visible.
        RenderSystem.disableDepthTest();
        draw(plan, cam, false);
        RenderSystem.enableDepthTest();
        draw(plan, cam, true);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // Popping and re-applying restores the model-view matrix that was active before this call.
        view.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private static void draw(HologramPlan plan, Vec3 cam, boolean visible) {
        RigLayout l = plan.layout();

        // ---- fills ------------------------------------------------------------
        var fill = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (HologramPlan.Kind k : HologramPlan.Kind.values()) {
            boolean remove = k == HologramPlan.Kind.REMOVE;
            // REMOVE ghosts are stronger when hidden (0.28) than when visible (0.22). Place ghosts
            // are dimmer through walls (0.10) than in view (0.20).
            float fa = remove ? (visible ? 0.22f : 0.28f) : (visible ? 0.20f : 0.10f);
            float[] c = remove ? RED : BLUE;
            // REMOVE ghosts sit slightly outside the block they mark, to avoid z-fighting
            // with its faces; the others are inset.
            double in = remove ? -0.02 : 0.12;
            for (HologramPlan.Ghost g : plan.ghosts()) {
                if (g.kind() != k) continue;
                // Maps the ghost's plan coordinates to a world block through the layout.
                BlockPos p = l.at(g.u(), g.v(), g.w());
                // The camera is subtracted in double before box narrows to float, which keeps
                // far-from-origin coordinates precise. A place ghost at block x = 5 with the
                // camera at x = 4.5 spans 0.62 to 1.38.
                box(fill, p.getX() - cam.x + in, p.getY() - cam.y + in, p.getZ() - cam.z + in,
                        p.getX() - cam.x + 1 - in, p.getY() - cam.y + 1 - in, p.getZ() - cam.z + 1 - in, c, fa);
            }
        }
        MeshData fillMesh = fill.build();
        // build yields null when no vertices were added, such as a plan with no ghosts, and the
        // upload is skipped.
        if (fillMesh != null) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferUploader.drawWithShader(fillMesh);
        }

        // ---- wireframes (normals written, per the LINES contract) -------------
        var lines = Tesselator.getInstance()
                .begin(VertexFormat.Mode.LINES, DefaultVertexFormat.POSITION_COLOR_NORMAL);
        BoundingBox shell = l.shellBox();
        // shellBox max is inclusive, so +1 reaches the far faces of its outer blocks.
        edges(lines, shell.minX() - cam.x, shell.minY() - cam.y, shell.minZ() - cam.z,
                shell.maxX() + 1 - cam.x, shell.maxY() + 1 - cam.y, shell.maxZ() + 1 - cam.z, FRAME,
                visible ? 0.55f : 0.35f);
        for (HologramPlan.Ghost g : plan.ghosts()) {
            boolean remove = g.kind() == HologramPlan.Kind.REMOVE;
            // Outlines use the same offset as their fill.
            double in = remove ? -0.02 : 0.12;
            BlockPos p = l.at(g.u(), g.v(), g.w());
            edges(lines, p.getX() - cam.x + in, p.getY() - cam.y + in, p.getZ() - cam.z + in,
                    p.getX() - cam.x + 1 - in, p.getY() - cam.y + 1 - in, p.getZ() - cam.z + 1 - in,
                    remove ? RED : BLUE, remove ? (visible ? 0.60f : 0.80f) : (visible ? 0.50f : 0.30f));
        }
        MeshData lineMesh = lines.build();
        if (lineMesh != null) {
            RenderSystem.setShader(GameRenderer::getRendertypeLinesShader);
            RenderSystem.lineWidth(2.0f);
            BufferUploader.drawWithShader(lineMesh);
        }
    }

    /**
     * Emits six quads, four vertices each, into the QUADS buffer. The vertex order of each face
     * fixes its winding, which face culling uses.
     */
    private static void box(BufferBuilder b, double lx, double ly, double lz,
                            double hx, double hy, double hz, float[] c, float a) {
        float x0 = (float) lx, y0 = (float) ly, z0 = (float) lz;
        float x1 = (float) hx, y1 = (float) hy, z1 = (float) hz;
        quad(b, c, a, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // bottom
        quad(b, c, a, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // top
        quad(b, c, a, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // north
        quad(b, c, a, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // south
        quad(b, c, a, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // west
        quad(b, c, a, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // east
    }

    private static void quad(BufferBuilder b, float[] c, float a,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        b.addVertex(x0, y0, z0).setColor(c[0], c[1], c[2], a);
        b.addVertex(x1, y1, z1).setColor(c[0], c[1], c[2], a);
        b.addVertex(x2, y2, z2).setColor(c[0], c[1], c[2], a);
        b.addVertex(x3, y3, z3).setColor(c[0], c[1], c[2], a);
    }

    /**
     * Twelve edges: four around the bottom, four around the top, then the four verticals. Each is
     * added as a two-vertex LINES segment.
     */
    private static void edges(BufferBuilder b, double lx, double ly, double lz,
                              double hx, double hy, double hz, float[] c, float a) {
        float x0 = (float) lx, y0 = (float) ly, z0 = (float) lz;
        float x1 = (float) hx, y1 = (float) hy, z1 = (float) hz;
        for (float y : new float[]{y0, y1}) {
            line(b, c, a, x0, y, z0, x1, y, z0);
            line(b, c, a, x0, y, z1, x1, y, z1);
            line(b, c, a, x0, y, z0, x0, y, z1);
            line(b, c, a, x1, y, z0, x1, y, z1);
        }
        line(b, c, a, x0, y0, z0, x0, y1, z0);
        line(b, c, a, x1, y0, z0, x1, y1, z0);
        line(b, c, a, x0, y0, z1, x0, y1, z1);
        line(b, c, a, x1, y0, z1, x1, y1, z1);
    }

    private static void line(BufferBuilder b, float[] c, float a,
                             float x0, float y0, float z0, float x1, float y1, float z1) {
        // Both ends carry the segment's unit direction as their normal, since the LINES format
        // needs a normal on every vertex.
        float nx = x1 - x0, ny = y1 - y0, nz = z1 - z0;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= len;
        ny /= len;
        nz /= len;
        b.addVertex(x0, y0, z0).setColor(c[0], c[1], c[2], a).setNormal(nx, ny, nz);
        b.addVertex(x1, y1, z1).setColor(c[0], c[1], c[2], a).setNormal(nx, ny, nz);
    }
}
