/*
 * Game tests for how a quarry rig's storage reaches a silo: conveyor lines linking the rig's Item
 * Port to a Silo Item Port, the rig's tanks, rig Fluid Ports in pull and push modes, and the Pump
 * Upgrade's tanks-full modes. Each test builds its structures at tick 0. It acts in callbacks
 * scheduled with runAfterDelay and asserts in a later callback, or in succeedWhen, which re-runs
 * its check each tick until it passes or the timeout hits. Positions in the constants are relative
 * to the test structure. Nothing is shared between tests except these constants.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.PortBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.conveyor.ConveyorBlock;
import com.vallevan.colossalquarry.rig.ItemPortMode;
import com.vallevan.colossalquarry.rig.RigFluids;
import com.vallevan.colossalquarry.silo.SiloLayout;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers the tests under the mod's namespace, and PrefixGameTestTemplate(false)
 * keeps the class name off template lookups, so the template string is used as written.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class LogisticsGameTests {

    /**
     * Template used by every test here; the tests place all their blocks themselves.
     */
    private static final String BOX = "empty16";

    /** Relative positions of the silo's Item Port and Terminal; the silo floor is at y=6. */
    private static final BlockPos SILO_ITEM_PORT = new BlockPos(12, 7, 2);
    /**
     * buildSilo asserts that the Terminal actually lands here, so a change to the silo corner or
     * facing shows up as a clear failure rather than as null block entities in later callbacks.
     */
    private static final BlockPos SILO_TERMINAL = new BlockPos(13, 7, 1);
    /** Conveyor line from the rig's Item Port to the silo's Item Port. */
    private static final List<BlockPos> LINE_A = List.of(
            new BlockPos(11, 8, 3), new BlockPos(11, 7, 3), new BlockPos(11, 7, 2));

    /**
     * Builds a silo from corner (12,6,1) with size arguments 3, 3, 3, facing north, with a Silo
     * Item Port at SILO_ITEM_PORT, and returns its Terminal block entity.
     */
    private static SiloTerminalBlockEntity buildSilo(GameTestHelper helper) {
        SiloLayout layout = SiloTestKit.layout(helper, new BlockPos(12, 6, 1), 3, 3, 3);
        // The override map is keyed by absolute position, so the relative constant is converted
        // first.
        BlockPos terminal = SiloTestKit.build(helper, layout, Direction.NORTH,
                Map.of(helper.absolutePos(SILO_ITEM_PORT),
                        ModContent.SILO_ITEM_PORT.get().defaultBlockState()));
        helper.assertTrue(terminal.equals(helper.absolutePos(SILO_TERMINAL)),
                "Terminal where the test expects it");
        // Callers mostly discard this and re-fetch the Terminal inside their scheduled callbacks,
        // which run on later ticks.
        return SiloTestKit.terminal(helper, terminal);
    }

    /**
     * Places default-state conveyor blocks in list order. Whether a piece shows LINKED is left to
     * the conveyor's own logic, which the tests read a few ticks later.
     */
    private static void lay(GameTestHelper helper, List<BlockPos> line) {
        for (BlockPos p : line) {
            helper.setBlock(p, ModContent.QUARRY_CONVEYOR.get());
        }
    }

    /**
     * The block check comes first because getValue throws for a state without the LINKED property,
     * such as air after a piece is removed.
     */
    private static boolean linked(GameTestHelper helper, BlockPos rel) {
        BlockState s = helper.getBlockState(rel);
        return s.is(ModContent.QUARRY_CONVEYOR.get()) && s.getValue(ConveyorBlock.LINKED);
    }

    /**
     * Looked up fresh on each call; the cast assumes the rig placed a PortBlockEntity at its Item
     * Port.
     */
    private static PortBlockEntity rigItemPort(GameTestHelper helper) {
        return (PortBlockEntity) helper.getLevel()
                .getBlockEntity(RigTestKit.at(helper, RigTestKit.ITEM_PORT));
    }

    // --- conveyors ---

    /**
     * Items in the rig's buffer are moved into the silo through the conveyor, and the belt
     * shows as "linked".
     */
    @GameTest(template = BOX)
    public static void conveyorLinksRigToSiloAndEmptiesTheBuffer(GameTestHelper helper) {
        // Both structures are built in the same tick; the first callback waits three ticks so
        // formation can happen before anything is checked.
        RigTestKit.build(helper);
        buildSilo(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            SiloTerminalBlockEntity silo = SiloTestKit.terminal(helper, helper.absolutePos(SILO_TERMINAL));
            // Formation is asserted before the buffer is filled, so a failure here points at the
            // build and not at the conveyor.
            helper.assertTrue(rig.isFormed() && silo.isFormed(), "rig and silo formed");
            // Items already mined, spread over three buffer slots.
            rig.buffer().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 64));
            rig.buffer().setStackInSlot(1, new ItemStack(Items.COBBLESTONE, 36));
            rig.buffer().setStackInSlot(2, new ItemStack(Items.DIAMOND, 5));
            // The line goes down after the buffer is filled, so the items are already waiting when
            // the link forms.
            lay(helper, LINE_A);
        });
        helper.runAfterDelay(6, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            SiloTerminalBlockEntity silo = SiloTestKit.terminal(helper, helper.absolutePos(SILO_TERMINAL));
            for (BlockPos p : LINE_A) {
                helper.assertTrue(linked(helper, p), "conveyor at " + p + " shows linked");
            }
            // Comparing to a one-element list checks both that the silo is linked and that it is
            // the only link.
            helper.assertTrue(rig.linkedSilos().equals(List.of(silo.getBlockPos())),
                    "the rig is linked to the silo: " + rig.linkedSilos());
            helper.assertTrue(silo.linkedRigs() == 1, "the Terminal counts 1 rig, got " + silo.linkedRigs());
            // 64 from slot 0 plus 36 from slot 1 gives the expected 100.
            helper.assertTrue(silo.storage().count(new ItemStack(Items.COBBLESTONE)) == 100,
                    "100 cobblestone moved, got " + silo.storage().count(new ItemStack(Items.COBBLESTONE)));
            helper.assertTrue(silo.storage().count(new ItemStack(Items.DIAMOND)) == 5, "5 diamonds moved");
            // Everything went out of the rig.
            for (int i = 0; i < rig.buffer().getSlots(); i++) {
                helper.assertTrue(rig.buffer().getStackInSlot(i).isEmpty(), "rig buffer empty");
            }
            // A port feeding a linked conveyor exposes no item handler to pipes.
            helper.assertTrue(rigItemPort(helper).feedsConveyor(), "the port feeds the conveyor");
            // Asked from the east side; null means the port offers no item handler while it feeds
            // the linked belt.
            helper.assertTrue(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                    RigTestKit.at(helper, RigTestKit.ITEM_PORT), Direction.EAST) == null,
                    "a port touching a linked conveyor only feeds the conveyor (no pipes)");
            helper.succeed();
        });
    }

    /** Breaking a piece of the line unlinks the belt, and the items stay in the rig. */
    @GameTest(template = BOX)
    public static void brokenConveyorKeepsItemsInTheRig(GameTestHelper helper) {
        RigTestKit.build(helper);
        buildSilo(helper);
        // The line is laid at tick 3 and checked at tick 5, giving the link two ticks to form.
        helper.runAfterDelay(3, () -> lay(helper, LINE_A));
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(!RigTestKit.rig(helper).linkedSilos().isEmpty(), "linked first");
            // Removes the middle piece, (11,7,3), leaving one piece on each side of the gap.
            helper.setBlock(LINE_A.get(1), Blocks.AIR);
        });
        helper.runAfterDelay(7, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.linkedSilos().isEmpty(), "unlinked once the line is broken");
            // Both remaining pieces are checked, so the link must clear on the rig side and the
            // silo side of the gap.
            helper.assertFalse(linked(helper, LINE_A.get(0)), "the belt stopped");
            helper.assertFalse(linked(helper, LINE_A.get(2)), "the belt stopped (silo side)");
            // And the buffer is open again for pipes.
            rig.buffer().setStackInSlot(0, new ItemStack(Items.IRON_ORE, 10));
            helper.assertTrue(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                    RigTestKit.at(helper, RigTestKit.ITEM_PORT), Direction.EAST) != null,
                    "pipes work again on the port");
        });
        // With nothing linked, the items stay in the rig.
        helper.runAfterDelay(30, () -> {
            // Twenty-three ticks after the ore went in, the count must still be 10, so nothing
            // drained the buffer in that time.
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            SiloTerminalBlockEntity silo = SiloTestKit.terminal(helper, helper.absolutePos(SILO_TERMINAL));
            helper.assertTrue(rig.buffer().getStackInSlot(0).getCount() == 10, "the items stay in the rig");
            // The silo stays at zero items, since it was never fed in this test.
            helper.assertTrue(silo.storage().totalItems() == 0, "nothing reached the silo");
            helper.assertTrue(silo.linkedRigs() == 0, "the Terminal counts 0 rigs");
            helper.succeed();
        });
    }

    /** Removing the piece at the port, or breaking the Terminal, drops the link. */
    @GameTest(template = BOX)
    public static void cuttingTheLineAtThePortOrBreakingTheTerminalUnlinks(GameTestHelper helper) {
        RigTestKit.build(helper);
        buildSilo(helper);
        // Stage the line: the piece at the port goes down first.
        helper.runAfterDelay(3, () -> lay(helper, List.of(LINE_A.get(0))));
        helper.runAfterDelay(4, () -> lay(helper, LINE_A));
        helper.runAfterDelay(6, () -> {
            helper.assertTrue(!RigTestKit.rig(helper).linkedSilos().isEmpty(), "linked first");
            // Removes the first piece, (11,8,3), the one next to the rig's Item Port.
            helper.setBlock(LINE_A.get(0), Blocks.AIR); // cuts the line where it meets the Port
        });
        helper.runAfterDelay(8, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.linkedSilos().isEmpty(),
                    "unlinked when the piece at the port breaks, got " + rig.linkedSilos());
            PortBlockEntity port = (PortBlockEntity) helper.getLevel()
                    .getBlockEntity(RigTestKit.at(helper, RigTestKit.ITEM_PORT));
            // The port's own link list must be empty too, not only the rig's view of it.
            helper.assertTrue(port.siloLinks().isEmpty(), "the port has no links left");
            // ...and the line reconnects as soon as the piece is back.
            lay(helper, List.of(LINE_A.get(0)));
        });
        // The piece was put back at tick 8; two ticks later the link must exist again.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(!RigTestKit.rig(helper).linkedSilos().isEmpty(), "linked again with the piece back");
            // Removing the Terminal block checks that a link cannot outlive the silo's controller.
            helper.setBlock(SILO_TERMINAL, Blocks.AIR); // no Terminal, no silo
        });
        helper.runAfterDelay(12, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.linkedSilos().isEmpty(),
                    "no links to a broken Terminal, got " + rig.linkedSilos());
            helper.succeed();
        });
    }

    /** A line ending on a chest is NOT a linked conveyor: links only connect to Silo Item Ports. */
    @GameTest(template = BOX)
    public static void conveyorWontConnectToAChest(GameTestHelper helper) {
        RigTestKit.build(helper);
        // The chest sits at (12,8,3), next to the single conveyor piece at (11,8,3) along x.
        helper.setBlock(new BlockPos(12, 8, 3), Blocks.CHEST); // adjacent to the end of the line
        helper.runAfterDelay(3, () -> {
            RigTestKit.rig(helper).buffer().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 64));
            lay(helper, List.of(new BlockPos(11, 8, 3)));
        });
        // Forty ticks is well past the two or three ticks other tests need to link, so a
        // still-unlinked belt here is a firm result.
        helper.runAfterDelay(40, () -> {
            helper.assertFalse(linked(helper, new BlockPos(11, 8, 3)), "not linked to a chest");
            Container chest = (Container) helper.getBlockEntity(new BlockPos(12, 8, 3));
            // The chest staying empty together with the full 64 in slot 0 shows the belt moved
            // nothing.
            helper.assertTrue(chest.isEmpty(), "nothing went into the chest");
            helper.assertTrue(RigTestKit.rig(helper).buffer().getStackInSlot(0).getCount() == 64,
                    "the items stay in the rig");
            // No silo: the Item Port keeps serving pipes.
            helper.assertFalse(rigItemPort(helper).feedsConveyor(), "no silo: the port still serves pipes");
            helper.succeed();
        });
    }

    /** Two rigs on one line: each rig keeps its own route, and the Terminal counts both. */
    @GameTest(template = BOX)
    public static void twoRigsFillOneSilo(GameTestHelper helper) {
        RigTestKit.build(helper);
        // The second rig is built at ORIGIN_B with no block overrides.
        RigTestKit.build(helper, RigTestKit.ORIGIN_B, Map.of());
        buildSilo(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity a = RigTestKit.rig(helper);
            QuarryControllerBlockEntity b = RigTestKit.rig(helper, RigTestKit.ORIGIN_B);
            helper.assertTrue(a.isFormed() && b.isFormed(), "both rigs formed");
            // Different items per rig, 40 cobblestone and 30 dirt, let the silo counts tell the
            // two sources apart.
            a.buffer().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 40));
            b.buffer().setStackInSlot(0, new ItemStack(Items.DIRT, 30));
            // A line along x=5 down to z=0, along z=0 to x=11, then back up x=11 to the silo.
            lay(helper, List.of(new BlockPos(5, 8, 3), new BlockPos(5, 8, 2), new BlockPos(5, 8, 1), new BlockPos(5, 8, 0)));
            // One lay call per block, x from 6 through 11 along z=0.
            for (int x = 6; x <= 11; x++) {
                lay(helper, List.of(new BlockPos(x, 8, 0)));
            }
            // The route includes (11,8,3) and ends at (11,7,2), the first and last pieces of
            // LINE_A, but skips LINE_A's middle piece (11,7,3).
            lay(helper, List.of(new BlockPos(11, 8, 1), new BlockPos(11, 8, 2), new BlockPos(11, 8, 3), new BlockPos(11, 7, 2)));
        });
        helper.runAfterDelay(8, () -> {
            SiloTerminalBlockEntity silo = SiloTestKit.terminal(helper, helper.absolutePos(SILO_TERMINAL));
            // A count of 2 shows the Terminal registers each rig on the shared line separately.
            helper.assertTrue(silo.linkedRigs() == 2, "the Terminal counts 2 rigs, got " + silo.linkedRigs());
            helper.assertTrue(silo.storage().count(new ItemStack(Items.COBBLESTONE)) == 40, "rig A's cobblestone");
            helper.assertTrue(silo.storage().count(new ItemStack(Items.DIRT)) == 30, "rig B's dirt");
            helper.succeed();
        });
    }

    /** The rig's tanks also empty through the conveyor into the Silo Item Port. */
    @GameTest(template = BOX)
    public static void conveyorMovesTheTanksIntoTheSilo(GameTestHelper helper) {
        RigTestKit.build(helper);
        buildSilo(helper);
        helper.runAfterDelay(3, () -> {
            // Lava is filled straight into the rig's tanks, so the test covers fluid moving along
            // the belt, not pumping.
            RigTestKit.rig(helper).fluids().fill(new FluidStack(Fluids.LAVA, 3000), IFluidHandler.FluidAction.EXECUTE);
            lay(helper, LINE_A);
        });
        helper.runAfterDelay(6, () -> {
            SiloTerminalBlockEntity silo = SiloTestKit.terminal(helper, helper.absolutePos(SILO_TERMINAL));
            // All 3,000 mB must arrive, and the tanks must be empty, so no fluid is lost or left
            // behind.
            helper.assertTrue(silo.storage().totalFluid() == 3000,
                    "3,000 mB lava in the silo, got " + silo.storage().totalFluid());
            helper.assertTrue(RigTestKit.rig(helper).fluids().isEmpty(), "the rig's tanks are empty");
            helper.succeed();
        });
    }

    // --- rig Fluid Ports ---

    /** Each tank is dedicated to the first fluid it receives; a full tank refuses others. */
    @GameTest(template = BOX)
    public static void rigTanksHoldOneFluidEach(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            RigFluids fluids = RigTestKit.rig(helper).fluids();
            // Water is offered in one 100,000 mB fill; the message shows it is split as 64,000 in
            // one tank and 36,000 in the other.
            int water = fluids.fill(new FluidStack(Fluids.WATER, 100000), IFluidHandler.FluidAction.EXECUTE);
            helper.assertTrue(water == 100000, "water fills both tanks (64,000 + 36,000)");
            // SIMULATE, so this probe leaves the tanks unchanged; zero means no tank is free for
            // lava.
            int more = fluids.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.SIMULATE);
            helper.assertTrue(more == 0, "no room for a second fluid");
            // Draining tank 1 empties it, so lava can use it.
            fluids.drain(1, 36000, IFluidHandler.FluidAction.EXECUTE);
            // 70,000 mB is offered but 64,000 accepted: tank 0 is still full of water, so only the
            // emptied tank takes lava and the remaining 6,000 is refused.
            int lava = fluids.fill(new FluidStack(Fluids.LAVA, 70000), IFluidHandler.FluidAction.EXECUTE);
            helper.assertTrue(lava == 64000, "lava gets the empty tank, 64,000 mB");
            helper.succeed();
        });
    }

    /** A rig Fluid Port in PULL lets pipes drain the tanks; in PUSH it sends them to an
     * adjacent Silo Fluid Port. */
    @GameTest(template = BOX)
    public static void rigFluidPortPullAndPush(GameTestHelper helper) {
        // The key "4,2,2" picks the rig block replaced by a Fluid Port; the test then treats
        // (6,8,3) as that port.
        RigTestKit.build(helper, Map.of("4,2,2",
                ModContent.FLUID_PORT.get().defaultBlockState()));
        // Silo built from corner (3,7,2) facing west, with its Silo Fluid Port at (5,8,3),
        // directly beside the rig's Fluid Port at (6,8,3).
        SiloLayout layout = SiloTestKit.layout(helper, new BlockPos(3, 7, 2), 3, 3, 3);
        SiloTestKit.build(helper, layout, Direction.WEST,
                Map.of(helper.absolutePos(new BlockPos(5, 8, 3)),
                        ModContent.SILO_FLUID_PORT.get().defaultBlockState()));
        // the rig's Fluid Port, next to the Silo Fluid Port.
        BlockPos port = new BlockPos(6, 8, 3);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.isFormed(), "rig with a Fluid Port forms");
            rig.fluids().fill(new FluidStack(Fluids.LAVA, 5000), IFluidHandler.FluidAction.EXECUTE);
            // Queried from the west side, the same side the silo's Fluid Port touches.
            IFluidHandler cap = helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK,
                    helper.absolutePos(port), Direction.WEST);
            helper.assertTrue(cap != null, "Pull: the port has a fluid handler");
            // The fill returning 0 shows the port lets fluid out only.
            helper.assertTrue(cap.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE) == 0,
                    "nothing goes in through the port");
            // This drain leaves 4,000 of the 5,000 mB. The port is then switched to PUSH, which
            // the tick-40 check depends on.
            FluidStack out = cap.drain(1000, IFluidHandler.FluidAction.EXECUTE);
            helper.assertTrue(out.getAmount() == 1000 && out.getFluid() == Fluids.LAVA, "pipes pull 1,000 mB lava");
            ((PortBlockEntity) helper.getBlockEntity(port)).setMode(ItemPortMode.PUSH);
        });
        helper.runAfterDelay(40, () -> {
            // The Terminal is found through the layout's west face centre, since the build call's
            // return value was not kept.
            SiloTerminalBlockEntity silo = (SiloTerminalBlockEntity) helper.getLevel()
                    .getBlockEntity(SiloTestKit.faceCentre(layout, Direction.WEST));
            helper.assertTrue(silo != null && silo.isFormed(), "silo formed");
            // 5,000 filled minus 1,000 pulled by the pipe leaves 4,000 pushed.
            helper.assertTrue(silo.storage().totalFluid() == 4000,
                    "Push sent the other 4,000 mB into the silo, got " + silo.storage().totalFluid());
            helper.assertTrue(RigTestKit.rig(helper).fluids().isEmpty(), "tanks empty");
            helper.succeed();
        });
    }

    // --- Pump Upgrade ---

    /** The tanks fill with the lake's fluid, the fluid is preserved, and the drill comes back. */
    @GameTest(template = BOX, timeoutTicks = 2400)
    public static void pumpFillsTheTanks(GameTestHelper helper) {
        // Long timeout, since the rig must run a whole job before the check can pass.
        RigTestKit.build(helper);
        // Stone and lava are filled with the arguments 8 and 9; the later checks look for lava
        // source blocks at y=9.
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 8);
        RigTestKit.fillArea(helper, Blocks.LAVA, 9, 9);
        helper.runAfterDelay(3, () -> {
            // The rig is readied with 9, matching the lava layer's argument.
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            // The Pump Upgrade goes in before start, so the job runs with pumping from the
            // beginning.
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            rig.start(null);
        });
        // Polled every tick until the job reports FINISHED and the tank and tool checks pass, or
        // the timeout ends the test.
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            FluidStack tank0 = rig.fluids().tank(0).getFluid();
            // 9,000 mB is nine 1,000 mB source blocks, the same count as the 3 by 3 cells from 7
            // to 9 that the Delete test checks.
            helper.assertTrue(tank0.getFluid() == Fluids.LAVA && tank0.getAmount() == 9000,
                    "9 buckets of lava kept, got " + tank0.getAmount() + " " + tank0.getFluid());
            // The pump is expected to hand back to the drill once the fluid is taken.
            helper.assertTrue(rig.mountedTool() == QuarryControllerBlockEntity.Tool.DRILL,
                    "back on the drill");
        });
    }

    /** Tanks full in Delete mode (the default): extra fluid is removed from the world anyway. */
    @GameTest(template = BOX, timeoutTicks = 2400)
    public static void pumpTanksFullDeletesTheExtra(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 8);
        RigTestKit.fillArea(helper, Blocks.LAVA, 9, 9);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            // 128,000 mB of water fills both 64,000 mB tanks, so no lava can be stored.
            rig.fluids().fill(new FluidStack(Fluids.WATER, 128000), IFluidHandler.FluidAction.EXECUTE);
            // The status check at 344 expects FINISHED even though the tanks can't take the lava.
            rig.start(null); // default mode: DELETE
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "Delete (default): finished anyway, status " + rig.status());
            // Checks every cell from 7 to 9 on x and z at y=9, so the lava must be gone even
            // though no tank took it.
            for (int x = 7; x <= 9; x++) {
                for (int z = 7; z <= 9; z++) {
                    helper.assertFalse(helper.getBlockState(new BlockPos(x, 9, z))
                            .getFluidState().isSource(), "lava gone at " + x + "," + z);
                }
            }
        });
    }

    /** Tanks full in Pause mode: the job sits waiting instead of deleting fluid. */
    @GameTest(template = BOX, timeoutTicks = 600)
    public static void pumpTanksFullPauses(GameTestHelper helper) {
        // Shorter timeout than the Delete test, since the job is expected to stop early instead of
        // finishing.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 8);
        RigTestKit.fillArea(helper, Blocks.LAVA, 9, 9);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            rig.fluids().fill(new FluidStack(Fluids.WATER, 128000), IFluidHandler.FluidAction.EXECUTE);
            // One cycle step moves from the default Delete to Pause, which the next line confirms.
            rig.cycleTanksFull(); // Delete -> Pause
            helper.assertTrue(rig.pauseWhenTanksFull(), "set to Pause");
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // TANKS_FULL is the waiting status, not FINISHED.
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.TANKS_FULL,
                    "paused: Tanks full, status " + rig.status());
            // The centre cell (8,9,8) still being a source block shows the pump did not remove
            // fluid it had nowhere to store.
            helper.assertTrue(helper.getBlockState(new BlockPos(8, 9, 8)).getFluidState().isSource(),
                    "the lava is still there");
        });
    }
}
