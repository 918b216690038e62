/*
 * Game tests for the gantry frame a quarry rig puts up in an empty test box. They check the order
 * the pieces appear in, how far the legs reach down to solid ground, and the order and pace of
 * taking the frame down. They also cover tool-change trips to the hatch, a reload during a demo
 * trip, and a frame saved without its version data. Each test builds the rig, starts it 3 ticks
 * later, drives or watches it from an onEachTick callback, and passes once every check in
 * succeedWhen holds. Values shared between these lambdas live in one-element arrays, because a
 * lambda can only capture effectively final locals.
 */
package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.rig.RigLayout;
import com.vallevan.colossalquarry.rig.ToolChanger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// The frame the rig builds over the dig site. It goes up one piece at a time, it digs when
// it's up, and it comes down one piece at a time when you take it off.
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class FrameGameTests {

	private static final String BOX = "empty16";

	// Records the order and the tick in which frame pieces appear or disappear.
	private static final class Watch {
		/**
		 * Each position is recorded the first tick it matches and is skipped after that, so a
		 * piece that changes back later is not counted twice.
		 */
		final Map<BlockPos, Long> seen = new HashMap<>();
		/**
		 * Positions in the order they first matched, for comparison with the rig's build order.
		 */
		final List<BlockPos> order = new ArrayList<>();
		/**
		 * The largest number of new matches found in one tick; 1 means the pieces changed one per
		 * tick.
		 */
		int mostInATick;

		/**
		 * Called every tick. With present true it waits for each position to become a gantry frame
		 * block, and with false it waits for each one to stop being one.
		 */
		void tick(GameTestHelper helper, List<BlockPos> frame, boolean present) {
			ServerLevel level = helper.getLevel();
			int n = 0;
			for (BlockPos p : frame) {
				if (seen.containsKey(p)) continue;
				if (level.getBlockState(p).is(ModContent.GANTRY_FRAME.get()) != present) continue;
				seen.put(p, helper.getTick());
				order.add(p);
				n++;
			}
			// Kept as a running maximum over every call, not reset per tick.
			mostInATick = Math.max(mostInATick, n);
		}
	}

	@GameTest(template = BOX, timeoutTicks = 800)
	public static void frameBuildsLegsFirstThenTheRing(GameTestHelper helper) {
		RigTestKit.build(helper);

		Watch up = new Watch();
		// Watching only begins once the start call has returned true, so the frame list is not
		// read before the rig is running.
		boolean[] started = new boolean[1];
		helper.runAfterDelay(3L, () -> started[0] = RigTestKit.ready(helper, 9).start(null));
		helper.onEachTick(() -> {
			// The frame list is fetched again each tick and handed to the watch as the positions
			// to look for.
			if (started[0]) up.tick(helper, RigTestKit.rig(helper).frame(), true);
		});

		// succeedWhen runs this check every tick and fails the test only if no tick passes before
		// the 800-tick timeout.
		helper.succeedWhen(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			RigLayout lay = rig.layout();
			helper.assertTrue(rig.isFrameBuilt(), "frame built, status " + rig.status());

			List<BlockPos> frame = rig.frame();
			// 4 legs of 5 pieces give 20, and the ring adds 26, so 46 in all.
			helper.assertTrue(frame.size() == 46,
					"46 pieces: 4 legs of 5 (the 2 at the rails' ends would be in the rig), ring 26; got " + frame.size());
			// The same list is compared in the order the pieces were seen, so frame() must list
			// pieces in the order they were placed.
			helper.assertTrue(up.order.equals(frame), "pieces went up one at a time in build order");
			helper.assertTrue(up.mostInATick == 1, "one piece at a time, got " + up.mostInATick + " in one tick");

			// The legs come up column by column, the ring goes on last and on its own.
			int ringY = lay.topY() + 1;
			helper.assertTrue(rig.ringY() == ringY, "ring one block above the rig");
			// firstRing holds the index of the first piece at ring height. From there on every
			// piece must be at that height. Before it, two pieces in a row that share a column
			// must rise by exactly one block.
			int firstRing = -1;
			for (int i = 0; i < frame.size(); i++) {
				BlockPos p = frame.get(i);
				if (p.getY() == ringY && firstRing < 0) firstRing = i;
				if (firstRing >= 0) {
					helper.assertTrue(p.getY() == ringY, "only ring pieces after the first ring piece: " + p);
				} else if (i > 0 && frame.get(i - 1).getX() == p.getX() && frame.get(i - 1).getZ() == p.getZ()) {
					helper.assertTrue(frame.get(i - 1).getY() == p.getY() - 1, "a leg goes up a block at a time: " + p);
				}
			}
			// With 20 leg pieces placed first, the first ring piece sits at index 20.
			helper.assertTrue(firstRing == 20, "20 leg pieces before the ring, got " + firstRing);

			// The rails run over the rig's sides; the rig below them is left alone.
			for (int w = 0; w < 5; w++) {
				// For each w from 0 to 4, the rails at layer 5 over columns 0 and 4 are in the
				// frame, while the block at layer 4 beneath them is not a frame block.
				helper.assertTrue(frame.contains(lay.at(0, 5, w)) && frame.contains(lay.at(4, 5, w)),
						"rails over the rig at w " + w);
				helper.assertTrue(!helper.getLevel().getBlockState(lay.at(0, 4, w)).is(ModContent.GANTRY_FRAME.get()),
						"the rig itself is untouched");
			}

			// FINISHED is accepted as well, so the check passes whether or not digging has already
			// ended by then.
			helper.assertTrue(rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING
					|| rig.phase() == QuarryControllerBlockEntity.Phase.FINISHED, "digs after the frame, phase " + rig.phase());
		});
	}

	@GameTest(template = BOX, timeoutTicks = 800)
	public static void legsGoDownToRealGround(GameTestHelper helper) {
		RigTestKit.build(helper);

		BlockPos[] col = new BlockPos[1];
		long[] before = new long[1];
		helper.runAfterDelay(3L, () -> {
			QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 9);
			RigLayout lay = rig.layout();
			// Uses the fifth entry of legColumns(3, 3); col[0] is layer 0 of that column.
			int[] leg = lay.legColumns(3, 3)[4];
			col[0] = lay.at(leg[0], 0, leg[1]);
			ServerLevel level = helper.getLevel();

			// Under the column: air, a leaf, two air, then stone.
			level.setBlock(col[0].below(1), Blocks.AIR.defaultBlockState(), 3);
			level.setBlock(col[0].below(2), Blocks.OAK_LEAVES.defaultBlockState(), 3);
			level.setBlock(col[0].below(3), Blocks.AIR.defaultBlockState(), 3);
			level.setBlock(col[0].below(4), Blocks.AIR.defaultBlockState(), 3);
			level.setBlock(col[0].below(5), Blocks.STONE.defaultBlockState(), 3);

			// A stack held over from before, with room in the buffer, must not stop the leg at the
			// leaf it breaks.
			rig.held().add(new ItemStack(Items.COBBLESTONE));
			// The stored energy is read just before start, so the checks can total what the frame
			// cost.
			before[0] = rig.energy().getEnergyStored();
			rig.start(null);
		});

		helper.succeedWhen(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			helper.assertTrue(rig.isFrameBuilt(), "frame built, status " + rig.status());
			ServerLevel level = helper.getLevel();

			// Layer 0 plus the 4 blocks below it must all be frame, so the leg took the place of
			// the leaf.
			for (int d = 0; d <= 4; d++) {
				helper.assertTrue(level.getBlockState(col[0].below(d)).is(ModContent.GANTRY_FRAME.get()),
						"leg reaches down " + d + " below the rig");
			}
			helper.assertTrue(level.getBlockState(col[0].below(5)).is(Blocks.STONE), "it stands on the stone");
			helper.assertTrue(rig.held().isEmpty(), "the held stack went into the buffer");
			// The four pieces from 1 to 4 below the rig are added to the 46 of a flat build.
			helper.assertTrue(rig.frame().size() == 50, "46 + 4 extra leg pieces, got " + rig.frame().size());

			// Where there IS ground under the rig the leg stops at the rig's bottom.
			RigLayout lay = rig.layout();
			// The third leg column has ground under it, so no frame block may sit at layer -1
			// there.
			int[] near = lay.legColumns(3, 3)[2];
			helper.assertTrue(!level.getBlockState(lay.at(near[0], -1, near[1])).is(ModContent.GANTRY_FRAME.get()),
					"a leg on ground stops at the rig's bottom");

			long used = before[0] - rig.energy().getEnergyStored();
			// 50 pieces at 500 FE each come to at least 25000 FE.
			helper.assertTrue(used >= 25000L, "500 FE a piece, extra pieces too: used " + used);
		});
	}

	@GameTest(template = BOX, timeoutTicks = 1000)
	public static void removeFrameGoesTopToBottomOneAtATime(GameTestHelper helper) {
		RigTestKit.build(helper);
		// Fills the area with stone, so the rig has rock to dig.
		RigTestKit.fillArea(helper, Blocks.STONE, 3, 9);

		Watch down = new Watch();
		List<BlockPos> built = new ArrayList<>();
		boolean[] removing = new boolean[1];
		boolean[] sawStatus = new boolean[1];

		helper.runAfterDelay(3L, () -> RigTestKit.ready(helper, 3).start(null));
		helper.onEachTick(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			// On the first tick the frame is up, the test copies its positions and stops the rig
			// before asking for removal. The flag keeps this from running again.
			if (!removing[0] && rig.isFrameBuilt()) {
				// A copy of the list is kept, so the build order stays available for comparison
				// while the frame comes down.
				built.addAll(rig.frame());
				rig.stop();
				rig.removeFrameButton();
				removing[0] = true;
			}
			if (removing[0]) {
				down.tick(helper, built, false);
				// Recorded on any tick, because by the end the status has moved on to STOPPED.
				sawStatus[0] |= rig.status() == QuarryControllerBlockEntity.Status.REMOVING_FRAME;
			}
		});

		helper.succeedWhen(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			helper.assertTrue(removing[0] && !rig.isRemovingFrame(), "removal ran and finished");
			helper.assertTrue(down.order.size() == built.size(), "every piece came off: " + down.order.size() + " of " + built.size());

			List<BlockPos> reverse = new ArrayList<>(built);
			Collections.reverse(reverse);
			// Pieces must leave in exactly the reverse of the order they went up in.
			helper.assertTrue(down.order.equals(reverse), "top to bottom: the reverse of the build order");
			helper.assertTrue(down.mostInATick == 1, "one piece at a time, got " + down.mostInATick);

			// At least 4 ticks between one piece and the next, so not all at once.
			long first = down.seen.get(reverse.get(0));
			long last = down.seen.get(reverse.get(reverse.size() - 1));
			helper.assertTrue(last - first >= (built.size() - 1) * 4L,
					"4 pieces a second, not all at once: " + (last - first) + " ticks");

			helper.assertTrue(sawStatus[0], "the screen says Removing frame");
			// After removal, the rig has no frame, an IDLE phase and a STOPPED status.
			helper.assertTrue(!rig.isFrameBuilt() && rig.phase() == QuarryControllerBlockEntity.Phase.IDLE
					&& rig.status() == QuarryControllerBlockEntity.Status.STOPPED, "stopped with no frame, status " + rig.status());
		});
	}

	@GameTest(template = BOX, timeoutTicks = 1600)
	public static void toolChangeTripGoesToTheHatchAndBack(GameTestHelper helper) {
		RigTestKit.build(helper);
		RigTestKit.fillArea(helper, Blocks.STONE, 3, 9);

		BlockPos[] left = new BlockPos[1];
		long[] mined = new long[1];
		boolean[] sawSwap = new boolean[1];
		boolean[] sawStatus = new boolean[1];
		// Stages: 0 waits to dig, 1 is the trip for the pump head, 2 is the trip back for the
		// drill, and 3 means both trips are done.
		int[] stage = new int[1];

		helper.runAfterDelay(3L, () -> RigTestKit.ready(helper, 3).start(null));
		helper.onEachTick(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			switch (stage[0]) {
				case 0:
					// Wait until the drill is somewhere digging, then ask for the pump head.
					if (rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING && rig.blocksMined() >= 3 && rig.drillPos() != null) {
						left[0] = rig.drillPos();
						mined[0] = rig.blocksMined();
						rig.requestTool(QuarryControllerBlockEntity.Tool.PUMP);
						// Right after the request a trip is under way, and the pump does not yet
						// count as ready.
						helper.assertTrue(rig.toolTrip() && !rig.toolReady(QuarryControllerBlockEntity.Tool.PUMP), "a trip starts");
						stage[0] = 1;
					}
					break;
				case 1:
					// While it is out it does not dig.
					helper.assertTrue(rig.blocksMined() == mined[0], "no digging during the trip");
					// The SWAP move and the status only need to be seen on some tick of the trip,
					// so each is ORed in.
					sawSwap[0] |= rig.toolChanger().move() == ToolChanger.Move.SWAP;
					sawStatus[0] |= rig.status() == QuarryControllerBlockEntity.Status.CHANGING_TOOL;
					if (rig.toolReady(QuarryControllerBlockEntity.Tool.PUMP)) {
						helper.assertTrue(left[0].equals(rig.drillPos()), "back over the spot it left");
						// Now put the drill back and let it get on with digging.
						rig.requestTool(QuarryControllerBlockEntity.Tool.DRILL);
						stage[0] = 2;
					}
					break;
				case 2:
					if (rig.toolReady(QuarryControllerBlockEntity.Tool.DRILL)) stage[0] = 3;
					break;
			}
		});

		helper.succeedWhen(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			helper.assertTrue(stage[0] == 3, "both trips done, stage " + stage[0]);
			helper.assertTrue(sawSwap[0] && sawStatus[0], "it swapped at the hatch, and the screen said Changing tool");
			RigLayout lay = rig.layout();
			BlockPos hatch = lay.hatch();
			// The changer aims at the centre of the hatch block, its block coordinate plus 0.5 on
			// X and Z.
			helper.assertTrue(rig.toolChanger().hatchX() == hatch.getX() + 0.5D
					&& rig.toolChanger().hatchZ() == hatch.getZ() + 0.5D, "the hatch is the middle of the roof");
			// Mining went on after the drill came back.
			helper.assertTrue(rig.blocksMined() > mined[0], "digs again with the drill");
		});
	}

	// A reload while the rig waits after a demo pump trip keeps the way to the hatch, so the trip
	// back for the drill still goes there.
	@GameTest(template = BOX, timeoutTicks = 1600)
	public static void demoTripBackForTheDrillSurvivesAReload(GameTestHelper helper) {
		RigTestKit.build(helper);
		RigTestKit.fillArea(helper, Blocks.STONE, 3, 9);
		// Stages: 0 waits to dig, 1 waits for the dwell after the pump trip, 2 reloaded.
		int[] stage = new int[1];

		helper.runAfterDelay(3L, () -> RigTestKit.ready(helper, 3).start(null));
		helper.onEachTick(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			if (stage[0] == 0 && rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING && rig.blocksMined() >= 3) {
				helper.assertTrue(rig.requestToolDemo(), "a demo trip starts");
				stage[0] = 1;
			} else if (stage[0] == 1 && rig.toolChanger().holding()) {
				RigTestKit.reload(helper);
				stage[0] = 2;
			}
		});

		helper.succeedWhen(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			// After the reload, the changer is moving again and is still aimed at the centre of
			// the hatch block.
			helper.assertTrue(stage[0] == 2 && rig.toolChanger().tripping(), "the trip back for the drill starts after the reload");
			BlockPos hatch = rig.layout().hatch();
			helper.assertTrue(rig.toolChanger().hatchX() == hatch.getX() + 0.5D
					&& rig.toolChanger().hatchZ() == hatch.getZ() + 0.5D, "it heads for the hatch, not " + rig.toolChanger().hatchX());
		});
	}

	// A rig with an old frame, its ring on the rig's own top layer, still digs. Asking for a
	// tool change takes the old frame down and builds the new one before the trip.
	@GameTest(template = BOX, timeoutTicks = 2400)
	public static void oldFrameKeepsDiggingAndIsRebuiltForTheToolChange(GameTestHelper helper) {
		RigTestKit.build(helper);
		RigTestKit.fillArea(helper, Blocks.STONE, 3, 9);

		int[] stage = new int[1];
		boolean[] sawRemoving = new boolean[1];
		List<BlockPos> oldOnly = new ArrayList<>();

		helper.runAfterDelay(3L, () -> {
			QuarryControllerBlockEntity rig = RigTestKit.ready(helper, 3);
			RigLayout lay = rig.layout();
			ServerLevel level = helper.getLevel();
			// Places the legacy frame blocks, whose ring sits on the rig's top layer.
			for (BlockPos p : lay.legacyFramePositions(3, 3)) {
				level.setBlock(p, ModContent.GANTRY_FRAME.get().defaultBlockState(), 3);
			}
			// The rig's state is saved and its frame_v and leg_bottoms keys are removed. The frame
			// is then marked built and the phase set to dig, and the rig is loaded from that tag.
			// Read back this way, it reports frame version 1.
			CompoundTag t = rig.saveWithoutMetadata(level.registryAccess());
			t.remove("frame_v");
			t.remove("leg_bottoms");
			t.putBoolean("frame_built", true);
			t.putString("phase", "dig");
			rig.loadWithComponents(t, level.registryAccess());
			helper.assertTrue(rig.frameVersion() == 1, "an old frame is kept as it is");
			helper.assertTrue(rig.ringY() == lay.topY(), "its ring stays on the rig's top layer");
			// oldOnly holds the legacy positions that are not in the new layout; at the end none
			// of them may still be a frame block.
			oldOnly.addAll(lay.legacyFramePositions(3, 3));
			oldOnly.removeAll(lay.framePositions(3, 3));

			helper.assertTrue(rig.start(null), "starts");
		});

		helper.onEachTick(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			// Recorded on any tick, since removal is over by the time the test passes.
			sawRemoving[0] |= rig.isRemovingFrame();
			switch (stage[0]) {
				case 0:
					if (rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING && rig.blocksMined() >= 3) {
						helper.assertTrue(rig.frameVersion() == 1, "digs on the old frame, unchanged");
						rig.requestTool(QuarryControllerBlockEntity.Tool.PUMP);
						// The first request does not start a trip; it starts taking the old frame
						// down.
						helper.assertTrue(rig.isRemovingFrame(), "the old frame comes down first (it has no rails beside the rig)");
						stage[0] = 1;
					}
					break;
				case 1:
					// Once version 2 is built and the rig is digging again, the pump is requested
					// again, and this time the trip runs.
					if (rig.frameVersion() == 2 && rig.isFrameBuilt() && rig.phase() == QuarryControllerBlockEntity.Phase.DIGGING) {
						rig.requestTool(QuarryControllerBlockEntity.Tool.PUMP);
						helper.assertTrue(rig.toolTrip(), "the trip runs on the new frame");
						stage[0] = 2;
					}
					break;
				case 2:
					if (rig.toolReady(QuarryControllerBlockEntity.Tool.PUMP)) stage[0] = 3;
					break;
			}
		});

		helper.succeedWhen(() -> {
			QuarryControllerBlockEntity rig = RigTestKit.rig(helper);
			helper.assertTrue(stage[0] == 3, "old frame rebuilt and the pump head fetched, stage " + stage[0] + ", status " + rig.status());
			helper.assertTrue(sawRemoving[0], "it was taken down piece by piece");
			ServerLevel level = helper.getLevel();
			for (BlockPos p : oldOnly) {
				helper.assertTrue(!level.getBlockState(p).is(ModContent.GANTRY_FRAME.get()), "no old ring pieces left: " + p);
			}
			// Every position in the rebuilt frame must hold a frame block.
			for (BlockPos p : rig.frame()) {
				helper.assertTrue(level.getBlockState(p).is(ModContent.GANTRY_FRAME.get()), "new frame at " + p);
			}
		});
	}
}
