/*
 * Renders a silo's stored stock as a textured solid inside its glass shell. render leaves early
 * unless the silo is formed, glazed and holding a non-empty top item with positive fill. It then
 * sizes the solid from the layout's interior, with fill read as thousandths capped at 1000. The
 * top and the four side walls are tiled one block cell at a time through quad and vertex, with UVs
 * taken as the offset inside each cell, so the item's sprite repeats once per block. Light is
 * sampled once near the fill surface and used for every face.
 */
package com.vallevan.colossalquarry.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.silo.SiloLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the stored stock inside the glass shell as a block of the top item's texture,
 * filled up to the current fill level, with one quad per block cell on each visible face.
 */
public class SiloFillRenderer implements BlockEntityRenderer<SiloTerminalBlockEntity> {

    /**
     * Pulls the side walls and the ceiling cap this far in from the shell's inner faces, so the
     * stock sits just inside the glass.
     */
    private static final float INSET = 0.01f;

    public SiloFillRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(SiloTerminalBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        SiloLayout layout = be.layout();
        ItemStack top = be.clientTop();
        if (!be.isFormed() || !be.hasGlass() || layout == null || be.getLevel() == null || top.isEmpty() || be.clientFill() <= 0) {
            return;
        }
        TextureAtlasSprite sprite = sprite(top);

        // layout min and max are the shell's outer blocks. min + 1 and max (without + 1) therefore
        // bound the interior, and y0 is the interior floor.
        float x0 = layout.min().getX() + 1 + INSET, y0 = layout.min().getY() + 1, z0 = layout.min().getZ() + 1 + INSET;
        float x1 = layout.max().getX() - INSET, z1 = layout.max().getZ() - INSET;
        // At least 1/16 block high, so any non-empty silo shows some stock.
        float h = Math.max(1f / 16, (layout.sizeY() - 2) * Math.min(1000, be.clientFill()) / 1000f);
        // Caps the top INSET below the interior ceiling, even at fill 1000.
        float y1 = y0 + Math.min(layout.sizeY() - 2 - INSET, h);

        BlockPos origin = be.getBlockPos();
        // Light comes from the middle column, at the block that contains the fill surface.
        BlockPos lightAt = new BlockPos((layout.min().getX() + layout.max().getX()) / 2, (int) Math.floor(y1),
                (layout.min().getZ() + layout.max().getZ()) / 2);
        int l = LevelRenderer.getLightColor(be.getLevel(), lightAt);
        // Cutout entity rendering on the block atlas, which is where the block and item particle
        // sprites are looked up.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        pose.pushPose();
        pose.translate(-origin.getX(), -origin.getY(), -origin.getZ());
        PoseStack.Pose pp = pose.last();

        // Top face: one quad per block column, UVs aligned to the block grid.
        for (float x = x0; x < x1 - 1e-4f; x = nextEdge(x)) {
            // The last cell is clamped to the wall. UVs are offsets from the cell's base, so x =
            // 3.01 runs u from 0.01 to 1.
            float xe = Math.min(x1, nextEdge(x));
            float bx = base(x);
            for (float z = z0; z < z1 - 1e-4f; z = nextEdge(z)) {
                float ze = Math.min(z1, nextEdge(z));
                float bz = base(z);
                quad(vc, pp, sprite, l, x, y1, z, x, y1, ze, xe, y1, ze, xe, y1, z,
                        0, 1, 0, x - bx, z - bz, xe - bx, ze - bz);
            }
        }

        // Side walls: one quad per block cell, V flipped so the texture stands upright.
        for (float y = y0; y < y1 - 1e-4f; y = nextEdge(y)) {
            float ye = Math.min(y1, nextEdge(y));
            float by = base(y);
            // V is measured down from 1. In a partial cell from y 5 to 5.5 it runs 0.5 to 1, so
            // the lower half of the sprite shows.
            float v0 = 1f - (ye - by), v1 = 1f - (y - by);
            for (float x = x0; x < x1 - 1e-4f; x = nextEdge(x)) {
                float xe = Math.min(x1, nextEdge(x));
                float bx = base(x);
                quad(vc, pp, sprite, l, x, y, z0, x, ye, z0, xe, ye, z0, xe, y, z0,
                        0, 0, -1, x - bx, v0, xe - bx, v1);
                // The south wall lists x in reverse so its winding faces +Z, opposite the north
                // wall.
                quad(vc, pp, sprite, l, xe, y, z1, xe, ye, z1, x, ye, z1, x, y, z1,
                        0, 0, 1, xe - bx, v0, x - bx, v1);
            }
            for (float z = z0; z < z1 - 1e-4f; z = nextEdge(z)) {
                float ze = Math.min(z1, nextEdge(z));
                float bz = base(z);
                // West and east walls likewise reverse z order relative to each other, to face -X
                // and +X.
                quad(vc, pp, sprite, l, x0, y, ze, x0, ye, ze, x0, ye, z, x0, y, z,
                        -1, 0, 0, ze - bz, v0, z - bz, v1);
                quad(vc, pp, sprite, l, x1, y, z, x1, ye, z, x1, ye, ze, x1, y, ze,
                        1, 0, 0, z - bz, v0, ze - bz, v1);
            }
        }

        pose.popPose();
    }

    /** Next whole-block edge above {@code v}, with a small slack for float error. */
    private static float nextEdge(float v) {
        // The slack treats values within 1e-4 below a block edge as on the edge. nextEdge(3.01) is
        // 4, but nextEdge(3.99995) is 5, which avoids a near-zero-width cell.
        return (float) Math.floor(v + 1e-4f) + 1;
    }

    /** Whole-block edge at or below {@code v}, with the same slack. */
    private static float base(float v) {
        return (float) Math.floor(v + 1e-4f);
    }

    /**
     * Block items take the particle sprite of their block's default-state model; other items take
     * their item model's particle icon.
     */
    private static TextureAtlasSprite sprite(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (stack.getItem() instanceof BlockItem bi) {
            return mc.getBlockRenderer().getBlockModel(bi.getBlock().defaultBlockState())
                    .getParticleIcon(ModelData.EMPTY);
        }
        return mc.getItemRenderer().getModel(stack, null, null, 0).getParticleIcon(ModelData.EMPTY);
    }

    /** Quad with UVs given as fractions of the sprite, mapped to atlas UVs. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pp, TextureAtlasSprite s, int light,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz,
                             float u0, float v0, float u1, float v1) {
        // getU and getV map the 0–1 fractions into the sprite's region of the atlas. Vertices a
        // and d take v1, while b and c take v0.
        float su0 = s.getU(u0), su1 = s.getU(u1), sv0 = s.getV(v0), sv1 = s.getV(v1);
        vertex(vc, pp, ax, ay, az, su0, sv1, light, nx, ny, nz);
        vertex(vc, pp, bx, by, bz, su0, sv0, light, nx, ny, nz);
        vertex(vc, pp, cx, cy, cz, su1, sv0, light, nx, ny, nz);
        vertex(vc, pp, dx, dy, dz, su1, sv1, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pp, float x, float y, float z,
                               float u, float v, int light, float nx, float ny, float nz) {
        // A white tint and no overlay, so the sprite shows unchanged apart from the shared light
        // value.
        vc.addVertex(pp, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pp, nx, ny, nz);
    }

    @Override
    public AABB getRenderBoundingBox(SiloTerminalBlockEntity be) {
        return be.renderBox();
    }

    @Override
    public boolean shouldRenderOffScreen(SiloTerminalBlockEntity be) {
        // Keeps the fill drawing when the terminal block itself is off screen, since the shell can
        // extend beyond it.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }
}
