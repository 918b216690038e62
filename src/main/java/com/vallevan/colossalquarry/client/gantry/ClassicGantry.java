package com.vallevan.colossalquarry.client.gantry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.rig.RigLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The classic gantry drawn with block textures: a beam across the top of
 * the dig area with a carriage at each end and one over the drill, a shaft
 * down to the drill head, and the drill spinning while it digs.
 */
final class ClassicGantry {
    private static final ResourceLocation BEAM = ModContent.id("block/gantry_beam");
    private static final ResourceLocation CARRIAGE = ModContent.id("block/gantry_carriage");
    private static final ResourceLocation SHAFT = ModContent.id("block/gantry_shaft");
    private static final ResourceLocation DRILL = ModContent.id("block/gantry_drill");

    private ClassicGantry() {}

    /**
     * Draws nothing while the block entity has no level, and nothing until the rig has a layout,
     * is formed and has its frame built. All boxes below use world coordinates, and the beam rides
     * one block above ringY.
     */
    static void render(
            QuarryControllerBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers
    ) {
        RigLayout layout = be.layout();
        Level level = be.getLevel();
        if (layout == null || level == null || !be.isFormed() || !be.isFrameBuilt()) {
            return;
        }
        BoundingBox area = layout.digArea(be.areaWidth(), be.areaLength());
        int ringY = be.ringY();
        BlockPos origin = be.getBlockPos();

        double dx, dy, dz;
        // A renderSyncTime of Long.MIN_VALUE, or no drill position, gives nothing to interpolate
        // from. The head then parks over the dig area's centre column at beam height; for example,
        // minX 10 and maxX 17 give floor(13.5) = 13.
        if (be.drillPos() != null && be.renderSyncTime != Long.MIN_VALUE) {
            // t blends the previous synced position into the latest one, so the head glides
            // between updates instead of jumping.
            double t = be.renderLerp(level.getGameTime(), partialTick);
            dx = be.renderPrevX + (be.renderX - be.renderPrevX) * t;
            dy = be.renderPrevY + (be.renderY - be.renderPrevY) * t;
            dz = be.renderPrevZ + (be.renderZ - be.renderPrevZ) * t;
        } else {
            dx = Math.floor((area.minX() + area.maxX()) / 2.0);
            dz = Math.floor((area.minZ() + area.maxZ()) / 2.0);
            dy = ringY;
        }
        dy = Math.min(dy, ringY); // never float above the beam

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        pose.pushPose();
        // The incoming pose is relative to the controller block, so undoing its position lets
        // every box take world coordinates directly.
        pose.translate(-origin.getX(), -origin.getY(), -origin.getZ());
        double beamY = ringY + 1.0;

        // Beam: one segment per block across the dig area plus one block
        // on each side, each lit by the block it sits in.
        TextureAtlasSprite beam = sprite(BEAM);
        // The beam follows the drill's z, so it sweeps along z as the drill moves. x runs from
        // minX - 1 to maxX + 1 inclusive, so minX 10 and maxX 17 give 10 segments.
        for (int x = area.minX() - 1; x <= area.maxX() + 1; x++) {
            int l = LevelRenderer.getLightColor(level, new BlockPos(x, ringY + 1, (int) Math.floor(dz)));
            box(vc, pose, beam, x, beamY, dz + 0.2, x + 1, beamY + 0.45, dz + 0.8, l);
        }

        // Carriage riding the beam, one at each end.
        TextureAtlasSprite carriage = sprite(CARRIAGE);
        // Both carriages and the collar share one light sample, taken on the beam row above the
        // drill column.
        int lt = LevelRenderer.getLightColor(level, new BlockPos((int) Math.floor(dx), ringY + 1, (int) Math.floor(dz)));
        // Each carriage is 0.05 larger than the end beam segment on its outer sides, so it
        // encloses that segment's end.
        box(vc, pose, carriage, area.minX() - 1.05, beamY - 0.05, dz + 0.05, area.minX() - 0.0, beamY + 0.55, dz + 0.95, lt);
        box(vc, pose, carriage, area.maxX() + 1.0, beamY - 0.05, dz + 0.05, area.maxX() + 2.05, beamY + 0.55, dz + 0.95, lt);

        // Suspension collar where the shaft meets the beam.
        box(vc, pose, carriage, dx + 0.05, beamY - 0.15, dz + 0.05, dx + 0.95, beamY + 0.75, dz + 0.95, lt);

        // Shaft: segment by segment from the beam down to the drill head.
        TextureAtlasSprite shaft = sprite(SHAFT);
        // headTop is the top of the drill's widest prism, at local y 1.0. Segments step down one
        // block from the collar's underside, and the last one is clipped at headTop. With ringY 64
        // and dy 60, segments start at 64.85, 63.85, 62.85 and 61.85, and the last runs down to
        // 61. When dy is clamped to ringY, no segment is drawn.
        double headTop = dy + 1;
        for (double y = beamY - 0.15; y > headTop; y -= 1) {
            double y0 = Math.max(headTop, y - 1);
            // Each segment is lit by the block holding its lower end.
            int l = LevelRenderer.getLightColor(level, new BlockPos((int) Math.floor(dx), (int) Math.floor(y0), (int) Math.floor(dz)));
            box(vc, pose, shaft, dx + 0.375, y0, dz + 0.375, dx + 0.625, y, dz + 0.625, l);
        }

        // Drill bit, spinning only while the quarry runs and digs.
        TextureAtlasSprite drill = sprite(DRILL);
        int ld = LevelRenderer.getLightColor(level, BlockPos.containing(dx, dy + 0.5, dz));
        // At 18 degrees per tick the drill makes a full turn every 20 ticks. partialTick smooths
        // the spin between ticks, and the modulo keeps the angle within one turn.
        float spin = be.isRunning() && be.phase() == QuarryControllerBlockEntity.Phase.DIGGING
                ? (((level.getGameTime() % 20L) + partialTick) * 18.0f) : 0f;
        pose.pushPose();
        // Translating before rotating makes the drill spin about its own column's centre rather
        // than about the world origin.
        pose.translate(dx + 0.5, dy, dz + 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(spin % 360f));
        // Stacked prisms tapering to a bit — cheap, readable at any angle.
        box(vc, pose, drill, -0.32, 0.55, -0.32, 0.32, 1.0, 0.32, ld);
        box(vc, pose, drill, -0.2, 0.2, -0.2, 0.2, 0.55, 0.2, ld);
        box(vc, pose, drill, -0.08, 0.0, -0.08, 0.08, 0.2, 0.08, ld);
        pose.popPose();

        pose.popPose();
    }

    private static TextureAtlasSprite sprite(ResourceLocation id) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
    }

    /**
     * One axis-aligned box, faces UV-mapped like block faces, each face's
     * texture span following its size up to one full sprite.
     */
    private static void box(VertexConsumer vc, PoseStack pose, TextureAtlasSprite s,
                            double x0, double y0, double z0, double x1, double y1, double z1, int light) {
        PoseStack.Pose p = pose.last();
        float ax = (float) x0, ay = (float) y0, az = (float) z0;
        float bx = (float) x1, by = (float) y1, bz = (float) z1;
        // Texture span per axis, capped at the whole sprite.
        float sx = (float) Math.min(1, x1 - x0), sy = (float) Math.min(1, y1 - y0), sz = (float) Math.min(1, z1 - z0);
        // Top, bottom, north, south, west, east.
        quad(vc, p, s, light, 0, 1, 0, sx, sz, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az);
        quad(vc, p, s, light, 0, -1, 0, sx, sz, ax, ay, bz, ax, ay, az, bx, ay, az, bx, ay, bz);
        quad(vc, p, s, light, 0, 0, -1, sx, sy, bx, by, az, bx, ay, az, ax, ay, az, ax, by, az);
        quad(vc, p, s, light, 0, 0, 1, sx, sy, ax, by, bz, ax, ay, bz, bx, ay, bz, bx, by, bz);
        quad(vc, p, s, light, -1, 0, 0, sz, sy, ax, by, az, ax, ay, az, ax, ay, bz, ax, by, bz);
        quad(vc, p, s, light, 1, 0, 0, sz, sy, bx, by, bz, bx, ay, bz, bx, ay, az, bx, by, az);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s, int light, float nx, float ny, float nz,
                             float uSpan, float vSpan,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // Spans are fractions of the sprite from 0 to 1, measured from its U0/V0 corner.
        float u0 = s.getU0(), u1 = s.getU(uSpan), v0 = s.getV0(), v1 = s.getV(vSpan);
        // Per face the four corners walk the face in their texture
        // coordinates so the pattern reads the right way up everywhere.
        vertex(vc, p, x0, y0, z0, u0, v0, light, nx, ny, nz);
        vertex(vc, p, x1, y1, z1, u0, v1, light, nx, ny, nz);
        vertex(vc, p, x2, y2, z2, u1, v1, light, nx, ny, nz);
        vertex(vc, p, x3, y3, z3, u1, v0, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int light, float nx, float ny, float nz) {
        // Colour -1 sets every channel to full, so the texture is untinted. The normal goes
        // through the pose so shading follows the drill's spin.
        vc.addVertex(p, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
