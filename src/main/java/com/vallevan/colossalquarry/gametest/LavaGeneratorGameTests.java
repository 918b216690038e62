package com.vallevan.colossalquarry.gametest;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlock;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.HeavyGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.LavaGeneratorBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Lava Generator / Heavy Lava Generator. */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class LavaGeneratorGameTests {

	/**
	 * With template prefixing turned off, every test loads this structure name as written, not
	 * under the class name.
	 */
	private static final String BOX = "empty16";

	/**
	 * Lava generators are read through this too and then cast down. A missing block entity gives
	 * null, and any other type throws ClassCastException.
	 */
	private static CoalGeneratorBlockEntity gen(GameTestHelper helper, BlockPos pos) {
		return (CoalGeneratorBlockEntity) helper.getBlockEntity(pos);
	}

	/**
	 * A bucket of lava is worth 3,200,000 FE: 1,000 mB burning for
	 * 10 x the menu's burn_duration ticks at the generator's output.
	 * The generator also refuses solid fuel and anything but lava.
	 */
	@GameTest(template = BOX, timeoutTicks = 200)
	public static void lavaGeneratorGets3_2MFePerBucketAndRefusesSolidFuel(GameTestHelper helper) {
		BlockPos pos = new BlockPos(2, 2, 2);
		helper.setBlock(pos, ModContent.LAVA_GENERATOR.get());
		// This is a one-slot array so the lambdas can write the reading. The snapshot at tick 20
		// skips start-up, leaving a clean 100-tick window up to tick 120.
		final int[] at20 = new int[1];

		helper.runAfterDelay(1, () -> {
			LavaGeneratorBlockEntity g = (LavaGeneratorBlockEntity) gen(helper, pos);
			// It burns fluid, not items.
			helper.assertTrue(
					!g.fuel().isItemValid(0, new ItemStack(Items.COAL))
							&& !g.acceptsItemFuel(new ItemStack(Items.COAL_BLOCK)),
					"refuses solid fuel");
			// And it only takes lava.
			helper.assertTrue(g.fillView().fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE) == 0,
					"refuses water");
			// The fill returns the amount accepted, so 1,000 means the whole bucket fitted in the
			// 4,000 mB tank.
			helper.assertTrue(g.fillView().fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE) == 1000,
					"takes lava");
			// Pipes only push fluid in; nothing pulls a generator's lava back out.
			helper.assertTrue(g.fillView().drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty(),
					"pipes can't take the lava back out");
		});

		helper.runAfterDelay(20, () -> at20[0] = gen(helper, pos).energyStored());

		helper.runAfterDelay(120, () -> {
			LavaGeneratorBlockEntity g = (LavaGeneratorBlockEntity) gen(helper, pos);
			// The gain from tick 20 to tick 120 is 100 ticks × 160 FE/t = 16,000 FE.
			int made = g.energyStored() - at20[0];
			helper.assertTrue(made == 16000,
					"100 ticks x 160 FE/t = 16,000 FE, got " + made);
			// The bucket is going down, not just being credited.
			helper.assertTrue(g.tank().getFluidAmount() == 900,
					"one 100 mB portion burning, got " + g.tank().getFluidAmount() + " mB left");
			// A bucket is 10 x burn_duration ticks at the generator's output.
			int duration = g.menuData.get(5);
			// With output 160, this only holds for a burn_duration of 2,000: 10 × 2,000 × 160 =
			// 3,200,000. The 10L keeps the product in long arithmetic.
			long perBucket = 10L * duration * g.output();
			helper.assertTrue(perBucket == 3_200_000L,
					"a bucket = 3,200,000 FE (20,000 ticks), got " + perBucket);
			helper.assertTrue(helper.getBlockState(pos).getValue(CoalGeneratorBlock.LIT), "lit");
			// Buffer, push rate and tank size.
			helper.assertTrue(g.capacity() == 150_000 && g.pushPerSide() == 500 && g.tank().getCapacity() == 4_000,
					"150,000 FE buffer, 500 FE/t per side, 4,000 mB tank");
			// Menu slots 9 and 7 must mirror the tank capacity and the 900 mB left.
			helper.assertTrue(g.menuData.get(9) == 4_000 && g.menuData.get(7) == 900,
					"the screen shows the tank");
			helper.succeed();
		});
	}

	/** The Heavy Lava Generator holds 120,000 mB. */
	@GameTest(template = BOX, timeoutTicks = 200)
	public static void heavyLavaGeneratorHolds120000mB(GameTestHelper helper) {
		BlockPos pos = new BlockPos(2, 2, 2);
		helper.setBlock(pos, ModContent.HEAVY_LAVA_GENERATOR.get());
		final int[] at20 = new int[1];

		helper.runAfterDelay(1, () -> {
			LavaGeneratorBlockEntity g = (LavaGeneratorBlockEntity) gen(helper, pos);
			helper.assertTrue(g.isHeavy(), "a Heavy Lava Generator block entity");
			// It takes exactly its capacity: not a millibucket more.
			int took = g.fillView().fill(new FluidStack(Fluids.LAVA, 200_000), IFluidHandler.FluidAction.EXECUTE);
			// Fill accepts only up to capacity, so the 80,000 mB over the limit is refused rather
			// than stored.
			helper.assertTrue(took == 120_000, "holds 120,000 mB, took " + took);
		});

		helper.runAfterDelay(20, () -> at20[0] = gen(helper, pos).energyStored());

		helper.runAfterDelay(120, () -> {
			LavaGeneratorBlockEntity g = (LavaGeneratorBlockEntity) gen(helper, pos);
			int made = g.energyStored() - at20[0];
			// 1,280 FE/t is 8 × the plain generator's 160.
			helper.assertTrue(made == 128_000, "100 ticks x 1,280 FE/t = 128,000 FE, got " + made);
			// And it burns through a bucket 8x faster.
			long ticksPerBucket = 10L * g.menuData.get(5) / g.burnSpeed();
			helper.assertTrue(ticksPerBucket == 2_500L && ticksPerBucket * g.output() == 3_200_000L,
					"a bucket burns in 2,500 ticks for 3,200,000 FE, got " + ticksPerBucket + " ticks");
			helper.assertTrue(g.capacity() == 1_000_000 && g.pushPerSide() == 4_000,
					"1,000,000 FE buffer, 4,000 FE/t per side");
			helper.succeed();
		});
	}

	/** The lava survives being broken and picked up. */
	@GameTest(template = BOX, timeoutTicks = 40)
	public static void aBrokenLavaGeneratorKeepsItsLava(GameTestHelper helper) {
		BlockPos pos = new BlockPos(2, 2, 2);
		// A second spot gives a brand-new block entity, so the 7,000 mB can only arrive from the
		// item.
		BlockPos again = new BlockPos(5, 2, 2);
		helper.setBlock(pos, ModContent.HEAVY_LAVA_GENERATOR.get());

		helper.runAfterDelay(1, () -> {
			LavaGeneratorBlockEntity g = (LavaGeneratorBlockEntity) gen(helper, pos);
			g.setEnergy(g.capacity());
			g.fillView().fill(new FluidStack(Fluids.LAVA, 7_000), IFluidHandler.FluidAction.EXECUTE);

			// getDrops with the block entity stands in for actually breaking the block.
			List<ItemStack> drops = Block.getDrops(
					helper.getBlockState(pos), helper.getLevel(), helper.absolutePos(pos), g);
			helper.assertTrue(drops.size() == 1
							&& drops.get(0).is(ModContent.HEAVY_LAVA_GENERATOR_ITEM.get()),
					"drops itself, got " + drops);
			// The component is null when the drop carries no lava, hence the null check.
			SimpleFluidContent kept = drops.get(0).get(ModContent.LAVA_TANK.get());
			helper.assertTrue(kept != null && kept.getAmount() == 7_000, "the item holds the 7,000 mB, got " + kept);

			// Built again, filled from the item, it is set up again.
			helper.setBlock(again, ModContent.HEAVY_LAVA_GENERATOR.get());
			LavaGeneratorBlockEntity placed = (LavaGeneratorBlockEntity) gen(helper, again);
			// This copies the item's components into the block entity, as placing the item would.
			placed.applyComponentsFromItemStack(drops.get(0));
			helper.assertTrue(placed.tank().getFluidAmount() == 7_000,
					"placed again: 7,000 mB, got " + placed.tank().getFluidAmount());
			helper.succeed();
		});
	}

	/** Bucket use pours it. */
	@GameTest(template = BOX, timeoutTicks = 40)
	public static void aLavaBucketPoursIntoTheLavaGenerator(GameTestHelper helper) {
		BlockPos pos = new BlockPos(2, 2, 2);
		helper.setBlock(pos, ModContent.LAVA_GENERATOR.get());

		helper.runAfterDelay(1, () -> {
			Player player = helper.makeMockPlayer(GameType.SURVIVAL);
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LAVA_BUCKET));
			helper.useBlock(pos, player);
			LavaGeneratorBlockEntity g = (LavaGeneratorBlockEntity) gen(helper, pos);
			// It may already have started burning a portion: assert the
			// bucket went in and came out.
			helper.assertTrue(g.tank().getFluidAmount() == 1_000 || g.isBurning(),
					"the bucket went in, tank: " + g.tank().getFluidAmount());
			helper.assertTrue(player.getMainHandItem().is(Items.BUCKET),
					"an empty bucket back, got " + player.getMainHandItem());
			helper.succeed();
		});
	}

	/** The coal generators refuse lava buckets, even through a pipe. */
	@GameTest(template = BOX, timeoutTicks = 100)
	public static void coalGeneratorsRefuseLava(GameTestHelper helper) {
		BlockPos coal = new BlockPos(2, 2, 2);
		BlockPos heavy = new BlockPos(5, 2, 2);
		helper.setBlock(coal, ModContent.COAL_GENERATOR.get());
		helper.setBlock(heavy, ModContent.HEAVY_GENERATOR.get());

		helper.runAfterDelay(1, () -> {
			for (BlockPos p : new BlockPos[]{coal, heavy}) {
				CoalGeneratorBlockEntity g = gen(helper, p);
				helper.assertFalse(g.fuel().isItemValid(0, new ItemStack(Items.LAVA_BUCKET)),
						"refuses a lava bucket");
				// Not even a pipe can put one in.
				ItemStack left = g.fuel().insertItem(0, new ItemStack(Items.LAVA_BUCKET), false);
				// insertItem returns what it could not place. A whole bucket back and an empty
				// slot together mean it was refused.
				helper.assertTrue(left.is(Items.LAVA_BUCKET) && g.fuel().getStackInSlot(0).isEmpty(),
						"a pipe can't put one in");
				// They still burn coal.
				helper.assertTrue(g.fuel().isItemValid(0, new ItemStack(Items.COAL)),
						"still burns coal");
				// Force one in anyway: it must not be burned.
				g.fuel().setStackInSlot(0, new ItemStack(Items.LAVA_BUCKET));
			}
		});

		helper.runAfterDelay(60, () -> {
			for (BlockPos p : new BlockPos[]{coal, heavy}) {
				CoalGeneratorBlockEntity g = gen(helper, p);
				helper.assertTrue(g.fuel().getStackInSlot(0).is(Items.LAVA_BUCKET),
						"the old lava bucket is still there");
				helper.assertFalse(g.isBurning(), "not burning it");
				// Both generators started empty, so any FE at all would have come from the lava
				// bucket.
				helper.assertTrue(g.energyStored() == 0, "no FE from lava");
			}
			helper.succeed();
		});
	}

	/** An old Heavy Generator save loads as the Heavy Coal Generator. */
	@GameTest(template = BOX, timeoutTicks = 40)
	public static void aHeavyGeneratorFrom1xLoadsAsTheHeavyCoalGenerator(GameTestHelper helper) {
		BlockPos pos = new BlockPos(2, 2, 2);
		// Place the block, then hand it an old save.
		helper.setBlock(pos, ModContent.HEAVY_GENERATOR.get());
		helper.runAfterDelay(1, () -> {
			// This is the old item layout, with the slot index, the item id and a count of 5.
			CompoundTag item = new CompoundTag();
			item.putInt("Slot", 0);
			item.putString("id", "minecraft:coal");
			item.putInt("count", 5);
			ListTag items = new ListTag();
			items.add(item);
			CompoundTag fuel = new CompoundTag();
			fuel.put("Items", items);
			fuel.putInt("Size", 1);
			CompoundTag tag = new CompoundTag();
			// This is the old block-entity id that the save was written under.
			tag.putString("id", "colossalquarry:heavy_generator");
			tag.put("fuel", fuel);
			tag.putInt("energy", 123_456);
			// A burn_time above zero is what makes isBurning true after loading.
			tag.putInt("burn_time", 800);
			tag.putInt("burn_duration", 1_600);

			CoalGeneratorBlockEntity g = gen(helper, pos);
			// The save is loaded into the block entity already placed, as a chunk load would do.
			g.loadWithComponents(tag, helper.getLevel().registryAccess());
			helper.assertTrue(g instanceof HeavyGeneratorBlockEntity,
					"still a Heavy (Coal) Generator block entity");
			helper.assertTrue(g.fuel().getStackInSlot(0).is(Items.COAL)
							&& g.fuel().getStackInSlot(0).getCount() == 5,
					"the same 5 coal");
			helper.assertTrue(g.energyStored() == 123_456, "the same FE, got " + g.energyStored());
			helper.assertTrue(g.isBurning() && g.menuData.get(5) == 1_600,
					"still burning the same coal");
			// Still the Heavy Coal Generator's numbers.
			helper.assertTrue(g.output() == 480 && g.capacity() == 400_000,
					"the same numbers (480 FE/t, 400,000 FE)");
			// And it really is the Heavy Coal Generator now.
			String name = Component.translatable(
					helper.getBlockState(pos).getBlock().getDescriptionId()).getString();
			// Without a language file, Minecraft returns the raw translation key, so the key is
			// also accepted.
			helper.assertTrue(name.equals("Heavy Coal Generator") || name.equals("block.colossalquarry.heavy_generator"),
					"named Heavy Coal Generator, got " + name);
			helper.succeed();
		});
	}
}
