/*
 * Checks in a singleplayer session that the block-entity renderers draw for a working rig and for
 * a filled silo behind glass, and draw nothing for a lone controller. It also checks that the
 * gantry frame's model returns a piece chosen from the frames next to it. Each test places blocks
 * at its own far-off position, ticks so the client catches up, points the player at the block and
 * renders a frame. drawnBy then reads the render dispatcher's draw count for that position.
 */
package com.vallevan.colossalquarry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.client.gantry.FrameModel;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.startup.Singleplayer;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.junit.jupiter.api.Test;

/** The block-entity renderers draw through a frame, and the frame model picks its piece. */
class RenderersTest {
    private final Singleplayer sp = Play.session();

    private long drawnBy(BlockPos pos) {
        // Reads the block entity from the client level, where rendering happens, not from the
        // server level.
        return sp.minecraft.getBlockEntityRenderDispatcher().drawnBy(sp.minecraft.level.getBlockEntity(pos));
    }

    @Test
    void gantryDrawsForARunningRigAndNotForAnUnformedOne() {
        QuarryControllerBlockEntity rig = Play.rig(sp, new BlockPos(-1000, -60, 0));
        // Fills the rig's energy to its maximum before asserting that start succeeds.
        rig.energyStorage().set(rig.energy().getMaxEnergyStored());
        assertTrue(rig.start(sp.serverPlayer));
        // Ticks at most 2000 times until the frame is built; the assert that follows fails the
        // test if it never is.
        for (int i = 0; i < 2000 && !rig.isFrameBuilt(); i++) sp.tick();
        assertTrue(rig.isRunning() && rig.isFrameBuilt(), "the rig built its frame");
        sp.lookAt(rig.getBlockPos(), Direction.NORTH, 8);
        sp.frame(); // the first sight starts the gantry's animation, which the next ticks advance
        sp.tick(2);
        sp.frame();
        assertTrue(drawnBy(rig.getBlockPos()) > 0, "the gantry drew");

        BlockPos lone = new BlockPos(-1000, -60, 100);
        // A controller placed alone with no rig blocks around it, so it cannot form. Flag 3
        // updates neighbours and sends the change to clients.
        sp.level.setBlock(lone, ModContent.QUARRY_CONTROLLER.get().defaultBlockState(), 3);
        sp.tick(3);
        sp.lookAt(lone, Direction.NORTH, 8);
        sp.frame();
        sp.tick(2);
        sp.frame();
        assertEquals(0, drawnBy(lone), "an unformed controller draws nothing");
        // Stops the rig so it does not go on working in the session after this test.
        rig.stop();
    }

    @Test
    void siloFillDrawsForAFilledSiloWithGlass() {
        SiloTerminalBlockEntity terminal = Play.silo(sp, new BlockPos(-2000, -60, 0), true);
        terminal.storage().insert(new ItemStack(Items.COBBLESTONE, 64), false);
        // Thirty ticks let the inserted cobblestone reach the client before the frame is drawn.
        sp.tick(30);
        sp.lookAt(terminal.getBlockPos(), Direction.NORTH, 6);
        sp.frame();
        assertTrue(drawnBy(terminal.getBlockPos()) > 0, "the fill drew through the glass");
    }

    @Test
    void frameModelPicksItsPieceFromTheFramesAround() {
        BlockState frame = ModContent.GANTRY_FRAME.get().defaultBlockState();
        BakedModel model = sp.minecraft.getBlockRenderer().getBlockModel(frame);
        FrameModel frameModel = assertInstanceOf(FrameModel.class, model, "FrameModels wrapped the baked model");
        // Three setups: a lone frame, a run of three frames along X with run in the middle, and a
        // post that has a frame directly below it.
        BlockPos lone = new BlockPos(-3000, -50, 1), run = new BlockPos(-3000, -50, 10), post = new BlockPos(-3000, -50, 20);
        for (BlockPos p : List.of(lone, run.east(), run, run.west(), post, post.below())) sp.level.setBlock(p, frame, 3);
        sp.tick(2);
        assertEquals(piece(frameModel, FrameModel.SINGLE), quads(frameModel, lone));
        // The middle of a run is a JOINT when its X is a multiple of 4 and STRAIGHT otherwise.
        // floorMod keeps negative X in 0..3: for -3000 it gives 0, so JOINT is expected, while
        // -3001 would give 3.
        assertEquals(piece(frameModel, Math.floorMod(run.getX(), 4) == 0 ? FrameModel.JOINT : FrameModel.STRAIGHT), quads(frameModel, run));
        assertEquals(piece(frameModel, FrameModel.POST), quads(frameModel, post));
        // The foot is checked by the identity of its first UP quad, not by the whole list.
        assertSame(frameModel.piece(FrameModel.FOOT).getQuads(null, Direction.UP, RandomSource.create()).get(0),
                quads(frameModel, post.below()).get(0), "a frame with one above is a foot");
    }

    /**
     * The quads of one piece on its own, with no block state or model data, for the UP face.
     */
    private static List<BakedQuad> piece(FrameModel model, int piece) {
        return model.piece(piece).getQuads(null, Direction.UP, RandomSource.create());
    }

    /**
     * Asks the model for its model data at pos first, so the piece is chosen from the frames
     * around that position, and then takes the UP-face quads with that data.
     */
    private List<BakedQuad> quads(BakedModel model, BlockPos pos) {
        BlockState state = sp.minecraft.level.getBlockState(pos);
        ModelData data = model.getModelData(sp.minecraft.level, pos, state, ModelData.EMPTY);
        return model.getQuads(state, Direction.UP, RandomSource.create(), data, null);
    }
}
