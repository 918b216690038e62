/*
 * Game tests for the Heavy Generator: its output rate, its burn time and FE per item compared with
 * a Coal Generator, its refusal to burn when full, and three of them feeding a fully upgraded rig.
 * Each test places blocks, then schedules work either at fixed tick delays or by checking every
 * tick, and asserts on block-entity state. The gen helper reads a generator at a test-relative
 * position. The coalGen helper reads the Coal Generator at an absolute position above the rig's
 * Energy Port, which RigTestKit supplies.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlock;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.HeavyGeneratorBlock;
import com.vallevan.colossalquarry.block.HeavyGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.PortBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.rig.RigLayout;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class GeneratorGameTests {

    private static final String BOX = "empty16";

    @GameTest(template = BOX, timeoutTicks = 200)
    public static void heavyGeneratorMakes480FePerTick(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 2, 2);
        helper.setBlock(pos, ModContent.HEAVY_GENERATOR.get());

        // A one-element array lets the scheduled lambdas write a value that a later lambda reads,
        // since captured locals must be effectively final.
        final int[] at20 = new int[1];
        helper.runAfterDelay(1, () -> gen(helper, pos).fuel().setStackInSlot(0, new ItemStack(Items.COAL)));
        // The baseline is taken at tick 20, after the coal went in at tick 1, so the 20→120 window
        // covers 100 steady ticks with no startup: 100 × 480 = 48,000.
        helper.runAfterDelay(20, () -> at20[0] = gen(helper, pos).energyStored());
        helper.runAfterDelay(120, () -> {
            CoalGeneratorBlockEntity g = gen(helper, pos);
            helper.assertTrue(g instanceof HeavyGeneratorBlockEntity, "a Heavy Generator block entity");
            int made = g.energyStored() - at20[0];
            helper.assertTrue(made == 48_000, "100 ticks x 480 FE/t = 48,000 FE, got " + made);
            // Index 6 of menuData is expected to carry the current FE/t shown on the screen.
            helper.assertTrue(g.menuData.get(6) == 480, "the screen says 480 FE/t, got " + g.menuData.get(6));
            helper.assertTrue(helper.getBlockState(pos).getValue(CoalGeneratorBlock.LIT), "lit");
            helper.assertTrue(g.capacity() == 400_000 && g.pushPerSide() == 1_600,
                    "400,000 FE buffer, 1,600 FE/t per side");
            helper.succeed();
        });
    }

    /**
     * Same FE per coal, 8x the speed: a Heavy Generator and a Coal Generator each burn one coal,
     * and a Heavy Generator burns a stick.
     */
    @GameTest(template = BOX, timeoutTicks = 1900)
    public static void heavyGeneratorBurns8xFasterForTheSameFe(GameTestHelper helper) {
        RigTestKit.build(helper);
        BlockPos heavy = new BlockPos(1, 1, 1);
        BlockPos stick = new BlockPos(1, 1, 14);
        helper.setBlock(heavy, ModContent.HEAVY_GENERATOR.get());
        helper.setBlock(stick, ModContent.HEAVY_GENERATOR.get());
        // A Coal Generator standing on the rig's Energy Port.
        helper.getLevel().setBlock(RigTestKit.at(helper, RigTestKit.ENERGY_PORT).above(),
                ModContent.COAL_GENERATOR.get().defaultBlockState(), 3);

        // Index 1 is a placeholder: the loop reads the Coal Generator through coalGen instead of
        // through this array.
        BlockPos[] all = {heavy, null, stick};
        // -1 means "not seen yet" in both arrays.
        long[] lit = {-1, -1, -1};
        long[] out = {-1, -1, -1};

        helper.runAfterDelay(3, () -> {
            gen(helper, heavy).fuel().setStackInSlot(0, new ItemStack(Items.COAL));
            coalGen(helper).fuel().setStackInSlot(0, new ItemStack(Items.COAL));
            gen(helper, stick).fuel().setStackInSlot(0, new ItemStack(Items.STICK));
        });

        // Record the tick each generator catches and the tick it runs out.
        helper.onEachTick(() -> {
            for (int i = 0; i < 3; i++) {
                CoalGeneratorBlockEntity g = (i == 1) ? coalGen(helper) : gen(helper, all[i]);
                // Skips a slot whose block entity is missing.
                if (g == null) {
                    continue;
                }
                if (lit[i] < 0 && g.isBurning()) {
                    lit[i] = helper.getTick();
                }
                // A stop is recorded only after a start has been seen, so a generator that has not
                // yet lit is never marked as out.
                if (lit[i] >= 0 && out[i] < 0 && !g.isBurning()) {
                    out[i] = helper.getTick();
                }
            }
        });

        // The condition is retried every tick until it passes or the 1,900-tick timeout runs out.
        // It cannot pass before the Coal Generator's 1,600-tick burn ends, by which point the
        // Heavy Generators have long finished.
        helper.succeedWhen(() -> {
            helper.assertTrue(out[1] >= 0, "Coal Generator still burning its coal");

            long heavyTicks = out[0] - lit[0];
            long coalTicks = out[1] - lit[1];
            // One tick of slack allows for the tick on which burning is first observed.
            helper.assertTrue(Math.abs(heavyTicks - 200) <= 1,
                "Heavy Generator burns one coal in 200 ticks (1,600 / 8), took " + heavyTicks);
            helper.assertTrue(Math.abs(coalTicks - 1_600) <= 1,
                "Coal Generator burns one coal in 1,600 ticks, took " + coalTicks);

            // The same 1,600 x 60 FE both times.
            int heavyFe = gen(helper, heavy).energyStored();
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            // The Coal Generator pushes into the Energy Port beneath it, so its total output is
            // its own buffer plus the rig's: 1,600 × 60 = 96,000, which matches the Heavy
            // Generator's 200 × 480.
            int coalFe = coalGen(helper).energyStored() + rig.energy().getEnergyStored();
            helper.assertTrue(heavyFe == 96_000 && coalFe == 96_000,
                "the same 96,000 FE per coal: Heavy " + heavyFe + ", Coal Generator " + coalFe);

            // 6,000 for a stick, in the Heavy Generator as well.
            int stickFe = gen(helper, stick).energyStored();
            // The stick burns for one eighth of the Coal Generator's time but gives the same total
            // FE.
            helper.assertTrue(stickFe == 6_000, "a stick gives 6,000 FE in the Heavy Generator too, got " + stickFe);
        });
    }

    @GameTest(template = BOX, timeoutTicks = 200)
    public static void heavyGeneratorStopsWhenFull(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 2, 2);
        helper.setBlock(pos, ModContent.HEAVY_GENERATOR.get());
        helper.runAfterDelay(1, () -> {
            CoalGeneratorBlockEntity g = gen(helper, pos);
            // The buffer is filled before fuel is added, so the generator should never start and
            // the coal count must stay at 1.
            g.setEnergy(g.capacity());
            g.fuel().setStackInSlot(0, new ItemStack(Items.COAL, 1));
        });
        helper.runAfterDelay(40, () -> {
            CoalGeneratorBlockEntity g = gen(helper, pos);
            helper.assertTrue(g.fuel().getStackInSlot(0).getCount() == 1, "full: doesn't burn fuel");
            helper.assertFalse(g.isBurning(), "not burning");
            helper.assertTrue(g.energyStored() == 400_000, "still full");
            helper.succeed();
        });
    }

    /**
     * 3 x 480 FE/t covers the 1,280 FE/t a Speed III + Fortune III rig needs.
     */
    @GameTest(template = BOX, timeoutTicks = 400)
    public static void threeHeavyGeneratorsFeedAMaxedRig(GameTestHelper helper) {
        // Extra blocks keyed by "x,y,z" layout coordinates add two Energy Ports to the built rig.
        RigTestKit.build(helper, Map.of(
            "1,4,2", ModContent.ENERGY_PORT.get().defaultBlockState(),
            "3,4,2", ModContent.ENERGY_PORT.get().defaultBlockState()));
        RigLayout layout = RigTestKit.layout(helper);
        // Each generator sits one block above the y=4 row where the added ports are placed.
        BlockPos[] gens = {layout.at(1, 5, 2), layout.at(2, 5, 2), layout.at(3, 5, 2)};
        for (BlockPos g : gens) {
            helper.getLevel().setBlock(g, ModContent.HEAVY_GENERATOR.get().defaultBlockState(), 3);
        }

        final int[] at30 = new int[1];
        helper.runAfterDelay(3, () -> {
            QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
            helper.assertTrue(rig.isFormed() && rig.ports().size() == 5,
                "formed with 3 Energy Ports, ports " + rig.ports().size());
            rig.upgrades().setStackInSlot(0, new ItemStack(ModContent.SPEED_UPGRADE_3.get()));
            rig.upgrades().setStackInSlot(1, new ItemStack(ModContent.FORTUNE_UPGRADE_3.get()));

            // III/III needs 1,280 FE/t; two Heavy Generators (960) cannot feed this rig.
            double needed = rig.energyPerBlock() * rig.blocksPerSecond() / 20.0;
            helper.assertTrue(needed == 1_280.0, "Speed III + Fortune III needs 1,280 FE/t, got " + needed);

            // Four coal per generator at 200 ticks each lasts 800 ticks, well past the measuring
            // window.
            for (BlockPos g : gens) {
                ((CoalGeneratorBlockEntity) helper.getLevel().getBlockEntity(g))
                    .fuel().setStackInSlot(0, new ItemStack(Items.COAL, 4));
            }
        });

        helper.runAfterDelay(30, () -> at30[0] = RigTestKit.rig(helper).energy().getEnergyStored());
        helper.runAfterDelay(130, () -> {
            // The window from tick 30 to tick 130 is 100 ticks. If the rig gets every generator's
            // full output, the gain is 144,000 FE, and 144,000 / 100 = 1,440.
            int perTick = (RigTestKit.rig(helper).energy().getEnergyStored() - at30[0]) / 100;
            helper.assertTrue(perTick >= 1_280,
                "3 Heavy Generators fill the rig at 1,280 FE/t or more, got " + perTick);
            helper.assertTrue(perTick == 1_440, "exactly 3 x 480 = 1,440 FE/t, got " + perTick);
            helper.succeed();
        });
    }

    private static CoalGeneratorBlockEntity gen(GameTestHelper helper, BlockPos rel) {
        // rel is relative to the test structure; the helper resolves it to a world position.
        return (CoalGeneratorBlockEntity) helper.getBlockEntity(rel);
    }

    /** The Coal Generator standing on the rig's Energy Port. */
    private static CoalGeneratorBlockEntity coalGen(GameTestHelper helper) {
        // RigTestKit.at already returns a world position, so this reads the level directly rather
        // than going through the test-relative helper.
        return (CoalGeneratorBlockEntity) helper.getLevel()
            .getBlockEntity(RigTestKit.at(helper, RigTestKit.ENERGY_PORT).above());
    }
}
