package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.compat.guidebook.QuarryGuidebook;
import com.vallevan.colossalquarry.conveyor.ConveyorBlock;
import com.vallevan.colossalquarry.conveyor.ConveyorLines;
import com.vallevan.colossalquarry.conveyor.SiloTransfer;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.RigShape;
import com.vallevan.colossalquarry.rig.RigTier;
import com.vallevan.colossalquarry.silo.SiloLayout;
import com.vallevan.colossalquarry.silo.SiloShape;
import com.vallevan.decayguides.api.GuidebookApi;
import com.vallevan.decayguides.api.StructureProvider;
import com.vallevan.decayguides.book.Book;
import com.vallevan.decayguides.book.Books;
import com.vallevan.decayguides.structure.Structure;
import com.vallevan.decayguides.validate.GuidebookValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every page that draws a build can build it.
 *
 * <p>The build a page draws is placed into the test grid and the same {@code check()} a machine
 * runs over a world is run, and has to make a complete machine. The numbers on the page are
 * the ones the build makes.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class GuidebookGameTests {

    /**
     * Every test starts from this template and places its own blocks at AT.
     */
    private static final String BOX = "empty16";

    /** Where a page's build is placed in the test box. */
    private static final BlockPos AT = new BlockPos(2, 1, 1);

    // ---------------------------------------------------------------- the book

    @GameTest(template = BOX)
    public static void guidebookIsValid(GameTestHelper helper) {
        // the guidebook library's own checks over this mod's book
        GuidebookValidator.validate("colossalquarry", helper.getLevel().getRecipeManager());

        // the server loaded the book, and every item of the mod has a page in it
        Book book = Books.get(QuarryGuidebook.BOOK);
        // A failed assert throws, so the loop below never runs with a null book.
        helper.assertTrue(book != null, "the server loaded " + QuarryGuidebook.BOOK);
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getNamespace().equals("colossalquarry")) {
                helper.assertTrue(book.pageForItem(id) != null, id + " has a page");
            }
        }
        // This is a lower bound, so adding pages does not fail the test.
        helper.assertTrue(book.pages().size() >= 36, "the book's pages loaded: " + book.pages().size());
        helper.succeed();
    }

    // ---------------------------------------------------------------------- the rig

    @GameTest(template = BOX)
    public static void guidebookRigForms(GameTestHelper helper) {
        Structure s = build("rig");

        // the steps the page shows, and the page's own claim about casing
        helper.assertTrue(count(s, 1) == 25 && count(s, 2) == 46
                && count(s, 3) == 1 && count(s, 4) == 1 && count(s, 5) == 25 && s.stepCount() == 5,
                "the page's steps: floor 25, walls 46, Controller, Energy Port, roof 25");
        // Floor, walls and roof are all casing: 25 + 46 + 25 = 96. The Controller and the Energy
        // Port are the other two blocks.
        helper.assertTrue(s.blockCounts().get(ModContent.QUARRY_CASING.get()) == 96,
                "the page says 96 Quarry Casing");

        BlockPos origin = place(helper, s);
        RigShape.Result r = formedRig(helper, origin, "rig");

        // the Energy Port forms, and belongs to this rig
        helper.assertTrue(r.ports().equals(List.of(origin.offset(QuarryGuidebook.RIG_ENERGY_PORT))),
                "one Energy Port: " + r.ports());
        // the Controller is step 3, the port step 4, as the page teaches them
        helper.assertTrue(step(s, QuarryGuidebook.RIG_CONTROLLER) == 3
                        && step(s, QuarryGuidebook.RIG_ENERGY_PORT) == 4,
                "the Controller is step 3, the Energy Port step 4");

        // the roof is part of the check: take the roof off and the rig does not form
        ServerLevel level = helper.getLevel();
        // Flag 2 sends the change to clients without notifying neighbours. So the rig is judged
        // only by the direct check below, not by anything reacting to the removal.
        for (Map.Entry<BlockPos, Structure.Entry> e : s.blocks().entrySet()) {
            if (e.getValue().step() == 5) level.setBlock(origin.offset(e.getKey()), Blocks.AIR.defaultBlockState(), 2);
        }
        helper.assertFalse(
                RigShape.check(level, origin.offset(QuarryGuidebook.RIG_CONTROLLER), QuarryGuidebook.RIG_FACING).formed(),
                "no roof, no rig");

        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void guidebookRigPortsForm(GameTestHelper helper) {
        Structure s = build("rig_ports");
        BlockPos origin = place(helper, s);
        RigShape.Result r = formedRig(helper, origin, "rig_ports");

        ServerLevel level = helper.getLevel();
        BlockPos item = origin.offset(QuarryGuidebook.PORTS_ITEM);
        BlockPos redstone = origin.offset(QuarryGuidebook.PORTS_REDSTONE);
        helper.assertTrue(level.getBlockState(item).is(ModContent.ITEM_PORT.get())
                        && level.getBlockState(redstone).is(ModContent.REDSTONE_PORT.get()),
                "an Item Port in a side, a Redstone Port in the top");

        BlockPos barrel = origin.offset(QuarryGuidebook.PORTS_BARREL);
        helper.assertTrue(level.getBlockState(barrel).is(Blocks.BARREL)
                && barrel.distManhattan(item) == 1, "a barrel touching the Item Port");

        // This is compared as sets, because the order in which the check lists ports is not part
        // of what the page claims.
        helper.assertTrue(new HashSet<>(r.ports()).equals(
                Set.of(origin.offset(QuarryGuidebook.RIG_ENERGY_PORT), item, redstone)),
                "all three belong to the rig: " + r.ports());
        helper.assertTrue(step(s, QuarryGuidebook.PORTS_ITEM) == 2
                && step(s, QuarryGuidebook.PORTS_BARREL) == 3
                && step(s, QuarryGuidebook.PORTS_REDSTONE) == 4,
                "the page's steps 2, 3 and 4");
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void guidebookPowerBuildTouchesTheEnergyPort(GameTestHelper helper) {
        // the rig forms, and the generator the page adds touches its Energy Port
        Structure s = build("power");
        BlockPos origin = place(helper, s);
        formedRig(helper, origin, "power");

        ServerLevel level = helper.getLevel();
        BlockPos gen = origin.offset(QuarryGuidebook.POWER_GENERATOR);
        BlockPos port = origin.offset(QuarryGuidebook.RIG_ENERGY_PORT);
        helper.assertTrue(level.getBlockState(gen).is(ModContent.COAL_GENERATOR.get())
                        && level.getBlockState(port).is(ModContent.ENERGY_PORT.get())
                        && gen.distManhattan(port) == 1,
                "a Coal Generator touching the Energy Port");
        helper.assertTrue(step(s, QuarryGuidebook.POWER_GENERATOR) == 2 && s.stepCount() == 2,
                "the generator is the page's step 2");
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void guidebookPumpBuildForms(GameTestHelper helper) {
        Structure s = build("pump");
        BlockPos origin = place(helper, s);
        RigShape.Result r = formedRig(helper, origin, "pump");

        ServerLevel level = helper.getLevel();
        BlockPos port = origin.offset(QuarryGuidebook.PUMP_FLUID_PORT);
        BlockPos gen = origin.offset(QuarryGuidebook.PUMP_GENERATOR);

        // the Fluid Port forms, and belongs to this rig ...
        helper.assertTrue(level.getBlockState(port).is(ModContent.FLUID_PORT.get())
                && r.ports().contains(port), "the Rig Fluid Port belongs to the rig");
        // ... and a Lava Generator touches it, away from the Energy Port
        helper.assertTrue(level.getBlockState(gen).is(ModContent.LAVA_GENERATOR.get())
                        && gen.distManhattan(port) == 1,
                "a Lava Generator touching it");
        // A distance greater than 1 means not adjacent, so this generator cannot be what feeds the
        // Energy Port.
        helper.assertTrue(gen.distManhattan(origin.offset(QuarryGuidebook.RIG_ENERGY_PORT)) > 1,
                "the generator is not against the Energy Port");

        helper.assertTrue(step(s, QuarryGuidebook.PUMP_FLUID_PORT) == 2
                && step(s, QuarryGuidebook.PUMP_GENERATOR) == 3, "the page's steps 2 and 3");
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void guidebookDigBuildIsTheRigsFrame(GameTestHelper helper) {
        // the frame the page draws is exactly the frame the rig's layout places
        Structure s = build("dig");
        BlockPos origin = place(helper, s);
        RigShape.Result r = formedRig(helper, origin, "dig");

        RigLayout lay = r.layout();
        // These are the same arguments as digArea below, so the frame and the hole compared come
        // from one size.
        Set<BlockPos> frame = new HashSet<>(lay.framePositions(5, 5));
        Set<BlockPos> shown = new HashSet<>();
        // the picture is drawn from its own corner and placed from the rig's: undo the shift
        BlockPos shift = shift(s);
        for (Map.Entry<BlockPos, Structure.Entry> e : s.blocks().entrySet()) {
            if (e.getValue().state().is(ModContent.GANTRY_FRAME.get())) {
                // Origin is the placing corner plus the shift, so origin + key − shift is exactly
                // where the block was placed. For example, a Controller drawn at (3,1,0) against a
                // rig Controller of (2,1,0) gives a shift of (1,0,0), and that is taken back off
                // here.
                shown.add(origin.offset(e.getKey()).subtract(shift));
                helper.assertTrue(e.getValue().step() == 2, "the frame is step 2");
            }
        }
        // Two empty sets would compare equal, so an empty frame is rejected on its own.
        helper.assertTrue(shown.equals(frame) && !frame.isEmpty(),
                "the picture's frame is RigLayout.framePositions: " + shown.size() + " vs " + frame.size());

        // and the hole is behind the rig
        helper.assertTrue(lay.digArea(5, 5).maxZ() < lay.shellBox().minZ(),
                "the hole is behind the rig (the page says so)");
        helper.succeed();
    }

    // ------------------------------------------------------------------ the silo

    @GameTest(template = BOX)
    public static void guidebookSilo3Forms(GameTestHelper helper) {
        // The casing count is the shell less the Terminal: 27 − 1 (the centre) − 1 = 25. The
        // capacity is 27 × 2048 = 55,296.
        silo(helper, 3, 25, 55_296);
    }

    @GameTest(template = BOX)
    public static void guidebookSilo5Forms(GameTestHelper helper) {
        // 125 − 27 = 98 shell blocks, less the Terminal gives 97. The capacity is 125 × 2048.
        silo(helper, 5, 97, 256_000);
    }

    @GameTest(template = BOX)
    public static void guidebookSilo7Forms(GameTestHelper helper) {
        // 343 − 125 = 218 shell blocks, less the Terminal gives 217. The capacity is 343 × 2048.
        silo(helper, 7, 217, 702_464);
    }

    @GameTest(template = BOX)
    public static void guidebookSilo9Forms(GameTestHelper helper) {
        // 729 − 343 = 386 shell blocks, less the Terminal gives 385. The capacity is 729 × 2048.
        silo(helper, 9, 385, 1_492_992);
    }

    /** Build one size of the silo, and check the page. */
    private static void silo(GameTestHelper helper, int n, int casing, long items) {
        // one build, four sizes
        StructureProvider provider = GuidebookApi.structure(ModContent.id("silo"));
        helper.assertTrue(provider != null && provider.sizes().equals(QuarryGuidebook.SILO_SIZES),
                "the silo's sizes: 3, 5, 7, 9");
        Structure s = provider.build(n);

        helper.assertTrue(s.blockCounts().get(ModContent.SILO_CASING.get()) == casing,
                "the page says " + casing + " Silo Casing for " + n);

        if (n == 3) {
            // the steps the page shows, at the smallest size, and silo_small is the same build
            helper.assertTrue(count(s, 1) == 9 && count(s, 2) == 7
                            && count(s, 3) == 1 && count(s, 4) == 9,
                    "the page's steps: floor 9, ring 7, Terminal, roof 9");

            StructureProvider small = GuidebookApi.structure(ModContent.id("silo_small"));
            // silo_small offers no sizes, so it is built with 0. Its block map must equal the
            // size-3 silo's entry for entry.
            helper.assertTrue(small != null && small.sizes().isEmpty()
                            && small.build(0).blocks().equals(s.blocks()),
                    "silo_small is the 3 x 3 x 3");
        }

        BlockPos origin = place(helper, s);
        SiloShape.Result r = formedSilo(helper, origin.offset(QuarryGuidebook.siloTerminal(n)), n);

        // Capacity is 2048 per block of the full n × n × n volume, not only the inside. For
        // example, 5 × 5 × 5 = 125 and 125 × 2048 = 256,000. The L makes the product a long, to
        // match items.
        helper.assertTrue(r.layout().volume() * 2048L == items,
                "the page says it holds " + items + ": " + r.layout().volume() * 2048L);
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void guidebookSiloPortsForm(GameTestHelper helper) {
        Structure s = build("silo_ports");
        BlockPos origin = place(helper, s);
        // The ports page draws the size-5 silo, so the Terminal offset and the expected size are
        // for 5.
        SiloShape.Result r = formedSilo(helper, origin.offset(QuarryGuidebook.siloTerminal(5)), 5);

        ServerLevel level = helper.getLevel();
        BlockPos item = origin.offset(QuarryGuidebook.SILO_PORTS_ITEM);
        BlockPos fluid = origin.offset(QuarryGuidebook.SILO_PORTS_FLUID);
        helper.assertTrue(level.getBlockState(item).is(ModContent.SILO_ITEM_PORT.get())
                        && level.getBlockState(fluid).is(ModContent.SILO_FLUID_PORT.get()),
                "a Silo Item Port and a Silo Fluid Port");
        // Exactly these two ports, and no others picked up from the build.
        helper.assertTrue(new HashSet<>(r.ports()).equals(Set.of(item, fluid)),
                "both belong to the silo: " + r.ports());
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void guidebookSiloGlassForms(GameTestHelper helper) {
        Structure s = build("silo_glass");
        helper.assertTrue(s.blockCounts().get(ModContent.SILO_GLASS.get()) == 9,
                "the page says 9 Silo Glass");

        BlockPos origin = place(helper, s);
        SiloShape.Result r = formedSilo(helper, origin.offset(QuarryGuidebook.siloTerminal(5)), 5);
        helper.assertTrue(r.hasGlass(), "with its window");
        helper.succeed();
    }

    // ---------------------------------------------------------------------- the link

    @GameTest(template = BOX)
    public static void guidebookLinkBuildLinks(GameTestHelper helper) {
        Structure s = build("link");
        helper.assertTrue(s.blockCounts().get(ModContent.QUARRY_CONVEYOR.get()) == 3,
                "the page says 3 Quarry Conveyors");

        BlockPos origin = place(helper, s);
        ServerLevel level = helper.getLevel();
        BlockPos controller = origin.offset(QuarryGuidebook.RIG_CONTROLLER);
        BlockPos siloTerminal = origin.offset(QuarryGuidebook.LINK_TERMINAL);

        RigShape.Result r = formedRig(helper, origin, "link");
        BlockPos rigPort = origin.offset(QuarryGuidebook.LINK_ITEM_PORT);
        BlockPos siloPort = origin.offset(QuarryGuidebook.LINK_SILO_PORT);
        helper.assertTrue(level.getBlockState(rigPort).is(ModContent.ITEM_PORT.get())
                && r.ports().contains(rigPort), "the rig's Item Port");
        // The link page uses the smallest silo.
        SiloShape.Result silo = formedSilo(helper, siloTerminal, 3);
        helper.assertTrue(silo.ports().equals(List.of(siloPort)),
                "the silo's Item Port: " + silo.ports());
        // Only the first conveyor's step is checked.
        helper.assertTrue(step(s, QuarryGuidebook.LINK_ITEM_PORT) == 2
                        && step(s, QuarryGuidebook.LINK_SILO_PORT) == 3
                        && step(s, QuarryGuidebook.LINK_CONVEYORS.get(0)) == 4,
                "the page's steps: Item Port 2, Silo Item Port 3, conveyors 4");

        // after a short delay, recheck both machines and update the conveyor line from its
        // first belt; every belt of the line must then be linked
        List<BlockPos> line = new ArrayList<>();
        for (BlockPos p : QuarryGuidebook.LINK_CONVEYORS) line.add(origin.offset(p));
        // Both machines are rechecked before the conveyor update, so the line is updated against
        // machines that have just been checked.
        helper.runAfterDelay(2, () -> {
            ((QuarryControllerBlockEntity) level.getBlockEntity(controller)).recheck();
            ((SiloTerminalBlockEntity) level.getBlockEntity(siloTerminal)).recheck();
            // Only the first belt is updated. The loop below checks every belt, so the change has
            // to carry along the whole line.
            ConveyorLines.changedAt(level, line.get(0));

            for (BlockPos p : line) {
                helper.assertTrue(level.getBlockState(p).getValue(ConveyorBlock.LINKED),
                        "linked (the belt moves) at " + helper.relativePos(p));
            }
            helper.assertTrue(SiloTransfer.linkedTerminals(level, List.of(rigPort)).equals(List.of(siloTerminal)),
                    "the rig sends to this silo");
            helper.assertTrue(((SiloTerminalBlockEntity) level.getBlockEntity(siloTerminal)).linkedRigs() == 1,
                    "the Terminal says Rigs linked: 1");
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------- shared

    /** The structure a page draws, from the guidebook library. */
    private static Structure build(String name) {
        StructureProvider provider = GuidebookApi.structure(ModContent.id(name));
        if (provider == null) throw new IllegalStateException(
                "no build colossalquarry:" + name + " registered with the guidebook library");
        // 0 is the size passed for builds drawn at a single size.
        return provider.build(0);
    }

    /** The offset from rig coordinates to the structure's own, found from where the Controller sits. */
    private static BlockPos shift(Structure s) {
        // This returns at the first Controller found. With more than one, which one wins depends
        // on the map's iteration order.
        for (Map.Entry<BlockPos, Structure.Entry> e : s.blocks().entrySet()) {
            if (e.getValue().state().is(ModContent.QUARRY_CONTROLLER.get())) {
                return e.getKey().subtract(QuarryGuidebook.RIG_CONTROLLER);
            }
        }
        // A build with no Controller, such as the silos, gets no shift. Then place returns the
        // build's own corner, and step looks positions up exactly as drawn.
        return BlockPos.ZERO;
    }

    /** The step of the block at a rig position, or -1 if the build has none there. */
    private static int step(Structure s, BlockPos rigPos) {
        // A rig position plus the shift is the key the build uses for the same block.
        Structure.Entry e = s.blocks().get(rigPos.offset(shift(s)));
        return e == null ? -1 : e.step();
    }

    /**
     * Counts the blocks a page places at one step.
     */
    private static int count(Structure s, int step) {
        int n = 0;
        for (Structure.Entry e : s.blocks().values()) if (e.step() == step) n++;
        return n;
    }

    /** Place the build with its corner at {@link #AT}; returns the rig's origin in the world. */
    private static BlockPos place(GameTestHelper helper, Structure s) {
        ServerLevel level = helper.getLevel();
        BlockPos min = helper.absolutePos(AT);
        for (Map.Entry<BlockPos, Structure.Entry> e : s.blocks().entrySet()) {
            // Flag 2 places each block without neighbour updates. The machines are then judged by
            // the explicit checks in formedRig and formedSilo.
            level.setBlock(min.offset(e.getKey()), e.getValue().state(), 2);
        }
        return min.offset(shift(s));
    }

    /** The rig forms from the drawn build, by the same check the machines run. */
    private static RigShape.Result formedRig(GameTestHelper helper, BlockPos origin, String name) {
        ServerLevel level = helper.getLevel();
        BlockPos controller = origin.offset(QuarryGuidebook.RIG_CONTROLLER);
        helper.assertTrue(level.getBlockState(controller).is(ModContent.QUARRY_CONTROLLER.get()),
                name + ": the Controller is where the book says");

        RigShape.Result r = RigShape.check(level, controller, QuarryGuidebook.RIG_FACING);
        // The error can be null even when the rig did not form, so the message falls back to "?".
        helper.assertTrue(r.formed(), name + ": the rig forms, got " + (r.error() == null ? "?" : r.error().getString()));
        // and the check found the first candidate layout: the Controller in the centre of its face
        helper.assertTrue(r.layout().equals(
                        RigShape.candidates(controller, QuarryGuidebook.RIG_FACING, RigTier.QUARRY_RIG).get(0)),
                name + ": Controller in the centre of its face");
        return r;
    }

    /** The silo forms from the drawn build. */
    private static SiloShape.Result formedSilo(GameTestHelper helper, BlockPos terminal, int n) {
        ServerLevel level = helper.getLevel();
        helper.assertTrue(level.getBlockState(terminal).is(ModContent.SILO_TERMINAL.get()),
                "the Terminal is where the book says");

        // The silo is always checked facing south, whatever the size.
        SiloShape.Result r = SiloShape.check(level, terminal, Direction.SOUTH);
        helper.assertTrue(r.formed(), "the " + n + " silo forms, got " + (r.error() == null ? "?" : r.error().getString()));

        SiloLayout lay = r.layout();
        helper.assertTrue(lay.sizeX() == n && lay.sizeY() == n && lay.sizeZ() == n,
                n + " x " + n + " x " + n + ": " + lay);
        // and it is a shell: nothing inside the silo
        for (BlockPos p : BlockPos.betweenClosed(lay.min(), lay.max())) {
            // Only non-shell positions must be air. At size 3 that is the single centre block.
            if (!lay.isShell(p)) {
                helper.assertTrue(level.getBlockState(p).isAir(),
                        "the inside is air at " + helper.relativePos(p));
            }
        }
        return r;
    }
}
