/*
 * Game tests for the quarry rig, all run in the same empty 16-block template. Each test builds the
 * rig through RigTestKit, waits a few ticks for it to form, then drives the controller block
 * entity and checks its state, its buffer and the world. The tests cover forming and failure
 * reasons, mining rules and energy cost, upgrades, skipped and protected blocks, pausing, the
 * redstone and item ports, the coal generator, and save and reload. runAfterDelay and
 * runAtTickTime each fire once at a set tick, while succeedWhen re-runs its lambda every tick
 * until no assertion throws or the timeout runs out. Values pass from one scheduled tick to a
 * later one through one-element arrays, because lambdas can only capture effectively final locals.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlock;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.PortBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.dig.DigCursor;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.rig.ItemPortMode;
import com.vallevan.colossalquarry.rig.RigShape;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/** Forming the rig. */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class QuarryGameTests {
    /**
     * Name of the structure template every test here loads. With PrefixGameTestTemplate(false),
     * the name is used as given and is not prefixed with the class name.
     */
    private static final String BOX = "empty16";

    /**
     * succeedWhen retries each tick, so the rig has until the default timeout to form. The test
     * then expects exactly three linked ports, an energy port whose controllerPos equals this
     * controller's position, and a rig that is formed but not yet started.
     */
    @GameTest(template = BOX)
    public static void formsAndLinksPorts(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.isFormed(), "rig should form");
            helper.assertTrue(rig.ports().size() == 3, "3 ports linked, got " + rig.ports().size());
            // The cast expects the block entity at the energy port position to be a
            // PortBlockEntity.
            PortBlockEntity port = (PortBlockEntity) helper.getLevel().getBlockEntity(RigTestKit.at(helper, RigTestKit.ENERGY_PORT));
            helper.assertTrue(rig.getBlockPos().equals(port.controllerPos()), "energy port knows its controller");
            helper.assertFalse(rig.isRunning(), "a freshly formed rig is stopped");
        });
    }

    /**
     * Three steps run three ticks apart. Tick 3 checks that the rig formed and breaks the casing
     * at layout (1,0,1). Tick 6 expects the rig unformed with its ports still in place, then puts
     * the casing back. Tick 9 expects the rig formed again with no restart or other input.
     */
    @GameTest(template = BOX)
    public static void breakingACasingUnformsAndRebuildingReforms(GameTestHelper helper) {
        RigTestKit.build(helper);
        // This position is passed straight to ServerLevel calls, so layout(...).at is used here as
        // a world position.
        BlockPos casing = RigTestKit.layout(helper).at(1, 0, 1);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "formed first");
            // destroyBlock goes through the normal break path.
            helper.getLevel().destroyBlock(casing, true);
        });
        helper.runAfterDelay(6, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertFalse(rig.isFormed(), "unformed after a casing broke");
            // Unforming leaves the port blocks in the world. Only the rig's formed state changes.
            helper.assertTrue(helper.getLevel().getBlockState(RigTestKit.at(helper, RigTestKit.ENERGY_PORT))
                .is(ModContent.ENERGY_PORT.get()), "ports stay");
            // Rebuild the casing → re-forms.
            helper.getLevel().setBlock(casing, ModContent.QUARRY_CASING.get().defaultBlockState(), 3);
        });
        helper.runAfterDelay(9, () -> {
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "re-formed after the casing went back");
            helper.succeed();
        });
    }

    /**
     * Dirt at layout (2,2,2) sits inside the rig's hollow. The test expects the rig to unform, and
     * explain() to report the inside_not_empty key.
     */
    @GameTest(template = BOX)
    public static void blockInsideUnforms(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "formed first");
            // Direct set bypasses the place event, so fire it exactly as a player would.
            helper.getLevel().setBlock(RigTestKit.layout(helper).at(2, 2, 2), Blocks.DIRT.defaultBlockState(), 3);
            // The snapshot is created after setBlock, so it captures the dirt already in place.
            // The placing entity is null and air is given as the placed-against state.
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(helper.getLevel().dimension(), helper.getLevel(),
                    RigTestKit.layout(helper).at(2, 2, 2)), Blocks.AIR.defaultBlockState(), null));
        });
        helper.runAfterDelay(6, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertFalse(rig.isFormed(), "dirt inside unforms the rig");
            // explain() returns the reason the shape check fails. key() reduces that reason to its
            // translation key for comparison.
            RigShape.Result r = rig.explain();
            helper.assertTrue(key(r).equals("message.colossalquarry.inside_not_empty"),
                "says the inside must be empty, got " + key(r));
            helper.succeed();
        });
    }

    /**
     * Three casing positions are left out, and the test expects the missing_casing message with a
     * count argument of 3. It also expects badPos to point at a faulty spot.
     */
    @GameTest(template = BOX)
    public static void explainsMissingCasing(GameTestHelper helper) {
        // HashMap is used instead of Map.of because Map.of rejects null values, and every hole
        // entry here has a null value.
        Map<String, BlockState> holes = new HashMap<>();
        holes.put("1,0,1", null);
        holes.put("3,4,3", null);
        holes.put("0,0,0", null);
        RigTestKit.build(helper, holes);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertFalse(rig.isFormed(), "not formed with 3 casings missing");
            RigShape.Result r = rig.explain();
            helper.assertTrue(key(r).equals("message.colossalquarry.missing_casing"),
                "missing casing message, got " + key(r));
            // The key assertion has already passed by this line, so the error content is a
            // TranslatableContents and the cast holds. The boxed comparison expects the argument
            // to be exactly the Integer 3; a Long 3 would not match.
            Object arg = ((TranslatableContents) r.error().getContents()).getArgs()[0];
            helper.assertTrue(Integer.valueOf(3).equals(arg), "3 left, got " + arg);
            helper.assertTrue(r.badPos() != null, "points at a bad spot");
            helper.succeed();
        });
    }

    /**
     * The test expects that plain casing at 2,4,2 leaves the rig without an energy port. The rig
     * must then stay unformed and explain() must give the no_energy_port key.
     */
    @GameTest(template = BOX)
    public static void needsAnEnergyPort(GameTestHelper helper) {
        RigTestKit.build(helper, Map.of(
            "2,4,2", ModContent.QUARRY_CASING.get().defaultBlockState()));
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertFalse(rig.isFormed(), "no energy port = not formed");
            helper.assertTrue(key(rig.explain()).equals("message.colossalquarry.no_energy_port"), "says why");
            helper.succeed();
        });
    }

    /**
     * At (0,0,2), both x and y lie on the outer bound, which puts the item port on an edge of the
     * box. Forming must fail with the port_on_edge key.
     */
    @GameTest(template = BOX)
    public static void portsCantGoOnEdges(GameTestHelper helper) {
        RigTestKit.build(helper, Map.of(
            "0,0,2", ModContent.ITEM_PORT.get().defaultBlockState()));
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertFalse(rig.isFormed(), "port on an edge = not formed");
            helper.assertTrue(key(rig.explain()).equals("message.colossalquarry.port_on_edge"),
                "says why, got " + key(rig.explain()));
            helper.succeed();
        });
    }

    /**
     * Casing fills (2,2,0) so the face stays closed after the controller moves to (1,3,0). FACING
     * is set to NORTH explicitly on the controller's state.
     */
    @GameTest(template = BOX)
    public static void controllerOffCentreStillForms(GameTestHelper helper) {
        // Move the controller to (1,3,0), off the face centre; it must still be found.
        Map<String, BlockState> o = new HashMap<>();
        o.put("2,2,0", ModContent.QUARRY_CASING.get().defaultBlockState());
        o.put("1,3,0", ModContent.QUARRY_CONTROLLER.get().defaultBlockState()
            .setValue(QuarryControllerBlock.FACING, Direction.NORTH));
        RigTestKit.build(helper, o);
        helper.succeedWhen(() -> {
            // The block entity is read at (1,3,0) directly and pattern-matched. A missing block
            // entity or one of the wrong type fails the assertion instead of throwing.
            BlockEntity be = helper.getLevel().getBlockEntity(RigTestKit.layout(helper).at(1, 3, 0));
            helper.assertTrue(be instanceof QuarryControllerBlockEntity rig && rig.isFormed(),
                "off-centre controller forms");
        });
    }

    /**
     * Returns the error's translation key, or "none" when there is no error or the content is not
     * translatable. For example, a formed rig with a null error yields "none", which matches none
     * of the expected keys.
     */
    private static String key(RigShape.Result r) {
        return r.error() != null && r.error().getContents()
            instanceof TranslatableContents t ? t.getKey() : "none";
    }

    // --- Mining rules and upgrades ---

    private static final long FRAME = 500; // building one gantry frame costs this

    /**
     * Lowest Y of the three-layer pit that fillArea fills from PIT_Y up to 9.
     */
    private static final int PIT_Y = 7;
    /**
     * Inclusive lower x and z bound of the 3 by 3 column the pit checks expect to be dug out.
     */
    private static final int PIT_MIN = 7;
    /**
     * Inclusive upper x and z bound of that column.
     */
    private static final int PIT_MAX = 9;

    /**
     * fillArea from y 7 to 9 gives three 3x3 layers, which is 27 blocks. One block is swapped for
     * dirt, so the test expects 26 cobblestone, 1 dirt and 27 blocks mined. It also expects every
     * frame position to hold gantry frame, no chunks left forced, and the rig to have stopped.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void buildsFrameThenDigsEverything(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, PIT_Y, 9);
        // One dirt block in the middle of the stone.
        helper.setBlock(new BlockPos(8, PIT_Y + 1, 8), Blocks.DIRT);
        helper.runAfterDelay(3, () -> {
            // ready(helper, PIT_Y) is called before start. start(null) is then expected to return
            // true.
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, PIT_Y);
            helper.assertTrue(rig.start(null), "starts");
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "finished, status " + rig.status());
            // frame() lists the positions the rig built. Each one must now hold a gantry frame
            // block.
            for (BlockPos p : rig.frame()) {
                helper.assertTrue(helper.getLevel().getBlockState(p).is(ModContent.GANTRY_FRAME.get()),
                    "frame at " + p);
            }
            // The whole pit is dug out.
            for (int y = PIT_Y; y <= PIT_Y + 2; y++) {
                for (int x = PIT_MIN; x <= PIT_MAX; x++) {
                    for (int z = PIT_MIN; z <= PIT_MAX; z++) {
                        helper.assertBlockPresent(Blocks.AIR, new BlockPos(x, y, z));
                    }
                }
            }
            // Stone drops cobblestone (vanilla loot), dirt drops itself.
            helper.assertTrue(count(rig, Items.COBBLESTONE) == 26, "26 cobblestone, got "
                + count(rig, Items.COBBLESTONE));
            helper.assertTrue(count(rig, Items.DIRT) == 1, "1 dirt");
            helper.assertTrue(rig.blocksMined() == 27L, "27 mined, got " + rig.blocksMined());
            helper.assertTrue(rig.forcedChunks().isEmpty(), "chunks released when finished");
            helper.assertFalse(rig.isRunning(), "stops itself");
        });
    }

    /**
     * Two layers (y 8 and 9) make 18 blocks. Energy used is the drop in stored energy from just
     * before start to the end of the run. With 20 frame pieces, for example, the expected cost is
     * 20 * 500 + 18 * 200 = 13600 FE. The check is exact, so any other change to stored energy
     * during the run fails it.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void energyMath(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 9);
        // Holds the energy reading taken at tick 3 so the succeedWhen lambda can read it later.
        long[] before = new long[1];
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            before[0] = rig.energy().getEnergyStored();
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            long used = before[0] - rig.energy().getEnergyStored();
            // frame().size() is an int multiplied by the long FRAME, so the product is computed in
            // long.
            long expected = rig.frame().size() * FRAME + 18 * 200L;
            helper.assertTrue(used == expected, "used " + used + " FE, expected " + expected
                + " (frame " + FRAME + " each + 200 per block)");
        });
    }

    /**
     * Checks the derived rates. The base rig gives 4 blocks/s and 200 FE per block. With three
     * tier-III upgrades it gives 32 blocks/s (eight times base) and 400 FE per block, the product
     * of the factors 2, 2 and 0.5 named in the message. Size II then raises maxArea to 64. The
     * double comparisons are exact, so the rates must come out as exact values.
     */
    @GameTest(template = BOX)
    public static void upgradeEnergyMultipliersMultiply(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.energyPerBlock() == 200, "base 200 FE per block");
            helper.assertTrue(rig.blocksPerSecond() == 4.0, "base 4 blocks/s");
            // No tick passes between these writes and the reads below. The rates must therefore
            // reflect slot contents as soon as the slots change.
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.FORTUNE_UPGRADE_3.get()));
            rig.upgrades().setStackInSlot(2, new ItemStack(ModContent.EFFICIENCY_UPGRADE_3.get()));
            helper.assertTrue(rig.blocksPerSecond() == 32.0, "Speed III = 32 blocks/s, got "
                + rig.blocksPerSecond());
            helper.assertTrue(rig.energyPerBlock() == 400, "200 x 2 x 2 x 0.5 = 400, got "
                + rig.energyPerBlock());
            rig.upgrades().setStackInSlot(3, new ItemStack(ModContent.SIZE_UPGRADE_2.get()));
            helper.assertTrue(rig.maxArea() == 64, "Size II = 64, got " + rig.maxArea());
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void upgradeSlotRules(GameTestHelper helper) {
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_1.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.FORTUNE_UPGRADE_2.get()));
            helper.assertFalse(rig.canInstall(2, new ItemStack(ModContent.SPEED_UPGRADE_2.get())),
                "one of each type");
            helper.assertTrue(rig.canInstall(0, new ItemStack(ModContent.SPEED_UPGRADE_2.get())),
                "Speed II replaces Speed I in its slot");
            helper.assertFalse(rig.canInstall(2, new ItemStack(ModContent.SILK_TOUCH_UPGRADE.get())),
                "no Silk Touch with Fortune");
            helper.assertFalse(rig.canInstall(2, new ItemStack(Items.DIAMOND)), "only upgrades");
            helper.assertTrue(rig.canInstall(2, new ItemStack(ModContent.VOID_UPGRADE.get())), "void fits");
            helper.succeed();
        });
    }

    // --- Fortune, silk touch ---

    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void noFortuneOneDiamondEach(GameTestHelper helper) {
        // Two layers of diamond ore, 18 blocks, must give exactly 18 diamonds with no upgrade
        // installed.
        diamonds(helper, null, n -> n == 18, "exactly 18 diamonds without Fortune");
    }

    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void fortuneRaisesDiamondDrops(GameTestHelper helper) {
        // The bound of 27 means more than 1.5 diamonds per block on average across the 18 ores.
        diamonds(helper, ModContent.FORTUNE_UPGRADE_3.get(), n -> n > 27,
            "Fortune III gives many more than 18 diamonds");
    }

    /**
     * With Silk Touch, all 9 ore blocks must come back as diamond ore items and none as diamonds.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void silkTouchKeepsTheOre(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.DIAMOND_ORE, 9, 9); // one layer: exactly 9 blocks
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SILK_TOUCH_UPGRADE.get()));
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            helper.assertTrue(count(rig, Items.DIAMOND_ORE) == 9 && count(rig, Items.DIAMOND) == 0,
                "9 diamond ore blocks, no diamonds");
        });
    }

    /**
     * Shared body of the two diamond tests. It builds the rig, fills y 8 to 9 with diamond ore,
     * and optionally puts one upgrade in slot 0. Once the rig finishes, it checks the diamond
     * count with the given predicate and includes the expectation in the failure message. A null
     * upgrade runs the test with an empty upgrade slot.
     */
    private static void diamonds(GameTestHelper helper, Item upgrade,
                                 IntPredicate ok, String what) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.DIAMOND_ORE, 8, 9);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            if (upgrade != null) {
                rig.upgrades().setStackInSlot(0, new ItemStack(upgrade));
            }
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            int n = count(rig, Items.DIAMOND);
            helper.assertTrue(ok.test(n), what + " (got " + n + ")");
        });
    }

    // --- Ore sieve, void upgrade, fluids, protection ---

    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void oreSieveLeavesTheLand(GameTestHelper helper) {
        // Three ores sit inside the stone: iron at (8,8,8), deepslate diamond at (7,7,9) and a raw
        // copper block at (9,8,9). A water source sits at (9,9,7). With the ore sieve, only those
        // three blocks may be mined. The test expects 3 mined, one each of raw iron, diamond and
        // raw copper block, no cobblestone, and the stone and water left in place.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, PIT_Y, 9);
        helper.setBlock(new BlockPos(8, 8, 8), Blocks.IRON_ORE);
        helper.setBlock(new BlockPos(7, 7, 9), Blocks.DEEPSLATE_DIAMOND_ORE);
        helper.setBlock(new BlockPos(9, 9, 7), Blocks.WATER);
        helper.setBlock(new BlockPos(9, 8, 9), Blocks.RAW_COPPER_BLOCK);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, PIT_Y);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get()));
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            // cursor().mode() shows which dig order the run used.
            helper.assertTrue(rig.cursor().mode() == DigCursor.Mode.SIEVE,
                "dug in sieve order");
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(8, 8, 8));
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(7, 7, 9));
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(9, 8, 9));
            // Spot-checks stone on two different layers to confirm non-ore blocks were left.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(8, 9, 8));
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(9, 7, 9));
            helper.assertBlockPresent(Blocks.WATER, new BlockPos(9, 9, 7));      // water kept
            helper.assertTrue(count(rig, Items.RAW_IRON) == 1 && count(rig, Items.DIAMOND) == 1
                && count(rig, Items.RAW_COPPER_BLOCK) == 1, "only the ores' drops");
            helper.assertTrue(count(rig, Items.COBBLESTONE) == 0, "no stone mined");
            helper.assertTrue(rig.blocksMined() == 3L, "3 mined, got " + rig.blocksMined());
        });
    }

    /**
     * Eighteen cobblestone blocks hold one diamond ore and one dirt. The void upgrade must discard
     * the cobblestone and dirt drops but keep the diamond. All 18 blocks still count as mined.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void voidDeletesJunkOnly(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.COBBLESTONE, 8, 9);     // two layers of junk
        helper.setBlock(new BlockPos(8, 9, 8), Blocks.DIAMOND_ORE); // the one thing worth keeping
        helper.setBlock(new BlockPos(7, 8, 7), Blocks.DIRT);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.VOID_UPGRADE.get()));
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            helper.assertTrue(count(rig, Items.COBBLESTONE) == 0 && count(rig, Items.DIRT) == 0,
                "junk deleted");
            helper.assertTrue(count(rig, Items.DIAMOND) == 1, "the diamond is kept");
            helper.assertTrue(rig.blocksMined() == 18L, "all 18 mined");
        });
    }

    /**
     * In the ore sieve test the water source stays, but this dig-all run must remove the lava
     * source and charge it like a block. Expected use is the frame cost plus 1800 FE for 9 stone
     * and 200 FE for the source.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void fluidSourcesRemovedInDigAll(GameTestHelper helper) {
        RigTestKit.build(helper);
        // One layer of stone, with one lava source on top of it.
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 8);
        helper.setBlock(new BlockPos(8, 9, 8), Blocks.LAVA);
        long[] before = new long[1];
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            before[0] = rig.energy().getEnergyStored();
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(8, 9, 8)); // lava source gone
            long used = before[0] - rig.energy().getEnergyStored();
            // 9 stone blocks + 1 fluid source, at 200 FE each.
            long expected = rig.frame().size() * FRAME + 9 * 200L + 200L;
            helper.assertTrue(used == expected, "lava source costs 200 FE: used " + used
                + ", expected " + expected);
        });
    }

    /**
     * Of the 18 positions, the spawner, the chest, the bedrock and the budding amethyst must all
     * remain, so exactly 14 blocks are mined.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void neverMinesSpawnersOrBlockEntities(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 9); // two layers
        helper.setBlock(new BlockPos(8, 9, 8), Blocks.SPAWNER);        // a block entity
        helper.setBlock(new BlockPos(7, 8, 7), Blocks.CHEST);          // a block entity
        helper.setBlock(new BlockPos(9, 9, 9), Blocks.BEDROCK);        // the CORNER: unbreakable
        helper.setBlock(new BlockPos(9, 8, 9), Blocks.BUDDING_AMETHYST); // the other unbreakable corner
        // ready and start run in one lambda here, and start's return value is not checked.
        helper.runAfterDelay(3, () -> RigTestKit.ready(helper, 8).start(null));
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            helper.assertBlockPresent(Blocks.SPAWNER, new BlockPos(8, 9, 8));
            helper.assertBlockPresent(Blocks.CHEST, new BlockPos(7, 8, 7));
            helper.assertBlockPresent(Blocks.BEDROCK, new BlockPos(9, 9, 9));
            helper.assertBlockPresent(Blocks.BUDDING_AMETHYST, new BlockPos(9, 8, 9));
            helper.assertTrue(rig.blocksMined() == 14L, "the other 14 mined, got " + rig.blocksMined());
        });
    }

    /** Positions that this (test) mod's break event cancels. */
    private static final Set<BlockPos> CLAIMED = new HashSet<>();
    /**
     * Static, so the listener is added to the global event bus at most once while this class stays
     * loaded. The bus keeps the listener after the test ends.
     */
    private static boolean claimListener;

    /**
     * The listener cancels BreakEvent only when the player's profile name is "[Colossal Quarry]"
     * and the position is in CLAIMED. Other breaks pass through untouched.
     */
    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void cancelledBreakEventIsSkipped(GameTestHelper helper) {
        // A stand-in "claim mod": cancels breaking a claimed position. Registered once; only
        // acts for the quarry's fake player, so other tests are untouched.
        if (!claimListener) {
            claimListener = true;
            // The lambda's parameter type tells the bus which event class to deliver.
            NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
                // Checks for a null player before reading the profile name.
                if (e.getPlayer() != null && "[Colossal Quarry]".equals(e.getPlayer().getGameProfile().getName())
                    && CLAIMED.contains(e.getPos())) {
                    e.setCanceled(true);
                }
            });
        }
        // Claim one block: it comes out as 8 mined, 1 skipped.
        BlockPos claimed = helper.absolutePos(new BlockPos(8, PIT_Y + 2, 8));
        // claimed is the world position of relative (8, 9, 8), since PIT_Y + 2 is 9. BreakEvent
        // reports world positions, so CLAIMED must hold world positions to match.
        CLAIMED.add(claimed);
        RigTestKit.build(helper);
        // One layer of 9 stone at y 9 with one cancelled break. The test expects 8 mined,
        // protectedSkipped at 1, and the claimed stone still in place.
        RigTestKit.fillArea(helper, Blocks.STONE, 9, 9); // one layer
        helper.runAfterDelay(3, () -> RigTestKit.ready(helper, 9).start(null));
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(8, 9, 8));
            helper.assertTrue(rig.protectedSkipped() == 1L, "1 protected, got " + rig.protectedSkipped());
            helper.assertTrue(rig.blocksMined() == 8L, "8 mined");
            // This line runs only after every assertion in the attempt has passed. The claim stays
            // in CLAIMED through the failing attempts and is dropped on the passing one.
            CLAIMED.remove(claimed);
        });
    }

    // --- Pause states and buffer backpressure ---

    @GameTest(template = BOX, timeoutTicks = 600)
    public static void stoppedRigDoesNoWork(GameTestHelper helper) {
        // ready is called but start never is. Two hundred ticks later, workTicks must be 0, stored
        // energy unchanged, ACTIVE false on the block state and the stone untouched.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 9, 9); // one layer
        // getEnergyStored returns an int here, and the array carries the reading from tick 3 to
        // tick 200.
        int[] energy = new int[1];
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            energy[0] = rig.energy().getEnergyStored();
        });
        helper.runAfterDelay(200, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // workTicks is a field read directly from the block entity.
            helper.assertTrue(rig.workTicks == 0L, "a stopped rig never ticks its work, got "
                + rig.workTicks);
            helper.assertTrue(rig.energy().getEnergyStored() == energy[0], "no energy used");
            helper.assertFalse(rig.getBlockState().getValue(
                QuarryControllerBlock.ACTIVE), "no ticker while stopped");
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(8, 9, 8)); // nothing touched
            helper.succeed();
        });
    }

    /**
     * Every buffer slot is packed with 64 sticks before starting, so the first block's drops have
     * no room. By tick 400 the status must be OUTPUT_FULL with one mined block held. From 400 to
     * 500, workTicks, energy and blocksMined must not move. At 500, three slots are emptied
     * through the item port. By 510 the held drops must be in the buffer and work must have
     * resumed without a restart.
     */
    @GameTest(template = BOX, timeoutTicks = 1600)
    public static void fullBufferPausesAndResumes(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 8, 9); // two layers
        long[] snapshot = new long[3];
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 8);
            for (int i = 0; i < rig.buffer().getSlots(); i++) {
                // 64 is a full stack of sticks, so every slot is full.
                rig.buffer().setStackInSlot(i, new ItemStack(Items.STICK, 64));
            }
            rig.start(null);
        });
        helper.runAtTickTime(400, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.OUTPUT_FULL,
                "pauses when full, status " + rig.status());
            // held() is where drops wait when the buffer has no room. It must contain exactly one
            // stack, from the one mined block.
            helper.assertTrue(rig.held().size() == 1 && rig.blocksMined() == 1L,
                "first block's drops are held, not deleted");
            snapshot[0] = rig.workTicks;
            snapshot[1] = rig.energy().getEnergyStored();
            snapshot[2] = rig.blocksMined();
        });
        helper.runAtTickTime(500, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.workTicks == snapshot[0], "a full rig does no work per tick");
            helper.assertTrue(rig.energy().getEnergyStored() == snapshot[1]
                && rig.blocksMined() == snapshot[2], "nothing changes while full");
            // Pull materials out through an item port.
            IItemHandler port = Platform.itemHandlerAt(
                helper.getLevel(), RigTestKit.at(helper, RigTestKit.ITEM_PORT),
                Direction.WEST);
            // The handler is fetched for the WEST side of the item port position.
            helper.assertTrue(port != null, "item port exposes the buffer");
            // With simulate set to true, insertItem returns the part that would not fit. Getting
            // the whole single dirt back means the port accepts nothing.
            helper.assertTrue(port.insertItem(0, new ItemStack(Items.DIRT), true).getCount() == 1,
                "item port is extract only");
            // Emptying slots 0 to 2 frees three full slots, which is enough for the held drops.
            for (int i = 0; i < 3; i++) {
                port.extractItem(i, 64, false);
            }
        });
        helper.runAtTickTime(510, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.held().isEmpty(), "held drops moved in");
            // Any of these statuses shows the rig left the pause on its own. It may be digging
            // again, have refilled the freed slots and paused again, or have finished.
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.DIGGING
                    || rig.status() == QuarryControllerBlockEntity.Status.OUTPUT_FULL
                    || rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "resumed by itself, status " + rig.status());
            helper.assertTrue(rig.workTicks > snapshot[0], "working again");
            helper.succeed();
        });
    }

    /** Speed III must NEVER remove more than 4 blocks in one server tick, however many finish. */
    @GameTest(template = BOX, timeoutTicks = 1600)
    public static void speedIIIStaysUnderTheTickCap(GameTestHelper helper) {
        // fillArea from y 3 to 9 gives seven layers, 63 blocks. That is enough work to keep the
        // rig digging through the one-second window at 32 blocks/s.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 3, 9); // seven layers: room to measure
        // start[0] is the tick when measuring began and start[1] is blocksMined at that tick. A
        // start[0] of 0 means measuring has not begun.
        long[] start = new long[2];
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 3);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            rig.start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING || rig.phase() == QuarryControllerBlockEntity.Phase.FINISHED, "digging");
            // The first run of this lambda that gets past the phase check records the baseline.
            // Later runs fail the 20-tick check until a full second has passed. For example, with
            // a baseline at tick 250 and 40 mined, by tick 270 blocksMined must lie between 68 and
            // 76.
            if (start[0] == 0L) {
                start[0] = helper.getTick();
                start[1] = rig.blocksMined();
            }
            helper.assertTrue(helper.getTick() - start[0] >= 20L, "measure a second");
            long perSecond = rig.blocksMined() - start[1];
            // maxBrokenInATick is a field on the rig. At 32 blocks/s the average is 1.6 blocks per
            // tick, so a value above 4 means breaks bunched into a single tick.
            helper.assertTrue(rig.maxBrokenInATick <= 4, "never more than 4 per tick, saw "
                + rig.maxBrokenInATick);
            helper.assertTrue(perSecond >= 28L && perSecond <= 36L, "about 32 blocks/s, got "
                + perSecond);
        });
    }

    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void chunkLoadingIsCappedAndReleased(GameTestHelper helper) {
        // Six layers, y 4 to 9, keep the rig busy up to tick 250. At that tick, while running, 1
        // to 4 chunks must be forced, and stop() must release them all before it returns.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 4, 9);
        helper.runAfterDelay(3, () -> RigTestKit.ready(helper, 4).start(null));
        helper.runAtTickTime(250, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.isRunning(), "running");
            int n = rig.forcedChunks().size();
            helper.assertTrue(n >= 1 && n <= 4,
                "1..4 chunks forced, got " + n);
            rig.stop();
            helper.assertTrue(rig.forcedChunks().isEmpty(), "released on stop");
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 1600)
    public static void brokenFrameIsRebuilt(GameTestHelper helper) {
        // At tick 300 the frame must be up and the rig digging, and the frame position at index 3
        // is destroyed. Two ticks later the status must be FRAME_DAMAGED. By tick 380 that
        // position must hold gantry frame again and digging must have resumed.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 3, 9);
        BlockPos[] broken = new BlockPos[1];
        helper.runAfterDelay(3, () -> RigTestKit.ready(helper, 3).start(null));
        helper.runAtTickTime(300, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING, "digging after the frame is up, phase " + rig.phase());
            // get(3) needs the frame to have at least four positions.
            broken[0] = rig.frame().get(3);
            helper.getLevel().destroyBlock(broken[0], true);
        });
        helper.runAtTickTime(302, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FRAME_DAMAGED,
                "Frame damaged, got " + rig.status());
        });
        helper.runAtTickTime(380, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(helper.getLevel().getBlockState(broken[0]).is(ModContent.GANTRY_FRAME.get()), "rebuilt");
            helper.assertTrue(rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING, "digging again");
            helper.succeed();
        });
    }

    // --- Redstone port ---

    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void redstonePortControlsTheRig(GameTestHelper helper) {
        // cycleRedstoneMode is called once before start. The test expects the resulting mode to
        // hold an unpowered rig in REDSTONE_OFF with workTicks at 0 at tick 20. Power then arrives
        // from a redstone block west of the redstone port, and the rig must run to FINISHED.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 9, 9); // one layer
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
            rig.cycleRedstoneMode();
            rig.start(null);
        });
        helper.runAtTickTime(20, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.REDSTONE_OFF,
                "unpowered: waits, got " + rig.status());
            helper.assertTrue(rig.workTicks == 0L, "no work");
            // Power the redstone port from the west.
            helper.getLevel().setBlock(RigTestKit.at(helper, RigTestKit.REDSTONE_PORT).west(),
                Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "powered: runs to the end, got " + rig.status());
        });
    }

    @GameTest(template = BOX)
    public static void comparatorReadsTheBuffer(GameTestHelper helper) {
        // The comparator value is read from the redstone port's block state. It must be 0 with an
        // empty buffer and 15 once 27 slots each hold 64 cobblestone. The same state object is
        // queried both times, so the second reading reflects the buffer change, not a change of
        // block state.
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            BlockPos port = RigTestKit.at(helper, RigTestKit.REDSTONE_PORT);
            BlockState state = helper.getLevel().getBlockState(port);
            helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), port) == 0, "empty = 0");
            for (int i = 0; i < 27; i++) {
                rig.buffer().setStackInSlot(i, new ItemStack(Items.COBBLESTONE, 64));
            }
            helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), port) == 15, "full = 15");
            helper.succeed();
        });
    }

    // --- Item port push ---

    @GameTest(template = BOX, timeoutTicks = 1200)
    public static void itemPortPushesIntoAChest(GameTestHelper helper) {
        // The chest east of the item port is placed at once, before the tick-3 setup. The port is
        // switched to PUSH and the rig started at tick 3. One layer of stone yields nine
        // cobblestone, and all nine must end up in the chest.
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 9, 9); // one layer: nine cobblestone
        BlockPos port = RigTestKit.at(helper, RigTestKit.ITEM_PORT);
        BlockPos chest = port.east();
        helper.getLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        helper.runAfterDelay(3, () -> {
            ((PortBlockEntity) helper.getLevel().getBlockEntity(port))
                .setMode(ItemPortMode.PUSH);
            RigTestKit.ready(helper, 9).start(null);
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            assertFinished(helper, rig);
            ChestBlockEntity c = (ChestBlockEntity) helper.getLevel().getBlockEntity(chest);
            int n = 0;
            // Sums only cobblestone, across every slot of the chest.
            for (int i = 0; i < c.getContainerSize(); i++) {
                n += c.getItem(i).is(Items.COBBLESTONE) ? c.getItem(i).getCount() : 0;
            }
            helper.assertTrue(n == 9, "push mode moved all 9 cobblestone into the chest, got " + n);
        });
    }

    // --- Coal generator ---

    @GameTest(template = BOX, timeoutTicks = 400)
    public static void coalGeneratorPowersTheRig(GameTestHelper helper) {
        // A generator placed on top of the energy port gets two coal at tick 3. At tick 104 it
        // must be lit, with one coal left. The FE stored in the generator and the rig combined
        // must fall between 5880 and 6060, with some of it in the rig. Those bounds are 98 and 101
        // ticks of output at 60 FE per tick.
        RigTestKit.build(helper);
        BlockPos gen = RigTestKit.at(helper, RigTestKit.ENERGY_PORT).above(); // touches the port
        helper.getLevel().setBlock(gen, ModContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        helper.runAfterDelay(3, () -> {
            CoalGeneratorBlockEntity g = (CoalGeneratorBlockEntity) helper.getLevel().getBlockEntity(gen);
            g.fuel().setStackInSlot(0, new ItemStack(Items.COAL, 2));
        });
        helper.runAtTickTime(104, () -> {
            CoalGeneratorBlockEntity g = (CoalGeneratorBlockEntity) helper.getLevel().getBlockEntity(gen);
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(helper.getLevel().getBlockState(gen)
                .getValue(CoalGeneratorBlock.LIT), "burning");
            helper.assertTrue(g.fuel().getStackInSlot(0).getCount() == 1, "one coal burning, one left");
            // 100 ticks at 60 FE/t = 6000 made, split between the two.
            int total = g.energyStored() + rig.energy().getEnergyStored();
            helper.assertTrue(total >= 5880 && total <= 6060, "60 FE/t: ~6000 FE made, got " + total);
            helper.assertTrue(rig.energy().getEnergyStored() > 0, "pushed into the Energy Port");
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 200)
    public static void coalGeneratorStopsWhenFull(GameTestHelper helper) {
        // helper.setBlock and helper.getBlockEntity take positions relative to the test structure,
        // unlike the ServerLevel calls used elsewhere.
        BlockPos gen = new BlockPos(2, 2, 2); // in the air, touching nothing
        helper.setBlock(gen, ModContent.COAL_GENERATOR.get());
        helper.runAfterDelay(1, () -> {
            CoalGeneratorBlockEntity g = (CoalGeneratorBlockEntity) helper.getBlockEntity(gen);
            // The store is filled to capacity before fuel goes in. Forty ticks later the coal
            // count must still be 1 and the generator not burning.
            g.setEnergy(g.capacity());
            g.fuel().setStackInSlot(0, new ItemStack(Items.COAL, 1));
        });
        helper.runAfterDelay(40, () -> {
            CoalGeneratorBlockEntity g = (CoalGeneratorBlockEntity) helper.getBlockEntity(gen);
            helper.assertTrue(g.fuel().getStackInSlot(0).getCount() == 1, "full: doesn't burn fuel");
            helper.assertFalse(g.isBurning(), "not burning");
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 1600)
    public static void saveAndReloadResumesMidHole(GameTestHelper helper) {
        RigTestKit.build(helper);
        RigTestKit.fillArea(helper, Blocks.STONE, 3, 9);
        CompoundTag[] saved = new CompoundTag[1];
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 3);
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_1.get()));
            rig.start(null);
        });
        helper.runAtTickTime(260, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING && rig.blocksMined() > 3L, "mid-hole");
            // saveWithFullMetadata also writes the id and position that loadStatic needs to create
            // the right block entity type.
            saved[0] = rig.saveWithFullMetadata(helper.getLevel().registryAccess());
            // Throw the old block entity away and rebuild from the data, exactly as a chunk
            // unload/reload would.
            BlockPos pos = rig.getBlockPos();
            BlockState state = rig.getBlockState();
            ServerLevel level = helper.getLevel();
            // The old block entity is removed first so setBlockEntity installs the fresh one in
            // its place.
            level.removeBlockEntity(pos);
            BlockEntity fresh = BlockEntity.loadStatic(pos, state, saved[0], level.registryAccess());
            level.setBlockEntity(fresh);
        });
        helper.runAtTickTime(262, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            CompoundTag now = rig.saveWithFullMetadata(helper.getLevel().registryAccess());
            // Passes if the cursor tag is unchanged or mining has moved past the saved
            // blocks_mined count. Either case shows the cursor carried over.
            helper.assertTrue(now.getCompound("cursor").equals(saved[0].getCompound("cursor"))
                || rig.blocksMined() > saved[0].getLong("blocks_mined"), "cursor restored");
            helper.assertTrue(rig.isRunning() && rig.isFormed(), "still formed and running");
            helper.assertTrue(rig.areaWidth() == 3 && rig.stopAtY() != null, "settings restored");
            helper.assertTrue(rig.upgrades().getStackInSlot(0).is(ModContent.SPEED_UPGRADE_1.get()), "upgrades restored");
            // reserved is a nested compound that must carry the linked_silos and drill_head keys
            // after a save.
            helper.assertTrue(now.getCompound("reserved").contains("linked_silos")
                && now.getCompound("reserved").contains("drill_head"), "reserved fields present");
        });
        helper.succeedWhen(() -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
                "finishes the hole after reloading, status " + rig.status());
            helper.assertTrue(rig.blocksMined() == 63L, "every block mined exactly once: 63, got "
                + rig.blocksMined());
        });
    }

    @GameTest(template = BOX)
    public static void reservedFieldsSurviveARoundTrip(GameTestHelper helper) {
        // Two keys are added to the reserved compound of a saved tag. The tag is loaded back with
        // loadWithComponents and saved again, and both keys must survive. The edits reach the tag
        // only because getCompound returns the stored nested instance when the key exists; for a
        // missing key it returns a new detached tag, and the edits would be lost.
        RigTestKit.build(helper);
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            CompoundTag tag = rig.saveWithFullMetadata(helper.getLevel().registryAccess());
            tag.getCompound("reserved").putLong("xp", 1234L);
            tag.getCompound("reserved").putString("future_key", "kept");
            rig.loadWithComponents(tag, helper.getLevel().registryAccess());
            CompoundTag again = rig.saveWithFullMetadata(helper.getLevel().registryAccess());
            helper.assertTrue(again.getCompound("reserved").getLong("xp") == 1234L, "xp kept");
            helper.assertTrue("kept".equals(again.getCompound("reserved").getString("future_key")),
                "unknown keys kept");
            // data_version is a top-level int in the saved tag.
            helper.assertTrue(again.getInt("data_version") == 1, "data version saved");
            helper.succeed();
        });
    }

    /**
     * Fails unless the status is FINISHED. The message includes phase, running flag, mined count
     * and frameBlockedAt, so a timeout shows where the rig stopped.
     */
    static void assertFinished(GameTestHelper helper, QuarryControllerBlockEntity rig) {
        helper.assertTrue(rig.status() == QuarryControllerBlockEntity.Status.FINISHED,
            "should be finished, status " + rig.status() + " phase " + rig.phase()
                + " running " + rig.isRunning() + " mined " + rig.blocksMined()
                + " frameBlocked " + rig.frameBlockedAt());
    }

    /**
     * Counts one item across every buffer slot plus the held list, so drops waiting outside the
     * buffer still count. For example, 20 cobblestone in slot 0 and a held stack of 4 gives 24.
     */
    static int count(QuarryControllerBlockEntity rig, Item item) {
        int n = 0;
        for (int i = 0; i < rig.buffer().getSlots(); i++) {
            ItemStack s = rig.buffer().getStackInSlot(i);
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        for (ItemStack s : rig.held()) {
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }
}
