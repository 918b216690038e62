/*
 * Game tests for the rig's pump upgrade. Each test builds the rig with RigTestKit and shapes
 * stone, water and lava into bowls, channels, caves and ponds. It fits a pump upgrade in slot 0
 * and a speed upgrade in slot 1, starts the rig, and in succeedWhen checks the finished status,
 * the pump trip count, the millibuckets summed per fluid across the tanks, and which blocks still
 * hold fluid. Some tests also watch every tick, either to record where the pump head first works
 * or to step in when the rig pauses. One test uses a static claim set and a break listener that is
 * registered once and shared by all later runs.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.rig.RigFluids;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Pump upgrade tests: lakes, caves and run-off drained into the rig's tanks.
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class LakeGameTests {

    // The whole lake in one trip, the pump head working from its deepest spot.
    @GameTest(template = "empty24", timeoutTicks = 2400)
    public static void lakeInTheAreaDrainedInOneTripFromItsDeepestSpot(GameTestHelper helper) {
        RigTestKit.build(helper);
        // The bowl spans x 4 to 11, y 6 to 9 and z 7 to 14. The three water boxes fill it as
        // narrowing layers: 6x6 = 36 at y 9, 4x4 = 16 at y 8 and 2x2 = 4 at y 7.
        box(helper, Blocks.STONE, 4, 6, 7, 11, 9, 14); // the bowl
        box(helper, Blocks.WATER, 5, 9, 8, 10, 9, 13);
        box(helper, Blocks.WATER, 6, 8, 9, 9, 8, 12);
        box(helper, Blocks.WATER, 6, 7, 9, 7, 7, 10); // the deepest layer

        // This is a one-element array so that the tick lambda can write to it while the local
        // stays effectively final.
        final BlockPos[] headAt = new BlockPos[1];
        // Kept as an absolute position because drillPos is compared against it directly. It is one
        // of the four blocks in the y 7 layer.
        BlockPos spot = helper.absolutePos(new BlockPos(7, 7, 10));

        helper.runAfterDelay(3, () -> {
            // This uses the local ready overload, which also sets an 8 by 8 area and puts ground
            // under the legs.
            QuarryControllerBlockEntity c = ready(helper, 6, 8, 8);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            c.start(null);
        });
        // Records where the head first works with the pump mounted.
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            if (c == null) return;
            // The null check means only the first tick with the pump mounted and no tool trip in
            // progress is recorded. Later head positions during the drain cannot overwrite it.
            if (headAt[0] == null && c.mountedTool() == QuarryControllerBlockEntity.Tool.PUMP
                    && !c.toolTrip()) {
                headAt[0] = c.drillPos();
            }
        });
        // succeedWhen keeps re-running these asserts every tick until all of them pass or the
        // 2400-tick timeout ends the test.
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            helper.assertTrue(c.pumpTrips() == 1,
                    "one trip for the whole pond, got " + c.pumpTrips());
            helper.assertTrue(spot.equals(headAt[0]),
                    "the pump head worked from the deepest spot " + helper.relativePos(spot)
                            + ", was at " + (headAt[0] == null ? null : helper.relativePos(headAt[0])));
            // The three layers hold 36 + 16 + 4 = 56 sources, so 56 × 1000 mB is expected.
            assertTank(helper, c, Fluids.WATER, 7 * 8 * 1000);
            // Stone blocks in the box have an empty fluid state and pass, so this checks that no
            // water, source or flowing, remains anywhere in the bowl.
            assertNoFluid(helper, 4, 6, 7, 11, 9, 14);
            // And the drill is back on.
            helper.assertTrue(c.mountedTool() == QuarryControllerBlockEntity.Tool.DRILL,
                    "back on the drill");
        });
    }

    // A water line running out of the area is drained up to 32 blocks past the
    // edge and left beyond that.
    @GameTest(template = "empty64", timeoutTicks = 1800)
    public static void lakeAcrossTheEdgeDrainedUpTo32BlocksOut(GameTestHelper helper) {
        RigTestKit.build(helper);
        // With toX 49 the line runs from x 7 to 49, which is 43 sources.
        channel(helper, 49);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 6);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            c.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            helper.assertTrue(c.pumpTrips() == 1, "one trip, got " + c.pumpTrips());
            // The 3 sources inside the area and the 32 past its edge.
            assertTank(helper, c, Fluids.WATER, 35 * 1000);
            // The range x 10 to 41 is exactly 32 blocks, matching the 32 past the edge that are
            // counted in the tank.
            for (int x = 10; x <= 41; x++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(x, 7, 8)).isAir(),
                        "drained (and no flowing water left) at x " + x);
            }
            // The remaining 8 sources, x 42 to 49, lie beyond the 32-block reach and must stay as
            // sources.
            for (int x = 42; x <= 49; x++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(x, 7, 8)).getFluidState().isSource(),
                        "more than 32 blocks out: left at x " + x);
            }
        });
    }

    /**
     * Holds absolute positions whose break events the listener cancels. Because it is static it
     * outlives a single test run, so the test removes its own entry again.
     */
    private static final Set<BlockPos> CLAIMED = new HashSet<>();
    /**
     * Guards the listener registration so that running the test again does not add a second
     * listener to the event bus.
     */
    private static boolean claimListener;

    // A source the rig's fake player may not break is left, and so is the water
    // only reachable through it.
    @GameTest(template = "empty24", timeoutTicks = 1800)
    public static void protectedSourceOutsideTheAreaIsLeft(GameTestHelper helper) {
        if (!claimListener) {
            claimListener = true;
            // Cancels a break only when the breaking player's profile name is "[Colossal Quarry]"
            // and the position is claimed. Breaks by other players, and breaks at unclaimed
            // positions, go through.
            NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
                if (e.getPlayer() != null && "[Colossal Quarry]".equals(e.getPlayer().getGameProfile().getName())
                        && CLAIMED.contains(e.getPos())) {
                    e.setCanceled(true);
                }
            });
        }
        // The position is converted to absolute because BlockEvent positions are world positions,
        // not positions relative to the test structure.
        BlockPos claimed = helper.absolutePos(new BlockPos(15, 7, 8));
        CLAIMED.add(claimed);

        RigTestKit.build(helper);
        // The water line runs from x 7 to 20, 14 sources. The claimed source at x 15 splits it
        // into 8 reachable sources (x 7 to 14) and 6 that are cut off.
        channel(helper, 20);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 6);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            c.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            // The eight sources up to the protected one, no further.
            assertTank(helper, c, Fluids.WATER, 8000);
            for (int x = 10; x <= 14; x++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(x, 7, 8)).isAir(), "drained at x " + x);
            }
            for (int x = 15; x <= 20; x++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(x, 7, 8)).getFluidState().isSource(),
                        "protected (or only reached through it): left at x " + x);
            }
            // This is reached only on the tick where every assert above passes. The claim
            // therefore stays in force for as long as the rig is still working.
            CLAIMED.remove(claimed);
        });
    }

    // A lake bigger than the lake limit is pumped inside the area only, one
    // trip per layer.
    @GameTest(template = "empty16", timeoutTicks = 3000)
    public static void oceanIsPumpedLayerByLayerInsideTheArea(GameTestHelper helper) {
        RigTestKit.build(helper);
        // The stone box encloses the water on every side except the top: x 6 to 10, y 6 to 9, z 6
        // to 13.
        box(helper, Blocks.STONE, 6, 6, 6, 10, 9, 13);
        // The water body is 3 × 3 × 6 = 54 sources. According to the later checks, z 7 to 9 lies
        // inside the area and z 10 to 12 outside it.
        box(helper, Blocks.WATER, 7, 7, 7, 9, 9, 12); // the lake, reaching past the area
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 7);
            // At 20, the limit is below the lake's 54 sources, which sends the rig down the
            // layer-by-layer path.
            c.setTestLakeLimit(20); // a deliberately low limit
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_1.get()));
            c.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            // Each layer inside the area is 3 × 3 = 9 sources. There are three layers, so three
            // trips and 27 sources, giving the 27000 mB below.
            helper.assertTrue(c.pumpTrips() == 3, "a trip for each of the 3 layers, got " + c.pumpTrips());
            assertTank(helper, c, Fluids.WATER, 27 * 1000);
            assertNoFluid(helper, 7, 7, 7, 9, 9, 9);
            // And nothing outside the area was touched.
            for (int y = 7; y <= 9; y++) {
                // These loops cover the 27 sources with z 10 to 12, the part of the lake outside
                // the area. Every one must still be a source.
                for (int x = 7; x <= 9; x++) {
                    for (int z = 10; z <= 12; z++) {
                        helper.assertTrue(helper.getBlockState(new BlockPos(x, y, z)).getFluidState().isSource(),
                                "outside the area: left at " + x + "," + y + "," + z);
                    }
                }
            }
        });
    }

    // A flooded cave joined to the pond by a water shaft is drained in the same
    // trip, the head going down to the cave floor.
    @GameTest(template = "empty16", timeoutTicks = 2400)
    public static void floodedCaveBelowIsDrainedInTheSameTrip(GameTestHelper helper) {
        RigTestKit.build(helper);
        // The stone mass x 6 to 12, y 4 to 9, z 6 to 10 encloses all three water bodies, so they
        // connect only through one another.
        box(helper, Blocks.STONE, 6, 4, 6, 12, 9, 10); // the mass
        box(helper, Blocks.WATER, 7, 9, 7, 9, 9, 9);   // the pond
        box(helper, Blocks.WATER, 8, 7, 8, 8, 8, 8);   // the shaft
        // Volumes: pond 3 × 3 = 9, shaft 2, cave 5 × 2 × 3 = 30, for the 41 sources and 41000 mB
        // asserted below.
        box(helper, Blocks.WATER, 7, 5, 7, 11, 6, 9);  // the cave
        // This is the bottom cave layer directly under the shaft column (x 8, z 8), where the head
        // is expected to start working.
        BlockPos spot = helper.absolutePos(new BlockPos(8, 5, 8)); // the cave's floor
        final BlockPos[] headAt = new BlockPos[1];

        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 5);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            c.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            if (c == null) return;
            if (headAt[0] == null && c.mountedTool() == QuarryControllerBlockEntity.Tool.PUMP
                    && !c.toolTrip()) {
                headAt[0] = c.drillPos();
            }
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            helper.assertTrue(c.pumpTrips() == 1,
                    "one trip for the pond, the shaft and the cave, got " + c.pumpTrips());
            helper.assertTrue(spot.equals(headAt[0]),
                    "the head went down the shaft to the cave floor, was at "
                            + (headAt[0] == null ? null : helper.relativePos(headAt[0])));
            assertTank(helper, c, Fluids.WATER, 41000);
            assertNoFluid(helper, 6, 4, 6, 12, 9, 10);
        });
    }

    // Water that ran off a lake into a pocket below is cleared along with the lake.
    @GameTest(template = "empty16", timeoutTicks = 2400)
    public static void waterRunningFromALakeIsClearedWithIt(GameTestHelper helper) {
        RigTestKit.build(helper);
        box(helper, Blocks.STONE, 6, 5, 6, 12, 9, 10);
        // Clears a pocket at x 10 to 11, y 6 to 9, z 8 beside the lake row, so water can spill
        // over and fall to the pocket's floor at y 6.
        box(helper, Blocks.AIR, 10, 6, 8, 11, 9, 8); // the fall, open over its whole face
        box(helper, Blocks.WATER, 7, 9, 8, 9, 9, 8); // the lake
        // The 60-tick wait gives the water time to flow into the pocket before the rig is set up.
        // The assert checks that it actually reached (10, 6, 8).
        helper.runAfterDelay(60, () -> {
            helper.assertFalse(helper.getBlockState(new BlockPos(10, 6, 8)).getFluidState().isEmpty(),
                    "water ran down into the pocket");
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 6);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            c.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            // The lake's sources; what ran off it is cleared but adds nothing.
            assertTank(helper, c, Fluids.WATER, 3000);
            assertNoFluid(helper, 6, 5, 6, 12, 9, 10);
        });
    }

    @GameTest(template = "empty16", timeoutTicks = 2400)
    public static void waterAndLavaOnOneLayerOneTripEachInItsOwnTank(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 9);
        // One layer, both fluids, apart from each other.
        box(helper, Blocks.WATER, 7, 9, 7, 7, 9, 9);
        // Water fills x 7 and lava fills x 9, each 3 sources along z 7 to 9. The x 8 column
        // between them is left to the stone from fillArea.
        box(helper, Blocks.LAVA, 9, 9, 7, 9, 9, 9);

        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 8);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            c.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            helper.assertTrue(c.pumpTrips() == 1, "one trip for both, got " + c.pumpTrips());
            assertTank(helper, c, Fluids.WATER, 3 * 1000);
            assertTank(helper, c, Fluids.LAVA, 3 * 1000);
            // This compares the fluid types held in tanks 0 and 1. Together with the two totals,
            // it means water and lava each went into a tank of their own.
            helper.assertFalse(c.fluids().tank(0).getFluid().getFluid() == c.fluids().tank(1).getFluid().getFluid(),
                    "one fluid per tank");
            // The box starts at y 8, so the stone layer under the pond is included. Stone passes
            // the check because it holds no fluid.
            assertNoFluid(helper, 7, 8, 7, 9, 9, 9);
        });
    }

    // With only room for part of it, the pump drains the whole pond anyway and
    // the extra is deleted.
    @GameTest(template = "empty16", timeoutTicks = 2400)
    public static void tanksFullDeleteTheExtraDrainsTheWholePondAnyway(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 9);
        // The plus shape is 5 sources, 5000 mB.
        pond5(helper);

        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 8);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            // Pre-load the tanks: room for less than the pond holds.
            c.fluids().fill(new FluidStack(Fluids.WATER, 63000),
                IFluidHandler.FluidAction.EXECUTE);
            // Tank 1 is set directly to lava so that it cannot take any of the pond's water.
            c.fluids().tank(1).setFluid(new FluidStack(Fluids.LAVA, 64000));
            c.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + c.status());
            // Full tanks, and the pond is empty all the same.
            assertTank(helper, c, Fluids.WATER, 64000);
            assertNoFluid(helper, 7, 8, 7, 9, 9, 9);
        });
    }

    // Set to pause: it pauses, the head holds at the pond, it resumes once there is room.
    @GameTest(template = "empty16", timeoutTicks = 2400)
    public static void tanksFullPauseKeepsTheHeadAtThePondUntilThereIsRoom(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 9);
        pond5(helper);

        // A one-element array so the tick lambda can flip it. It also makes the inspection and the
        // drain below happen only once.
        final boolean[] paused = {false};
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity c = RigTestKit.ready(helper, 8);
            c.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            c.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            c.fluids().fill(new FluidStack(Fluids.WATER, 63000),
                IFluidHandler.FluidAction.EXECUTE);
            c.fluids().tank(1).setFluid(new FluidStack(Fluids.LAVA, 64000));
            c.cycleTanksFull(); // pause when the tanks are full
            c.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            if (c == null) return;
            // Only the first tick that shows TANKS_FULL is handled. After the drain the rig is
            // free to continue.
            if (!paused[0] && c.status() == QuarryControllerBlockEntity.Status.TANKS_FULL) {
                paused[0] = true;
                helper.assertTrue(c.mountedTool() == QuarryControllerBlockEntity.Tool.PUMP && !c.toolTrip(),
                        "the pump head waits at the pond");
                // Tank 0 went from 63000 to 64000, so exactly one of the five sources was pumped
                // before the pause.
                helper.assertTrue(c.fluids().tank(0).getFluidAmount() == 64000, "the one bucket that fitted went in");
                int left = 0;
                for (int x = 7; x <= 9; x++) {
                    for (int z = 7; z <= 9; z++) {
                        if (helper.getBlockState(new BlockPos(x, 9, z)).getFluidState().isSource()) left++;
                    }
                }
                // Five sources minus the one already pumped leaves 4 still standing at y 9.
                helper.assertTrue(left == 4, "the rest of the pond is still there: " + left);
                // Make room and let it go on.
                c.fluids().drain(0, 10000, IFluidHandler.FluidAction.EXECUTE);
                return;
            }
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity c = RigTestKit.rig(helper);
            // This fails if the rig finished without ever reporting TANKS_FULL, for example if it
            // had deleted the extra instead of pausing.
            helper.assertTrue(paused[0], "it paused on Tanks full");
            helper.assertTrue(c.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished after the room came, status " + c.status());
            assertTank(helper, c, Fluids.WATER, 58000);
            assertNoFluid(helper, 7, 8, 7, 9, 9, 9);
        });
    }

    // ---- Lake fixtures ----

    // A ready rig with its area set to width x length and ground under its legs.
    private static QuarryControllerBlockEntity ready(GameTestHelper helper, int stopRelY, int width, int length) {
        QuarryControllerBlockEntity c = RigTestKit.ready(helper, stopRelY);
        // The area is set before the ground is laid under the legs, because groundUnderLegs is
        // given the same width and length.
        c.setArea(width, length);
        RigTestKit.groundUnderLegs(helper, c, width, length);
        return c;
    }

    /**
     * Fills an inclusive box in coordinates relative to the test structure, with all three bounds
     * included. For example, (7, 9, 8) to (9, 9, 8) places 3 blocks. If a lower bound exceeds its
     * upper bound, nothing is placed.
     */
    static void box(GameTestHelper helper, Block block, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    helper.setBlock(new BlockPos(x, y, z), block);
                }
            }
        }
    }

    // A stone floor over the area, a stone bed from X=10 on, and a water line
    // along Z=8 at Y=7 from X=7 to toX.
    private static void channel(GameTestHelper helper, int toX) {
        // The stone walls and bed run from x 10 to toX + 1, so the last block past the water line
        // is stone and caps the channel's end.
        RigTestKit.fillArea(helper, Blocks.STONE, 6, 9);
        box(helper, Blocks.STONE, 10, 6, 7, toX + 1, 8, 9);
        // Water runs from x 7 to toX along one row. For toX 20 that is 14 sources, for toX 49 it
        // is 43.
        box(helper, Blocks.WATER, 7, 7, 8, toX, 7, 8);
    }

    // A five-source plus-shaped pond at Y=9.
    private static void pond5(GameTestHelper helper) {
        // The x row and the z row below both cover (8, 9, 8), so the two rows of three make 5
        // distinct sources, not 6.
        box(helper, Blocks.WATER, 7, 9, 8, 9, 9, 8);
        box(helper, Blocks.WATER, 8, 9, 7, 8, 9, 9);
    }

    /**
     * Sums the amount in every tank, from 0 to RigFluids.TANKS - 1, whose fluid is the same as the
     * given one. Empty tanks are skipped. The sum must equal mB exactly, so both a shortfall and a
     * surplus fail.
     */
    private static void assertTank(GameTestHelper helper, QuarryControllerBlockEntity c, Fluid fluid, int mB) {
        int have = 0;
        for (int i = 0; i < RigFluids.TANKS; i++) {
            FluidStack t = c.fluids().tank(i).getFluid();
            if (!t.isEmpty() && t.getFluid().isSame(fluid)) have += t.getAmount();
        }
        helper.assertTrue(have == mB, fluid + ": " + mB + " mB expected in the tanks, got " + have);
    }

    /**
     * Walks an inclusive box and fails at the first block with any fluid, source or flowing. Solid
     * and air blocks pass.
     */
    private static void assertNoFluid(GameTestHelper helper, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    helper.assertTrue(helper.getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty(),
                            "no fluid left at " + x + "," + y + "," + z);
                }
            }
        }
    }
}
