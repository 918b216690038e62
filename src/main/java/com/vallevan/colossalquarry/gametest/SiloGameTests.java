/*
 * Game tests for a silo multiblock. Most tests build a box of silo blocks with SiloTestKit inside
 * the shared template, wait for it to form, then check one of four things: the Terminal's storage,
 * its port capabilities, its menu actions or the dropped Terminal item. Steps that must follow
 * forming or a block break are scheduled with runAfterDelay at fixed tick counts. Later steps
 * either fetch positions and block entities again, or read them from captured locals and
 * one-element arrays. The private helpers fetch a formed Terminal, check an error key, find the
 * single dropped Terminal item and make fake players. A few tests build nothing and finish in
 * their first tick.
 */
package com.vallevan.colossalquarry.gametest;

import com.mojang.authlib.GameProfile;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.SiloPortBlock;
import com.vallevan.colossalquarry.block.SiloPortBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlock;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.menu.SiloTerminalMenu;
import com.vallevan.colossalquarry.silo.SiloAction;
import com.vallevan.colossalquarry.silo.SiloContents;
import com.vallevan.colossalquarry.silo.SiloLayout;
import com.vallevan.colossalquarry.silo.SiloPortMode;
import com.vallevan.colossalquarry.silo.SiloStorage;
import com.vallevan.colossalquarry.silo.SiloSync;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ShulkerBoxSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/** Game tests for the silo: forming, storage, ports, the Terminal screen and the Terminal item. */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class SiloGameTests {

	private static final String BOX = "empty16";

	/**
	 * Fetches the Terminal block entity at an absolute position and fails the test unless it
	 * exists and reports itself formed, returning it for further checks.
	 */
	private static SiloTerminalBlockEntity formedSilo(GameTestHelper helper, BlockPos terminal) {
		SiloTerminalBlockEntity t = SiloTestKit.terminal(helper, terminal);
		helper.assertTrue(t != null, "a Silo Terminal block entity at " + terminal);
		// The null check above must come first: this message calls explain() on the entity while
		// the arguments are built, before assertTrue looks at the condition, so it runs even for a
		// formed silo and would throw on a missing entity.
		helper.assertTrue(t.isFormed(), "the silo formed (" + t.explain().error() + ")");
		return t;
	}

	/** 3x3x3: 27 cells x 2,048 = 55,296 items, 27 buckets of fluid. */
	@GameTest(template = BOX)
	public static void siloForms3x3x3AndHolds55296(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		// Three ticks give the placed blocks time to form the silo before anything is read; every
		// test that builds a silo waits at least this long.
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			helper.assertTrue(t.layout().equals(l), "the box " + t.layout() + " is " + l);
			// Capacity is 2,048 items and 1,000 mB per block of the layout: 27 x 2,048 = 55,296
			// items and 27 x 1,000 = 27,000 mB.
			helper.assertTrue(t.storage().itemCapacity() == 55296,
					"3x3x3 = 27 x 2,048 = 55,296 items, got " + t.storage().itemCapacity());
			helper.assertTrue(t.storage().fluidCapacity() == 27_000L,
					"27 buckets, got " + t.storage().fluidCapacity());
			helper.succeed();
		});
	}

	/** 9x9x9: 729 cells, 1,492,992 items, 729 buckets of fluid. */
	@GameTest(template = BOX)
	public static void siloForms9x9x9AndHolds1492992(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(1, 1, 1), 9, 9, 9);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.SOUTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			// 9 x 9 x 9 = 729 blocks, so 729 x 2,048 = 1,492,992 items and 729 x 1,000 = 729,000
			// mB.
			helper.assertTrue(t.storage().itemCapacity() == 1_492_992L,
					"9x9x9 = 1,492,992 items, got " + t.storage().itemCapacity());
			helper.assertTrue(t.storage().fluidCapacity() == 729_000L,
					"729 buckets, got " + t.storage().fluidCapacity());
			helper.succeed();
		});
	}

	/** A box that isn't a cube. */
	@GameTest(template = BOX)
	public static void siloFormsAnOddShape3x9x5(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(3, 1, 3), 3, 9, 5);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.EAST);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			// Each axis is checked on its own, so a box that formed with its sizes swapped, such
			// as 5x9x3, fails here even though its capacity would match.
			helper.assertTrue(t.layout().sizeX() == 3 && t.layout().sizeY() == 9 && t.layout().sizeZ() == 5,
					"3x9x5, got " + t.layout().sizeText());
			// 3 x 9 x 5 = 135 cells.
			helper.assertTrue(t.storage().itemCapacity() == 276_480L,
					"135 x 2,048 = 276,480 items, got " + t.storage().itemCapacity());
			helper.succeed();
		});
	}

	/** A Terminal placed facing up is turned to face out of its wall when the silo forms. */
	@GameTest(template = BOX)
	public static void terminalPlacedSidewaysStillForms(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(3, 1, 3), 5, 5, 5);
		// The Terminal spot is the centre of the west face; the override map puts a Terminal there
		// facing UP, so it starts out not facing out of its wall.
		BlockPos terminal = SiloTestKit.faceCentre(l, Direction.WEST);
		SiloTestKit.build(helper, l, Direction.WEST, Map.of(terminal, ModContent.SILO_TERMINAL.get().defaultBlockState()
				.setValue(SiloTerminalBlock.FACING, Direction.UP)));
		helper.runAfterDelay(3, () -> {
			formedSilo(helper, terminal);
			// Read from the level rather than the block entity, because forming changes the FACING
			// property of the block state.
			helper.assertTrue(helper.getLevel().getBlockState(terminal).getValue(SiloTerminalBlock.FACING)
					== Direction.WEST, "turned to face west (out)");
			helper.succeed();
		});
	}

	/** Bad boxes don't form, and each reports its own reason. */
	@GameTest(template = BOX)
	public static void siloRefusesBadShapes(GameTestHelper helper) {
		// Four faulty 3x3x3 boxes are built side by side, at x 0, 5 and 10 and at z 8, so one run
		// checks every refusal reason.
		ServerLevel level = helper.getLevel();

		// 3x3x3 with one casing missing.
		SiloLayout a = SiloTestKit.layout(helper, new BlockPos(0, 1, 0), 3, 3, 3);
		// The override replaces the corner at a.max() with air, leaving the shell one casing
		// short.
		BlockPos ta = SiloTestKit.build(helper, a, Direction.NORTH, new HashMap<>(Map.of(a.max(), Blocks.AIR.defaultBlockState())));

		// 3x3x3 with glass on an edge.
		SiloLayout b = SiloTestKit.layout(helper, new BlockPos(5, 1, 0), 3, 3, 3);
		// One step along x from the minimum corner lies on the bottom edge of the box, where glass
		// is refused.
		BlockPos edge = b.min().offset(1, 0, 0);
		BlockPos tb = SiloTestKit.build(helper, b, Direction.NORTH,
				Map.of(edge, ModContent.SILO_GLASS.get().defaultBlockState()));

		// 3x3x3 with something inside.
		SiloLayout c = SiloTestKit.layout(helper, new BlockPos(10, 1, 0), 3, 3, 3);
		BlockPos tc = SiloTestKit.build(helper, c, Direction.NORTH);
		// The dirt goes in after build, at the centre block one step in from the minimum corner on
		// each axis; flag 3 notifies neighbours and sends the change to clients.
		level.setBlock(c.min().offset(1, 1, 1), Blocks.DIRT.defaultBlockState(), 3);

		// 3x3x3 with two Terminals in the shell.
		SiloLayout d = SiloTestKit.layout(helper, new BlockPos(0, 1, 8), 3, 3, 3);
		// The second Terminal sits at the centre of the south face, facing out, opposite the one
		// build places on the north face.
		BlockPos second = SiloTestKit.faceCentre(d, Direction.SOUTH);
		BlockPos td = SiloTestKit.build(helper, d, Direction.NORTH, Map.of(second,
				ModContent.SILO_TERMINAL.get().defaultBlockState().setValue(SiloTerminalBlock.FACING, Direction.SOUTH)));

		helper.runAfterDelay(3, () -> {
			// Box d is left out of this loop: it has two Terminals, and the check below requires
			// that neither of them formed.
			for (BlockPos t : List.of(ta, tb, tc))
				helper.assertFalse(SiloTestKit.terminal(helper, t).isFormed(), "not formed at " + t);
			assertError(helper, ta, "message.colossalquarry.silo.missing_casing");
			assertError(helper, tb, "message.colossalquarry.silo.part_on_edge");
			assertError(helper, tc, "message.colossalquarry.silo.inside_not_empty");
			helper.assertFalse(SiloTestKit.terminal(helper, td).isFormed()
					|| SiloTestKit.terminal(helper, second).isFormed(), "two Terminals: neither forms");
			assertError(helper, td, "message.colossalquarry.silo.extra_terminal");
			helper.succeed();
		});
	}

	/**
	 * Passes only when the Terminal's reported error is a translatable component with exactly this
	 * key; a null error or a literal message fails, and the failure text shows what was found.
	 */
	private static void assertError(GameTestHelper helper, BlockPos terminal, String key) {
		Component error = SiloTestKit.terminal(helper, terminal).explain().error();
		helper.assertTrue(error != null && error.getContents() instanceof TranslatableContents t
				&& t.getKey().equals(key), "error at " + terminal + " should be " + key + ", got " + error);
	}

	/** 128 item types. The 129th is refused. */
	@GameTest(template = BOX)
	public static void siloHoldsAtMost128Types(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloStorage s = formedSilo(helper, terminal).storage();
			List<Item> items = new ArrayList<>();
			// Walks the item registry in its own order and keeps the first 129 items other than
			// air, one more than the type limit.
			for (Item item : BuiltInRegistries.ITEM)
				if (item != Items.AIR && items.size() < 129) items.add(item);

			// One of each of 128 types, each insert reporting 1 accepted; the amounts are tiny, so
			// only the type limit, not capacity, can refuse the 129th.
			for (int i = 0; i < 128; i++)
				helper.assertTrue(s.insert(new ItemStack(items.get(i)), 1, false) == 1, "type " + (i + 1) + " goes in");
			helper.assertTrue(s.items().size() == 128, "128 types");
			helper.assertTrue(s.insert(new ItemStack(items.get(128)), 1, false) == 0,
					"the 129th type is refused");
			// The limit is on types, not amounts: 5 more of the first stored type still go in.
			helper.assertTrue(s.insert(new ItemStack(items.get(0)), 5, false) == 5,
					"more of a stored type still goes in");
			helper.succeed();
		});
	}

	/** Break a filled 5x5x5 and place its Terminal in a smaller 3x3x3: everything comes along.
	 *  Over capacity nothing goes in, but taking out still works, and once below capacity it
	 *  fills up again. */
	@GameTest(template = BOX)
	public static void smallerRebuildLosesNothing(GameTestHelper helper) {
		// A 5x5x5 holds 125 x 2,048 = 256,000 items, so 100,000 cobblestone fit; the 3x3x3 built
		// later holds only 55,296.
		SiloLayout big = SiloTestKit.layout(helper, new BlockPos(1, 1, 1), 5, 5, 5);
		BlockPos terminal = SiloTestKit.build(helper, big, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			helper.assertTrue(t.storage().insert(new ItemStack(Items.COBBLESTONE), 100_000, false) == 100_000,
					"100,000 fit in a 5x5x5");
			// Passing true drops the Terminal as an item, and that item carries the contents to
			// the rebuild step.
			helper.getLevel().destroyBlock(terminal, true);
		});

		SiloLayout small = SiloTestKit.layout(helper, new BlockPos(9, 1, 9), 3, 3, 3);
		// One-element array so the step at tick 6 can hand the new Terminal's position to the step
		// at tick 10; a plain local can't be assigned inside a lambda.
		final BlockPos[] newTerminal = new BlockPos[1];
		helper.runAfterDelay(6, () -> {
			ItemEntity drop = terminalDrop(helper, terminal);
			newTerminal[0] = SiloTestKit.build(helper, small, Direction.NORTH);
			// The contents move by applying the dropped stack's data components to the new
			// Terminal's block entity; the item entity is then removed from the world.
			SiloTestKit.terminal(helper, newTerminal[0]).applyComponentsFromItemStack(drop.getItem());
			drop.discard();
		});

		// Four ticks after the rebuild, the smaller box has formed holding the copied contents.
		helper.runAfterDelay(10, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, newTerminal[0]);
			SiloStorage s = t.storage();
			helper.assertTrue(s.count(new ItemStack(Items.COBBLESTONE)) == 100_000,
					"all 100,000 came along, got " + s.count(new ItemStack(Items.COBBLESTONE)));
			helper.assertTrue(s.itemCapacity() == 55_296, "capacity 55,296");
			// 100,000 stored against a capacity of 55,296: over full, so even 1 more is refused.
			helper.assertTrue(s.insert(new ItemStack(Items.COBBLESTONE), 1, false) == 0,
					"over capacity: nothing goes in");
			helper.assertTrue(s.extract(new ItemStack(Items.COBBLESTONE), 50_000, false) == 50_000,
					"taking out still works");
			// After taking 50,000 out, 50,000 remain; the room left is 55,296 - 50,000 = 5,296,
			// shared by all types, so only 5,296 of the 10,000 dirt go in.
			helper.assertTrue(s.insert(new ItemStack(Items.DIRT), 10_000, false) == 5_296,
					"below capacity again: it fills up to 55,296");
			helper.succeed();
		});
	}

	/**
	 * Finds Silo Terminal item entities within 3 blocks of a position and fails unless exactly one
	 * is there, so a second drop is caught instead of one being picked at random.
	 */
	private static ItemEntity terminalDrop(GameTestHelper helper, BlockPos terminal) {
		List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
				new AABB(terminal).inflate(3), e -> e.getItem().is(ModContent.SILO_TERMINAL_ITEM.get()));
		helper.assertTrue(drops.size() == 1, "one Silo Terminal item dropped, found " + drops.size());
		return drops.get(0);
	}

	/** A broken Terminal drops as an item holding all its contents. The item shows the count in
	 *  its name, stacks to 1, never despawns and survives lava and explosions. */
	@GameTest(template = BOX, timeoutTicks = 300)
	public static void terminalItemKeepsEverythingAndSurvivesLavaAndExplosions(GameTestHelper helper) {
		// The steps run up to tick 90, so the timeout is raised to 300 ticks.
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(1, 1, 1), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		// Absolute position of the lava basin, well away from the silo built at offsets 1 to 3.
		final BlockPos lava = helper.absolutePos(new BlockPos(10, 2, 10));

		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			// 1,234 diamonds plus 40,000 cobblestone make 41,234 items, within 55,296; 5,000 mB of
			// lava is within 27,000 mB.
			t.storage().insert(new ItemStack(Items.DIAMOND), 1_234, false);
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 40_000, false);
			t.storage().fill(new FluidStack(Fluids.LAVA, 5_000), false);
			helper.getLevel().destroyBlock(terminal, true);
		});

		// By tick 6 the broken Terminal has dropped as an item entity.
		helper.runAfterDelay(6, () -> {
			ItemEntity drop = terminalDrop(helper, terminal);
			ItemStack stack = drop.getItem();
			// The contents travel in a data component on the stack; it can be null, so the
			// assertion checks that before reading the totals.
			SiloContents c = stack.get(ModContent.SILO_CONTENTS.get());
			helper.assertTrue(c != null && c.totalItems() == 41_234 && c.totalFluid() == 5_000,
					"the item holds 41,234 items and 5,000 mB, got " + c);
			// The hover name must show the total with a thousands separator, 41,234.
			helper.assertTrue(stack.getHoverName().getString().contains("41,234"),
					"its name shows the count: " + stack.getHoverName().getString());
			helper.assertTrue(stack.getMaxStackSize() == 1, "stacks to 1");
			// lifespan is the ItemEntity field NeoForge counts down to despawn an item;
			// Integer.MAX_VALUE keeps this one from despawning.
			helper.assertTrue(drop.lifespan == Integer.MAX_VALUE, "never despawns (lifespan " + drop.lifespan + ")");

			// A stone basin with lava in it, and the item put into the lava.
			for (BlockPos p : BlockPos.betweenClosed(lava.offset(-1, -1, -1), lava.offset(1, 0, 1)))
				helper.getLevel().setBlock(p, Blocks.STONE.defaultBlockState(), 3);
			// The stone filled a 3x3 floor one block down and the 3x3 layer at the lava's height;
			// the lava now replaces that layer's centre, walled in by stone on every side and
			// below.
			helper.getLevel().setBlock(lava, Blocks.LAVA.defaultBlockState(), 3);
			// Set just above the lava block's base with no motion, so the item stays in the lava
			// instead of drifting out of the basin.
			drop.setPos(lava.getX() + .5, lava.getY() + .2, lava.getZ() + .5);
			drop.setDeltaMovement(0, 0, 0);
		});

		// 74 ticks after the item was put into the lava at tick 6.
		helper.runAfterDelay(80, () -> {
			// The search is centred on the lava, not the old Terminal spot, so finding the item
			// also shows it stayed in the basin.
			ItemEntity drop = terminalDrop(helper, lava);
			helper.assertTrue(drop.isAlive(), "survived 3 seconds in lava");
			// An explosion that leaves blocks alone, so only the item is put to the test.
			helper.getLevel().explode(null, drop.getX(), drop.getY(), drop.getZ(), 4,
					Level.ExplosionInteraction.NONE);
		});

		// Ten ticks after the blast. The search is wider, 8 blocks, and matches any stack carrying
		// silo contents, since the explosion can push the item away.
		helper.runAfterDelay(90, () -> {
			List<ItemEntity> left = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
					new AABB(lava).inflate(8), e -> e.getItem().has(ModContent.SILO_CONTENTS.get()));
			helper.assertTrue(left.size() == 1 && left.get(0).isAlive(), "survived the explosion too");
			// Removed by hand because it never despawns and would otherwise outlive the test.
			left.get(0).discard();
			helper.succeed();
		});
	}

	/**
	 * A broken casing only takes the silo apart: unformed, the Terminal keeps its contents,
	 * refuses new items and still gives stored ones out, and the silo forms again once the casing
	 * is back.
	 */
	@GameTest(template = BOX)
	public static void breakingACasingOnlyUnforms(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.IRON_INGOT), 500, false);
			// false means the casing drops nothing; the gap at the maximum corner is what unforms
			// the silo.
			helper.getLevel().destroyBlock(l.max(), false);
		});
		helper.runAfterDelay(6, () -> {
			SiloTerminalBlockEntity t = SiloTestKit.terminal(helper, terminal);
			helper.assertFalse(t.isFormed(), "unformed");
			// The Terminal outlives the shell: everything is still here, to be put back.
			helper.assertTrue(t.storage().count(new ItemStack(Items.IRON_INGOT)) == 500, "everything is still in the Terminal");
			helper.assertTrue(t.storage().insert(new ItemStack(Items.IRON_INGOT), 1, false) == 0,
					"unformed: nothing goes in");
			helper.assertTrue(t.storage().extract(new ItemStack(Items.IRON_INGOT), 100, false) == 100,
					"unformed: taking out still works");
			// Flag 3 notifies neighbours; by tick 9 the silo has formed again, holding the 400
			// left after 100 were taken out.
			helper.getLevel().setBlock(l.max(), ModContent.SILO_CASING.get().defaultBlockState(), 3);
		});
		helper.runAfterDelay(9, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			helper.assertTrue(t.storage().count(new ItemStack(Items.IRON_INGOT)) == 400, "rebuilt: 400 left");
			helper.succeed();
		});
	}

	/** A comparator reads 0 when empty, 8 when half full and 15 when full. */
	@GameTest(template = BOX)
	public static void comparatorReadsHowFull(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			// The same state object is queried after each insert, so the signal must come from
			// what the storage holds at the time of the call.
			BlockState state = helper.getLevel().getBlockState(terminal);
			helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), terminal) == 0, "empty: 0");
			// 27,648 of 55,296 is exactly half full, expected to read 8.
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 55_296 / 2, false);
			helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), terminal) == 8,
					"half full: 8, got " + state.getAnalogOutputSignal(helper.getLevel(), terminal));
			// Asks for 55,296 more, but only the 27,648 of room left fits, leaving the silo
			// exactly full.
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 55_296, false);
			helper.assertTrue(state.getAnalogOutputSignal(helper.getLevel(), terminal) == 15, "full: 15");
			helper.succeed();
		});
	}

	// ---- Ports ----

	/** Ports go in the centre of the south wall, across from the Terminal on the north. */
	private static BlockPos portSpot(SiloLayout l) {
		return SiloTestKit.faceCentre(l, Direction.SOUTH);
	}

	/**
	 * A port's item handler reports true counts, not stacks of 64: one slot per stored type plus
	 * an empty slot after them, and each type's slot limit is its count plus the room left.
	 */
	@GameTest(template = BOX)
	public static void siloItemPortReportsCountsAbove64(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 5, 5, 5);
		BlockPos port = portSpot(l);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH,
				Map.of(port, ModContent.SILO_ITEM_PORT.get().defaultBlockState()));
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 100_000, false);

			// Queried from the south, the outward side of a port in the south wall.
			IItemHandler h = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, port, Direction.SOUTH);
			helper.assertTrue(h != null, "the port has an item handler");
			helper.assertTrue(h.getSlots() == 2, "1 type + 1 empty slot, got " + h.getSlots());
			helper.assertTrue(h.getStackInSlot(0).getCount() == 100_000 && h.getStackInSlot(0).is(Items.COBBLESTONE),
					"slot 0 shows 100,000 cobblestone, got " + h.getStackInSlot(0));

			// 5x5x5 = 125 x 2,048 = 256,000 items, 100,000 of them taken.
			long room = 156_000L;
			// 100,000 + 156,000 = 256,000: with one type stored, the limit equals the whole
			// capacity.
			helper.assertTrue(h.getSlotLimit(0) == 100_000 + room,
					"slot limit = count + room left, got " + h.getSlotLimit(0));

			// Asks for 1,000 but gets 64, cobblestone's maximum stack size, leaving 99,936 in the
			// silo.
			helper.assertTrue(h.extractItem(0, 1_000, false).getCount() == 64,
					"one stack at a time");

			// Putting cobblestone in the empty slot adds it to ITS type.
			ItemStack left = h.insertItem(1, new ItemStack(Items.COBBLESTONE, 64), false);
			// The 64 put into slot 1, the empty slot, merge into the stored cobblestone instead of
			// opening a second entry, so the type count stays 1.
			helper.assertTrue(left.isEmpty() && t.storage().items().size() == 1, "cobblestone put in the empty slot joins its own type");
			helper.assertTrue(t.storage().count(new ItemStack(Items.COBBLESTONE)) == 100_000, "back to 100,000");
			helper.succeed();
		});
	}

	/**
	 * With a filter set, pipes see only filtered types, while inserts are not filtered; a Push out
	 * port then sends only the filtered items into the chest behind it.
	 */
	@GameTest(template = BOX, timeoutTicks = 100)
	public static void itemPortFilterLimitsPullAndPushOut(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 5, 5, 5);
		BlockPos port = portSpot(l);
		// The chest sits directly outside the port, to the south.
		BlockPos chest = port.south();
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH,
				Map.of(port, ModContent.SILO_ITEM_PORT.get().defaultBlockState()));
		helper.getLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.DIAMOND), 100, false);
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 1_000, false);

			SiloPortBlockEntity p = (SiloPortBlockEntity) helper.getLevel().getBlockEntity(port);
			// Sets a diamond filter; the handler fetched afterwards lists diamonds plus the empty
			// slot and hides the 1,000 cobblestone.
			p.setFilterSlot(4, Items.DIAMOND);
			IItemHandler h = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, port, Direction.SOUTH);
			helper.assertTrue(h.getSlots() == 2 && h.getStackInSlot(0).is(Items.DIAMOND), "pipes see only diamonds (+ the empty slot)");
			// Dirt is not in the filter but still goes in: the filter narrows what pipes see and
			// take, not what they put in.
			helper.assertTrue(h.insertItem(1, new ItemStack(Items.DIRT, 10), false).isEmpty(), "anything can be put in");
			// From here the port pushes by itself; the check waits until tick 30, inside the
			// 100-tick timeout.
			p.setMode(SiloPortMode.PUSH);
		});

		helper.runAfterDelay(30, () -> {
			// A null side asks for the chest's handler without naming a face.
			IItemHandler c = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, chest, null);
			int diamonds = 0, other = 0;
			for (int i = 0; i < c.getSlots(); i++) {
				if (c.getStackInSlot(i).is(Items.DIAMOND)) diamonds += c.getStackInSlot(i).getCount();
				else other += c.getStackInSlot(i).getCount();
			}
			// Only the 100 diamonds may arrive; the 1,000 cobblestone and 10 dirt must stay in the
			// silo.
			helper.assertTrue(diamonds == 100 && other == 0,
					"Push out sent the 100 diamonds and nothing else: " + diamonds + " / " + other);
			helper.assertTrue(SiloTestKit.terminal(helper, terminal).storage()
					.count(new ItemStack(Items.DIAMOND)) == 0, "no diamonds left in the silo");
			helper.succeed();
		});
	}

	/**
	 * Input only: pipes see just one empty slot, extracting yields nothing, and inserts are
	 * accepted.
	 */
	@GameTest(template = BOX)
	public static void inputOnlyPortGivesNothingOut(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 5, 5, 5);
		BlockPos port = portSpot(l);
		// The port's mode is a block state property, set here before the silo forms.
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH, Map.of(port,
				ModContent.SILO_ITEM_PORT.get().defaultBlockState().setValue(SiloPortBlock.MODE, SiloPortMode.INPUT)));
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.DIAMOND), 100, false);
			IItemHandler h = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, port, Direction.SOUTH);
			helper.assertTrue(h.getSlots() == 1 && h.getStackInSlot(0).isEmpty(), "Input only: just the empty slot");
			helper.assertTrue(h.extractItem(0, 64, false).isEmpty(), "nothing comes out");
			helper.assertTrue(h.insertItem(0, new ItemStack(Items.DIAMOND, 5), false).isEmpty(), "things go in");
			// 100 inserted directly plus 5 through the port make 105.
			helper.assertTrue(t.storage().count(new ItemStack(Items.DIAMOND)) == 105, "105 diamonds");
			helper.succeed();
		});
	}

	/**
	 * Fluids go through a port that shares the 27,000 mB of a 3x3x3 among up to four distinct
	 * fluids.
	 */
	@GameTest(template = BOX)
	public static void siloFluidPortHoldsFourFluids(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos port = portSpot(l);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH,
				Map.of(port, ModContent.SILO_FLUID_PORT.get().defaultBlockState()));
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			IFluidHandler h = helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, port, Direction.SOUTH);
			helper.assertTrue(h != null, "the port has a fluid handler");
			helper.assertTrue(h.fill(new FluidStack(Fluids.WATER, 5_000), IFluidHandler.FluidAction.EXECUTE) == 5_000,
					"5,000 mB water in");
			// Asks for 30,000 lava with 5,000 mB of water already in, so only 27,000 - 5,000 =
			// 22,000 is accepted.
			helper.assertTrue(h.fill(new FluidStack(Fluids.LAVA, 30_000), IFluidHandler.FluidAction.EXECUTE)
					== 27_000 - 5_000, "the rest of the 27,000 mB: 22,000 lava");
			// Tank 1 belongs to the lava, the second fluid to go in.
			helper.assertTrue(h.getFluidInTank(1).getAmount() == 22_000, "tank 1 shows 22,000 lava");
			// Up to 4 different fluids.
			helper.assertTrue(h.drain(new FluidStack(Fluids.LAVA, 20_000), IFluidHandler.FluidAction.EXECUTE).getAmount()
					== 20_000, "20,000 lava out");
			// Flowing water counts as a fluid distinct from still water; 27,000 - 5,000 - 2,000 =
			// 20,000 mB of room is free after the drain.
			helper.assertTrue(h.fill(new FluidStack(Fluids.FLOWING_WATER, 100), IFluidHandler.FluidAction.EXECUTE) == 100,
					"3rd fluid");
			helper.assertTrue(h.fill(new FluidStack(Fluids.FLOWING_LAVA, 100), IFluidHandler.FluidAction.EXECUTE) == 100,
					"4th fluid");
			// A 5th one: water again, but with a different data component.
			FluidStack named = new FluidStack(Fluids.WATER.builtInRegistryHolder(), 100,
					DataComponentPatch.builder().set(DataComponents.CUSTOM_NAME, Component.literal("fifth")).build());
			// Same fluid as the stored water, but a different component patch makes it a fifth
			// distinct fluid; it is refused though 27,000 - 5,000 - 2,000 - 100 - 100 = 19,800 mB
			// of room remains.
			helper.assertTrue(h.fill(named, IFluidHandler.FluidAction.EXECUTE) == 0, "a 5th fluid is refused");
			helper.assertTrue(t.storage().fluids().size() == 4, "4 fluids");
			helper.succeed();
		});
	}

	/** No part of a silo ticks, except a Push out port. */
	@GameTest(template = BOX)
	public static void siloPartsNeverTickExceptPushOutPorts(GameTestHelper helper) {
		// No silo is built: getTicker is asked of block states alone, with the port mode set on
		// the state, so the test finishes in its first tick.
		ServerLevel level = helper.getLevel();
		BlockState terminal = ModContent.SILO_TERMINAL.get().defaultBlockState();
		BlockState pipe = ModContent.SILO_ITEM_PORT.get().defaultBlockState();
		BlockState push = pipe.setValue(SiloPortBlock.MODE, SiloPortMode.PUSH);

		// A null ticker means the block entity is never scheduled for ticking.
		helper.assertTrue(terminal.getTicker(level, ModContent.SILO_TERMINAL_BE.get()) == null, "the Terminal never ticks");
		helper.assertTrue(pipe.getTicker(level, ModContent.SILO_PORT_BE.get()) == null, "a Pipe port never ticks");
		helper.assertTrue(pipe.setValue(SiloPortBlock.MODE, SiloPortMode.INPUT)
				.getTicker(level, ModContent.SILO_PORT_BE.get()) == null, "an Input only port never ticks");
		helper.assertTrue(push.getTicker(level, ModContent.SILO_PORT_BE.get()) != null, "a Push out port ticks");
		helper.succeed();
	}

	/** After the first full update, only the types that changed are sent, and the client's view
	 *  still ends up right. */
	@GameTest(template = BOX)
	public static void terminalScreenSendsOnlyWhatChanged(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.DIAMOND), 10, false);
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 1_000, false);

			FakePlayer player = player(helper, terminal);
			// The menu is built directly on the server with container id 1 and the fake player's
			// inventory; no screen is opened.
			SiloTerminalMenu menu = new SiloTerminalMenu(1, player.getInventory(), t);

			// true asks for a full update with every type; later calls with false send only what
			// changed since the previous build.
			SiloSync first = menu.buildSync(true);
			helper.assertTrue(first.full() && first.items().size() == 2, "the first update sends both types");

			t.storage().insert(new ItemStack(Items.DIAMOND), 5, false);
			// Only the diamond count changed, 10 + 5 = 15, so cobblestone is not sent again.
			SiloSync second = menu.buildSync(false);
			helper.assertTrue(second.items().size() == 1 && second.items().get(0).count() == 15,
					"then only the diamonds (15): " + second.items());

			// A type taken out completely is still sent, as a count of 0.
			t.storage().extract(new ItemStack(Items.COBBLESTONE), 1_000, false);
			// The emptied type is still sent, with count 0, so a client knows to remove it.
			SiloSync third = menu.buildSync(false);
			helper.assertTrue(third.items().size() == 1 && third.items().get(0).count() == 0,
					"cobblestone gone: count 0");

			// A client-side view fed the three updates in order: the full one sets both types, the
			// second raises diamonds to 15 and the third removes cobblestone, leaving one type and
			// 15 items.
			SiloTerminalMenu.View view = new SiloTerminalMenu.View();
			view.apply(first);
			view.apply(second);
			view.apply(third);
			helper.assertTrue(view.items.size() == 1 && view.totalItems == 15,
					"the client ends up with 15 diamonds");
			helper.succeed();
		});
	}

	/** The server side of taking and putting through the Terminal screen. */
	@GameTest(template = BOX)
	public static void terminalScreenTakesAndPuts(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 1_000, false);
			t.storage().fill(new FluidStack(Fluids.WATER, 3_000), false);

			FakePlayer player = player(helper, terminal);
			// Cleared so the inventory counts below see only cobblestone that moved through the
			// menu.
			player.getInventory().clearContent();
			SiloTerminalMenu menu = new SiloTerminalMenu(1, player.getInventory(), t);

			// Click: a stack onto the cursor; click again with it: back in.
			ItemStack cobble = new ItemStack(Items.COBBLESTONE);
			// A_TAKE with button 0 puts one full stack, 64, on the cursor and takes it out of
			// storage.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE, 0, cobble, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().getCount() == 64, "click: a stack on the cursor");
			// A_PUT_CARRIED puts the whole cursor stack back, restoring 1,000.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_PUT_CARRIED, 0, ItemStack.EMPTY, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().isEmpty() && t.storage().count(cobble) == 1_000,
					"click with it: back in");

			// Shift-click: a stack into the inventory, and back.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE_TO_INVENTORY, 0, cobble, FluidStack.EMPTY));
			// Shift-click moves one stack, 64, into the inventory, leaving 936 in the silo.
			helper.assertTrue(player.getInventory().countItem(Items.COBBLESTONE) == 64
					&& t.storage().count(cobble) == 1_000 - 64, "shift-click: a stack into the inventory");
			int slot = player.getInventory().findSlotMatchingItem(cobble);
			// Maps the inventory index to the menu's slot index: hotbar slots 0 to 8 become 27 to
			// 35 and main slots 9 to 35 become 0 to 26, so inventory slot 9 is menu slot 0 and
			// hotbar slot 3 is menu slot 30.
			menu.quickMoveStack(player, slot < 9 ? 27 + slot : slot - 9);
			helper.assertTrue(player.getInventory().countItem(Items.COBBLESTONE) == 0
					&& t.storage().count(cobble) == 1_000, "shift-click in the inventory: back in");

			// Buckets: filled from the silo, and emptied into it.
			menu.setCarried(new ItemStack(Items.BUCKET));
			// The 1 mB of water in the action only picks which fluid to use; a bucket takes 1,000
			// mB, so 3,000 drops to 2,000.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_FILL_CONTAINER, 0, ItemStack.EMPTY, new FluidStack(Fluids.WATER, 1)));
			helper.assertTrue(menu.getCarried().is(Items.WATER_BUCKET) && t.storage().totalFluid() == 2_000,
					"an empty bucket on a fluid: filled");
			// Emptying pours the carried water bucket back, restoring 3,000 mB and leaving an
			// empty bucket on the cursor.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_EMPTY_CONTAINER, 0, ItemStack.EMPTY, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().is(Items.BUCKET) && t.storage().totalFluid() == 3_000,
					"a full bucket on the fluid list: emptied");

			// Leaves nothing on the cursor once the checks are done.
			menu.setCarried(ItemStack.EMPTY);
			helper.succeed();
		});
	}

	/**
	 * Fake player placed at the block's centre in x, at the same height, 1.5 blocks north, outside
	 * the north wall that holds the Terminal in the tests that call it.
	 */
	private static FakePlayer player(GameTestHelper helper, BlockPos near) {
		FakePlayer p = FakePlayerFactory.getMinecraft(helper.getLevel());
		p.setPos(near.getX() + .5, near.getY(), near.getZ() - 1.5);
		return p;
	}

	private static FakePlayer player(GameTestHelper helper, BlockPos near, String name, GameType mode) {
		// nameUUIDFromBytes gives the same UUID for the same name, so each name maps to one stable
		// profile, and different names give distinct profiles.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("colossalquarry-test-" + name)
				.getBytes(StandardCharsets.UTF_8)), "cq_" + name);
		FakePlayer p = FakePlayerFactory.get(helper.getLevel(), profile);
		p.setPos(near.getX() + .5, near.getY(), near.getZ() - 1.5);
		// Game mode and inventory are reset on every call, since the factory may hand back a
		// player with the same profile in the state an earlier run left.
		p.setGameMode(mode);
		p.getInventory().clearContent();
		return p;
	}

	/** A player breaking the Terminal with bare hands gets it back as an item holding everything. */
	@GameTest(template = BOX)
	public static void terminalBrokenByHandKeepsEverything(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.DIAMOND), 5_000, false);

			// A survival player with a cleared inventory, so its main hand is empty.
			FakePlayer player = player(helper, terminal, "hand_break", GameType.SURVIVAL);
			helper.assertTrue(player.getMainHandItem().isEmpty(), "an empty hand");
			// Breaking through the player's game mode follows the player's break path and returns
			// true when the block was broken.
			helper.assertTrue(player.gameMode.destroyBlock(terminal), "the player broke the Terminal");
			helper.assertTrue(helper.getLevel().getBlockState(terminal).isAir(), "the Terminal is gone");
		});

		// Two ticks after the break, the dropped item is found; it is discarded after the checks.
		helper.runAfterDelay(5, () -> {
			ItemEntity drop = terminalDrop(helper, terminal);
			SiloContents c = drop.getItem().get(ModContent.SILO_CONTENTS.get());
			helper.assertTrue(c != null && c.totalItems() == 5_000,
					"the Terminal item holds all 5,000 diamonds, got " + c);
			drop.discard();
			helper.succeed();
		});
	}

	/** A port handler that was fetched before the Terminal was broken gives and takes nothing
	 *  afterwards, for items and fluids alike, while the contents go with the dropped Terminal. */
	@GameTest(template = BOX)
	public static void heldPortHandlerIsEmptyOnceTheTerminalIsBroken(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 5, 5, 5);
		BlockPos itemPort = portSpot(l);
		// The item port sits on the south wall and the fluid port on the east wall, and each is
		// queried from its outward side.
		BlockPos fluidPort = SiloTestKit.faceCentre(l, Direction.EAST);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH, Map.of(
				itemPort, ModContent.SILO_ITEM_PORT.get().defaultBlockState(),
				fluidPort, ModContent.SILO_FLUID_PORT.get().defaultBlockState()));
		helper.runAfterDelay(3, () -> {
			ServerLevel level = helper.getLevel();
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 1_000, false);
			t.storage().fill(new FluidStack(Fluids.WATER, 5_000), false);

			IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, itemPort, Direction.SOUTH);
			IFluidHandler fluids = level.getCapability(Capabilities.FluidHandler.BLOCK, fluidPort, Direction.EAST);
			helper.assertTrue(items != null && fluids != null, "both ports have a handler");
			// A second query returns the very handler already handed out, which is what a caller
			// that keeps it goes on using after the break.
			helper.assertTrue(items == level.getCapability(Capabilities.ItemHandler.BLOCK, itemPort, Direction.SOUTH),
					"the same handler object every time");
			// Two slots and two tanks: one stored type or fluid, plus one empty slot or tank.
			helper.assertTrue(items.getSlots() == 2 && fluids.getTanks() == 2,
					"1 type + the empty slot, 1 fluid + the empty tank");

			// The handlers fetched above stay in local variables across the break.
			level.destroyBlock(terminal, true);

			// getStackInSlot(0) is called though there are no slots; it must return an empty stack
			// rather than fail.
			helper.assertTrue(items.getSlots() == 0 && items.getStackInSlot(0).isEmpty(),
					"the held item handler is empty");
			helper.assertTrue(items.extractItem(0, 64, false).isEmpty(), "nothing comes out of it");
			// All 10 come back as the remainder.
			helper.assertTrue(items.insertItem(0, new ItemStack(Items.COBBLESTONE, 10), false).getCount() == 10,
					"nothing goes into it");
			helper.assertTrue(fluids.getTanks() == 0 && fluids.drain(1_000, IFluidHandler.FluidAction.EXECUTE).isEmpty(),
					"no fluid comes out");
			helper.assertTrue(fluids.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE) == 0,
					"no fluid goes in");
			// A new query on the port returns null, while the contents travel in the dropped
			// Terminal item checked at tick 6.
			helper.assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, itemPort, Direction.SOUTH) == null,
					"a fresh query gets no handler");
		});
		helper.runAfterDelay(6, () -> {
			ItemEntity drop = terminalDrop(helper, terminal);
			SiloContents c = drop.getItem().get(ModContent.SILO_CONTENTS.get());
			helper.assertTrue(c != null && c.totalItems() == 1_000 && c.totalFluid() == 5_000,
					"the Terminal item holds all 1,000 items and 5,000 mB, got " + c);
			drop.discard();
			helper.succeed();
		});
	}

	/** The same with the Terminal unloaded rather than broken: a cached capability is invalidated,
	 *  and the handler it held gives and takes nothing once the Terminal's block entity is gone. */
	@GameTest(template = BOX)
	public static void heldPortHandlerIsEmptyOnceTheTerminalUnloads(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 5, 5, 5);
		BlockPos port = portSpot(l);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH,
				Map.of(port, ModContent.SILO_ITEM_PORT.get().defaultBlockState()));
		helper.runAfterDelay(3, () -> {
			ServerLevel level = helper.getLevel();
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.COBBLESTONE), 1_000, false);

			// One-element array so the invalidation listener lambda can record that it ran.
			boolean[] told = {false};
			// The cache's validity check answers true, so only the listener reports invalidation.
			BlockCapabilityCache<IItemHandler, Direction> cache = BlockCapabilityCache.create(
					Capabilities.ItemHandler.BLOCK, level, port, Direction.SOUTH, () -> true, () -> told[0] = true);
			IItemHandler held = cache.getCapability();
			helper.assertTrue(held != null && held.getSlots() == 2, "a storage bus caches the port's handler");

			// Calls the Terminal's unload hook directly instead of unloading a chunk; the listener
			// must already have run when it returns.
			t.onChunkUnloaded();
			helper.assertTrue(told[0], "the Terminal unloading invalidates the port's capability");

			// With the Terminal's block entity removed, the handler held from before must report
			// no slots, give nothing and hand all 5 back on insert.
			level.removeBlockEntity(terminal);
			helper.assertTrue(held.getSlots() == 0 && held.extractItem(0, 64, false).isEmpty(),
					"the held handler gives nothing");
			helper.assertTrue(held.insertItem(0, new ItemStack(Items.COBBLESTONE, 5), false).getCount() == 5,
					"and takes nothing");
			helper.succeed();
		});
	}

	/** A port moved out of its silo still remembers the old Terminal, but no longer reaches it. */
	@GameTest(template = BOX)
	public static void movedPortNoLongerReachesItsOldSilo(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 5, 5, 5);
		BlockPos port = portSpot(l);
		// Absolute spot, far from the silo, for the port's new place.
		BlockPos away = helper.absolutePos(new BlockPos(12, 1, 12));
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH,
				Map.of(port, ModContent.SILO_ITEM_PORT.get().defaultBlockState()));

		helper.runAfterDelay(3, () -> {
			ServerLevel level = helper.getLevel();
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			t.storage().insert(new ItemStack(Items.DIAMOND), 500, false);
			SiloPortBlockEntity p = (SiloPortBlockEntity) level.getBlockEntity(port);
			helper.assertTrue(p.terminal() == t, "the port belongs to the silo");

			// Move the port: save its data, put a casing in its place, and load the data
			// into a new port elsewhere.
			CompoundTag carried = p.saveWithFullMetadata(level.registryAccess());
			// A casing in the old spot keeps the shell whole, so the silo stays formed without the
			// port.
			level.setBlock(port, ModContent.SILO_CASING.get().defaultBlockState(), 3);
			level.setBlock(away, ModContent.SILO_ITEM_PORT.get().defaultBlockState(), 3);
			// The new port's block entity is loaded with the saved data, which includes the old
			// Terminal's position.
			level.getBlockEntity(away).loadWithComponents(carried, level.registryAccess());
		});

		helper.runAfterDelay(6, () -> {
			ServerLevel level = helper.getLevel();
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);

			// After the swap, the silo's port list is empty.
			helper.assertTrue(t.ports().isEmpty(), "the silo has no ports now");
			SiloPortBlockEntity moved = (SiloPortBlockEntity) level.getBlockEntity(away);
			helper.assertTrue(terminal.equals(moved.terminalPos()), "the moved port still remembers the old Terminal");
			helper.assertTrue(moved.terminal() == null, "but isn't one of its ports");
			// With no owning Terminal, the moved port exposes no item handler, queried here
			// without a side.
			helper.assertTrue(level.getCapability(Capabilities.ItemHandler.BLOCK, away, null) == null,
					"pipes get nothing from it");
			helper.assertTrue(t.storage().count(new ItemStack(Items.DIAMOND)) == 500,
					"the 500 diamonds are still in the silo");
			helper.succeed();
		});
	}

	/** Clicks never take more than fits on the cursor: a full stack stays a full stack, and an
	 *  item that doesn't stack stays one. */
	@GameTest(template = BOX)
	public static void rightClickNeverOverfillsTheCursor(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			ItemStack cobble = new ItemStack(Items.COBBLESTONE);
			ItemStack sword = new ItemStack(Items.IRON_SWORD);
			t.storage().insert(cobble, 1_000, false);
			t.storage().insert(sword, 3, false);

			FakePlayer player = player(helper, terminal, "overstack", GameType.SURVIVAL);
			SiloTerminalMenu menu = new SiloTerminalMenu(1, player.getInventory(), t);

			// One away from a full stack: a single right-click completes it, and further clicks
			// take nothing.
			menu.setCarried(new ItemStack(Items.COBBLESTONE, 63));
			// Button 1 is the right-click take; with 63 on the cursor only 1 fits, so 1,000
			// becomes 999.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE, 1, cobble, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().getCount() == 64 && t.storage().count(cobble) == 999,
					"63 + right-click: 64");
			// Forty more right-clicks with a full cursor must take nothing; 999 stays.
			for (int i = 0; i < 40; i++) menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE, 1, cobble, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().getCount() == 64 && t.storage().count(cobble) == 999,
					"then 40 right-clicks take nothing: " + menu.getCarried());
			// Button 0, a left-click, also leaves a full 64-stack as it is.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE, 0, cobble, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().getCount() == 64 && t.storage().count(cobble) == 999,
					"and a left-click neither");

			// An item that does not stack.
			menu.setCarried(new ItemStack(Items.IRON_SWORD));
			// Iron swords stack to 1, so a cursor already holding one has no room, and the 3
			// stored swords stay.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE, 1, sword, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().getCount() == 1 && t.storage().count(sword) == 3,
					"a sword on the cursor stays one sword");
			menu.setCarried(ItemStack.EMPTY);
			helper.succeed();
		});
	}

	/** A filled Terminal item can't go into shulker boxes or bundles, and a shulker box holding
	 *  one can't go into a silo. */
	@GameTest(template = BOX)
	public static void filledTerminalStaysOutOfShulkerBoxesAndBundles(GameTestHelper helper) {
		// A standalone storage, built with null, serves only to make a contents component: given
		// room, it takes the 5,000 diamonds, and toContents puts them on the filled stack.
		SiloStorage s = new SiloStorage(null);
		s.setCapacity(100_000, 0);
		s.insert(new ItemStack(Items.DIAMOND), 5_000, false);
		ItemStack filled = new ItemStack(ModContent.SILO_TERMINAL_ITEM.get());
		filled.set(ModContent.SILO_CONTENTS.get(), s.toContents());
		ItemStack empty = new ItemStack(ModContent.SILO_TERMINAL_ITEM.get());

		// canFitInsideContainerItems is the vanilla check used for container items such as shulker
		// boxes and bundles; only the filled stack may fail it.
		helper.assertFalse(filled.canFitInsideContainerItems(), "a filled Terminal can't go in container items");
		helper.assertTrue(empty.canFitInsideContainerItems(), "an empty Terminal can");

		// Shulker boxes: the screen's slot and a placed box.
		helper.assertFalse(new ShulkerBoxSlot(new SimpleContainer(27), 0, 0, 0).mayPlace(filled),
				"not into a shulker box's screen");
		// A shulker box block entity made without placing it in the level; its face check is what
		// hoppers ask before inserting.
		ShulkerBoxBlockEntity placed = new ShulkerBoxBlockEntity(helper.absolutePos(BlockPos.ZERO),
				Blocks.SHULKER_BOX.defaultBlockState());
		helper.assertFalse(placed.canPlaceItemThroughFace(0, filled, Direction.UP),
				"not into a placed shulker box (hopper)");

		// Bundles.
		helper.assertTrue(new BundleContents.Mutable(BundleContents.EMPTY).tryInsert(filled.copy()) == 0,
				"not into a bundle");

		// A shulker box that already holds one.
		ItemStack box = new ItemStack(Items.SHULKER_BOX);
		// A shulker box stack whose container component holds the filled Terminal.
		box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(filled)));
		helper.assertFalse(SiloStorage.storable(box), "a shulker box that already holds one can't go in a silo");
		// The positive side, so the test can't pass by refusing everything.
		ItemStack dirtBox = new ItemStack(Items.SHULKER_BOX);
		// The same kind of box holding 64 dirt must be storable, so the refusal above is about the
		// nested Terminal, not shulker boxes as such.
		dirtBox.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(new ItemStack(Items.DIRT, 64))));
		helper.assertTrue(SiloStorage.storable(dirtBox), "a shulker box of dirt can");
		helper.succeed();
	}

	/** A creative player with a full inventory: nothing taken from the silo is lost. */
	@GameTest(template = BOX)
	public static void creativeFullInventoryLosesNothing(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			ItemStack cobble = new ItemStack(Items.COBBLESTONE);
			t.storage().insert(cobble, 1_000, false);
			t.storage().fill(new FluidStack(Fluids.WATER, 3_000), false);

			FakePlayer player = player(helper, terminal, "creative_full", GameType.CREATIVE);
			// Fills every main inventory slot, Inventory.INVENTORY_SIZE of them, with full stacks
			// of dirt, leaving no room.
			for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) player.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
			SiloTerminalMenu menu = new SiloTerminalMenu(1, player.getInventory(), t);

			// Shift-click with no room: everything stays in the silo.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE_TO_INVENTORY, 0, cobble, FluidStack.EMPTY));
			// Creative mode gets no way round the room check: all 1,000 stay in the silo.
			helper.assertTrue(t.storage().count(cobble) == 1_000 && player.getInventory().countItem(Items.COBBLESTONE) == 0,
					"no room: all 1,000 stay in the silo, got " + t.storage().count(cobble));
			// Room for 10: exactly 10 move.
			player.getInventory().setItem(5, new ItemStack(Items.COBBLESTONE, 54));
			// Slot 5 now holds 54 cobblestone, room for 64 - 54 = 10; exactly 10 move and 990
			// stay.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE_TO_INVENTORY, 0, cobble, FluidStack.EMPTY));
			helper.assertTrue(t.storage().count(cobble) == 1_000 - 10 && player.getInventory().countItem(Items.COBBLESTONE) == 64,
					"room for 10: 10 move, 990 stay, got " + t.storage().count(cobble));

			// Two buckets on the cursor: one is filled, the other stays on the cursor.
			menu.setCarried(new ItemStack(Items.BUCKET, 2));
			// With 2 empty buckets on the cursor, one is filled (3,000 down to 2,000 mB) and one
			// stays on the cursor.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_FILL_CONTAINER, 0, ItemStack.EMPTY, new FluidStack(Fluids.WATER, 1)));
			helper.assertTrue(menu.getCarried().is(Items.BUCKET) && menu.getCarried().getCount() == 1
					&& t.storage().totalFluid() == 2_000, "one of the 2 buckets filled");
			// The water bucket finds no room in the inventory, so it is dropped.
			List<ItemEntity> dropped = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
					player.getBoundingBox().inflate(4), e -> e.getItem().is(Items.WATER_BUCKET));
			// The water bucket can't join the empty bucket left on the cursor or fit in the full
			// inventory, so exactly one water bucket entity must lie nearby.
			helper.assertTrue(dropped.size() == 1, "the water bucket has no room, so it drops (it was deleted), found " + dropped.size());
			// The dropped bucket is removed so it does not outlast the test.
			dropped.forEach(Entity::discard);
			menu.setCarried(ItemStack.EMPTY);
			helper.succeed();
		});
	}

	/** A spectator's clicks in the Terminal screen do nothing. */
	@GameTest(template = BOX)
	public static void spectatorClicksAreIgnored(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH);
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			ItemStack cobble = new ItemStack(Items.COBBLESTONE);
			t.storage().insert(cobble, 1_000, false);

			// A named fake player switched to spectator mode.
			FakePlayer player = player(helper, terminal, "spectator", GameType.SPECTATOR);
			helper.assertTrue(player.isSpectator(), "a spectator");
			SiloTerminalMenu menu = new SiloTerminalMenu(1, player.getInventory(), t);

			// Both a plain take and a shift-click take are sent; neither may move anything.
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE, 0, cobble, FluidStack.EMPTY));
			menu.handle(player, new SiloAction(1, SiloTerminalMenu.A_TAKE_TO_INVENTORY, 0, cobble, FluidStack.EMPTY));
			helper.assertTrue(menu.getCarried().isEmpty() && player.getInventory().countItem(Items.COBBLESTONE) == 0,
					"the spectator got nothing");
			helper.assertTrue(t.storage().count(cobble) == 1_000, "the silo still has 1,000");
			helper.succeed();
		});
	}

	/** An Input only fluid port on a silo that already holds 4 fluids still takes more of them,
	 *  refuses a 5th and gives nothing out. */
	@GameTest(template = BOX)
	public static void inputOnlyFluidPortWithFourFluidsStillTakesThem(GameTestHelper helper) {
		SiloLayout l = SiloTestKit.layout(helper, new BlockPos(2, 1, 2), 3, 3, 3);
		BlockPos port = portSpot(l);
		BlockPos terminal = SiloTestKit.build(helper, l, Direction.NORTH, Map.of(port,
				ModContent.SILO_FLUID_PORT.get().defaultBlockState().setValue(SiloPortBlock.MODE, SiloPortMode.INPUT)));
		helper.runAfterDelay(3, () -> {
			SiloTerminalBlockEntity t = formedSilo(helper, terminal);
			for (FluidStack f : List.of(new FluidStack(Fluids.WATER, 100), new FluidStack(Fluids.LAVA, 100),
					new FluidStack(Fluids.FLOWING_WATER, 100), new FluidStack(Fluids.FLOWING_LAVA, 100)))
				t.storage().fill(f, false);
			// Water, lava, flowing water and flowing lava count as four distinct fluids, 400 mB in
			// all.
			helper.assertTrue(t.storage().fluids().size() == 4, "4 fluids stored");

			IFluidHandler h = helper.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, port, Direction.SOUTH);
			// Input only: a single empty tank, whatever is stored.
			helper.assertTrue(h.getTanks() == 1 && h.getFluidInTank(0).isEmpty(), "Input only: one empty tank, got " + h.getTanks());
			// The single tank's capacity is the room left: 27,000 - 4 x 100 = 26,600 mB.
			helper.assertTrue(h.getTankCapacity(0) == 27_000 - 4 * 100, "its capacity is the room left, got " + h.getTankCapacity(0));
			helper.assertTrue(h.isFluidValid(0, new FluidStack(Fluids.WATER, 1)), "water is valid");

			// 500 more water joins the stored water, so the four-fluid limit doesn't refuse it.
			helper.assertTrue(h.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE) == 500,
					"more water goes in");
			FluidStack fifth = new FluidStack(Fluids.WATER.builtInRegistryHolder(), 100,
					DataComponentPatch.builder().set(DataComponents.CUSTOM_NAME, Component.literal("fifth")).build());
			// Water with a custom name component is a fifth distinct fluid and is refused, as on
			// the default port.
			helper.assertTrue(h.fill(fifth, IFluidHandler.FluidAction.EXECUTE) == 0, "a 5th fluid doesn't");
			// Draining by amount yields nothing from an Input only port.
			helper.assertTrue(h.drain(1_000, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "nothing comes out");
			helper.succeed();
		});
	}
}
