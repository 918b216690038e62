/*
 * Draws the quarry controller's gantry rig each frame, either through GantryBench's classic path
 * or through a scene-based pass. The scene pass reads the rig layout and advances the controller's
 * GantryAnim. It then fills the shared GantryScene with frame-local positions for the camera,
 * hatch and dig area, and hands that scene to WeatheredGantry once for the hatch and once per
 * drill, with geometry collected in the Mesh. Both scene and mesh are per-renderer fields reused
 * on every call, so each pass rewrites the scene fields it relies on before drawing. Timing goes
 * to the bench only while it is sampling and only when something was drawn.
 */
package com.vallevan.colossalquarry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.client.gantry.GantryAnim;
import com.vallevan.colossalquarry.client.gantry.GantryBench;
import com.vallevan.colossalquarry.client.gantry.GantryFrame;
import com.vallevan.colossalquarry.client.gantry.GantryScene;
import com.vallevan.colossalquarry.client.gantry.Mesh;
import com.vallevan.colossalquarry.client.gantry.WeatheredGantry;
import com.vallevan.colossalquarry.rig.RigLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GantryRenderer implements BlockEntityRenderer<QuarryControllerBlockEntity> {

    /** Camera frustum for the current frame; set from outside this renderer. */
    public static Frustum frustum;

    /**
     * Reused across frames; renderGantry assigns the scene fields below before any WeatheredGantry
     * call reads them.
     */
    private final GantryScene scene = new GantryScene();
    /**
     * Receives the boxes of one pass after begin(); its boxes count becomes renderGantry's return
     * value.
     */
    private final Mesh mesh = new Mesh();

    public GantryRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(QuarryControllerBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // The timer spans both paths, so classic and scene-based passes are measured the same way.
        long t0 = System.nanoTime();
        int parts;
        if (GantryBench.classic()) {
            GantryBench.renderClassic(be, partialTick, pose, buffers);
            // The classic path reports one part when the frame is built, so the bench still
            // records a sample for it.
            parts = be.isFrameBuilt() ? 1 : 0;
        } else {
            parts = renderGantry(be, partialTick, pose, buffers);
        }
        if (GantryBench.isSampling() && parts > 0) GantryBench.onRendered(System.nanoTime() - t0, parts);
    }

    /** The gantry pass proper; returns the number of boxes drawn (at least 1), or 0 when
     *  nothing is drawn. Every pose-stack push is popped on each return path. */
    private int renderGantry(QuarryControllerBlockEntity be, float partialTick, PoseStack pose,
                             MultiBufferSource buffers) {
        RigLayout layout = be.layout();
        Level level = be.getLevel();
        // Returning here happens before any pushPose, so nothing needs popping.
        if (layout == null || level == null || !be.isFormed()) return 0;

        GantryAnim anim = GantryAnim.of(be);
        // The render is stamped with the current game time before renderTick updates the animation
        // for this frame.
        anim.markRendered(level.getGameTime());
        anim.renderTick(be, level);

        BlockPos origin = be.getBlockPos();

        // Everything below is drawn in world coordinates.
        pose.pushPose();
        // Cancels the block-entity offset, so every coordinate passed on from here is a world
        // position.
        pose.translate(-origin.getX(), -origin.getY(), -origin.getZ());
        anim.pieces().render(level, pose, buffers, partialTick);

        scene.frame.set(layout);
        scene.level = level;
        // Time wraps into the 24000-tick day and adds the partial tick. For example, 48010 ticks
        // at partialTick 0.5 gives 10.5.
        scene.time = RenderClock.ticks(level) % 24000 + partialTick;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // localX and localZ take world x and z together, because the frame's horizontal axes may
        // not line up with the world's; Y is kept as is.
        scene.camX = scene.frame.localX(cam.x, cam.z);
        scene.camY = cam.y;
        scene.camZ = scene.frame.localZ(cam.x, cam.z);
        scene.frustum = frustum;

        // The hatch is drawn for frames other than version 1 while the casing sits on it.
        BlockPos hatch = layout.hatch();
        scene.roofY = layout.topY() + 1;
        // The +0.5 places the hatch point at the centre of its block.
        scene.hatchX = scene.frame.localX(hatch.getX() + 0.5, hatch.getZ() + 0.5);
        scene.hatchZ = scene.frame.localZ(hatch.getX() + 0.5, hatch.getZ() + 0.5);
        scene.hatch = be.frameVersion() != RigLayout.FRAME_LEGACY && level.getBlockState(hatch).is(ModContent.QUARRY_CASING.get());
        boolean drawGantry = be.isFrameBuilt() && anim.isInitialised();

        // Nothing to draw without a hatch or a built, animated gantry.
        if (!scene.hatch && !drawGantry) {
            // Balances the pushPose above before this early exit.
            pose.popPose();
            return 0;
        }

        // Dig area in frame-local coordinates.
        BoundingBox area = layout.digArea(be.areaWidth(), be.areaLength());
        // digArea's max is inclusive, so the far corner is taken at max + 1. Min and max are
        // chosen after conversion because the frame mapping can flip an axis.
        double axX0 = scene.frame.localX(area.minX(), area.minZ());
        double axZ0 = scene.frame.localZ(area.minX(), area.minZ());
        double axX1 = scene.frame.localX(area.maxX() + 1, area.maxZ() + 1);
        double axZ1 = scene.frame.localZ(area.maxX() + 1, area.maxZ() + 1);
        scene.areaMinX = (int) Math.round(Math.min(axX0, axX1));
        // Rounding removes float error, and the -1 turns the exclusive edge back into an inclusive
        // block. For example, world X 0..15 mapped to local 0 and 16 gives areaMinX 0 and areaMaxX
        // 15.
        scene.areaMaxX = (int) Math.round(Math.max(axX0, axX1)) - 1;
        scene.areaMinZ = (int) Math.round(Math.min(axZ0, axZ1));
        scene.areaMaxZ = (int) Math.round(Math.max(axZ0, axZ1)) - 1;
        // x0..x1 and z0..z1 extend one block beyond the dig area on each side.
        scene.x0 = scene.areaMinX - 1;
        scene.x1 = scene.areaMaxX + 1;
        scene.z0 = scene.areaMinZ - 1;
        scene.z1 = scene.areaMaxZ + 1;
        // Legacy frames put the rail on the near edge z0; other frames set it back a further
        // layout.size() blocks.
        scene.railZ = be.frameVersion() == RigLayout.FRAME_LEGACY ? scene.z0 : scene.z0 - layout.size();
        scene.ringY = be.ringY();
        scene.top = scene.ringY + 1;
        // Reset to 0 on every call, before the fills below run.
        scene.swap = 0f;
        scene.hatchOpen = 0f;
        mesh.begin(pose, buffers, cam.x, cam.y, cam.z, scene.frame);

        if (drawGantry) {
            // Filling drill 0 first means the hatch is drawn with that drill's scene state
            // whenever the gantry is present.
            anim.fill(scene, 0, partialTick);
        }
        if (scene.hatch) {
            WeatheredGantry.hatch(scene, mesh);
        }

        if (drawGantry) {
            // One gantry per drill; drills sharing a bridge position draw that bridge once.
            int drills = anim.drills();
            double[] placed = new double[drills];
            for (int i = 0; i < drills; i++) {
                anim.fill(scene, i, partialTick);
                boolean twin = false;
                // A drill is a twin when an earlier drill's bridgeZ lies within 0.6. Bridges at
                // 10.0 and 10.4 draw once, while 10.0 and 11.0 both draw.
                for (int j = 0; j < i; j++) twin |= Math.abs(placed[j] - scene.bridgeZ) < 0.6;
                placed[i] = scene.bridgeZ;
                scene.drawBridge = !twin;
                WeatheredGantry.render(scene, mesh);
            }
        }
        pose.popPose();
        // At least 1, so a drawn rig always counts for the bench.
        return Math.max(1, mesh.boxes);
    }

    @Override
    public boolean shouldRenderOffScreen(QuarryControllerBlockEntity be) {
        // Keeps the rig drawing when the controller block itself is off screen, since the gantry
        // extends well beyond it.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(QuarryControllerBlockEntity be) {
        // Extended upward and inflated so parts reaching past the gantry box aren't culled.
        return be.gantryRenderBox().expandTowards(0.0, 3.0, 0.0).inflate(1.0);
    }
}
