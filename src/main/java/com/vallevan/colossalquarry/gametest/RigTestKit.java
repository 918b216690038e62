package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.rig.RigLayout;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Shared rig-building helpers for the in-game tests. */
final class RigTestKit {
    /**
     * Coordinates are relative to the test structure. The layout converts them with absolutePos.
     */
    static final BlockPos ORIGIN = new BlockPos(10, 6, 1);
    /** A second rig origin beside ORIGIN. */
    static final BlockPos ORIGIN_B = new BlockPos(4, 6, 1);

    private RigTestKit() {}

    static RigLayout layout(GameTestHelper helper) {
        return layout(helper, ORIGIN);
    }

    static RigLayout layout(GameTestHelper helper, BlockPos origin) {
        // All test rigs face north with size 5. The loops in build assume this size.
        return new RigLayout(helper.absolutePos(origin), Direction.NORTH, 5);
    }

    /**
     * Reads u, v, w from a three-element array against the default ORIGIN only.
     */
    static BlockPos at(GameTestHelper helper, int[] uvw) {
        return layout(helper).at(uvw[0], uvw[1], uvw[2]);
    }

    /**
     * Build the standard casing shell with a controller at {@link #CONTROLLER} and the energy,
     * item and redstone ports. Overrides keyed "u,v,w" replace a cell; a null value leaves it unset.
     */
    static void build(GameTestHelper helper, Map<String, BlockState> overrides) {
        build(helper, ORIGIN, overrides);
    }

    static void build(GameTestHelper helper, BlockPos origin, Map<String, BlockState> overrides) {
        ServerLevel level = helper.getLevel();
        RigLayout layout = layout(helper, origin);

        // The bounds 0..4 must match the size 5 given to RigLayout.
        for (int w = 0; w < 5; w++)
            for (int v = 0; v < 5; v++)
                for (int u = 0; u < 5; u++) {
                    // Only shell cells are placed. Interior cells are left as they are.
                    if (!layout.isShell(u, v, w)) continue;
                    // Override keys use this exact form with no spaces, e.g. "2,2,0" for the
                    // controller cell.
                    String key = u + "," + v + "," + w;

                    BlockState state = ModContent.QUARRY_CASING.get().defaultBlockState();
                    if (is(u, v, w, CONTROLLER)) {
                        state = ModContent.QUARRY_CONTROLLER.get().defaultBlockState()
                                .setValue(QuarryControllerBlock.FACING, Direction.NORTH);
                    } else if (is(u, v, w, ENERGY_PORT)) {
                        state = ModContent.ENERGY_PORT.get().defaultBlockState();
                    } else if (is(u, v, w, ITEM_PORT)) {
                        state = ModContent.ITEM_PORT.get().defaultBlockState();
                    } else if (is(u, v, w, REDSTONE_PORT)) {
                        state = ModContent.REDSTONE_PORT.get().defaultBlockState();
                    }
                    // containsKey lets a null value override a cell to mean "place nothing".
                    // Map.of rejects null values, so a map that allows nulls is needed for that.
                    if (overrides.containsKey(key)) state = overrides.get(key);
                    if (state != null) {
                        // Flag 3 updates neighbours and sends the change to clients.
                        level.setBlock(layout.at(u, v, w), state, 3);
                    }
                }
    }

    static void build(GameTestHelper helper) {
        build(helper, Map.of());
    }

    /**
     * Each cell must lie on the shell, or build never places it.
     */
    static final int[] CONTROLLER = {2, 2, 0};
    static final int[] ENERGY_PORT = {2, 4, 2};
    static final int[] ITEM_PORT = {0, 2, 2};
    static final int[] REDSTONE_PORT = {4, 2, 2};

    private static boolean is(int u, int v, int w, int[] cell) {
        return u == cell[0] && v == cell[1] && w == cell[2];
    }

    static QuarryControllerBlockEntity rig(GameTestHelper helper) {
        return rig(helper, ORIGIN);
    }

    static QuarryControllerBlockEntity rig(GameTestHelper helper, BlockPos origin) {
        // Throws ClassCastException if an override put another block entity at the controller
        // cell.
        return (QuarryControllerBlockEntity) helper.getLevel().getBlockEntity(
                layout(helper, origin).at(CONTROLLER[0], CONTROLLER[1], CONTROLLER[2]));
    }

    /**
     * Throws the controller away and loads a fresh one from its saved tag, as a
     * server restart would.
     *
     * @param edit rewrite the saved tag first, to simulate a save that lost data or a
     *             config flipped since the last save; {@code null} for a plain round trip
     * @param before runs on the fresh entity before it goes into the world
     */
    static QuarryControllerBlockEntity reload(GameTestHelper helper, BlockPos origin,
                                              @Nullable UnaryOperator<CompoundTag> edit,
                                              @Nullable Consumer<QuarryControllerBlockEntity> before) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = layout(helper, origin).at(CONTROLLER[0], CONTROLLER[1], CONTROLLER[2]);
        QuarryControllerBlockEntity old = (QuarryControllerBlockEntity) level.getBlockEntity(pos);
        // The full-metadata save includes the entity id, which loadStatic needs to pick the entity
        // type.
        CompoundTag tag = old.saveWithFullMetadata(level.registryAccess());
        if (edit != null) tag = edit.apply(tag);
        BlockState state = level.getBlockState(pos);

        level.removeBlockEntity(pos); // drop the old entity before the fresh one goes in
        QuarryControllerBlockEntity fresh = (QuarryControllerBlockEntity) BlockEntity
                .loadStatic(pos, state, tag, level.registryAccess());
        // Runs before setBlockEntity, so edits apply before the entity is placed in the world.
        if (before != null) before.accept(fresh);
        level.setBlockEntity(fresh);
        return fresh;
    }

    /** {@link #reload} with nothing changed and nothing poked. */
    static QuarryControllerBlockEntity reload(GameTestHelper helper) {
        return reload(helper, ORIGIN, null, null);
    }

    static int absY(GameTestHelper helper, int relY) {
        // Only the Y offset is converted, and X and Z are ignored.
        return helper.absolutePos(new BlockPos(0, relY, 0)).getY();
    }

    /** Fills the 3x3 column at x and z 7..9 with {@code block} from {@code fromRelY} to {@code surfaceRelY}. */
    static void fillArea(GameTestHelper helper, Block block, int fromRelY, int surfaceRelY) {
        // Both ends are inclusive, e.g. 1..3 fills 27 blocks. A start above the surface fills
        // nothing.
        for (int y = fromRelY; y <= surfaceRelY; y++) {
            for (int x = 7; x <= 9; x++) {
                for (int z = 7; z <= 9; z++) {
                    helper.setBlock(new BlockPos(x, y, z), block);
                }
            }
        }
    }

    /** Configure a rig to mine a 3x3 area down to {@code stopRelY} with full energy and grounded legs. */
    static QuarryControllerBlockEntity ready(GameTestHelper helper, int stopRelY) {
        return ready(helper, rig(helper), stopRelY);
    }

    static QuarryControllerBlockEntity ready(GameTestHelper helper, QuarryControllerBlockEntity rig, int stopRelY) {
        // The 3x3 size must match fillArea's 3x3 column and the width and length passed to
        // groundUnderLegs below.
        rig.setArea(3, 3);
        // The stop level is stored as an absolute Y.
        rig.setStopAtY(absY(helper, stopRelY));
        rig.energyStorage().set(rig.energy().getMaxEnergyStored());
        groundUnderLegs(helper, rig, 3, 3);
        return rig;
    }

    /** Places stone under every leg column outside the shell so the legs have ground below them. */
    static void groundUnderLegs(GameTestHelper helper, QuarryControllerBlockEntity rig, int width, int length) {
        RigLayout rigLayout = rig.layout();
        // A rig with no layout gets no ground placed.
        if (rigLayout == null) return;
        for (int[] leg : rigLayout.legColumns(width, length)) {
            if (rigLayout.inShell(leg[0], 0, leg[1])) continue; // part of the shell already
            // The stone goes at v = -1, one block below the rig's bottom layer.
            helper.getLevel().setBlock(rigLayout.at(leg[0], -1, leg[1]), Blocks.STONE.defaultBlockState(), 3);
        }
    }
}
