package com.vallevan.colossalquarry.client.gantry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** Animates the single gantry frame piece the controller reports as being placed or removed: a placed piece rises
 * (or swings in about a neighbouring frame block at ring height) until the real block appears, a removed piece moves
 * away and shrinks over {@link #SLIDE_TICKS} ticks. */
public final class FramePieces {
    public static final float SLIDE_TICKS = 5.0f;

    private @Nullable BlockPos piece;
    private long start;
    private boolean off;
    private @Nullable Direction hinge;

    /** Pull the current piece off the block entity; a new one restarts the animation, for either placing or removing. */
    void tick(QuarryControllerBlockEntity be, Level level, long now) {
        var p = be.framePiece();
        if (p == null) {
            // Clearing the piece makes render draw nothing on the next frame.
            this.piece = null;
            return;
        }
        // Any change in piece, start time or direction restarts the animation, and the hinge is
        // worked out again. An unchanged report keeps the hinge found when the piece first
        // appeared.
        if (p.equals(this.piece) && be.framePieceTime() == this.start && be.framePieceOff() == this.off) return;
        this.piece = p;
        this.start = be.framePieceTime();
        this.off = be.framePieceOff();
        // A frame at ring height hinges about the first horizontal neighbour that is already a frame block.
        // Anywhere else there's nothing to hinge about — it just moves vertically in place.
        this.hinge = null;
        // The hinge is reset first, so a piece off ring height never keeps an earlier piece's
        // hinge.
        if (p.getY() == be.ringY())
            for (var d : Direction.Plane.HORIZONTAL)
                if (level.getBlockState(p.relative(d)).is(ModContent.GANTRY_FRAME.get())) {
                    this.hinge = d;
                    break;
                }
    }

    /** Draws the piece, if one is mid-animation. */
    public void render(Level level, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        var p = piece;
        var model = FrameModels.current();
        if (p == null || model == null) return;
        BlockState state = ModContent.GANTRY_FRAME.get().defaultBlockState();
        // Progress as a fraction of the slide. For example, 2 ticks in plus a partial tick of 0.5
        // gives 2.5 / 5 = 0.5.
        var t = ((level.getGameTime() - start) + partialTick) / SLIDE_TICKS;
        // A removal shows until the slide ends; a placement only while the block isn't actually there yet.
        if (off ? t >= 1f : level.getBlockState(p).is(ModContent.GANTRY_FRAME.get())) return;

        // A placement can outlast the slide while it waits for the real block. The clamp holds it
        // at rest (away = 0) instead of overshooting.
        t = Math.max(0f, Math.min(1f, t));
        // Cubic ease out, so most of the motion happens early. At t = 0.5, e = 1 - 0.125 = 0.875.
        var e = 1f - (1f - t) * (1f - t) * (1f - t); // ease out
        // Removal runs from 0 to 1, and placement runs back from 1 to 0.
        var away = off ? e : 1f - e;

        pose.pushPose();
        pose.translate(p.getX(), p.getY(), p.getZ());
        var h = hinge;
        if (h != null) {
            // Turn about the top edge the piece shares with the neighbouring frame block.
            var px = 0.5f + 0.5f * h.getStepX();
            var pz = 0.5f + 0.5f * h.getStepZ();
            pose.translate(px, 1f, pz);
            // Fully away is a quarter turn, so away = 0.5 gives 45 degrees.
            var a = 90f * away;
            switch (h) {
                case EAST -> pose.mulPose(Axis.ZP.rotationDegrees(-a));
                case WEST -> pose.mulPose(Axis.ZP.rotationDegrees(a));
                case SOUTH -> pose.mulPose(Axis.XP.rotationDegrees(a));
                // The hinge is only ever a horizontal direction, so this branch handles NORTH.
                default -> pose.mulPose(Axis.XP.rotationDegrees(-a));
            }
            pose.translate(-px, -1f, -pz);
        } else // Without a hinge the piece is lifted above its spot while away.
            pose.translate(0f, 1.25f * away, 0f);
        // A removed piece shrinks to half size about its centre as it goes.
        if (off) {
            // The scale runs from 1 down to 0.5 as e goes from 0 to 1.
            var sc = 1f - 0.5f * e;
            pose.translate(0.5f, 0.5f, 0.5f);
            pose.scale(sc, sc, sc);
            pose.translate(-0.5f, -0.5f, -0.5f);
        }
        // Light the piece from the block above it rather than its own position.
        var light = LevelRenderer.getLightColor(level, p.above());
        var data = model.getModelData(level, p, state, ModelData.EMPTY);
        var modelRenderer = Minecraft.getInstance().getBlockRenderer().getModelRenderer();
        // A fixed seed keeps the chosen render types the same from frame to frame.
        for (var rt : model.getRenderTypes(state, RandomSource.create(42L), data))
            modelRenderer.renderModel(pose.last(), buffers.getBuffer(RenderTypeHelper.getEntityRenderType(rt, false)),
                    state, model, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY, data, rt);
        pose.popPose();
    }
}
