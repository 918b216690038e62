/*
 * Game tests that build a quarry rig with RigTestKit, then move FE through its Energy Ports using
 * the capability that Platform.energyAt returns, and check where the energy goes. Each test
 * schedules its steps with runAfterDelay at fixed tick offsets. Setup runs a few ticks after
 * build, once the rig is formed, and the assertions run later, after the port has had ticks to
 * push or refuse FE. One-slot arrays carry a battery or a saved tag from one scheduled lambda to a
 * later one. The private helpers at the end find the two port positions, cast the block entity and
 * rebuild it from NBT to act like a reload.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlock;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.PortBlock;
import com.vallevan.colossalquarry.block.PortBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.rig.EnergyPortMode;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Input/Output energy ports.
 *
 * <p>An Input port (the default) takes power in and gives none back. An Output port gives
 * the rig's stored FE out and never takes any in.
 *
 * <p>The tests go through the real NeoForge {@code IEnergyStorage} exposed at the port and
 * try to move FE through it, rather than asserting a field they set.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class EnergyPortGameTests {

    /**
     * Template that every test here runs in; RigTestKit builds the rig inside it.
     */
    private static final String BOX = "empty16";
    /**
     * Per-tick output allowance the tests expect from Output ports; the last test shows it is one
     * pool for the whole rig, not one per port.
     */
    private static final int CAP = 20_000;

    /**
     * An Input port never lets FE out.
     *
     * <p>A new port is Input: it must accept energy, and must never give any up.
     */
    @GameTest(template = BOX)
    public static void energyPortInputGivesNothingOut(GameTestHelper helper) {
        RigTestKit.build(helper);
        // One-slot array so the battery placed in the tick-3 lambda can be read again in the
        // tick-25 lambda.
        EnergyStorage[] cell = new EnergyStorage[1];

        // The three-tick delay lets the rig form before its buffer and ports are touched.
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Setting the buffer directly gives an exact figure for the later checks.
            rig.energyStorage().set(500_000);
            BlockPos pos = energyPort(helper);

            helper.assertTrue(port(helper, pos).energyMode() == EnergyPortMode.INPUT,
                "a new Energy Port is in Input mode, got " + port(helper, pos).energyMode());
            // PUSH false is the non-ticking block state, so the port has no chance to send FE to
            // neighbours.
            helper.assertFalse(
                helper.getLevel().getBlockState(pos).getValue(PortBlock.PUSH),
                "Input: no push state, so it doesn't tick");

            // Every face is checked because the exposed storage could differ from one side to
            // another.
            for (Direction side : Direction.values()) {
                IEnergyStorage cap = Platform.energyAt(helper.getLevel(), pos, side);
                helper.assertTrue(cap != null, "the Energy Port offers FE storage on " + side);
                helper.assertFalse(cap.canExtract(), "Input: canExtract is false on " + side);
                // Both the simulated and the real extraction must return zero.
                helper.assertTrue(
                    cap.extractEnergy(100_000, true) == 0 && cap.extractEnergy(100_000, false) == 0,
                    "Input: nothing comes out on " + side);
            }
            helper.assertTrue(rig.energy().getEnergyStored() == 500_000,
                "the rig's FE is untouched, got " + rig.energy().getEnergyStored());

            // But it still takes FE in.
            IEnergyStorage in = Platform.energyAt(helper.getLevel(), pos, Direction.UP);
            // This real receive of 1,000 raises the buffer to 501,000, which is the figure the
            // tick-25 check expects.
            helper.assertTrue(in.canReceive() && in.receiveEnergy(1_000, false) == 1_000,
                "Input still takes FE in");

            // Give it the chance to do the forbidden thing.
            cell[0] = TestBattery.place(helper, pos.above(), 100_000);
        });

        helper.runAfterDelay(25, () -> {
            // Twenty-two ticks after the battery was placed it is still empty, so the port never
            // pushed into it.
            helper.assertTrue(cell[0].getEnergyStored() == 0,
                "a battery against an Input port gets nothing, got " + cell[0].getEnergyStored());
            int stored = RigTestKit.rig(helper).energy().getEnergyStored();
            // 500,000 plus the 1,000 received above; any FE lost to the battery would bring it
            // below this.
            helper.assertTrue(stored == 501_000, "the rig keeps all its FE, got " + stored);
            helper.succeed();
        });
    }

    /**
     * An Output port fills a battery from the rig's buffer.
     */
    @GameTest(template = BOX)
    public static void energyPortOutputFillsABattery(GameTestHelper helper) {
        RigTestKit.build(helper);
        EnergyStorage[] cell = new EnergyStorage[1];

        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // The buffer of 100,000 is more than the battery's 60,000, so the battery's size sets
            // how much moves and 40,000 should stay behind.
            rig.energyStorage().set(100_000);
            BlockPos pos = energyPort(helper);
            cell[0] = TestBattery.place(helper, pos.above(), 60_000);

            // Switching to Output must set PUSH on the block state, and this is checked right
            // away.
            port(helper, pos).setEnergyMode(EnergyPortMode.OUTPUT);
            helper.assertTrue(
                helper.getLevel().getBlockState(pos).getValue(PortBlock.PUSH),
                "Output is the push state (the port ticks)");
        });

        // The CAP is a rate, not a one-shot: at most 20,000 FE a tick.
        helper.runAfterDelay(4, () -> {
            // One tick after the switch, no more than CAP can have reached the battery.
            int got = cell[0].getEnergyStored();
            helper.assertTrue(got <= CAP, "at most max_energy_output (" + CAP + ") in one tick, got " + got);
        });

        helper.runAfterDelay(30, () -> {
            int got = cell[0].getEnergyStored();
            int left = RigTestKit.rig(helper).energy().getEnergyStored();
            // By tick 30, at up to 20,000 a tick, three ticks are enough to fill 60,000, leaving
            // 100,000 - 60,000 = 40,000 in the rig.
            helper.assertTrue(got == 60_000, "the battery fills up: 60,000 FE, got " + got);
            helper.assertTrue(left == 40_000,
                "the rig's buffer goes down by the same 60,000 FE: 40,000 left, got " + left);
            helper.succeed();
        });
    }

    /**
     * An Output port never takes FE in, even from a generator sitting right against it.
     */
    @GameTest(template = BOX)
    public static void energyPortOutputNeverTakesFEIn(GameTestHelper helper) {
        RigTestKit.build(helper);

        // A coal generator against the Energy Port.
        BlockPos gen = RigTestKit.at(helper, RigTestKit.ENERGY_PORT).above();
        // The generator is placed before the rig is formed. Flag 3 is the usual update flag:
        // notify neighbours and send the change to clients.
        helper.getLevel().setBlock(gen, ModContent.COAL_GENERATOR.get().defaultBlockState(), 3);

        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // Emptying the buffer means any FE that gets in shows up as a nonzero reading.
            rig.energyStorage().set(0);
            BlockPos pos = energyPort(helper);
            port(helper, pos).setEnergyMode(EnergyPortMode.OUTPUT);

            for (Direction side : Direction.values()) {
                IEnergyStorage cap = Platform.energyAt(helper.getLevel(), pos, side);
                helper.assertTrue(cap != null && cap.canExtract(),
                    "Output: canExtract is true on " + side);
                helper.assertFalse(cap.canReceive(),
                    "Output: canReceive is false on " + side);
                // A receive of 5,000 must give 0 both when simulated and when done for real.
                helper.assertTrue(
                    cap.receiveEnergy(5_000, true) == 0 && cap.receiveEnergy(5_000, false) == 0,
                    "Output: takes nothing in on " + side);
            }
            helper.assertTrue(rig.energy().getEnergyStored() == 0, "still empty");

            // The generator has a full buffer to put in. Let it try.
            CoalGeneratorBlockEntity g =
                (CoalGeneratorBlockEntity) helper.getLevel().getBlockEntity(gen);
            // With the generator full, any push would change either the rig or the generator, and
            // the tick-30 lambda checks both.
            g.setEnergy(g.capacity());
        });

        helper.runAfterDelay(30, () -> {
            CoalGeneratorBlockEntity g =
                (CoalGeneratorBlockEntity) helper.getLevel().getBlockEntity(gen);
            int stored = RigTestKit.rig(helper).energy().getEnergyStored();
            helper.assertTrue(stored == 0,
                "Output: a generator against it puts nothing in, got " + stored);
            // The generator still being full shows its FE went nowhere, not only that the rig
            // turned it away.
            helper.assertTrue(g.energyStored() == g.capacity(),
                "the generator kept its FE, got " + g.energyStored());

            // Flip it back to Input and it takes power again.
            port(helper, energyPort(helper)).setEnergyMode(EnergyPortMode.INPUT);
        });

        // Ten ticks after switching back to Input, PUSH is off and the generator has fed the rig.
        // Only a value above zero is required, since the amount depends on the generator's rate.
        helper.runAfterDelay(40, () -> {
            helper.assertFalse(
                helper.getLevel().getBlockState(energyPort(helper)).getValue(PortBlock.PUSH),
                "Input: push state off again");
            int stored = RigTestKit.rig(helper).energy().getEnergyStored();
            helper.assertTrue(stored > 0,
                "back in Input mode the generator feeds the rig, got " + stored);
            helper.succeed();
        });
    }

    /**
     * The mode survives a save, and a save from before 1.4.0 reads as Input.
     */
    @GameTest(template = BOX)
    public static void energyPortModeSurvivesSaveAndReload(GameTestHelper helper) {
        RigTestKit.build(helper);
        EnergyStorage[] cell = new EnergyStorage[1];
        // Holds the port's NBT from while it was still in Input mode, so the tick-20 step can
        // build an old-style save from it.
        CompoundTag[] old = new CompoundTag[1];

        helper.runAfterDelay(3, () -> {
            ServerLevel level = helper.getLevel();
            BlockPos pos = energyPort(helper);

            // Kept to build an old-style save from later, with energy_mode stripped.
            old[0] = port(helper, pos).saveWithFullMetadata(level.registryAccess());
            port(helper, pos).setEnergyMode(EnergyPortMode.OUTPUT);
            // Saved after the switch, so the tag carries energy_mode "output", which the next
            // assertion checks.
            CompoundTag saved = port(helper, pos).saveWithFullMetadata(level.registryAccess());
            helper.assertTrue("output".equals(saved.getString("energy_mode")),
                "the mode is saved with the port: " + saved);

            // reload swaps only the block entity and leaves the block state as it is, so PUSH is
            // checked on its own below.
            reload(level, pos, saved);

            helper.assertTrue(port(helper, pos).energyMode() == EnergyPortMode.OUTPUT,
                "Output after reloading, got " + port(helper, pos).energyMode());
            helper.assertTrue(
                level.getBlockState(pos).getValue(PortBlock.PUSH),
                "push state kept");

            IEnergyStorage cap = Platform.energyAt(level, pos, Direction.UP);
            helper.assertTrue(cap != null && cap.canExtract() && !cap.canReceive(),
                "the reloaded port gives FE out");

            // The buffer is now the limit: the battery holds 1,000,000, so by tick 20 exactly the
            // 50,000 in the buffer should have moved, at up to 20,000 a tick.
            RigTestKit.rig(helper).energyStorage().set(50_000);
            cell[0] = TestBattery.place(helper, pos.above(), 1_000_000);
        });

        helper.runAfterDelay(20, () -> {
            helper.assertTrue(cell[0].getEnergyStored() == 50_000,
                "the reloaded port still pushes: 50,000 FE in the battery, got " + cell[0].getEnergyStored());

            // A port saved with no energy_mode reads as Input.
            ServerLevel level = helper.getLevel();
            BlockPos pos = energyPort(helper);
            // Copying keeps the stored tag as it was; only the copy loses energy_mode.
            CompoundTag before = old[0].copy();
            before.remove("energy_mode");
            // PUSH is cleared by hand because reload swaps only the block entity, and the state
            // still shows the earlier Output mode.
            level.setBlock(pos,
                level.getBlockState(pos).setValue(PortBlock.PUSH, false), 3);
            reload(level, pos, before);

            // A tag with no energy_mode key must read back as INPUT.
            helper.assertTrue(port(helper, pos).energyMode() == EnergyPortMode.INPUT,
                "a port from before 1.4.0 is Input, got " + port(helper, pos).energyMode());
            IEnergyStorage cap = Platform.energyAt(level, pos, Direction.UP);
            helper.assertTrue(cap != null && cap.canReceive() && !cap.canExtract(),
                "and takes FE in");
            helper.succeed();
        });
    }

    /**
     * The 20,000 FE/t cap is shared across every Output port, not granted per port: two
     * Output ports do not give twice the rig's output.
     */
    @GameTest(template = BOX)
    public static void energyPortOutputIsCappedAcrossAllOutputPorts(GameTestHelper helper) {
        // The override places a second Energy Port at layout cell 1,4,2, the same cell that
        // secondPort reads.
        RigTestKit.build(helper, Map.of(
            "1,4,2", ModContent.ENERGY_PORT.get().defaultBlockState()));

        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // The extra port brings the rig to four ports.
            helper.assertTrue(rig.isFormed() && rig.ports().size() == 4,
                "formed with 4 ports, got " + rig.ports().size());
            rig.energyStorage().set(1_000_000);

            port(helper, energyPort(helper)).setEnergyMode(EnergyPortMode.OUTPUT);
            port(helper, secondPort(helper)).setEnergyMode(EnergyPortMode.OUTPUT);
        });

        // All three pulls are in one lambda, so they happen in the same tick and share one
        // allowance.
        helper.runAfterDelay(5, () -> {
            // Both ports draw from the same per-tick allowance.
            IEnergyStorage a = Platform.energyAt(helper.getLevel(), energyPort(helper), Direction.UP);
            IEnergyStorage b = Platform.energyAt(helper.getLevel(), secondPort(helper), Direction.UP);
            // 15,000 from the first port leaves 5,000 of the 20,000. The second port asks for
            // 15,000 and gets 5,000, and one more FE gets 0. The rig drops from 1,000,000 to
            // 980,000.
            int first = a.extractEnergy(15_000, false);
            int second = b.extractEnergy(15_000, false);
            int more = a.extractEnergy(1, false);

            helper.assertTrue(first == 15_000, "first pull: 15,000, got " + first);
            helper.assertTrue(second == 5_000,
                "both ports share 20000 FE/t: the second gets 5,000, got " + second);
            helper.assertTrue(more == 0, "nothing more this tick, got " + more);
            helper.assertTrue(RigTestKit.rig(helper).energy().getEnergyStored() == 980_000,
                "the rig gave exactly 20000");
        });

        // On the next tick the allowance is full again: a request for 1,000,000 returns 20,000,
        // and the rig drops to 960,000.
        helper.runAfterDelay(6, () -> {
            // Next tick the pool resets.
            IEnergyStorage b = Platform.energyAt(helper.getLevel(), secondPort(helper), Direction.UP);
            int next = b.extractEnergy(1_000_000, false);
            helper.assertTrue(next == CAP, "the next tick: " + CAP + " again, got " + next);
            helper.assertTrue(RigTestKit.rig(helper).energy().getEnergyStored() == 960_000,
                "the rig gave 2 x " + CAP);
            helper.succeed();
        });
    }

    /**
     * Position of the rig's standard Energy Port in the RigTestKit layout.
     */
    private static BlockPos energyPort(GameTestHelper helper) {
        return RigTestKit.at(helper, RigTestKit.ENERGY_PORT);
    }

    /**
     * Layout cell of the extra port; a port exists there only in the cap test, which adds one.
     */
    private static BlockPos secondPort(GameTestHelper helper) {
        return RigTestKit.layout(helper).at(1, 4, 2);
    }

    /**
     * The cast expects a PortBlockEntity at pos; any other block entity there throws
     * ClassCastException.
     */
    private static PortBlockEntity port(GameTestHelper helper, BlockPos pos) {
        return (PortBlockEntity) helper.getLevel().getBlockEntity(pos);
    }

    /** Round-trips the block entity through its saved NBT, as a world reload does. */
    private static void reload(ServerLevel level, BlockPos pos, CompoundTag saved) {
        var state = level.getBlockState(pos);
        // The old entity is removed first so that setBlockEntity installs a new object built only
        // from the tag, with no fields carried over from memory.
        level.removeBlockEntity(pos);
        // The tag has to come from saveWithFullMetadata, because loadStatic uses the type id
        // stored in it to choose what to build.
        var fresh = BlockEntity.loadStatic(pos, state, saved, level.registryAccess());
        level.setBlockEntity(fresh);
    }
}
