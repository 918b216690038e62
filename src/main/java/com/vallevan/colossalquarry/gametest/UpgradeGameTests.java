package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * In-game checks for the upgrades: Extra Drills scales with the longer side of the
 * area, Fill Back, the Ore Sieve with Fill Back, the XP Collector, changing the drill count
 * mid-dig, and loading an older rig tag with the new defaults.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class UpgradeGameTests {

    private static final String BOX = "empty16";

    /**
     * More drills for more area: the count grows with the longer side, checked straight off
     * {@code drillsForArea}.
     */
    @GameTest(template = BOX)
    public static void extraDrillsCountByTheLongerSide(GameTestHelper helper) {
        // Each row is {width, length, expected drills}; the bands break at 16, 32 and 64 on the
        // longer side.
        int[][] cases = {
                {16, 16, 1}, {3, 16, 1},            //  up to 16 long: 1 drill
                {17, 3, 2},  {32, 32, 2},           //  17-32: 2
                {33, 5, 3},  {64, 64, 3},           //  33-64: 3
                {65, 3, 4},  {128, 128, 4},         //  65 and up: 4
                {40, 20, 3}, {20, 40, 3}};          //  the longer side decides
        for (int[] c : cases) {
            int got = QuarryControllerBlockEntity.drillsForArea(c[0], c[1]);
            helper.assertTrue(got == c[2],
                    c[0] + "x" + c[1] + " gives " + c[2] + " drills, got " + got);
        }

        // Without the upgrade the rig stays on one drill.
        RigTestKit.build(helper);
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.drillCount() == 1, "no upgrade: 1 drill");
            // Slot 0 holds the upgrade. The count is checked right after, with no tick between, so
            // it must be worked out on read.
            rig.upgrades().setStackInSlot(0,
                    new ItemStack(ModContent.EXTRA_DRILLS_UPGRADE.get()));
            // The built rig's area is 16 long, and drillsForArea gives 1 there, so the upgrade
            // changes nothing.
            helper.assertTrue(rig.drillCount() == 1,
                    "a 16x16 area: the upgrade adds nothing");
            helper.succeed();
        });
    }

    /**
     * Four drills dig a 3x8 area (48 blocks), seen as four heads over the dig at once, at
     * four times the FE per tick. Energy per block is unchanged.
     */
    @GameTest(template = BOX, timeoutTicks = 30 * 60)
    public static void fourDrillsDigTheWholeAreaWith4TimesTheFE(GameTestHelper helper) {
        RigTestKit.build(helper);
        // Stone across the 3 columns x 8 rows, Y8-9; 48 stone blocks.
        for (int y = 8; y <= 9; y++)
            for (int x = 7; x <= 9; x++)
                for (int z = 7; z <= 14; z++)
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);

        // One-element arrays let the tick callbacks write shared results, since lambdas can only
        // capture effectively final locals.
        long[] before = new long[1];
        int[] seenDrills = new int[1];
        int[] feSeen = new int[1];
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            rig.setArea(3, 8);
            helper.assertTrue(rig.areaWidth() == 3 && rig.areaLength() == 8, "a 3x8 area");
            // drillsForArea(3, 8) would give 1, so four drills are forced here to get a split into
            // four strips.
            rig.setTestDrills(4);   // the upgrade at work, without the GUI
            // The stored energy is read just before start, so the total used covers the frame and
            // every mined block.
            before[0] = rig.energy().getEnergyStored();
            rig.start(null);
        });

        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            if (rig != null && rig.status() == QuarryControllerBlockEntity.Status.DIGGING) {
                // The set drops heads on the same position, so only separate drills count.
                Set<BlockPos> distinct = new HashSet<>(rig.drillPositions());
                seenDrills[0] = Math.max(seenDrills[0], distinct.size());
                feSeen[0] = Math.max(feSeen[0], rig.energyPerTick());
            }
        });

        // succeedWhen reruns this check every tick until nothing throws or the 30 * 60 = 1800 tick
        // timeout runs out.
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            for (int y = 8; y <= 9; y++)
                for (int x = 7; x <= 9; x++)
                    for (int z = 7; z <= 14; z++)
                        helper.assertBlockPresent(Blocks.AIR, new BlockPos(x, y, z));
            // Strip 0 is the one nearest the rig.
            BlockPos rigPos = RigTestKit.at(helper, RigTestKit.CONTROLLER);
            // Strip 0's edge must lie closer in Z to the controller than strip 3's edge.
            helper.assertTrue(
                    Math.abs(rig.strip(0).minZ() - rigPos.getZ())
                            < Math.abs(rig.strip(3).minZ() - rigPos.getZ()),
                    "strip 0 is the one nearest the rig");
            helper.assertTrue(rig.blocksMined() == 48L, "48 mined, got " + rig.blocksMined());
            helper.assertTrue(seenDrills[0] == 4,
                    "4 drills at once, saw " + seenDrills[0]);
            // At 4 drills the peak is exactly 4x the single-drill rate, and the total is the
            // frame cost plus the per-block cost.
            int one = (int) Math.round(rig.energyPerBlock() * rig.blocksPerSecond() / 20.0);
            helper.assertTrue(feSeen[0] == 4 * one,
                    "4 drills use 4x the FE per tick: " + feSeen[0] + " vs 4 x " + one);
            long used = before[0] - rig.energy().getEnergyStored();
            // Each frame block costs 500 FE and each mined block 200, so the blocks add 48 x 200 =
            // 9600 FE on top of the frame.
            long expected = rig.frame().size() * 500L + 48L * 200L;
            helper.assertTrue(used == expected,
                    "each block still costs 200 FE: used " + used + ", expected " + expected);
        });
    }

    /**
     * Fill Back: after the dig the whole area comes back as ground.
     */
    @GameTest(template = BOX, timeoutTicks = 40 * 60)
    public static void fillBackRestoresTheGround(GameTestHelper helper) {
        RigTestKit.build(helper);
        // The area spans x and z 7-9 (3x3). Stone fills Y6-8 (27 blocks) and grass Y9 (9 blocks).
        RigTestKit.fillArea(helper, Blocks.STONE, 6, 8);
        RigTestKit.fillArea(helper, Blocks.GRASS_BLOCK, 9, 9);
        // With this gap, the dig is 27 + 9 - 1 = 35 blocks, which matches the mined count checked
        // below.
        helper.setBlock(new BlockPos(8, 9, 8), Blocks.AIR); // one column a block short

        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 6);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.FILL_BACK_UPGRADE.get()));
            rig.start(null);
        });

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            helper.assertTrue(rig.blocksMined() == 35L, "dug 35 first, got " + rig.blocksMined());
            // The fill block depends on the bottom's height: Cobbled Deepslate below Y0,
            // Cobblestone at Y0 and above, with the top 3 layers of each column as Dirt.
            int absBottom = RigTestKit.absY(helper, 6);
            Block deep =
                    absBottom < 0 ? Blocks.COBBLED_DEEPSLATE : Blocks.COBBLESTONE;
            for (int x = 7; x <= 9; x++)
                for (int z = 7; z <= 9; z++) {
                    // Fill Back rebuilds each column only to its dug height, so a gap at the top
                    // stays air.
                    int top = (x == 8 && z == 8) ? 8 : 9;  // the short column stays a block short
                    for (int y = 6; y <= top; y++)
                        helper.assertBlockPresent(y > top - 3 ? Blocks.DIRT : deep,
                                new BlockPos(x, y, z));
                    if (top == 8) helper.assertBlockPresent(Blocks.AIR, new BlockPos(x, 9, z));
                }
        });
    }

    /**
     * Fill Back with item use switched on: the cells are filled from matching items in the
     * buffer, one for one, and the fill waits when an item runs out.
     */
    @GameTest(template = BOX, timeoutTicks = 40 * 60)
    public static void fillBackUsesJunkWhenSwitchedOn(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 6, 8);
        RigTestKit.fillArea(helper, Blocks.GRASS_BLOCK, 9, 9);
        helper.setBlock(new BlockPos(8, 9, 8), Blocks.AIR);

        boolean[] toppedUp = new boolean[1];
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 6);
            // The bottom of the hole is below Y0, so the lower layers need Cobbled Deepslate.
            helper.assertTrue(RigTestKit.absY(helper, 6) < 0,
                    "the test hole is below Y 0 (Cobbled Deepslate)");
            // Item use is off unless set here; without it the fill uses no buffer items.
            rig.setTestFillUsesItems(true);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.FILL_BACK_UPGRADE.get()));
            // Too little Cobbled Deepslate for the fill, plenty of Dirt.
            ItemHandlerHelper.insertItem(rig.buffer(),
                    new ItemStack(Items.COBBLED_DEEPSLATE, 5), false);
            ItemHandlerHelper.insertItem(rig.buffer(),
                    new ItemStack(Items.DIRT, 30), false);
            rig.start(null);
        });

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // On the first pass the fill must be waiting. If the status is not yet
            // FILL_BACK_NEEDS_ITEMS, the assert throws and the check retries next tick with the
            // flag still false.
            if (!toppedUp[0]) {
                // The fill stops when Cobbled Deepslate runs out and waits for more.
                helper.assertTrue(rig.status()
                                == QuarryControllerBlockEntity.Status.FILL_BACK_NEEDS_ITEMS,
                        "waits for Cobbled Deepslate, status " + rig.status());
                // The flag is set before the top-up so the next pass goes straight to the final
                // checks.
                toppedUp[0] = true;
                ItemHandlerHelper.insertItem(rig.buffer(),
                        new ItemStack(Items.COBBLED_DEEPSLATE, 10), false);
                // Fail once so succeedWhen runs again after the top-up.
                helper.fail("topped up: waiting for the fill to finish");
            }
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            // Only the items needed for the cells are used; the mined Cobblestone stays.
            int deep = QuarryGameTests.count(rig, Items.COBBLED_DEEPSLATE);
            int dirt = QuarryGameTests.count(rig, Items.DIRT);
            int cobble = QuarryGameTests.count(rig, Items.COBBLESTONE);
            // Deepslate is 5 + 10 - 8 = 7. Dirt is 30 - 27 plus 8 from the mined grass = 11. The
            // 27 mined stone stays as Cobblestone.
            helper.assertTrue(deep == 7 && dirt == 11 && cobble == 27,
                    "used 8 Cobbled Deepslate and 27 Dirt: deepslate " + deep
                            + ", dirt " + dirt + ", cobblestone " + cobble);
            helper.assertBlockPresent(Blocks.COBBLED_DEEPSLATE, new BlockPos(7, 6, 7));
            helper.assertBlockPresent(Blocks.DIRT, new BlockPos(7, 9, 7));
        });
    }

    /**
     * Ore Sieve with Fill Back: the ores are kept as raw iron and their cells are filled back
     * with the matching rock.
     */
    @GameTest(template = BOX, timeoutTicks = 40 * 60)
    public static void oreSieveFillBackPutsTheRockBack(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 9);
        // Each ore is replaced by the rock that matches its variant: deepslate ore by Deepslate,
        // plain ore by Stone.
        helper.setBlock(new BlockPos(8, 9, 8), Blocks.DEEPSLATE_IRON_ORE);
        helper.setBlock(new BlockPos(7, 8, 7), Blocks.IRON_ORE);
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.FILL_BACK_UPGRADE.get()));
            rig.start(null);
        });

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            helper.assertBlockPresent(Blocks.DEEPSLATE, new BlockPos(8, 9, 8));
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(7, 8, 7));
            // An ordinary stone cell comes back as Stone too.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(9, 9, 9));
            // The sieve keeps one raw iron per ore; both ores together give 2.
            helper.assertTrue(QuarryGameTests.count(rig, Items.RAW_IRON) == 2,
                    "2 raw iron kept, got " + QuarryGameTests.count(rig, Items.RAW_IRON));
        });
    }

    /**
     * XP Collector: the experience from mined ores is stored in the rig, 3-7 points per
     * diamond ore, and "Take XP" hands all of it to the player.
     */
    @GameTest(template = BOX, timeoutTicks = 30 * 60)
    public static void xpCollectorStoresOreXp(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.DIAMOND_ORE, 9, 9);   // 9 blocks, 27-63 XP
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.XP_COLLECTOR_UPGRADE.get()));
            rig.start(null);
        });

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            long xp = rig.xp();
            helper.assertTrue(xp >= 27 && xp <= 63, "9 diamond ores give 3-7 XP each, got " + xp);

            // "Take XP" moves every stored point from the rig to the player.
            Player player =
                    helper.makeMockPlayer(GameType.SURVIVAL);
            // totalExperience is an int and the stored XP a long. At most 63 points here, so the
            // comparison is exact.
            int before = player.totalExperience;
            rig.takeXp(player);
            helper.assertTrue(player.totalExperience - before == xp,
                    "Take XP gives all " + xp + " points, got "
                            + (player.totalExperience - before));
            // Take XP empties the rig fully, with nothing left behind.
            helper.assertTrue(rig.xp() == 0L, "the rig is empty after Take XP");
        });
    }

    /**
     * Silk Touch drops the ore block itself, so the XP Collector has nothing to store.
     */
    @GameTest(template = BOX, timeoutTicks = 30 * 60)
    public static void silkTouchGivesNoOreXp(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.DIAMOND_ORE, 9, 9);
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.XP_COLLECTOR_UPGRADE.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.SILK_TOUCH_UPGRADE.get()));
            rig.start(null);
        });

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            // All nine ores drop as blocks. Block drops give no ore XP, so nothing reaches the
            // collector.
            helper.assertTrue(QuarryGameTests.count(rig, Items.DIAMOND_ORE) == 9,
                    "9 diamond ore blocks (Silk Touch)");
            helper.assertTrue(rig.xp() == 0L, "no XP with Silk Touch, got " + rig.xp());
        });
    }

    /**
     * Dropping the drill count mid-dig must not skip anything: the count goes from 3 to 1
     * as soon as the first block is mined, and every ore must still be dug.
     */
    @GameTest(template = BOX, timeoutTicks = 40 * 60)
    public static void fewerDrillsMidDigSkipsNothing(GameTestHelper helper) {
        RigTestKit.build(helper);
        for (int y = 8; y <= 9; y++)
            for (int x = 7; x <= 9; x++)
                for (int z = 7; z <= 14; z++)
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
        // Ores spread along the whole dig path.
        BlockPos[] ores = {
                new BlockPos(7, 9, 7), new BlockPos(9, 8, 8), new BlockPos(8, 9, 10),
                new BlockPos(7, 8, 11), new BlockPos(9, 9, 13), new BlockPos(8, 8, 14)};
        for (BlockPos p : ores) helper.setBlock(p, Blocks.IRON_ORE);

        // Set once so the drill count is cut only one time, at the first mined block, not every
        // tick after.
        boolean[] cut = new boolean[1];
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            rig.setArea(3, 8);
            rig.upgrades().setStackInSlot(0,
                    new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get()));
            // Three drills split the 3x8 area into strips. Cutting to one must still reach the
            // parts of strips already handed out.
            rig.setTestDrills(3);
            rig.start(null);
        });
        helper.onEachTick(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            if (!cut[0] && rig != null
                    && rig.status() == QuarryControllerBlockEntity.Status.DIGGING
                    && rig.blocksMined() >= 1L) {
                cut[0] = true;
                rig.setTestDrills(1);
            }
        });

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(cut[0], "the drill count was cut mid-dig");
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished, status " + rig.status());
            for (BlockPos p : ores) helper.assertBlockPresent(Blocks.AIR, p);
            // Every ore sieves to one raw iron, so a skipped cell shows up as fewer than 6.
            helper.assertTrue(QuarryGameTests.count(rig, Items.RAW_IRON) == ores.length,
                    "all 6 ores mined, got " + QuarryGameTests.count(rig, Items.RAW_IRON));
        });
    }

    /** Without an XP Collector the rig stores nothing. */
    @GameTest(template = BOX, timeoutTicks = 30 * 60)
    public static void noXpCollectorKeepsNoXp(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.DIAMOND_ORE, 9, 9);
        // No upgrades are set, so the XP Collector is absent.
        helper.runAfterDelay(3L, () -> RigTestKit.ready(helper, 9).start(null));

        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED, "finished");
            helper.assertTrue(rig.xp() == 0L,
                    "no XP Collector: nothing kept, got " + rig.xp());
        });
    }

    /**
     * An older tag without the newer keys (tanks, tool, drills, fill back, XP) loads with the
     * defaults, and the older numbers (area width, energy) are kept.
     */
    @GameTest(template = BOX)
    public static void aRigFrom14LoadsWithThe20Defaults(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.runAfterDelay(3L, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Write the rig out, then strip the newer keys from it.
            CompoundTag saved =
                    rig.saveWithoutMetadata(helper.getLevel().registryAccess());
            // These are the keys an older tag lacks; removing them makes the load fall back to
            // defaults.
            for (String k : new String[]{"tanks", "tanks_full_pause", "pump", "tool",
                    "drills_for", "extra_drills", "fill_back", "xp_points"})
                saved.remove(k);
            // Values that differ from the built rig's prove they are read from the tag and not
            // left from before.
            saved.putInt("area_w", 5);
            saved.putInt("energy", 12345);

            rig.loadWithComponents(saved, helper.getLevel().registryAccess());
            helper.assertTrue(rig.drillCount() == 1, "one drill");
            helper.assertTrue(rig.fluids().isEmpty(), "empty tanks");
            // A false pause setting means a full tank deletes its contents.
            helper.assertFalse(rig.pauseWhenTanksFull(), "tanks full: Delete");
            helper.assertTrue(rig.xp() == 0L, "no XP");
            // With no "tool" key the mounted tool falls back to the drill.
            helper.assertTrue(rig.mountedTool() == QuarryControllerBlockEntity.Tool.DRILL, "the drill is on");
            helper.assertTrue(rig.areaWidth() == 5 && rig.energy().getEnergyStored() == 12345,
                    "the 1.x numbers are kept");
            helper.succeed();
        });
    }

}
