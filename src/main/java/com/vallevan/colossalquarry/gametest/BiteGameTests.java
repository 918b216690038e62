/*
 * GameTests that build a quarry rig with RigTestKit, fill a belt of stone, ore or water in the
 * test structure, configure the controller with an area and upgrades, start it, and watch it tick
 * by tick. Each test does its setup in runAfterDelay(3, ...). It records what it sees in
 * onEachTick into one-element or small arrays, because lambdas can only capture effectively final
 * locals. It checks those records in succeedWhen, which the framework re-runs until its assertions
 * pass or the timeout ends the test. The pace tests time mining over a 40-tick window that opens
 * at the first mined block; the others check bite depth per layer, exact mined counts, pumping,
 * resuming after a full buffer and loading an edited cursor tag.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Tests for the drill's bite: the block area it digs at each stop.
 *
 * Speed upgrades widen and deepen the bite, so more blocks are mined per second while the
 * drill still stops about four times a second.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("colossalquarry")
public class BiteGameTests {

    /**
     * Template name shared by every test; with the class prefix turned off it is looked up as is.
     */
    private static final String BOX = "empty16";

    /**
     * 600 ticks is 30 s at 20 ticks a second, covering setup, the approach and the 40-tick window.
     */
    @GameTest(template = BOX, timeoutTicks = 600)
    public static void noSpeedBitesOneBlockFourTimesASecond(GameTestHelper helper) {
        // No upgrade goes in: 4 stops a second with a 1 x 1 bite gives 4 blocks a second.
        pace(helper, null, 4, 1, 1);
    }

    @GameTest(template = BOX, timeoutTicks = 600)
    public static void speedOneBitesTwoWide(GameTestHelper helper) {
        // Speed I: 4 stops x a 2 x 1 bite = 8 blocks a second.
        pace(helper, ModContent.SPEED_UPGRADE_1.get(), 8, 2, 1);
    }

    @GameTest(template = BOX, timeoutTicks = 600)
    public static void speedTwoBitesTwoByTwo(GameTestHelper helper) {
        // Speed II: 4 stops x a 2 x 2 bite = 16 blocks a second.
        pace(helper, ModContent.SPEED_UPGRADE_2.get(), 16, 2, 2);
    }

    @GameTest(template = BOX, timeoutTicks = 600)
    public static void speedThreeBitesFourWideTwoDeep(GameTestHelper helper) {
        // Speed III: 4 stops x a 4 x 2 bite = 32 blocks a second.
        pace(helper, ModContent.SPEED_UPGRADE_3.get(), 32, 4, 2);
    }

    /**
     * Checks the bite shape for the given speed upgrade, then counts the blocks mined and the
     * drill moves over 2 s (40 ticks) from the first mined block.
     */
    private static void pace(GameTestHelper helper, Item speed, int blocksPerSecond, int width, int depth) {
        // The belt is 8 wide, 4 long and y 7 to 10 (4 layers), so 128 stone, enough to keep the
        // drill busy through the window.
        RigTestKit.build(helper);
        fill(helper, Blocks.STONE, 7, 10, 8, 4);
        // [start tick, blocks at start] / moves / last position / elapsed blocks.
        long[] start = {Long.MIN_VALUE, 0}; // 2 s of sampling, from the first mined block.
        // Count of drill position changes seen inside the window.
        int[] moves = {0};
        BlockPos[] last = {null};
        // -1 means not measured yet; once it is 0 or more, onEachTick stops sampling.
        long[] result = {-1};

        helper.runAfterDelay(3, () -> {
            // The area passed here is the same 8 x 4 as the fill.
            QuarryControllerBlockEntity rig = ready(helper, 7, 8, 4);
            // The upgrade goes in before biteShape is read, so the assert sees the shape that
            // upgrade gives.
            if (speed != null) rig.upgrades().setStackInSlot(0, new ItemStack(speed));
            // bite[0] is the width and bite[1] the depth.
            int[] bite = rig.biteShape();
            helper.assertTrue(bite[0] == width && bite[1] == depth,
                    "bite " + width + " x " + depth + ", got " + bite[0] + " x " + bite[1]);
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // The rig may not be found yet; after the window closes nothing more is sampled.
            if (rig == null || result[0] >= 0) return;
            // Game time is in ticks, so 40 of them are 2 s.
            long now = helper.getLevel().getGameTime();

            // Long.MIN_VALUE marks a window that has not opened.
            if (start[0] == Long.MIN_VALUE) {
                // Not digging yet: the approach takes its own time and is not measured.
                if (rig.blocksMined() > 0) {
                    start[0] = now;
                    start[1] = rig.blocksMined();
                    last[0] = rig.drillPos();
                }
                return;
            }
            // drillPos may be null between stops; each change to a new non-null position counts as
            // one stop.
            if (rig.drillPos() != null && !rig.drillPos().equals(last[0])) {
                moves[0]++; // one bite per stop
                last[0] = rig.drillPos();
            }
            // Blocks mined since the window opened, e.g. about 32 after 40 ticks at Speed II.
            if (now - start[0] >= 40) result[0] = rig.blocksMined() - start[1];
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(result[0] >= 0, "2 seconds of digging");
            // ±2 blocks of slack, e.g. Speed III wants 64 and accepts 62 to 66.
            helper.assertTrue(Math.abs(result[0] - 2L * blocksPerSecond) <= 2,
                "blocks per second unchanged: " + result[0] + " in 2 s, want " + 2 * blocksPerSecond);
            // One stop per bite: about four stops a second at any bite size.
            helper.assertTrue(moves[0] >= 6 && moves[0] <= 9, "the drill moves about 4 times a second (once per bite): "
                    + moves[0] + " moves in 2 s");
        });
    }

    @GameTest(template = BOX, timeoutTicks = 900)
    public static void partialBitesMineEveryBlockOnce(GameTestHelper helper) {
        // A Speed III bite is two deep; the pass is 10 - 9 - 8, so layers 10 and 9 are bitten
        // together and 8 alone at the bottom.
        RigTestKit.build(helper);
        // Stone at y 6 to 9, 5 wide and 3 long; the rig stops at y 8, so y 8 and 9 are dug and y 6
        // and 7 stay.
        fill(helper, Blocks.STONE, 6, 9, 5, 3);
        // depths[0] is for cursor layer 10 and depths[1] for layer 8.
        int[] depths = {0, 0}; // the deepest bite each level saw
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = ready(helper, 8, 5, 3);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Sampling happens only while DIGGING with the drill placed, so depths seen during the
            // approach or after the finish are skipped.
            if (rig == null || rig.status() != QuarryControllerBlockEntity.Status.DIGGING || rig.drillPos() == null) return;
            // The cursor layer is taken relative to absY(helper, 0).
            int y = rig.cursorY(0) - RigTestKit.absY(helper, 0);
            if (y == 10) depths[0] = Math.max(depths[0], rig.cursorDepth());
            if (y == 8) depths[1] = Math.max(depths[1], rig.cursorDepth());
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "finished, status " + rig.status());
            helper.assertTrue(depths[0] == 2 && depths[1] == 1,
                "layers 10 + 9 together, then 8 alone at the bottom: " + depths[0] + ", " + depths[1]);
            assertDug(helper, 8, 9, 5, 3);
            // 2 layers x 5 x 3 = 30: no block is mined twice or skipped where the bite changes
            // depth.
            helper.assertTrue(rig.blocksMined() == 30, "30 blocks mined once each, got " + rig.blocksMined());
            // The buffer must hold one cobblestone per stone mined, 30 in total.
            helper.assertTrue(count(rig.buffer(), Items.COBBLESTONE) == 30,
                "30 cobblestone, got " + count(rig.buffer(), Items.COBBLESTONE));
            // Same x bounds as fill: width 5 gives x1 = 10 and x0 = 6.
            int x1 = 8 + (5 - 1) / 2, x0 = x1 - 5 + 1; // nothing below y 8 was touched
            for (int y = 6; y <= 7; y++)
                for (int x = x0; x <= x1; x++)
                    for (int z = 7; z < 10; z++)
                        helper.assertBlockPresent(Blocks.STONE, new BlockPos(x, y, z));
        });
    }

    @GameTest(template = BOX, timeoutTicks = 900)
    public static void fourDrillsAtSpeedThreeEachBiteCalmly(GameTestHelper helper) {
        // Four drills at Speed III: each drill has its own 4 wide x 2 deep bite and still
        // stops about four times a second.
        RigTestKit.build(helper);
        // 8 x 8 x 6 layers = 384 blocks, more than four drills mine in the window.
        fill(helper, Blocks.STONE, 5, 10, 8, 8); // 8 x 8, y 5 to 10
        long[] window = {Long.MIN_VALUE, 0, -1}; // start tick, blocks at start, elapsed
        int[] moves = new int[4];
        BlockPos[] last = new BlockPos[4];
        // Latches true once any bite box in the client tag is 4 wide and 2 deep.
        boolean[] wideBite = {false};
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = ready(helper, 5, 8, 8);
            // Asks for four drills in the test.
            rig.setTestDrills(4);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Sampling stops once the window is closed and happens only while DIGGING.
            if (rig == null || window[2] >= 0 || rig.status() != QuarryControllerBlockEntity.Status.DIGGING) return;
            // Reads the tag sent to the client.
            CompoundTag tag = rig.getUpdateTag(helper.getLevel().registryAccess());
            // Both arrays hold packed BlockPos longs; bites holds a low and a high corner per
            // drill, hence twice the length of drills.
            long[] drills = tag.getLongArray("drills");
            long[] bites = tag.getLongArray("bites");
            helper.assertTrue(bites.length == 2 * drills.length,
                "one bite per drill: " + bites.length + " for " + drills.length + " drills");
            helper.assertFalse(tag.getBoolean("sieve"), "not Ore Sieve");
            int[] bite = tag.getIntArray("bite");
            helper.assertTrue(bite.length == 2 && bite[0] == 4 && bite[1] == 2, "bite 4 x 2");
            for (int i = 0; i < bites.length; i += 2) {
                BlockPos lo = BlockPos.of(bites[i]), hi = BlockPos.of(bites[i + 1]);
                // Pairs whose low corner is above the high one are skipped and never count as a
                // wide bite.
                if (lo.getY() > hi.getY()) continue;
                // Corners are inclusive: an X span of 3 is 4 wide and a Y span of 1 is 2 deep,
                // e.g. lo (5,7,9) and hi (8,8,9).
                if (hi.getX() - lo.getX() == 3 && hi.getY() - lo.getY() == 1 && hi.getZ() == lo.getZ()) wideBite[0] = true;
            }
            List<BlockPos> pos = rig.drillPositions();
            long now = helper.getLevel().getGameTime();
            if (window[0] == Long.MIN_VALUE) {
                // The window opens only once all four drills report a position, so every entry of
                // last is set.
                if (rig.blocksMined() > 0 && pos.size() == 4) {
                    window[0] = now;
                    window[1] = rig.blocksMined();
                    for (int d = 0; d < 4; d++) last[d] = pos.get(d);
                }
                return;
            }
            // The size check guards against a shorter position list inside the window.
            for (int d = 0; d < 4 && d < pos.size(); d++)
                if (!pos.get(d).equals(last[d])) { moves[d]++; last[d] = pos.get(d); }
            if (now - window[0] >= 40) window[2] = rig.blocksMined() - window[1];
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(window[2] >= 0, "2 seconds of digging");
            // 4 drills x 32 blocks x 2 s = 256, with ±8 slack.
            helper.assertTrue(Math.abs(window[2] - 256) <= 8,
                "4 drills x 32 blocks a second: " + window[2] + " in 2 s");
            for (int d = 0; d < 4; d++)
                helper.assertTrue(moves[d] >= 6 && moves[d] <= 9, "drill " + d + " moves about 4 times a second: "
                    + moves[d] + " in 2 s");
            helper.assertTrue(wideBite[0], "the bites are 4 wide x 2 deep");
        });
    }

    @GameTest(template = BOX, timeoutTicks = 2400)
    public static void speedChangeMidPassKeepsTheDrillsTogether(GameTestHelper helper) {
        // Four drills with a pump; Speed III goes in while drill 0 is a pass below drill 1.
        // Drills on the same layer must keep digging the same depth.
        RigTestKit.build(helper);
        // A 3 x 8 belt from y 5 to 10, with the first two rows of y 10 already open.
        for (int y = 5; y <= 10; y++)
            for (int x = 7; x <= 9; x++)
                for (int z = 7; z <= 14; z++)
                    helper.setBlock(new BlockPos(x, y, z),
                        y == 10 && z <= 8 ? Blocks.AIR : Blocks.STONE);
        // The water takes the place of one stone cell, so it is pumped, not mined.
        helper.setBlock(new BlockPos(8, 6, 7), Blocks.WATER); // one water source in the middle column
        boolean[] swapped = {false};
        // Holds the first mismatch found; null while every layer agrees.
        String[] apart = {null}; // drills on one layer digging at different depths
        helper.runAfterDelay(3, () -> {
            // The rig stops at y 5, and the area is 3 x 8 to match the belt.
            QuarryControllerBlockEntity rig = ready(helper, 5, 3, 8);
            rig.setTestDrills(4);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_1.get()));
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Nothing is checked until the rig has all four drills placed.
            if (rig == null || rig.status() == QuarryControllerBlockEntity.Status.FINISHED || rig.drillCount() != 4) return;
            if (rig.drillPositions().size() != 4) return;
            // Swap in Speed III once drill 0 is a pass below drill 1.
            if (!swapped[0] && rig.cursorY(0) < rig.cursorY(1) && !rig.cursorDone(0)) {
                rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
                swapped[0] = true;
            }
            // A fresh map each tick: only drills on the same layer in the same tick are compared.
            Map<Integer, Integer> depthAt = new HashMap<>(); // layer y -> bite depth
            for (int d = 0; d < 4; d++) {
                if (rig.cursorDone(d)) continue;
                // putIfAbsent returns the depth already stored for this layer; the int operand
                // unboxes had, so the two depths are compared by value.
                Integer had = depthAt.putIfAbsent(rig.cursorY(d), rig.cursorDepth(d));
                // Only the first mismatch is kept, so the failure message shows where the drills
                // first split.
                if (had != null && had != rig.cursorDepth(d) && apart[0] == null)
                    apart[0] = "drills on y " + rig.cursorY(d) + " dig " + had + " and " + rig.cursorDepth(d) + " deep";
            }
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(swapped[0], "Speed III went in while drill 0 was a pass ahead");
            helper.assertTrue(apart[0] == null, "the drills stay together: " + apart[0]);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "finished (no stall), status " + rig.status());
            for (int y = 5; y <= 10; y++)
                for (int x = 7; x <= 9; x++)
                    for (int z = 7; z <= 14; z++)
                        helper.assertTrue(helper.getBlockState(new BlockPos(x, y, z)).isAir(),
                            "dug at " + x + "," + y + "," + z);
            // 3 x 8 x 6 = 144 cells, less 6 open at y 10 and the 1 water cell, leaves 137.
            helper.assertTrue(rig.blocksMined() == 137,
                "137 blocks mined once each (the water was pumped), got " + rig.blocksMined());
            // One source block pumped is 1000 mB in tank 0.
            FluidStack t0 = rig.fluids().tank(0).getFluid();
            helper.assertTrue(t0.getFluid() == Fluids.WATER && t0.getAmount() == 1000,
                "the water was pumped: " + t0.getAmount() + " " + t0.getFluid());
        });
    }

    @GameTest(template = BOX, timeoutTicks = 900)
    public static void bufferFullMidBiteCarriesOnFromThatBlock(GameTestHelper helper) {
        // The buffer fills in the middle of a Speed III bite; once it is emptied the rig
        // carries on from the block where it stopped.
        RigTestKit.build(helper);
        // 8 wide x 2 long x 2 layers = 32 stone.
        fill(helper, Blocks.STONE, 8, 9, 8, 2);
        boolean[] slept = {false};
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = ready(helper, 8, 8, 2);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            // Leave room for only 5 more cobblestone.
            ItemStackHandler buf = rig.buffer();
            // Every slot but the last is filled with a full stack of dirt.
            for (int i = 0; i < buf.getSlots() - 1; i++) buf.setStackInSlot(i, new ItemStack(Items.DIRT, 64));
            // The last slot has 59 of 64 cobblestone, so 5 more fit.
            buf.setStackInSlot(buf.getSlots() - 1, new ItemStack(Items.COBBLESTONE, 59));
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Acts only on the first OUTPUT_FULL.
            if (rig == null || slept[0] || rig.status() != QuarryControllerBlockEntity.Status.OUTPUT_FULL) return;
            slept[0] = true;
            // The rig must be in OUTPUT_FULL with 6 blocks mined.
            helper.assertTrue(rig.blocksMined() == 6, "it stopped where the buffer filled: " + rig.blocksMined() + " mined");
            ItemStackHandler buf = rig.buffer(); // empty the buffer again
            // Emptying every slot gives the rig room to carry on.
            for (int i = 0; i < buf.getSlots(); i++) buf.setStackInSlot(i, ItemStack.EMPTY);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(slept[0], "the buffer filled mid-bite");
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "finished, status " + rig.status());
            assertDug(helper, 8, 9, 8, 2);
            // The full 32 means the block where it stopped was neither skipped nor mined twice.
            helper.assertTrue(rig.blocksMined() == 32, "32 blocks mined once each, got " + rig.blocksMined());
        });
    }

    @GameTest(template = BOX, timeoutTicks = 2400)
    public static void twoDeepBiteIsWetIfEitherLayerHasFluid(GameTestHelper helper) {
        // Water only in the lower layer of a two-deep bite still gets the pass a pump pass.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 7, 9);
        // Water at y 7, the lower layer of a Speed II bite; only pumping that layer gives the pump
        // pass the assert needs.
        helper.setBlock(new BlockPos(8, 7, 8), Blocks.WATER); // in the lower layer of the bite
        boolean[] pumpHead = {false};
        helper.runAfterDelay(3, () -> {
            // RigTestKit.ready is used here with no setArea call.
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 7);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.PUMP_UPGRADE.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_2.get()));
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Latches on the first tick with the pump mounted, since by the end the drill is
            // mounted again.
            if (rig != null && rig.mountedTool() == QuarryControllerBlockEntity.Tool.PUMP) pumpHead[0] = true;
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "finished, status " + rig.status());
            helper.assertTrue(pumpHead[0], "the pass with water in its lower layer got a pump pass (tool change)");
            FluidStack t0 = rig.fluids().tank(0).getFluid();
            // One source block gives 1000 mB in tank 0.
            helper.assertTrue(t0.getFluid() == Fluids.WATER && t0.getAmount() == 1000,
                "the water is in the tanks: " + t0.getAmount() + " " + t0.getFluid());
            helper.assertTrue(rig.mountedTool() == QuarryControllerBlockEntity.Tool.DRILL, "back on the drill");
            for (int y = 7; y <= 9; y++)
                for (int x = 7; x <= 9; x++)
                    for (int z = 7; z <= 9; z++)
                        helper.assertTrue(helper.getBlockState(new BlockPos(x, y, z)).isAir(),
                            "dug at " + x + "," + y + "," + z);
        });
    }

    @GameTest(template = BOX, timeoutTicks = 900)
    public static void oldSaveMidLayerCarriesOnWithTheNewBites(GameTestHelper helper) {
        // A save taken mid-way through layer 9 with an old-style cursor: the rig finishes
        // layer 9 on its own, then digs the rest two layers per pass.
        RigTestKit.build(helper);
        // Stone at y 6 to 9; the four cells below are cleared as if dug before the save.
        RigTestKit.fillArea(helper, Blocks.STONE, 6, 9);
        // The first four cells of layer 9 were already dug before the save.
        for (BlockPos p : new BlockPos[] {
                new BlockPos(7, 9, 7), new BlockPos(8, 9, 7), new BlockPos(9, 9, 7),
                new BlockPos(9, 9, 8)})
            helper.setBlock(p, Blocks.AIR);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 6);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            rig.start(null);
            // The full saved tag is taken after start, so only the "cursor" entry replaced below
            // differs.
            CompoundTag tag = rig.saveWithoutMetadata(helper.getLevel().registryAccess());
            CompoundTag cursor = new CompoundTag();
            cursor.putString("mode", "dig_all");
            // y is absolute for layer 9; index 4 continues after the four cells cleared above.
            cursor.putInt("y", RigTestKit.absY(helper, 9));
            cursor.putInt("index", 4);
            cursor.putInt("chunk", 0);
            cursor.putBoolean("done", false);
            tag.put("cursor", cursor);
            // Loading the edited tag puts the rig in the same state as reading an old save.
            rig.loadWithComponents(tag, helper.getLevel().registryAccess());
        });
        int[] depths = new int[2]; // the deepest bite each level saw
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            if (rig == null || rig.status() != QuarryControllerBlockEntity.Status.DIGGING || rig.drillPos() == null) return;
            // Here the layer comes from the drill's Y, not from cursorY.
            int y = rig.drillPos().getY() - RigTestKit.absY(helper, 0);
            if (y == 9) depths[0] = Math.max(depths[0], rig.cursorDepth());
            if (y == 8) depths[1] = Math.max(depths[1], rig.cursorDepth());
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "finished, status " + rig.status());
            helper.assertTrue(depths[0] == 1, "layer 9 was finished on its own, as it was saved");
            helper.assertTrue(depths[1] == 2, "then 2 layers per pass (layers 8 and 7 together)");
            for (int y = 6; y <= 9; y++)
                for (int x = 7; x <= 9; x++)
                    for (int z = 7; z <= 9; z++)
                        helper.assertTrue(helper.getBlockState(new BlockPos(x, y, z)).isAir(),
                            "dug at " + x + "," + y + "," + z);
            // 4 layers x 3 x 3 = 36 cells, less the 4 cleared before the save, leaves 32.
            helper.assertTrue(rig.blocksMined() == 32, "the 32 blocks left, each mined once: " + rig.blocksMined());
        });
    }

    @GameTest(template = BOX, timeoutTicks = 600)
    public static void sieveDrillMovesAtMostFourTimesASecond(GameTestHelper helper) {
        // Ore Sieve keeps the Speed III bite. "bite" and "sieve" are read from the tag sent
        // to the client.
        RigTestKit.build(helper);
        // The belt holds 128 iron ore.
        fill(helper, Blocks.IRON_ORE, 7, 10, 8, 4); // 8 x 4 = 32 columns, y 7 to 10
        long[] window = {Long.MIN_VALUE, 0, -1}; // start tick, blocks at start, elapsed
        int[] moves = {0};
        BlockPos[] last = {null};
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = ready(helper, 7, 8, 4);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            if (rig == null || window[2] >= 0) return;
            long now = helper.getLevel().getGameTime();
            if (window[0] == Long.MIN_VALUE) {
                if (rig.blocksMined() > 0) {
                    window[0] = now;
                    window[1] = rig.blocksMined();
                    last[0] = rig.drillPos();
                }
                return;
            }
            if (rig.drillPos() != null && !rig.drillPos().equals(last[0])) {
                moves[0]++; // one bite per stop: at most 4 a second
                last[0] = rig.drillPos();
            }
            // The client tag is checked on every tick of the window, not just once.
            CompoundTag tag = rig.getUpdateTag(helper.getLevel().registryAccess());
            helper.assertTrue(tag.getBoolean("sieve"), "the client is told it's Ore Sieve mode");
            int[] bite = tag.getIntArray("bite");
            helper.assertTrue(bite.length == 2 && bite[0] == 4 && bite[1] == 2,
                "\"bite\" stays the Speed III size in Ore Sieve mode");
            if (now - window[0] >= 40) window[2] = rig.blocksMined() - window[1];
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(window[2] >= 0, "2 seconds of sieving");
            // 32 blocks a second at Speed III.
            helper.assertTrue(Math.abs(window[2] - 64) <= 2, "still 32 blocks a second: " + window[2] + " in 2 s");
            // Only an upper bound is checked here.
            helper.assertTrue(moves[0] <= 9, "the drill moved " + moves[0] + " times in 2 s (at most 4 a second)");
        });
    }

    // --- helpers ---

    private static QuarryControllerBlockEntity ready(GameTestHelper helper, int stopRelY, int width, int length) {
        // The rig is readied with its stop layer, then given the area; groundUnderLegs gets the
        // same width and length.
        QuarryControllerBlockEntity rig = RigTestKit.ready(helper, stopRelY);
        rig.setArea(width, length);
        RigTestKit.groundUnderLegs(helper, rig, width, length);
        return rig;
    }

    /**
     * Fills a belt `width` wide around X = 8, `length` long on positive Z from 7, with
     * y from `y0` up to `y1`.
     */
    private static void fill(GameTestHelper helper, Block block, int y0, int y1, int width, int length) {
        // Even widths put the extra column on the low side: width 8 gives x 4 to 11, width 5 gives
        // 6 to 10.
        int x1 = 8 + (width - 1) / 2, x0 = x1 - width + 1;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = 7; z < 7 + length; z++)
                    helper.setBlock(new BlockPos(x, y, z), block);
    }

    private static void assertDug(GameTestHelper helper, int y0, int y1, int width, int length) {
        // Same bounds as fill, so a belt placed with fill can be checked with the same arguments.
        int x1 = 8 + (width - 1) / 2, x0 = x1 - width + 1;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = 7; z < 7 + length; z++)
                    helper.assertTrue(helper.getBlockState(new BlockPos(x, y, z)).isAir(), "dug at " + x + "," + y + "," + z);
    }

    private static int count(ItemStackHandler handler, Item item) {
        int n = 0;
        // Adds up the counts of every slot holding the item, whatever other items the buffer
        // holds.
        for (int i = 0; i < handler.getSlots(); i++) if (handler.getStackInSlot(i).is(item)) n += handler.getStackInSlot(i).getCount();
        return n;
    }
}
