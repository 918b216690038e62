package com.vallevan.colossalquarry.gametest;

import com.mojang.authlib.GameProfile;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlock;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.hologram.HologramPlan;
import com.vallevan.colossalquarry.hologram.HologramPrefs;
import com.vallevan.colossalquarry.hologram.HologramSync;
import com.vallevan.colossalquarry.hologram.Holograms;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.RigShape;
import com.vallevan.colossalquarry.rig.RigTier;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Ghost-block plans, checked block by block against the world.
 *
 * <p>Every player in this file is fake: the {@link Recorder} answers for them, so
 * {@link Holograms#CLIENTS} never sees them and nothing goes over the network. The codec
 * test sends {@link HologramSync} through the codec and reads it back.
 *
 * <p>Two colours, nothing else: blue where a part belongs, red where a block must come out.
 * The expected ghosts are written out block by block and compared against the plan.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class HologramGameTests {

    private static final String BOX = "empty16";

    /** The chat reason when a rig would share a formed rig's shell. */
    private static final String SHARED = "message.colossalquarry.shared_shell";

    // ---------------------------------------------------------------------------------------
    // The plan itself
    // ---------------------------------------------------------------------------------------

    @GameTest(template = BOX)
    public static void loneControllerShows97BlueAndNothingRed(GameTestHelper helper) {
        BlockPos pos = placeController(helper);
        TestPlayer alice = player(helper, "alice");

        place(helper, alice, pos);

        // Placed on an empty face: the plan goes to the player who put the block there.
        HologramPlan plan = Holograms.shownTo(alice);
        helper.assertTrue(plan != null,
                "placing a Controller shows the hologram to the player who placed it");
        // A 5x5x5 shell has 125 - 27 = 98 blocks (the inside is 3x3x3). One of them is the
        // Controller, so 97 ghosts are left.
        helper.assertTrue(plan.count(HologramPlan.Kind.PLACE) == 97,
                "97 blue spots, got " + plan.count(HologramPlan.Kind.PLACE));
        helper.assertTrue(plan.count(HologramPlan.Kind.REMOVE) == 0,
                "nothing red, got " + plan.count(HologramPlan.Kind.REMOVE));
        // With nothing built, the Controller sits in the centre of its face.
        helper.assertTrue(Holograms.spotOf(alice) == 0
                        && plan.layout().equals(RigTestKit.layout(helper)),
                "nothing placed: the Controller in the centre of its face, got spot "
                        + Holograms.spotOf(alice) + " " + plan.layout());
        // Only shell spots, and never on the Controller.
        for (HologramPlan.Ghost g : plan.ghosts()) {
            helper.assertTrue(plan.layout().isShell(g.u(), g.v(), g.w()),
                    "only shell spots: " + g);
            helper.assertFalse(plan.layout().at(g.u(), g.v(), g.w()).equals(pos),
                    "no ghost on the Controller");
        }
        // The 97 shell spots split into 96 casings and the single Energy Port.
        helper.assertTrue(plan.casingNeeded() == 96 && plan.energyPortNeeded()
                        && plan.removeInside() == 0 && plan.removeShell() == 0,
                "96 casing + 1 Energy Port, nothing to remove: " + plan);
        // The status line lists the same numbers.
        helper.assertTrue(describe(plan.statusLine()).equals("needed list casing 96 energy_port"),
                "status line: " + describe(plan.statusLine()));
        // Exactly one send, with this plan, to alice.
        List<HologramSync> sent = Recorder.sentTo(alice);
        // The one send carries this plan, this Controller and the test level's dimension.
        helper.assertTrue(sent.size() == 1 && plan.equals(sent.get(0).plan())
                        && pos.equals(sent.get(0).controller())
                        && helper.getLevel().dimension().equals(sent.get(0).dimension()),
                "the plan went to alice's client: " + sent);

        // The hologram is closed before succeeding, as every test here does with one it leaves
        // open.
        Holograms.close(alice);
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void blocksInsideAndWrongShellBlocksAreRed(GameTestHelper helper) {
        // Keys are shell coordinates "u,v,w". A state overrides what the kit builds there, and
        // null leaves the spot empty.
        Map<String, BlockState> rig = new HashMap<>();
        rig.put("1,0,1", Blocks.DIRT.defaultBlockState()); // a casing must stand here
        rig.put("3,4,3", Blocks.LIGHT.defaultBlockState()); // a casing must stand here
        rig.put("0,0,0", null); // left empty
        RigTestKit.build(helper, rig);
        RigLayout layout = RigTestKit.layout(helper);
        // Three solid blocks inside the shell.
        for (int[] in : new int[][]{{1, 1, 1}, {2, 2, 2}, {3, 3, 3}}) {
            // Flag 3 updates the neighbours and sends the change to clients, so the block change
            // is seen like any other.
            helper.getLevel().setBlock(layout.at(in[0], in[1], in[2]),
                    Blocks.STONE.defaultBlockState(), 3);
        }
        TestPlayer alice = player(helper, "alice");

        // The checks wait a few ticks after building, because the rig's formed state is only
        // checked after the delay.
        helper.runAfterDelay(3, () -> {
            helper.assertFalse(RigTestKit.rig(helper).isFormed(), "not formed");
            use(helper, alice, RigTestKit.at(helper, RigTestKit.CONTROLLER), false);
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(plan != null, "right-click shows it");
            // Red on the three inside blocks, the one wrong shell block and nowhere else; blue
            // on the two shell spots left empty, and on none of the right ones.
            Map<String, HologramPlan.Kind> ghosts = ghosts(plan);
            // The light block at 3,4,3 is expected as PLACE, not REMOVE. It counts as an empty
            // spot, not as a wrong block.
            Map<String, HologramPlan.Kind> want = Map.of(
                    "1,0,1", HologramPlan.Kind.REMOVE, "1,1,1", HologramPlan.Kind.REMOVE,
                    "2,2,2", HologramPlan.Kind.REMOVE, "3,3,3", HologramPlan.Kind.REMOVE,
                    "3,4,3", HologramPlan.Kind.PLACE, "0,0,0", HologramPlan.Kind.PLACE);
            helper.assertTrue(ghosts.equals(want),
                    "red inside and on the dirt, blue on the 2 empty spots, nothing else: "
                            + ghosts);
            // Three casings are needed: two for the empty spots and one for the dirt spot once the
            // dirt comes out. The Energy Port is already in place, so no port is needed.
            helper.assertTrue(plan.removeInside() == 3 && plan.removeShell() == 1
                            && plan.casingNeeded() == 3 && !plan.energyPortNeeded(),
                    "3 inside + 1 in the shell to remove, 3 casing, the Energy Port is in: "
                            + plan);
            helper.assertTrue(describe(plan.statusLine())
                            .equals("needed casing 3 remove list inside 3 shell_one"),
                    "status line: " + describe(plan.statusLine()));
            // The chat says why it isn't formed.
            helper.assertTrue(chatKeys(alice).equals(
                            List.of("message.colossalquarry.not_formed")),
                    "the chat reason too: " + chatKeys(alice));
            Holograms.close(alice);
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void correctCasingAndPortsGetNoGhost(GameTestHelper helper) {
        Map<String, BlockState> holes = new HashMap<>();
        holes.put("1,0,1", null); // a casing hole
        holes.put("3,4,3", null); // a casing hole on the top
        holes.put("0,0,0", null); // a corner hole
        RigTestKit.build(helper, holes);
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(3, () -> {
            use(helper, alice, RigTestKit.at(helper, RigTestKit.CONTROLLER), false);
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(ghosts(plan).equals(Map.of(
                            "1,0,1", HologramPlan.Kind.PLACE, "3,4,3", HologramPlan.Kind.PLACE,
                            "0,0,0", HologramPlan.Kind.PLACE)),
                    "only the 3 missing spots, no ghost on casing, Controller or the 3 ports: "
                            + ghosts(plan));
            // 97 shell parts minus the 3 holes leaves 94 matched.
            helper.assertTrue(plan.matched() == 94 && plan.casingNeeded() == 3
                            && !plan.energyPortNeeded(),
                    "94 parts in place, 3 casing: " + plan);
            helper.assertTrue(describe(plan.statusLine()).equals("needed casing 3"),
                    "status line: " + describe(plan.statusLine()));
            Holograms.close(alice);
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void statusLineCountsTheEnergyPort(GameTestHelper helper) {
        // Rig A has a casing where its Energy Port goes; rig B also has a port on an edge.
        RigTestKit.build(helper, Map.of("2,4,2", ModContent.QUARRY_CASING.get().defaultBlockState()));
        Map<String, BlockState> edge = new HashMap<>();
        edge.put("2,4,2", ModContent.QUARRY_CASING.get().defaultBlockState()); // a casing where the port goes...
        edge.put("0,0,2", ModContent.ENERGY_PORT.get().defaultBlockState()); // ...and a port on an edge
        RigTestKit.build(helper, RigTestKit.ORIGIN_B, edge);
        TestPlayer alice = player(helper, "alice");
        TestPlayer bob = player(helper, "bob");

        helper.runAfterDelay(3, () -> {
            use(helper, alice, RigTestKit.at(helper, RigTestKit.CONTROLLER), false);
            HologramPlan plan = Holograms.shownTo(alice);
            // No ghost: a casing stands where the port goes, and only the port is missing.
            helper.assertTrue(plan.ghosts().isEmpty() && plan.energyPortNeeded()
                            && plan.casingNeeded() == 0,
                    "no ghosts, only the Energy Port missing (it replaces a casing): " + plan);
            helper.assertTrue(describe(plan.statusLine()).equals("needed energy_port"),
                    "status line: " + describe(plan.statusLine()));

            // Rig B: the port on an edge is red; it moves to a face, and a casing takes its
            // place.
            BlockPos b = RigTestKit.layout(helper, RigTestKit.ORIGIN_B).at(2, 2, 0);
            use(helper, bob, b, false);
            HologramPlan b2 = Holograms.shownTo(bob);
            // The only ghost is the edge port. The casing in the port's place gets no ghost, even
            // though the port is still needed.
            helper.assertTrue(ghosts(b2).equals(Map.of("0,0,2", HologramPlan.Kind.REMOVE)),
                    "the port on the edge is red: " + ghosts(b2));
            // One casing is needed to fill the edge spot once the port comes out.
            helper.assertTrue(b2.energyPortNeeded() && b2.removeShell() == 1
                            && b2.casingNeeded() == 1,
                    "a port on an edge doesn't count: it moves to a face, a casing takes its "
                            + "place: " + b2);
            helper.assertTrue(describe(b2.statusLine())
                            .equals("needed list casing 1 energy_port remove shell_one"),
                    "status line: " + describe(b2.statusLine()));
            Holograms.close(alice);
            Holograms.close(bob);
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void picksTheSpotThatMatchesAndSneakStepsThroughTheOthers(GameTestHelper helper) {
        BlockPos pos = placeController(helper);
        ServerLevel level = helper.getLevel();

        // Nine spots put the Controller on its face. A bottom layer of casing is built for the
        // last one, so only that spot matches what stands in the world.
        List<RigLayout> spots = RigShape.candidates(pos, Direction.NORTH, RigTier.QUARRY_RIG);
        helper.assertTrue(spots.size() == 9, "9 spots for a 5x5x5 rig, got " + spots.size());
        // The last of the nine candidates. The next assertion pins the candidate order, so a
        // change to that order fails here rather than later.
        RigLayout corner = spots.get(8); // the 9th entry
        helper.assertTrue(corner.equals(RigLayout.around(pos, Direction.NORTH, 5, 3, 3)),
                "RigShape's order, centre first: " + corner);
        // Fills the whole v = 0 layer of the last spot, so only that spot matches the world.
        for (int w = 0; w < 5; w++) {
            for (int u = 0; u < 5; u++) {
                level.setBlock(corner.at(u, 0, w), ModContent.QUARRY_CASING.get().defaultBlockState(), 3);
            }
        }
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(3, () -> {
            use(helper, alice, pos, false);
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(Holograms.spotOf(alice) == 8 && plan.layout().equals(corner),
                    "picks the spot the built bottom layer belongs to, got spot "
                            + Holograms.spotOf(alice));
            // The built bottom layer is 5 x 5 = 25 casings, so 97 - 25 = 72 spots are still blue.
            helper.assertTrue(plan.matched() == 25 && plan.count(HologramPlan.Kind.PLACE) == 72,
                    "25 placed, 72 to go: " + plan);
            // Sneak steps through all the spots, wrapping around, with a chat line each time.
            for (int i = 1; i <= 9; i++) {
                use(helper, alice, pos, true);
                // Sneaking starts from spot 8, so step i lands on (8 + i) mod 9. Step 1 wraps to 0
                // and step 9 comes back to 8, which checks every spot once and the wrap-around.
                int want = (8 + i) % 9;
                helper.assertTrue(Holograms.spotOf(alice) == want
                                && Holograms.shownTo(alice).layout().equals(spots.get(want)),
                        "step " + i + ": spot " + want + ", got " + Holograms.spotOf(alice));
            }
            // Ten chat lines: one for the opening right-click and one for each of the nine sneak
            // steps.
            helper.assertTrue(chatKeys(alice).size() == 10,
                    "each show / move says why it isn't formed: " + chatKeys(alice));

            // One more step back to the centre, then one casing goes up there.
            use(helper, alice, pos, true);
            helper.assertTrue(Holograms.spotOf(alice) == 0, "centre");
            // This change happens while spot 0 is chosen; the check below is made after the block
            // update has been handled.
            level.setBlock(spots.get(0).at(0, 4, 0), ModContent.QUARRY_CASING.get().defaultBlockState(), 3);
        });
        // The block change updates the plan on the same spot.
        helper.runAfterDelay(6, () -> {
            HologramPlan plan = Holograms.shownTo(alice);
            // Only one casing went up on spot 0, so 97 - 1 = 96 are blue. The spot did not change,
            // even though another spot had more blocks built.
            helper.assertTrue(Holograms.spotOf(alice) == 0
                            && plan.count(HologramPlan.Kind.PLACE) == 96,
                    "stays on the chosen spot, updated: " + plan);
            Holograms.close(alice);
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 100)
    public static void nextToAFormedRigItShowsTheCentreWhenThatIsClear(GameTestHelper helper) {
        // The centre spot is clear of rig A; sneak skips the spots that touch it.
        nextToFormedRig(helper, 3, 0,
                List.of(1, 2, 4, 6, 7, 0));
    }

    @GameTest(template = BOX, timeoutTicks = 100)
    public static void nextToAFormedRigItSkipsTheSpotsThatShareItsBlocks(GameTestHelper helper) {
        // The centre spot touches rig A: spot 1 is the first clear one, and sneak skips the
        // others that touch it.
        nextToFormedRig(helper, 4, 1, List.of(4, 6, 1));
    }

    /**
     * Rig A formed, then a Controller next to it: the hologram opens on a spot clear of rig A's
     * shell, sneak only steps through clear spots, and building what it shows forms the new rig.
     */
    private static void nextToFormedRig(GameTestHelper helper, int relX, int wantSpot,
                                        List<Integer> sneakOrder) {
        RigTestKit.build(helper);
        BlockPos b = helper.absolutePos(new BlockPos(relX, 8, 1));
        // Rig A's shell, taken before anything else is placed.
        BoundingBox shellA = RigTestKit.layout(helper).shellBox();
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(3, () -> {
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "rig A formed");
            // The Controller is set only after rig A has formed. The hologram must then avoid a
            // formed rig's shell.
            helper.getLevel().setBlock(b, controller(), 3);
        });
        helper.runAfterDelay(5, () -> {
            use(helper, alice, b, false);
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(plan != null && Holograms.spotOf(alice) == wantSpot,
                    "shows spot " + wantSpot + ", got " + Holograms.spotOf(alice));
            // The ghosts never paint over a block of rig A.
            helper.assertFalse(plan.layout().shellBox().intersects(shellA),
                    "it shares no block with rig A: " + plan.layout());
            helper.assertTrue(plan.count(HologramPlan.Kind.PLACE) == 97
                            && plan.count(HologramPlan.Kind.REMOVE) == 0,
                    "97 blue, nothing of rig A's red: " + plan);
            helper.assertTrue(reasons(alice).equals(
                            List.of("message.colossalquarry.missing_casing")),
                    "chat: " + reasons(alice));

            // Sneaking only steps through spots clear of rig A.
            for (int want : sneakOrder) {
                use(helper, alice, b, true);
                helper.assertTrue(Holograms.spotOf(alice) == want,
                        "sneak: spot " + want + ", got " + Holograms.spotOf(alice));
                helper.assertFalse(Holograms.shownTo(alice).layout().shellBox().intersects(shellA),
                        "spot " + want + " shares rig A's blocks");
            }
            // Wherever the hologram went, the rig forms there.
            follow(helper, Holograms.shownTo(alice));
        });
        // By tick 10 the blocks built by follow have had time to form the new rig.
        helper.runAfterDelay(10, () -> {
            BlockEntity blockEntity = helper.getLevel().getBlockEntity(b);
            helper.assertTrue(blockEntity instanceof QuarryControllerBlockEntity rb
                            && rb.isFormed(),
                    "building what the hologram showed formed the new rig");
            // Building the new rig must not break rig A.
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "rig A is still formed");
            // Formed: nothing left to plan, so it closed itself.
            helper.assertTrue(Holograms.shownTo(alice) == null, "and the hologram closed");
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 100)
    public static void touchingAFormedRigThereIsNoHologramAndTheChatSaysWhy(GameTestHelper helper) {
        RigTestKit.build(helper);
        // Close enough that every spot shares a block with rig A's shell.
        BlockPos b = helper.absolutePos(new BlockPos(5, 8, 1));
        TestPlayer alice = player(helper, "alice");
        TestPlayer bob = player(helper, "bob");

        helper.runAfterDelay(3, () -> {
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "rig A formed");
            helper.getLevel().setBlock(b, controller(), 3);
            // Placing it: no hologram, and the chat says why.
            place(helper, alice, b);
            helper.assertTrue(Holograms.shownTo(alice) == null
                            && Recorder.sentTo(alice).isEmpty(),
                    "placing it: no hologram");
            helper.assertTrue(reasons(alice).equals(List.of(SHARED)),
                    "the chat says why: " + reasons(alice));
            // Right-click: no hologram either, and the same reason.
            use(helper, bob, b, false);
            helper.assertTrue(Holograms.shownTo(bob) == null
                            && Recorder.sentTo(bob).isEmpty(),
                    "right-click: no hologram either");
            helper.assertTrue(reasons(bob).equals(List.of(SHARED)),
                    "the chat says why: " + reasons(bob));
            // ...and rig A is unmoved and unharmed.
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "rig A untouched");
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 100)
    public static void aFinishedShellOnAFormedRigsWallSaysWhyAndShowsWhereItCanGo(
            GameTestHelper helper) {
        RigTestKit.build(helper);
        BoundingBox shellA = RigTestKit.layout(helper).shellBox();

        // Shell B leaves out its u=0 wall: that wall is rig A's.
        BlockPos originB = new BlockPos(6, 6, 1);
        Map<String, BlockState> onA = new HashMap<>();
        for (int v = 0; v < 5; v++) {
            for (int w = 0; w < 5; w++) {
                // Null leaves the spot empty. All 25 spots of the u = 0 wall are left out, because
                // rig A's wall stands there.
                onA.put("0," + v + "," + w, null);
            }
        }
        TestPlayer alice = player(helper, "alice");
        TestPlayer bob = player(helper, "bob");

        // Rig B is built only after rig A had three ticks to form.
        helper.runAfterDelay(3, () -> RigTestKit.build(helper, originB, onA));
        helper.runAfterDelay(6, () -> {
            QuarryControllerBlockEntity rigB = RigTestKit.rig(helper, originB);
            helper.assertTrue(RigTestKit.rig(helper).isFormed() && !rigB.isFormed(),
                    "rig A formed, rig B refused (it shares rig A's wall)");
            // The refusal must carry the shared-shell reason, not some other one.
            helper.assertTrue(QuarryControllerBlockEntity.isSharedShell(rigB.explain()),
                    "explain says why: " + rigB.explain().error());

            // Right-click shows a spot clear of rig A, and the chat says why it doesn't form...
            use(helper, alice, rigB.getBlockPos(), false);
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(plan != null && !plan.layout().shellBox().intersects(shellA),
                    "the ghosts show a spot clear of rig A: " + plan);
            helper.assertTrue(reasons(alice).equals(List.of(SHARED)),
                    "the chat says why the finished shell doesn't form: " + reasons(alice));
            // ...and placing it shows the same plan and reason.
            place(helper, bob, rigB.getBlockPos());
            // The plan shown on placing must equal the one shown on right-click.
            helper.assertTrue(plan.equals(Holograms.shownTo(bob))
                            && reasons(bob).equals(List.of(SHARED)),
                    "placing: " + reasons(bob));
            Holograms.close(alice);
            Holograms.close(bob);
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 100)
    public static void aRigFormingNextToAnOpenHologramMovesItOffTheRigsBlocks(GameTestHelper helper) {
        // Rig A with one casing missing: not formed, so its casings still count as blocks for
        // the hologram.
        Map<String, BlockState> holes = new HashMap<>();
        // Rig A is left one casing short, so it is not formed.
        holes.put("0,1,1", null);
        RigTestKit.build(helper, holes);
        BoundingBox shellA = RigTestKit.layout(helper).shellBox();
        BlockPos b = helper.absolutePos(new BlockPos(4, 8, 1));
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(3, () -> helper.getLevel().setBlock(b, controller(), 3));
        helper.runAfterDelay(5, () -> {
            helper.assertFalse(RigTestKit.rig(helper).isFormed(), "rig A not formed yet");
            use(helper, alice, b, false);
            HologramPlan plan = Holograms.shownTo(alice);
            // While rig A is unformed, the hologram may sit on its blocks.
            helper.assertTrue(plan != null && plan.layout().shellBox().intersects(shellA),
                    "while rig A isn't formed its casings count, so the box sits on them: spot "
                            + Holograms.spotOf(alice));
            // The last casing goes up.
            helper.getLevel().setBlock(RigTestKit.layout(helper).at(0, 1, 1),
                    ModContent.QUARRY_CASING.get().defaultBlockState(), 3);
        });
        // Once rig A forms, the hologram moves off its blocks.
        helper.runAfterDelay(14, () -> {
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "the last casing formed rig A");
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(plan != null && Holograms.spotOf(alice) == 1
                            && !plan.layout().shellBox().intersects(shellA),
                    "the hologram moved to the first spot clear of rig A, got spot "
                            + Holograms.spotOf(alice) + " " + plan);
            Holograms.close(alice);
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------------------------
    // Visibility: open on right-click, on placing, close everywhere else
    // ---------------------------------------------------------------------------------------

    @GameTest(template = BOX)
    public static void rightClickTogglesIt(GameTestHelper helper) {
        BlockPos pos = placeController(helper);
        TestPlayer alice = player(helper, "alice");

        // Off until asked: the right-click is what opens it.
        helper.runAfterDelay(2, () -> {
            use(helper, alice, pos, false);
            helper.assertTrue(Holograms.shownTo(alice) != null, "first right-click shows it");
            // ...with the reason in chat.
            helper.assertTrue(chatKeys(alice).equals(
                            List.of("message.colossalquarry.not_formed")),
                    "with the chat reason: " + chatKeys(alice));
            use(helper, alice, pos, false);
            helper.assertTrue(Holograms.shownTo(alice) == null, "second right-click hides it");
            // One show, then one hide.
            List<HologramSync> sent = Recorder.sentTo(alice);
            // The first send shows the hologram and the second hides it.
            helper.assertTrue(sent.size() == 2 && sent.get(0).visible() && !sent.get(1).visible(),
                    "show, then hide: " + sent);
            // Hiding says nothing.
            helper.assertTrue(chatKeys(alice).size() == 1, "hiding says nothing: " + chatKeys(alice));
            use(helper, alice, pos, false);
            helper.assertTrue(Holograms.shownTo(alice) != null, "and again");
            Holograms.close(alice);
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void placingAControllerShowsItUnlessTurnedOff(GameTestHelper helper) {
        // bob has turned hologram_on_place off.
        TestPlayer bob = player(helper, "bob");
        // Set before placing, because the placed path reads this setting.
        Holograms.setShowOnPlace(bob, false);
        BlockPos pos = placeController(helper);
        place(helper, bob, pos); // what the placed event does
        helper.assertTrue(Holograms.shownTo(bob) == null && Recorder.sentTo(bob).isEmpty(),
                "hologram_on_place = false: nothing on placing");
        // The right-click still opens it: that one is an explicit decision.
        use(helper, bob, pos, false);
        helper.assertTrue(Holograms.shownTo(bob) != null, "right-click still shows it");
        Holograms.close(bob);

        // ...and it never shows a Controller that completes a rig: that one is forming.
        Map<String, BlockState> forms = new HashMap<>();
        // Null leaves the Controller's spot empty; the Controller is set there next, so placing it
        // completes the rig.
        forms.put("2,2,0", null); // the Controller's spot, placed next
        RigTestKit.build(helper, RigTestKit.ORIGIN_B, forms);
        BlockPos last = RigTestKit.layout(helper, RigTestKit.ORIGIN_B).at(2, 2, 0);
        helper.getLevel().setBlock(last, ModContent.QUARRY_CONTROLLER.get().defaultBlockState()
                .setValue(QuarryControllerBlock.FACING, Direction.NORTH), 3);
        TestPlayer alice = player(helper, "alice");
        place(helper, alice, last);
        // A Controller that completes a rig shows nothing, even to a player with the setting on.
        helper.assertTrue(Holograms.shownTo(alice) == null && Recorder.sentTo(alice).isEmpty(),
                "no hologram for a Controller that completes a rig");
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(RigTestKit.rig(helper, RigTestKit.ORIGIN_B).isFormed(),
                    "that rig formed");
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void closesWhenTheRigForms(GameTestHelper helper) {
        Map<String, BlockState> holes = new HashMap<>();
        holes.put("1,0,1", null); // one casing missing
        RigTestKit.build(helper, holes);
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(3, () -> {
            use(helper, alice, RigTestKit.at(helper, RigTestKit.CONTROLLER), false);
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(plan != null && ghosts(plan).equals(Map.of(
                            "1,0,1", HologramPlan.Kind.PLACE)),
                    "one casing left: " + plan);
            // The last casing goes up.
            helper.getLevel().setBlock(RigTestKit.layout(helper).at(1, 0, 1),
                    ModContent.QUARRY_CASING.get().defaultBlockState(), 3);
        });
        // A few ticks later the rig is formed and the hologram is gone.
        helper.runAfterDelay(6, () -> {
            helper.assertTrue(RigTestKit.rig(helper).isFormed(), "the last casing formed the rig");
            helper.assertTrue(Holograms.shownTo(alice) == null, "and closed the hologram");
            // The client was told to hide it.
            List<HologramSync> sent = Recorder.sentTo(alice);
            // Two sends: the show, then the hide when the rig formed.
            helper.assertTrue(sent.size() == 2 && !sent.get(1).visible(),
                    "alice's client was told to hide it: " + sent);
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 200)
    public static void closesWhenThePlayerLeavesTheControllerGoesOrTimeRunsOut(
            GameTestHelper helper) {
        BlockPos pos = placeController(helper);
        TestPlayer alice = player(helper, "alice");
        Vec3 home = alice.position();

        helper.runAfterDelay(2, () -> {
            use(helper, alice, pos, false);
            // 70 blocks along x.
            alice.setPos(home.x + 70, home.y, home.z); // 70 blocks away
        });
        // Within a second the hologram is closed.
        helper.runAfterDelay(25, () -> {
            helper.assertTrue(Holograms.shownTo(alice) == null && !last(alice).visible(),
                    "walked 70 blocks away: closed within a second");

            // Back, open again: five seconds keep it, five minutes close it.
            alice.setPos(home.x, home.y, home.z);
            ServerLevel level = helper.getLevel();
            long now = level.getServer().getTickCount();
            use(helper, alice, pos, false);
            // Checked with a time 100 ticks (five seconds at 20 ticks a second) after opening, so
            // the hologram stays open.
            Holograms.check(alice, now + 100);
            helper.assertTrue(Holograms.shownTo(alice) != null, "still open after 5 seconds");
            // 6000 ticks is five minutes at 20 ticks a second. The extra 20 ticks put the check
            // one second past that limit.
            Holograms.check(alice, now + 6000 + 20);
            helper.assertTrue(Holograms.shownTo(alice) == null && !last(alice).visible(),
                    "closed after 5 minutes");

            // Another dimension closes it. A server without the Nether skips this part.
            ServerLevel nether = level.getServer().getLevel(Level.NETHER);
            if (nether != null) {
                use(helper, alice, pos, false);
                alice.setServerLevel(nether);
                // The time passed is the current one, so only the change of dimension can close
                // the hologram here.
                Holograms.check(alice, now);
                helper.assertTrue(Holograms.shownTo(alice) == null && !last(alice).visible(),
                        "went to the Nether: closed");
                // Moved back so the remaining steps run in the test level.
                alice.setServerLevel(level);
            }

            // Logged out: forgotten, and nothing is sent.
            use(helper, alice, pos, false);
            // A snapshot of the count, so the check below proves that logging out sent nothing.
            int sent = Recorder.sentTo(alice).size();
            Holograms.onLogout(alice);
            helper.assertTrue(Holograms.shownTo(alice) == null
                            && Recorder.sentTo(alice).size() == sent,
                    "logged out: forgotten, nothing sent");

            // And if the Controller goes: there is nothing left to follow.
            use(helper, alice, pos, false);
            // The block is removed without drops.
            level.destroyBlock(pos, false);
            helper.assertTrue(Holograms.shownTo(alice) == null && !last(alice).visible(),
                    "Controller broken: closed");
            helper.succeed();
        });
    }

    @GameTest(template = BOX)
    public static void goesOnlyToThePlayerWhoOpenedIt(GameTestHelper helper) {
        BlockPos pos = placeController(helper);
        TestPlayer alice = player(helper, "alice");
        TestPlayer bob = player(helper, "bob");

        helper.runAfterDelay(2, () -> {
            use(helper, alice, pos, false);
            // Bob stands next to her and gets nothing.
            helper.assertTrue(Recorder.sentTo(alice).size() == 1, "alice's client gets it");
            helper.assertTrue(Recorder.sentTo(bob).isEmpty() && Holograms.shownTo(bob) == null,
                    "bob, standing next to her, gets nothing");
            // A block change updates alice's plan.
            helper.getLevel().setBlock(RigTestKit.layout(helper).at(1, 0, 0),
                    ModContent.QUARRY_CASING.get().defaultBlockState(), 3);
        });
        helper.runAfterDelay(5, () -> {
            List<HologramSync> toAlice = Recorder.sentTo(alice);
            // The first send was the show; the second is the update after one casing went up: 97 -
            // 1 = 96 blue.
            helper.assertTrue(toAlice.size() == 2
                            && toAlice.get(1).plan().count(HologramPlan.Kind.PLACE) == 96,
                    "alice gets the update: " + toAlice);
            helper.assertTrue(Recorder.sentTo(bob).isEmpty(), "bob still gets nothing");

            // His own right-click opens his own hologram.
            use(helper, bob, pos, false);
            helper.assertTrue(Recorder.sentTo(bob).size() == 1
                            && Recorder.sentTo(bob).get(0).plan()
                            .count(HologramPlan.Kind.PLACE) == 96,
                    "bob's own hologram");
            // ...and hiding his leaves alice's open.
            use(helper, bob, pos, false);
            helper.assertTrue(Holograms.shownTo(bob) == null && Holograms.shownTo(alice) != null,
                    "bob hid his, alice's is still open");
            // Hiding bob's hologram sends nothing to alice.
            helper.assertTrue(Recorder.sentTo(alice).size() == 2,
                    "and nothing more went to alice: " + Recorder.sentTo(alice));
            Holograms.close(alice);
            helper.succeed();
        });
    }

    /**
     * The last step runs at tick 106, past the GameTest default timeout of 100 ticks, so the
     * timeout is raised.
     */
    @GameTest(template = BOX, timeoutTicks = 200)
    public static void noWorkWithoutBlockChanges(GameTestHelper helper) {
        BlockPos pos = placeController(helper);
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(2, () -> use(helper, alice, pos, false));
        // Five seconds, nothing touched the rig: one plan, one send.
        helper.runAfterDelay(102, () -> {
            helper.assertTrue(Holograms.refreshesOf(alice) == 1,
                    "5 seconds open, nothing changed: planned once, got "
                            + Holograms.refreshesOf(alice));
            helper.assertTrue(Recorder.sentTo(alice).size() == 1, "and sent once");
            // A block changes, and only then does the hologram plan again.
            helper.getLevel().setBlock(RigTestKit.layout(helper).at(4, 0, 0),
                    ModContent.QUARRY_CASING.get().defaultBlockState(), 3);
        });
        // A few ticks later: one new plan.
        helper.runAfterDelay(106, () -> {
            // One block change caused exactly one new plan and one send.
            helper.assertTrue(Holograms.refreshesOf(alice) == 2 && Recorder.sentTo(alice).size() == 2,
                    "one block change: one new plan");
            Holograms.close(alice);
            helper.succeed();
        });
    }

    @GameTest(template = BOX, timeoutTicks = 100)
    public static void blockChangesFormingDoesntRecheckStillUpdateIt(GameTestHelper helper) {
        // One casing missing and water inside: the water is red until it is bucketed out.
        Map<String, BlockState> holes = new HashMap<>();
        holes.put("1,4,1", null);
        RigTestKit.build(helper, holes);
        BlockPos inside = RigTestKit.layout(helper).at(2, 1, 2);
        helper.getLevel().setBlock(inside, Blocks.WATER.defaultBlockState(), 3);
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(3, () -> {
            use(helper, alice, RigTestKit.at(helper, RigTestKit.CONTROLLER), false);
            helper.assertTrue(ghosts(Holograms.shownTo(alice)).get("2,1,2")
                            == HologramPlan.Kind.REMOVE, "the water is red");

            // Bucketing the water out changes a block without forming the rig.
            BlockState water = helper.getLevel().getBlockState(inside);
            ((BucketPickup) water.getBlock()).pickupBlock(alice, helper.getLevel(), inside, water);
            helper.assertTrue(helper.getLevel().getBlockState(inside).isAir(), "bucketed out");
        });
        // The block change updates the plan.
        helper.runAfterDelay(10, () -> {
            HologramPlan plan = Holograms.shownTo(alice);
            helper.assertTrue(ghosts(plan).equals(Map.of("1,4,1", HologramPlan.Kind.PLACE))
                            && describe(plan.statusLine()).equals("needed casing 1"),
                    "the red ghost went: " + ghosts(plan) + ", "
                            + describe(plan.statusLine()));
            // Exactly one new plan, for the block that changed.
            helper.assertTrue(Holograms.refreshesOf(alice) == 2
                            && Recorder.sentTo(alice).size() == 2,
                    "one new plan for it, got " + Holograms.refreshesOf(alice));
            Holograms.close(alice);
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------------------------
    // Sneak: move the hologram instead of placing a block
    // ---------------------------------------------------------------------------------------

    @GameTest(template = BOX)
    public static void sneakMovesItWithSomethingInTheOffHand(GameTestHelper helper) {
        BlockPos pos = placeController(helper);
        // A formed rig elsewhere, for the formed case below.
        RigTestKit.build(helper, RigTestKit.ORIGIN_B, Map.of());
        TestPlayer alice = player(helper, "alice");

        helper.runAfterDelay(3, () -> {
            ServerLevel level = helper.getLevel();
            use(helper, alice, pos, false);
            helper.assertTrue(Holograms.spotOf(alice) == 0, "centre");

            // Sneak-click with an empty main hand and a torch in the off hand: the hologram
            // moves instead of the torch being placed.
            alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            alice.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TORCH));
            alice.setShiftKeyDown(true);
            // This goes through the real server interaction path, so the hologram's claim on the
            // sneak-click is checked against the torch in the off hand.
            InteractionResult result = alice.gameMode.useItemOn(alice, level, ItemStack.EMPTY,
                    InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            // The click must be consumed, so it does not fall through to the off-hand torch.
            helper.assertTrue(result.consumesAction() && Holograms.spotOf(alice) == 1,
                    "moved to spot 1: " + result + ", spot " + Holograms.spotOf(alice));
            // The torch wasn't placed.
            helper.assertTrue(level.getBlockState(pos.north()).isAir()
                            && alice.getOffhandItem().getCount() == 1,
                    "the torch wasn't used");

            // Only an unformed rig's Controller moves it.
            BlockPos formed = RigTestKit.layout(helper, RigTestKit.ORIGIN_B).at(2, 2, 0);
            helper.assertTrue(RigTestKit.rig(helper, RigTestKit.ORIGIN_B).isFormed(), "rig B formed");
            helper.assertTrue(Holograms.sneakMoves(alice, InteractionHand.MAIN_HAND, level, pos),
                    "unformed: yes");
            // The same call on a formed rig's Controller returns false.
            helper.assertFalse(Holograms.sneakMoves(alice, InteractionHand.MAIN_HAND, level, formed),
                    "a formed rig: as before");

            // An off-hand click does not move it.
            helper.assertFalse(Holograms.sneakMoves(alice, InteractionHand.OFF_HAND, level, pos),
                    "the off-hand click: as before");

            // Sneaking with something in the main hand places with it, the hologram or not.
            alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            helper.assertFalse(Holograms.sneakMoves(alice, InteractionHand.MAIN_HAND, level, pos),
                    "something in the main hand: as before");

            // With both hands empty vanilla already uses the block.
            alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            alice.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            // With both hands empty the sneak-click is left to the vanilla block use.
            helper.assertFalse(Holograms.sneakMoves(alice, InteractionHand.MAIN_HAND, level, pos),
                    "both hands empty: vanilla already uses the block");
            alice.setShiftKeyDown(false);
            Holograms.close(alice);
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------------------------
    // The wire codec
    // ---------------------------------------------------------------------------------------

    @GameTest(template = BOX)
    public static void planSurvivesTheNetworkCodec(GameTestHelper helper) {
        // A plan with both colours in it, round-tripped the way the server sends it.
        Map<String, BlockState> rig = new HashMap<>();
        rig.put("1,0,1", Blocks.DIRT.defaultBlockState());
        rig.put("0,0,0", null);
        RigTestKit.build(helper, rig);
        helper.getLevel().setBlock(RigTestKit.layout(helper).at(2, 2, 2), Blocks.STONE.defaultBlockState(), 3);
        BlockPos pos = RigTestKit.at(helper, RigTestKit.CONTROLLER);
        // The plan is computed directly from the world, with no player and no send involved.
        HologramPlan plan = HologramPlan.of(helper.getLevel(), pos, RigTestKit.layout(helper));
        // Three ghosts: the dirt and the stone are red, and the empty corner is blue.
        helper.assertTrue(plan.ghosts().size() == 3, "a plan with both kinds: " + plan);

        for (HologramSync sync : new HologramSync[]{
                HologramSync.show(helper.getLevel().dimension(), pos, plan), HologramSync.HIDE}) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            HologramSync.STREAM_CODEC.encode(buf, sync);
            HologramSync back = HologramSync.STREAM_CODEC.decode(buf);
            helper.assertTrue(back.equals(sync), sync + " came back as " + back);
            // The decoder must consume exactly what the encoder wrote. Leftover bytes would mean
            // the two sides disagree on the format.
            helper.assertTrue(buf.readableBytes() == 0, buf.readableBytes() + " bytes left over");
        }

        // hologram_on_place survives the codec.
        FriendlyByteBuf prefs = new FriendlyByteBuf(Unpooled.buffer());
        HologramPrefs.STREAM_CODEC.encode(prefs, new HologramPrefs(false));
        helper.assertTrue(!HologramPrefs.STREAM_CODEC.decode(prefs).showOnPlace(),
                "hologram_on_place = false gets there");

        // A 99-block shell is refused on reading.
        FriendlyByteBuf bad = new FriendlyByteBuf(Unpooled.buffer());
        // The plan is built directly with a 99-block shell so the writer produces bytes the reader
        // must reject.
        new HologramPlan(new RigLayout(pos, Direction.NORTH, 99), List.of(), 0, false, 0, 0, 0)
                .write(bad);
        try {
            HologramPlan.read(bad);
            // helper.fail throws outside the caught DecoderException, so an accepted read still
            // fails the test.
            helper.fail("a 99-block shell was accepted");
        } catch (DecoderException expected) {
            // refused
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private static BlockPos placeController(GameTestHelper helper) {
        BlockPos pos = RigTestKit.at(helper, RigTestKit.CONTROLLER);
        // Facing north, the same state that controller() returns.
        helper.getLevel().setBlock(pos, ModContent.QUARRY_CONTROLLER.get().defaultBlockState()
                .setValue(QuarryControllerBlock.FACING, Direction.NORTH), 3);
        return pos;
    }

    /** The Controller exactly as {@link #placeController} places it, for a hand-built rig. */
    private static BlockState controller() {
        return ModContent.QUARRY_CONTROLLER.get().defaultBlockState()
                .setValue(QuarryControllerBlock.FACING, Direction.NORTH);
    }

    /**
     * Builds what the plan shows: clears every ghost's block, puts a casing on each shell spot,
     * and the Energy Port on the first face spot if one is still needed.
     */
    private static void follow(GameTestHelper helper, HologramPlan plan) {
        ServerLevel level = helper.getLevel();
        // Only one Energy Port is placed.
        boolean portPlaced = !plan.energyPortNeeded();
        for (HologramPlan.Ghost g : plan.ghosts()) {
            BlockPos p = plan.layout().at(g.u(), g.v(), g.w());
            // Every ghost's block is cleared first. Inside spots then skip the re-placement below
            // and stay air.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            // Inside spots get nothing back; only shell spots get a part.
            if (!plan.layout().isShell(g.u(), g.v(), g.w())) {
                continue;
            }
            BlockState part = ModContent.QUARRY_CASING.get().defaultBlockState();
            // The port goes only on a spot where extremes is 1, the face spot this method's
            // contract describes. Edge and corner spots get casings, because a port on an edge is
            // refused (see statusLineCountsTheEnergyPort).
            if (!portPlaced && plan.layout().extremes(g.u(), g.v(), g.w()) == 1) {
                part = ModContent.ENERGY_PORT.get().defaultBlockState();
                portPlaced = true;
            }
            level.setBlock(p, part, 3);
        }
    }

    private static void place(GameTestHelper helper, ServerPlayer player, BlockPos pos) {
        BlockState state = helper.getLevel().getBlockState(pos);
        // This calls setPlacedBy directly with a Controller item, the same step the placed event
        // takes, without going through the item use path.
        state.getBlock().setPlacedBy(helper.getLevel(), pos, state, player,
                new ItemStack(ModContent.QUARRY_CONTROLLER_ITEM.get()));
    }

    private static void use(GameTestHelper helper, ServerPlayer player, BlockPos pos, boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        // Always with a bare main hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // This calls the block's no-item use directly, hitting the north face at the block centre.
        helper.getLevel().getBlockState(pos).useWithoutItem(helper.getLevel(),
                player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        // Shift is reset so the next call starts out not sneaking.
        player.setShiftKeyDown(false);
    }

    private static HologramSync last(ServerPlayer player) {
        List<HologramSync> sent = Recorder.sentTo(player);
        // Throws if nothing was sent yet. It is only called after the hologram has been shown at
        // least once.
        return sent.get(sent.size() - 1);
    }

    /** Where the red and blue ghosts are, in shell coordinates, keyed u,v,w. */
    private static Map<String, HologramPlan.Kind> ghosts(HologramPlan plan) {
        Map<String, HologramPlan.Kind> out = new HashMap<>();
        for (HologramPlan.Ghost g : plan.ghosts()) {
            out.put(g.u() + "," + g.v() + "," + g.w(), g.kind());
        }
        return out;
    }

    /**
     * The translation keys and plain arguments of a component and its siblings, space-separated,
     * with the hologram key prefix dropped.
     */
    private static String describe(Component c) {
        List<String> out = new ArrayList<>();
        walk(c, out);
        return String.join(" ", out);
    }

    private static void walk(Component c, List<String> out) {
        // Only translatable contents add words. Literal text is dropped, but its siblings are
        // still walked.
        if (c.getContents() instanceof TranslatableContents t) {
            // With the prefix dropped, the expected strings read like "needed casing 3".
            // Non-component arguments such as counts come out through String.valueOf.
            out.add(t.getKey().replace("hologram.colossalquarry.", ""));
            for (Object arg : t.getArgs()) {
                if (arg instanceof Component a) {
                    walk(a, out);
                } else {
                    out.add(String.valueOf(arg));
                }
            }
        }
        for (Component sibling : c.getSiblings()) {
            walk(sibling, out);
        }
    }

    /** The reason (first argument) of every translatable chat line the player has been told. */
    private static List<String> reasons(TestPlayer player) {
        List<String> keys = new ArrayList<>();
        for (Component c : player.chat) {
            // Only lines whose first argument is a component count as a reason; other lines are
            // skipped.
            if (c.getContents() instanceof TranslatableContents t
                    && t.getArgs().length > 0 && t.getArgs()[0] instanceof Component reason) {
                // The reason's key if it is translatable, otherwise its plain text.
                keys.add(reason.getContents() instanceof TranslatableContents r
                        ? r.getKey() : reason.getString());
            }
        }
        return keys;
    }

    /** Every translation key that went to the player's chat, in order. */
    private static List<String> chatKeys(TestPlayer player) {
        List<String> keys = new ArrayList<>();
        for (Component c : player.chat) {
            // Lines without a translation key fall back to their plain text, so they still show in
            // the list.
            keys.add(c.getContents() instanceof TranslatableContents t
                    ? t.getKey() : c.getString());
        }
        return keys;
    }

    private static TestPlayer player(GameTestHelper helper, String name) {
        Recorder.install();
        TestPlayer p = new TestPlayer(helper.getLevel(), name);
        // Inside the template, in front of the rig.
        BlockPos front = helper.absolutePos(new BlockPos(8, 7, 0));
        // Adding 0.5 centres the player on the block.
        p.setPos(front.getX() + 0.5, front.getY(), front.getZ() + 0.5);
        Recorder.INSTANCE.players.add(p.getUUID());
        return p;
    }

    /** Answers for the test's players and hands everyone else to the real clients. */
    private static final class Recorder implements Holograms.Viewer {

        static final Recorder INSTANCE = new Recorder();

        /**
         * INSTANCE is static, so these collections are shared by every test and only grow. Records
         * are kept apart only by the players' UUIDs.
         */
        final Set<UUID> players = ConcurrentHashMap.newKeySet();
        final Map<UUID, List<HologramSync>> sent = new ConcurrentHashMap<>();

        static void install() {
            // Called for every player that is made. Reinstalling the same instance is harmless,
            // and it makes sure Holograms.viewer points here before anything is sent.
            Holograms.viewer = INSTANCE;
        }

        static List<HologramSync> sentTo(ServerPlayer player) {
            // Players with no sends get an empty immutable list. Callers only read it.
            return INSTANCE.sent.getOrDefault(player.getUUID(), List.of());
        }

        @Override
        public boolean canSee(ServerPlayer player) {
            // Test players always count as able to see the hologram. Everyone else is decided by
            // the real clients.
            return players.contains(player.getUUID()) || Holograms.CLIENTS.canSee(player);
        }

        @Override
        public void send(ServerPlayer player, HologramSync sync) {
            // Only test players are recorded; anyone else's sync goes on to the real clients.
            if (players.contains(player.getUUID())) {
                sent.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(sync);
            } else {
                Holograms.CLIENTS.send(player, sync);
            }
        }
    }

    /** A player who records the chat lines the mod sends it. */
    private static final class TestPlayer extends ServerPlayer {

        final List<Component> chat = new ArrayList<>();

        TestPlayer(ServerLevel level, String name) {
            // A fresh random UUID for each player. The same name in two tests never shares an
            // entry in the Recorder's sets and maps, which live on across tests.
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name),
                    ClientInformation.createDefault());
        }

        @Override
        public void displayClientMessage(Component message, boolean actionBar) {
            // Chat and action-bar messages are both recorded, and nothing is sent anywhere.
            chat.add(message);
        }
    }
}
