/*
 * Game tests for the rig's recheck on load, the scan that finds blocks that appeared in the dug
 * area while the rig was unloaded and digs them before going on. Each test builds a rig through
 * RigTestKit, fills an area with stone and starts digging a few ticks later. At a chosen moment it
 * alters the world, reloads the rig (sometimes rewriting its saved tag) and records the statuses
 * it sees. Flags live in one-element final arrays so the onEachTick and succeedWhen lambdas can
 * share them, and succeedWhen is retried until its assertions all hold. A static claim set with
 * its one break listener, and the batch hooks that switch the config, are shared across tests.
 */
package com.vallevan.colossalquarry.gametest;

import com.mojang.logging.LogUtils;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.dig.Recheck;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the recheck a rig runs when it is loaded: blocks that turned up in the dug
 * area while it was unloaded are found and dug before the rig carries on.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class RecheckGameTests {

    /**
     * Template for the small tests, where the rig is built at the kit's default spot; the larger
     * tests name "empty64" and pass their own origin.
     */
    private static final String BOX = "empty16";

    /**
     * Stone fills relative layers 5 to 9; part way through layer 7, two cobblestone and a water
     * block go into the already dug layers 8 and 9. After the reload the rig must recheck, dig
     * those leftovers, then resume layer 7 near its saved cursor.
     */
    @GameTest(template = BOX, timeoutTicks = 2400)
    public static void blocksPlacedInTheHoleAreDugAfterAReloadThenItCarriesOn(GameTestHelper h) {
        RigTestKit.build(h);
        RigTestKit.fillArea(h, Blocks.STONE, 5, 9);
        // Long.MIN_VALUE marks "not yet reloaded"; the first branch below runs every tick until
        // the trigger fires and fills the array.
        final long[] saved = {Long.MIN_VALUE, 0L, 0L}; // [0] layer, [1] cursor index, [2] blocks mined
        final boolean[] seen = {false, false, false}; // [0] rechecked, [1] dug leftovers, [2] carried on
        h.runAfterDelay(3L, () -> RigTestKit.ready(h, 5).start(null));
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h);
            if (be == null) return;
            // The trigger waits for DIGGING on layer 7 with at least three blocks of the layer
            // done, so there is a real position to resume from.
            if (saved[0] == Long.MIN_VALUE) {
                // Part way through layer 7: drop blocks back into the dug layers above, then reload.
                if (be.status() == QuarryControllerBlockEntity.Status.DIGGING
                        && be.cursorY(0) == RigTestKit.absY(h, 7) && be.cursor().index() >= 3) {
                    // These positions lie in layers 8 and 9, both fully dug by the time the cursor
                    // is on layer 7, so only a recheck can reach them.
                    h.setBlock(new BlockPos(8, 9, 8), Blocks.COBBLESTONE);
                    h.setBlock(new BlockPos(7, 8, 9), Blocks.COBBLESTONE);
                    h.setBlock(new BlockPos(9, 9, 7), Blocks.WATER);
                    // Snapshot the cursor and count just before the reload; the later check
                    // compares against these values.
                    saved[0] = be.cursorY(0);
                    saved[1] = be.cursor().index();
                    saved[2] = be.blocksMined();
                    RigTestKit.reload(h);
                }
                return;
            }
            // Statuses are transient, so each is OR-ed into a flag: once seen it stays recorded,
            // even after the rig moves on.
            seen[0] |= be.status() == QuarryControllerBlockEntity.Status.RECHECKING;
            seen[1] |= be.status() == QuarryControllerBlockEntity.Status.DIGGING_LEFTOVERS;
            // Runs once, on the first DIGGING tick after leftovers were dug; this is the moment
            // the rig has carried on, so the world and cursor are checked before further digging
            // changes them.
            if (!seen[2] && seen[1] && be.status() == QuarryControllerBlockEntity.Status.DIGGING) {
                seen[2] = true;
                h.assertTrue(h.getBlockState(new BlockPos(8, 9, 8)).isAir()
                        && h.getBlockState(new BlockPos(7, 8, 9)).isAir(), "the placed blocks were dug first");
                h.assertTrue(h.getBlockState(new BlockPos(9, 9, 7)).getFluidState().isEmpty(),
                        "the water was deleted (no Pump)");
                // The cursor must be on the saved layer with an index from the saved value up to
                // four past it. Saved index 3 allows 3 to 7, which leaves room for a few blocks
                // dug on the reload ticks.
                h.assertTrue(be.cursorY(0) == saved[0] && be.cursor().index() >= saved[1]
                                && be.cursor().index() <= saved[1] + 4L,
                        "it carries on from where it was: layer " + be.cursorY(0) + " index " + be.cursor().index()
                                + ", saved " + saved[0] + " / " + saved[1]);
            }
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h);
            h.assertTrue(seen[0] && seen[1] && seen[2],
                    "rechecked " + seen[0] + ", dug leftovers " + seen[1] + ", carried on " + seen[2]);
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED, "finished, status " + be.status());
            assertDug(h, 5, 9);
            // 45 is the 3 by 3 area over the five layers 5 to 9; the water is removed but not
            // counted, and each cobblestone counts once, which shows neither was dug twice.
            h.assertTrue(be.blocksMined() == 47L, "45 stone and the 2 placed blocks, each once: " + be.blocksMined());
        });
    }

    /**
     * A rig that already FINISHED gets a dirt block and a cobblestone dropped into its hole, then
     * is reloaded. It must go back for them and end FINISHED again with its ticker off.
     */
    @GameTest(template = BOX, timeoutTicks = 1600)
    public static void finishedRigDigsTheLeftoversAndIsFinishedAgain(GameTestHelper h) {
        RigTestKit.build(h);
        RigTestKit.fillArea(h, Blocks.STONE, 8, 9);
        final boolean[] state = {false, false}; // [0] reloaded, [1] dug leftovers
        h.runAfterDelay(3L, () -> RigTestKit.ready(h, 8).start(null));
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h);
            if (be == null) return;
            // The state[0] guard makes the drop and reload happen only once; without it, the rig
            // finishing again would place the blocks and reload a second time, with no end.
            if (!state[0] && be.status() == QuarryControllerBlockEntity.Status.FINISHED) {
                state[0] = true;
                h.setBlock(new BlockPos(8, 9, 8), Blocks.DIRT);
                h.setBlock(new BlockPos(7, 8, 7), Blocks.COBBLESTONE);
                RigTestKit.reload(h);
                return;
            }
            // Gated on state[0] so only DIGGING_LEFTOVERS seen after the reload counts.
            state[1] |= state[0] && be.status() == QuarryControllerBlockEntity.Status.DIGGING_LEFTOVERS;
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h);
            h.assertTrue(state[0] && state[1], "reloaded " + state[0] + ", dug leftovers " + state[1]);
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED && !be.isRunning(),
                    "finished again, status " + be.status());
            // The ACTIVE block state must be false once the rig is finished again.
            h.assertFalse(be.getBlockState().getValue(QuarryControllerBlock.ACTIVE), "no ticker once finished again");
            assertDug(h, 8, 9);
            // 18 is the 3 by 3 area over layers 8 and 9, plus the two dropped blocks.
            h.assertTrue(be.blocksMined() == 20L, "18 + the 2 leftovers: " + be.blocksMined());
        });
    }

    /**
     * With the ore sieve in slot 0 the rig mines only the two iron ores and leaves the stone.
     * After it finishes, one ore and one cobblestone are put back; the recheck must find just the
     * ore.
     */
    @GameTest(template = BOX, timeoutTicks = 1600)
    public static void oreSieveRecheckTakesOnlyOres(GameTestHelper h) {
        RigTestKit.build(h);
        RigTestKit.fillArea(h, Blocks.STONE, 8, 9);
        // These two ores replace stone, so the first run mines exactly 2 blocks while the rest of
        // the stone stays, as the final check at (9, 9, 9) confirms.
        h.setBlock(new BlockPos(8, 9, 8), Blocks.IRON_ORE);
        h.setBlock(new BlockPos(7, 8, 9), Blocks.IRON_ORE);
        final boolean[] state = {false, false}; // [0] reloaded, [1] dug leftovers
        h.runAfterDelay(3L, () -> {
            var be = RigTestKit.ready(h, 8);
            be.upgrades().setStackInSlot(0, new ItemStack(ModContent.ORE_SIEVE_UPGRADE.get()));
            be.start(null);
        });
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h);
            if (be == null) return;
            if (!state[0] && be.status() == QuarryControllerBlockEntity.Status.FINISHED) {
                state[0] = true;
                // The ore goes back where an ore was mined; the cobblestone fills the other mined
                // spot, which the sieve should skip.
                h.setBlock(new BlockPos(8, 9, 8), Blocks.IRON_ORE);
                h.setBlock(new BlockPos(7, 8, 9), Blocks.COBBLESTONE);
                RigTestKit.reload(h);
                return;
            }
            state[1] |= state[0] && be.status() == QuarryControllerBlockEntity.Status.DIGGING_LEFTOVERS;
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h);
            h.assertTrue(state[0] && state[1], "reloaded " + state[0] + ", dug leftovers " + state[1]);
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED, "finished again, status " + be.status());
            // lastFound counts what the recheck decided to dig: 1 here, the ore and not the
            // cobblestone.
            h.assertTrue(be.recheckState().lastFound() == 1,
                    "one leftover (the ore), found " + be.recheckState().lastFound());
            h.assertTrue(h.getBlockState(new BlockPos(8, 9, 8)).isAir(), "the ore was taken");
            h.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(7, 8, 9));
            h.assertBlockPresent(Blocks.STONE, new BlockPos(9, 9, 9));
            // 2 from the first run plus the 1 ore found by the recheck.
            h.assertTrue(be.blocksMined() == 3L, "2 ores, then the one put back: " + be.blocksMined());
        });
    }

    /**
     * With the fill-back upgrade, a reload after filling back has started must not run the
     * recheck, so a diamond block placed in the filled hole stays.
     */
    @GameTest(template = BOX, timeoutTicks = 2400)
    public static void noRecheckAfterFillBackStarted(GameTestHelper h) {
        RigTestKit.build(h);
        RigTestKit.fillArea(h, Blocks.STONE, 7, 9);
        final boolean[] state = {false, false}; // [0] reloaded, [1] rechecked
        h.runAfterDelay(3L, () -> {
            var be = RigTestKit.ready(h, 7);
            be.upgrades().setStackInSlot(0, new ItemStack(ModContent.FILL_BACK_UPGRADE.get()));
            be.start(null);
        });
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h);
            if (be == null) return;
            // The trigger needs FILLING_BACK and a non-air block at (8, 7, 8), so the reload
            // happens only after filling back has actually put something into the hole.
            if (!state[0] && be.status() == QuarryControllerBlockEntity.Status.FILLING_BACK
                    && !h.getBlockState(new BlockPos(8, 7, 8)).isAir()) {
                state[0] = true;
                h.setBlock(new BlockPos(8, 9, 8), Blocks.DIAMOND_BLOCK);
                RigTestKit.reload(h);
                return;
            }
            // Not gated on state[0]: a recheck status at any time, before or after the reload,
            // fails the test.
            state[1] |= be.status() == QuarryControllerBlockEntity.Status.RECHECKING
                    || be.status() == QuarryControllerBlockEntity.Status.DIGGING_LEFTOVERS;
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h);
            h.assertTrue(state[0], "reloaded while filling back");
            h.assertFalse(state[1], "never rechecked");
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished filling, status " + be.status());
            // The diamond block outlasts the fill back and the reload; any recheck would have dug
            // it.
            h.assertBlockPresent(Blocks.DIAMOND_BLOCK, new BlockPos(8, 9, 8));
        });
    }

    /** Positions the rig's fake player is refused at, as a claim mod would. */
    private static final Set<BlockPos> CLAIMED = new HashSet<>();
    /**
     * Set once per run, so the listener is added to the global event bus a single time even when
     * this test runs again; both it and CLAIMED are static and outlive one test.
     */
    private static boolean claimListener;

    /**
     * Blocks the rig must not take are placed in dug layers: one at a claimed spot where its break
     * is cancelled, plus a spawner, a chest and bedrock. The recheck must scan yet find nothing to
     * dig, and all four must remain.
     */
    @GameTest(template = BOX, timeoutTicks = 2400)
    public static void protectedAndNeverMineBlocksFoundCauseNoTrips(GameTestHelper h) {
        if (!claimListener) {
            claimListener = true;
            // Cancels a break only when the breaking player has the rig's profile name and the
            // position is in CLAIMED, so other breaks in other tests are unaffected.
            NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
                if (e.getPlayer() != null && "[Colossal Quarry]".equals(e.getPlayer().getGameProfile().getName())
                        && CLAIMED.contains(e.getPos())) {
                    e.setCanceled(true);
                }
            });
        }
        // Stored as an absolute position because BreakEvent reports world positions.
        BlockPos claimed = h.absolutePos(new BlockPos(7, 9, 7));
        RigTestKit.build(h);
        RigTestKit.fillArea(h, Blocks.STONE, 5, 9);
        final boolean[] state = {false, false, false}; // [0] reloaded, [1] rechecked, [2] dug leftovers
        h.runAfterDelay(3L, () -> RigTestKit.ready(h, 5).start(null));
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h);
            if (be == null) return;
            if (!state[0] && be.status() == QuarryControllerBlockEntity.Status.DIGGING
                    && be.cursorY(0) == RigTestKit.absY(h, 7) && be.cursor().index() >= 2) {
                state[0] = true;
                // The claim is added before the cobblestone is placed so the rig is refused from
                // the first attempt.
                CLAIMED.add(claimed);
                h.setBlock(new BlockPos(7, 9, 7), Blocks.COBBLESTONE);
                h.setBlock(new BlockPos(9, 9, 9), Blocks.SPAWNER);
                h.setBlock(new BlockPos(8, 8, 8), Blocks.CHEST);
                h.setBlock(new BlockPos(9, 8, 7), Blocks.BEDROCK);
                RigTestKit.reload(h);
                return;
            }
            state[1] |= state[0] && be.status() == QuarryControllerBlockEntity.Status.RECHECKING;
            // Not gated on the reload: DIGGING_LEFTOVERS at any point fails the test.
            state[2] |= be.status() == QuarryControllerBlockEntity.Status.DIGGING_LEFTOVERS;
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h);
            h.assertTrue(state[0] && state[1], "reloaded " + state[0] + ", rechecked " + state[1]);
            h.assertFalse(state[2], "nothing to go back for");
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED, "finished, status " + be.status());
            // lastFound must be 0: none of the four blocks may be counted as a leftover, or the
            // rig would trip over them.
            h.assertTrue(be.recheckState().lastFound() == 0,
                    "found nothing to dig, got " + be.recheckState().lastFound());
            h.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(7, 9, 7));
            h.assertBlockPresent(Blocks.SPAWNER, new BlockPos(9, 9, 9));
            h.assertBlockPresent(Blocks.CHEST, new BlockPos(8, 8, 8));
            h.assertBlockPresent(Blocks.BEDROCK, new BlockPos(9, 8, 7));
            // Clears the claim only once the assertions pass, so later tests see an empty CLAIMED.
            CLAIMED.remove(claimed);
        });
    }

    /**
     * Runs before the "recheck_off" batch so its tests see recheckOnLoad false.
     */
    @BeforeBatch(batch = "recheck_off")
    public static void recheckOff(ServerLevel level) {
        ServerConfig.INSTANCE.recheckOnLoad.set(false);
    }

    /**
     * Restores recheckOnLoad to true after the batch, so tests in other batches run with the
     * recheck on.
     */
    @AfterBatch(batch = "recheck_off")
    public static void recheckOn(ServerLevel level) {
        ServerConfig.INSTANCE.recheckOnLoad.set(true);
    }

    /**
     * In the "recheck_off" batch: a cobblestone is dropped into dug layer 9 and the rig reloaded;
     * no recheck or leftover status may appear and the block must stay.
     */
    @GameTest(template = BOX, batch = "recheck_off", timeoutTicks = 1600)
    public static void recheckOnLoadFalseTurnsItOff(GameTestHelper h) {
        RigTestKit.build(h);
        RigTestKit.fillArea(h, Blocks.STONE, 6, 9);
        final boolean[] state = {false, false}; // [0] reloaded, [1] rechecked
        h.runAfterDelay(3L, () -> RigTestKit.ready(h, 6).start(null));
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h);
            if (be == null) return;
            if (!state[0] && be.status() == QuarryControllerBlockEntity.Status.DIGGING
                    && be.cursorY(0) == RigTestKit.absY(h, 7) && be.cursor().index() >= 2) {
                state[0] = true;
                h.setBlock(new BlockPos(8, 9, 8), Blocks.COBBLESTONE);
                RigTestKit.reload(h);
                return;
            }
            state[1] |= be.status() == QuarryControllerBlockEntity.Status.RECHECKING
                    || be.status() == QuarryControllerBlockEntity.Status.DIGGING_LEFTOVERS;
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h);
            h.assertTrue(state[0], "reloaded");
            h.assertFalse(state[1], "no recheck with recheck_on_load = false");
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED, "finished, status " + be.status());
            h.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(8, 9, 8));
            // 36 is the 3 by 3 area over layers 6 to 9; the cobblestone is not counted.
            h.assertTrue(be.blocksMined() == 36L, "only the 36 stone: " + be.blocksMined());
        });
    }

    /**
     * A 17 by 3 area with two drills, reloaded at the moment drill 1 is done and drill 2 is still
     * digging; after the reload the remaining strip must be dug and every block mined once.
     */
    @GameTest(template = "empty64", timeoutTicks = 2400)
    public static void extraDrillsReloadedAfterDrillOneFinishedDigTheRest(GameTestHelper h) {
        BlockPos origin = new BlockPos(30, 6, 3);
        RigTestKit.build(h, origin, Map.of());
        // The stone and the final check both use this area, which matches setArea(17, 3) below.
        BoundingBox area = RigTestKit.layout(h, origin).digArea(17, 3);
        int y0 = RigTestKit.absY(h, 8), y1 = RigTestKit.absY(h, 9);
        fillStone(h, area, y0, y1);
        final boolean[] reloaded = {false};
        h.runAfterDelay(3L, () -> {
            var be = RigTestKit.ready(h, RigTestKit.rig(h, origin), 8);
            be.upgrades().setStackInSlot(0, new ItemStack(ModContent.SIZE_UPGRADE_1.get()));
            be.upgrades().setStackInSlot(1, new ItemStack(ModContent.EXTRA_DRILLS_UPGRADE.get()));
            be.upgrades().setStackInSlot(2, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            // setArea must agree with the digArea above, or the fill and the final check would
            // cover a different area from the one the rig digs.
            be.setArea(17, 3);
            RigTestKit.groundUnderLegs(h, be, 17, 3);
            be.start(null);
        });
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h, origin);
            // drillCursors() == 2 makes sure the extra drill is in use before the split state
            // (drill 1 done, drill 2 not) is tested.
            if (be != null && !reloaded[0] && be.drillCursors() == 2
                    && be.status() == QuarryControllerBlockEntity.Status.DIGGING
                    && be.cursorDone(0) && !be.cursorDone(1)) {
                reloaded[0] = true;
                // The fresh block entity is given setTestRecheck(false) before it runs.
                RigTestKit.reload(h, origin, null, fresh -> fresh.setTestRecheck(false));
            }
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h, origin);
            h.assertTrue(reloaded[0], "reloaded with drill 1 done and drill 2 still digging");
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED, "finished, status " + be.status());
            assertAreaDug(h, area, y0, y1);
            // 102 is 17 times 3 times 2 layers; a higher count would mean a block was dug twice.
            h.assertTrue(be.blocksMined() == 102L, "every block once: " + be.blocksMined());
        });
    }

    @GameTest(template = "empty64", timeoutTicks = 2400)
    public static void rigSavedFinishedWithAStripLeftDigsItAfterAReload(GameTestHelper h) {
        finishedTooEarly(h, true);
    }

    @GameTest(template = "empty64", timeoutTicks = 2400)
    public static void rigSavedFinishedWithAStripLeftCanBeStartedAgain(GameTestHelper h) {
        finishedTooEarly(h, false);
    }

    /**
     * A rig saved as finished while its second drill still had a strip to dig: with the recheck
     * it digs the strip on load, without it the strip is dug once the rig is started again.
     */
    private static void finishedTooEarly(GameTestHelper h, boolean recheck) {
        // Same layout as the extra drills test: a 17 by 3 area over layers 8 and 9, 102 stone in
        // all.
        BlockPos origin = new BlockPos(30, 6, 3);
        RigTestKit.build(h, origin, Map.of());
        BoundingBox area = RigTestKit.layout(h, origin).digArea(17, 3);
        int y0 = RigTestKit.absY(h, 8), y1 = RigTestKit.absY(h, 9);
        fillStone(h, area, y0, y1);
        // Stage 0 waits for the split state, 1 means reloaded, 2 means started again; succeedWhen
        // expects 1 when rechecking and 2 when not.
        final int[] stage = {0}; // 0 digging, 1 reloaded, 2 started again
        h.runAfterDelay(3L, () -> {
            var be = RigTestKit.ready(h, RigTestKit.rig(h, origin), 8);
            be.upgrades().setStackInSlot(0, new ItemStack(ModContent.SIZE_UPGRADE_1.get()));
            be.upgrades().setStackInSlot(1, new ItemStack(ModContent.EXTRA_DRILLS_UPGRADE.get()));
            be.setArea(17, 3);
            RigTestKit.groundUnderLegs(h, be, 17, 3);
            be.start(null);
        });
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h, origin);
            if (be == null) return;
            if (stage[0] == 0 && be.drillCursors() == 2 && be.status() == QuarryControllerBlockEntity.Status.DIGGING
                    && be.cursorDone(0) && !be.cursorDone(1)) {
                stage[0] = 1;
                // Saved as finished and stopped although drill 2 still has its strip.
                RigTestKit.reload(h, origin, tag -> {
                    // Rewrites the saved tag so the rig loads finished and not running, even
                    // though drill 2's strip is not done.
                    tag.putString("phase", "finished");
                    tag.putBoolean("running", false);
                    return tag;
                }, fresh -> fresh.setTestRecheck(recheck));
                return;
            }
            // Without the recheck, the test waits for the first game tick divisible by 20 after
            // the reload; that gives the loaded rig up to 20 ticks to show it stays FINISHED
            // before Start is pressed.
            if (stage[0] == 1 && !recheck && h.getLevel().getGameTime() % 20L == 0L) {
                h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED,
                        "recheck off: it stays as it was saved until Start, status " + be.status());
                // start must return true here, showing a rig saved as finished with a strip left
                // accepts Start.
                h.assertTrue(be.start(null), "Start digs the rest (not \"already finished\")");
                stage[0] = 2;
            }
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h, origin);
            // The stage must match the path: 1 when the recheck dug the strip, 2 when Start was
            // needed.
            h.assertTrue(stage[0] == (recheck ? 1 : 2), "saved as 2.0.0 left it" + (recheck ? "" : ", then started"));
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED && be.cursorDone(1),
                    "finished with every strip done, status " + be.status());
            assertAreaDug(h, area, y0, y1);
            h.assertTrue(be.blocksMined() == 102L, "every block once: " + be.blocksMined());
        });
    }

    /**
     * A 20 by 3 area with a size upgrade, reloaded once at least 20 blocks are mined, must go on
     * to finish and mine all 120 blocks (20 times 3 times 2 layers) once each.
     */
    @GameTest(template = "empty64", timeoutTicks = 2400)
    public static void rigWithASizeUpgradeKeepsDiggingAfterAReload(GameTestHelper h) {
        BlockPos origin = new BlockPos(30, 6, 3);
        RigTestKit.build(h, origin, Map.of());
        BoundingBox area = RigTestKit.layout(h, origin).digArea(20, 3);
        int y0 = RigTestKit.absY(h, 8), y1 = RigTestKit.absY(h, 9);
        fillStone(h, area, y0, y1);
        final boolean[] reloaded = {false};
        h.runAfterDelay(3L, () -> {
            var be = RigTestKit.ready(h, RigTestKit.rig(h, origin), 8);
            be.upgrades().setStackInSlot(0, new ItemStack(ModContent.SIZE_UPGRADE_1.get()));
            be.upgrades().setStackInSlot(1, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            be.setArea(20, 3);
            RigTestKit.groundUnderLegs(h, be, 20, 3);
            be.start(null);
        });
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h, origin);
            if (be != null && !reloaded[0] && be.status() == QuarryControllerBlockEntity.Status.DIGGING
                    && be.blocksMined() >= 20L) {
                reloaded[0] = true;
                RigTestKit.reload(h, origin, null, fresh -> fresh.setTestRecheck(false));
            }
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h, origin);
            h.assertTrue(reloaded[0], "reloaded mid-dig");
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED,
                    "finished after the reload, status " + be.status());
            h.assertTrue(be.blocksMined() == 120L, "every block once: " + be.blocksMined());
        });
    }

    /**
     * With the speed upgrade the test treats six blocks as one bite, and reloads when the mined
     * count sits part way through one.
     */
    @GameTest(template = BOX, timeoutTicks = 1600)
    public static void reloadMidBiteLeavesNothingBehind(GameTestHelper h) {
        RigTestKit.build(h);
        RigTestKit.fillArea(h, Blocks.STONE, 6, 9);
        final boolean[] reloaded = {false};
        h.runAfterDelay(3L, () -> {
            var be = RigTestKit.ready(h, 6);
            be.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            be.start(null);
        });
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h);
            // Reload when the count of mined blocks is not a whole number of bites.
            if (be != null && !reloaded[0] && be.status() == QuarryControllerBlockEntity.Status.DIGGING
                    && be.blocksMined() >= 13L && be.blocksMined() % 6L != 0L) {
                reloaded[0] = true;
                RigTestKit.reload(h, RigTestKit.ORIGIN, null, fresh -> fresh.setTestRecheck(false));
            }
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h);
            h.assertTrue(reloaded[0], "reloaded mid-bite");
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED, "finished, status " + be.status());
            assertDug(h, 6, 9);
            // 36 is the 3 by 3 area over layers 6 to 9, so no block is left or mined twice across
            // the split bite.
            h.assertTrue(be.blocksMined() == 36L, "every block once: " + be.blocksMined());
        });
    }

    /**
     * A 128 x 128 rig with four drills, saved as finished 64 layers down, rechecks the whole
     * hole on load, finds the 40 blocks dropped into it and digs them, with no scan tick taking
     * 50 ms or more. Runs in its own batch.
     */
    @GameTest(template = BOX, batch = "recheck_big", timeoutTicks = 6000)
    public static void bigRigDeepDownRechecksWithoutALongTick(GameTestHelper h) {
        // Placed high in the template (y 100) so the 64-layer hole below fits between the rig and
        // the template floor.
        BlockPos origin = new BlockPos(10, 100, 1);
        RigTestKit.build(h, origin, Map.of());
        int top = 104, bottom = top - 63; // 64 layers
        final int[] found = {-1};
        final boolean[] logged = {false};
        h.runAfterDelay(3L, () -> {
            var be = RigTestKit.rig(h, origin);
            h.assertTrue(be.isFormed(), "the big rig formed");
            be.upgrades().setStackInSlot(0, new ItemStack(ModContent.SIZE_UPGRADE_3.get())); // 128 x 128
            be.upgrades().setStackInSlot(1, new ItemStack(ModContent.EXTRA_DRILLS_UPGRADE.get())); // 4 drills
            // A stone-walled hole the whole depth, and cobblestone dropped at random inside it -
            // the leftovers. Then a saved state where every drill is done at the bottom.
            // Placed with flags 2, so no neighbour updates fire.
            BoundingBox area = be.layout().digArea(128, 128);
            // The direct level calls below take absolute positions, so area and heights are all
            // absolute here.
            ServerLevel level = h.getLevel();
            int absTop = RigTestKit.absY(h, top), absBottom = RigTestKit.absY(h, bottom);
            // For each layer from the bottom up to just below the top, a ring of stone is set one
            // block outside the area. The x loop spans minX - 1 to maxX + 1 and so covers the four
            // corners, leaving the z loop only the two side walls between them.
            for (int y = absBottom; y < absTop; y++) {
                for (int x = area.minX() - 1; x <= area.maxX() + 1; x++) {
                    level.setBlock(new BlockPos(x, y, area.minZ() - 1), Blocks.STONE.defaultBlockState(), 2);
                    level.setBlock(new BlockPos(x, y, area.maxZ() + 1), Blocks.STONE.defaultBlockState(), 2);
                }
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    level.setBlock(new BlockPos(area.minX() - 1, y, z), Blocks.STONE.defaultBlockState(), 2);
                    level.setBlock(new BlockPos(area.maxX() + 1, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
            }
            // A fixed seed gives the same 40 positions on every run, keeping the test repeatable.
            Random rng = new Random(312L);
            Set<BlockPos> fallen = new HashSet<>();
            while (fallen.size() < 40) fallen.add(new BlockPos(area.minX() + rng.nextInt(128), absBottom + rng.nextInt(64), area.minZ() + rng.nextInt(128)));
            for (BlockPos p : fallen) level.setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 2);

            // No post-load hook is passed; the tag alone sets the saved state.
            RigTestKit.reload(h, origin, tag -> {
                tag.putInt("area_w", 128);
                tag.putInt("area_l", 128);
                tag.putString("phase", "finished");
                tag.putBoolean("running", false);
                // The frame is built and the floor is the bottom of the hole.
                tag.putBoolean("frame_built", true);
                tag.putInt("frame_v", 2);
                // stop_at_y is the hole's bottom while each cursor sits one layer below it marked
                // done, so every drill reads as finished at the bottom.
                tag.putInt("stop_at_y", absBottom);
                tag.putInt("energy", 1_000_000);
                CompoundTag done = new CompoundTag();
                done.putString("mode", "dig_all");
                done.putInt("y", absBottom - 1);
                done.putBoolean("done", true);
                done.putInt("depth", 1);
                done.putInt("next_depth", 1);
                // Copies are stored so the main cursor and each of the three extra drills (four in
                // all, matching drills_for) get their own tag object.
                tag.put("cursor", done.copy());
                tag.putInt("drills_for", 4);
                ListTag extra = new ListTag();
                for (int i = 0; i < 3; i++) {
                    CompoundTag e = new CompoundTag();
                    e.put("cursor", done.copy());
                    extra.add(e);
                }
                tag.put("extra_drills", extra);
                return tag;
            }, null);
        });
        h.onEachTick(() -> {
            var be = RigTestKit.rig(h, origin);
            // Captured once, the first tick the recheck is in LEFTOVERS; the -1 start value marks
            // "not yet seen".
            if (be != null && found[0] < 0 && be.recheckState().state() == Recheck.State.LEFTOVERS) {
                found[0] = be.recheckState().lastFound();
            }
        });
        h.succeedWhen(() -> {
            var be = RigTestKit.rig(h, origin);
            var rc = be.recheckState();
            h.assertTrue(found[0] == 40, "found the 40 fallen blocks, got " + found[0]);
            // IDLE shows the recheck ended after digging, not just that the rig reports FINISHED.
            h.assertTrue(be.status() == QuarryControllerBlockEntity.Status.FINISHED && rc.state() == Recheck.State.IDLE,
                    "dug them and finished again, status " + be.status());
            h.assertTrue(be.blocksMined() >= 40, "the 40 dug: " + be.blocksMined());
            // succeedWhen runs every tick until it passes, so this flag keeps the summary to one
            // log line; it is logged before the 50 ms check, so the figures appear even when that
            // check fails.
            if (!logged[0]) {
                logged[0] = true;
                LogUtils.getLogger().info(
                        "Big recheck: 128 x 128 x 64 layers, 4 drills: {} ticks, longest tick {} ms, {} sections and {} blocks looked at",
                        rc.ticks(), String.format(Locale.ROOT, "%.2f", rc.longestMillis()),
                        rc.sectionsLooked(), rc.blocksLooked());
            }
            h.assertTrue(rc.longestMillis() < 50.0,
                    "no long tick: the longest scan tick took " + rc.longestMillis() + " ms");
        });
    }

    /** Fills the dig area with stone from y0 to y1, absolute heights. */
    private static void fillStone(GameTestHelper h, BoundingBox area, int y0, int y1) {
        // Flag 3 sends block updates and client changes, unlike the big test's flag 2, which only
        // updates clients.
        for (int y = y0; y <= y1; y++)
            for (int x = area.minX(); x <= area.maxX(); x++)
                for (int z = area.minZ(); z <= area.maxZ(); z++)
                    h.getLevel().setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
    }

    /** Asserts the dig area is air from y0 to y1, absolute heights. */
    private static void assertAreaDug(GameTestHelper h, BoundingBox area, int y0, int y1) {
        for (int y = y0; y <= y1; y++)
            for (int x = area.minX(); x <= area.maxX(); x++)
                for (int z = area.minZ(); z <= area.maxZ(); z++)
                    h.assertTrue(h.getLevel().getBlockState(new BlockPos(x, y, z)).isAir(),
                            "dug at " + h.relativePos(new BlockPos(x, y, z)));
    }

    /**
     * Checks the 3 by 3 column at relative x and z 7 to 9, which is the area the default rig digs
     * in the small template, from relative y0 to y1.
     */
    private static void assertDug(GameTestHelper h, int y0, int y1) {
        for (int y = y0; y <= y1; y++)
            for (int x = 7; x <= 9; x++)
                for (int z = 7; z <= 9; z++)
                    h.assertTrue(h.getBlockState(new BlockPos(x, y, z)).isAir(), "dug at " + x + "," + y + "," + z);
    }

}
