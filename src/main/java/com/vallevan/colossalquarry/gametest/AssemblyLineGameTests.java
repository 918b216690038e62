/*
 * Generates one game test per gate item of the active recipe set, but only when Create is loaded
 * and that set uses Create. Each test reads the recipe's JSON and expands its sequence, repeated
 * for each loop, into deployer or press steps. It then builds two depots in the test structure,
 * puts a deployer over one and a mechanical press over the other, and drives each machine with
 * creative motors. The start item is placed on a depot, and a per-tick callback watches that depot
 * and feeds the next step once the item changes. After the last step, the held item is compared
 * with the recipe's listed results.
 */
package com.vallevan.colossalquarry.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.recipe.RecipeSet;
import com.vallevan.colossalquarry.recipe.RecipeSetCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.items.IItemHandler;

/** Runs each generated assembly line's whole Deployer + Press sequence with our own parts and
 *  checks the result against the recipe's own output. */
@GameTestHolder("colossalquarry")
public class AssemblyLineGameTests {

    /**
     * Positions relative to the test structure: the deployer sits two blocks above depot A and the
     * press two blocks above depot B.
     */
    private static final BlockPos DEPOT_A = new BlockPos(3, 1, 3);
    private static final BlockPos DEPLOYER = DEPOT_A.above(2);
    private static final BlockPos DEPOT_B = new BlockPos(9, 1, 3);
    private static final BlockPos PRESS = DEPOT_B.above(2);

    /**
     * When press is true, the item goes to DEPOT_B and part is EMPTY; otherwise part is loaded
     * into the deployer and the item goes to DEPOT_A.
     */
    private record Step(boolean press, ItemStack part) {}

    @GameTestGenerator
    public static Collection<TestFunction> assemblyLines() {
        List<TestFunction> tests = new ArrayList<>();
        // Returning an empty list registers no tests at all.
        if (!ModList.get().isLoaded("create")) return tests;
        RecipeSet set = RecipeSet.active();
        if (!set.usesCreate()) return tests;
        for (String item : RecipeSetCheck.GATE_ITEMS) {
            ResourceLocation recipe = ModContent.id(set.id + "/" + item);
            // Batch "assembly_lines", rotation NONE, a 6000-tick timeout, no setup ticks, and the
            // test is required.
            tests.add(new TestFunction(
                    "assembly_lines", "assemblyline_" + item,
                    "colossalquarry:empty16", Rotation.NONE, 6000, 0L, true,
                    helper -> run(helper, recipe)));
        }
        return tests;
    }

    private static void run(GameTestHelper helper, ResourceLocation recipeId) {
        // Looks for the recipe file at recipe/<path>.json in the recipe id's own namespace.
        JsonObject json = RecipeSetGameTests.readJson(helper, ResourceLocation.fromNamespaceAndPath(
                recipeId.getNamespace(), "recipe/" + recipeId.getPath() + ".json"));
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, helper.getLevel().registryAccess());
        // Fails early if the recipe manager does not know the id, before any blocks are placed.
        helper.assertTrue(helper.getLevel().getRecipeManager().byKey(recipeId).isPresent(),
                recipeId + " is loaded");

        // sequence step -> what we feed the depot: deployer steps take a part, press steps don't.
        List<Step> steps = new ArrayList<>();
        // A missing "loops" counts as 1; for example, loops 2 over a 3-entry sequence gives 6
        // steps in order.
        int loops = json.has("loops") ? json.get("loops").getAsInt() : 1;
        for (int l = 0; l < loops; l++) {
            for (JsonElement e : json.getAsJsonArray("sequence")) {
                JsonObject step = e.getAsJsonObject();
                // Only create:pressing counts as a press step, and every other step type is
                // treated as a deployer step.
                boolean press = step.get("type").getAsString().equals("create:pressing");
                ItemStack part = press ? ItemStack.EMPTY
                        : first(step.getAsJsonArray("ingredients").get(1), ops);
                steps.add(new Step(press, part));
            }
        }
        ItemStack start = first(json.get("ingredient"), ops);
        List<String> okResults = new ArrayList<>();
        for (JsonElement r : json.getAsJsonArray("results")) {
            JsonObject o = r.getAsJsonObject();
            // Builds strings in the same "id xN" form as the final item, with count defaulting to
            // 1, so a plain contains check can match them.
            okResults.add(o.get("id").getAsString() + " x"
                    + (o.has("count") ? o.get("count").getAsInt() : 1));
        }

        buildMachines(helper);

        // Single-element arrays let the tick lambda update this state between ticks.
        var stepIndex = new int[]{0};
        var placed = new ItemStack[]{ItemStack.EMPTY};
        var begun = new boolean[]{false};
        helper.onEachTick(() -> {
            if (!begun[0]) {
                // The first 20 ticks are skipped before the start item is placed.
                if (helper.getTick() < 20) return;      // start after the first 20 ticks
                begun[0] = true;
                placed[0] = start.copy();
                put(helper, steps.get(0), placed[0]);
                return;
            }
            // Only the depot that belongs to the current step is watched.
            IItemHandler depot = depot(helper, steps.get(stepIndex[0]).press() ? DEPOT_B : DEPOT_A);
            ItemStack now = depot.getStackInSlot(0);
            // No progress is counted while the depot is empty or still holds exactly the stack
            // that was placed there, items and components alike.
            if (now.isEmpty() || ItemStack.isSameItemSameComponents(now, placed[0])) return;

            stepIndex[0]++;                             // the item has moved on
            // Takes the item out of the depot so the machine cannot act on it again.
            ItemStack item = depot.extractItem(0, 64, false);
            // clear the other slots, taking their item if slot 0 gave nothing
            for (int slot = 1; slot < depot.getSlots(); slot++) {
                ItemStack extra = depot.extractItem(slot, 64, false);
                if (!extra.isEmpty() && item.isEmpty()) item = extra;
            }
            // Once incremented past the last index, the line is finished; with 3 steps, the third
            // change makes stepIndex 3, so the result is checked.
            if (stepIndex[0] >= steps.size()) {
                String got = BuiltInRegistries.ITEM.getKey(item.getItem()) + " x" + item.getCount();
                helper.assertTrue(okResults.contains(got),
                        recipeId + " made " + got + ", expected one of " + okResults);
                LogUtils.getLogger().info("Assembly line {}: {} steps on Deployer + Press in {} ticks -> {}",
                        recipeId, steps.size(), helper.getTick(), got);
                helper.succeed();
                return;
            }
            // not done yet: the intermediate item must be ours, then it goes on to the next step
            helper.assertTrue(BuiltInRegistries.ITEM.getKey(item.getItem()).getNamespace()
                            .equals("colossalquarry"),
                    "mid-line item is ours: " + item);
            placed[0] = item.copy();
            // The extracted item becomes the new reference stack, so only a further change
            // advances the line.
            put(helper, steps.get(stepIndex[0]), placed[0]);
        });
    }

    /** Feeds one step: the part (if any) into the deployer, then the item onto that step's depot. */
    private static void put(GameTestHelper helper, Step step, ItemStack item) {
        if (!step.press()) {
            IItemHandler deployer = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                    helper.absolutePos(DEPLOYER), Direction.UP);
            helper.assertTrue(deployer != null, "deployer has an item handler");
            // Empties every deployer slot first so that a part left from an earlier step cannot be
            // used.
            for (int s = 0; s < deployer.getSlots(); s++) deployer.extractItem(s, 64, false);
            // Offers 16 copies of the part; the assertion only requires that at least one was
            // accepted.
            ItemStack left = deployer.insertItem(0, step.part().copyWithCount(16), false);
            helper.assertTrue(left.getCount() < 16, "deployer took " + step.part());
        }
        IItemHandler depot = depot(helper, step.press() ? DEPOT_B : DEPOT_A);
        // The whole item must fit on the depot, or the test fails.
        ItemStack left = depot.insertItem(0, item.copy(), false);
        helper.assertTrue(left.isEmpty(), "depot took the item");
    }

    /**
     * Reads the item handler from the block's top face and fails the test if the block has none.
     */
    private static IItemHandler depot(GameTestHelper helper, BlockPos rel) {
        IItemHandler h = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(rel), Direction.UP);
        helper.assertTrue(h != null, "depot has an item handler");
        return h;
    }

    private static ItemStack first(JsonElement ingredient, RegistryOps<JsonElement> ops) {
        // Decodes the JSON with registry-aware ops so that tag ingredients resolve, then takes the
        // first matching stack as a single item.
        ItemStack[] items = Ingredient.CODEC.parse(ops, ingredient).getOrThrow().getItems();
        // An ingredient that matches nothing stops the test with an exception instead of feeding
        // an empty stack.
        if (items.length == 0) throw new IllegalStateException("empty ingredient " + ingredient);
        return items[0].copyWithCount(1);
    }

    private static void buildMachines(GameTestHelper helper) {
        set(helper, DEPOT_A, "create:depot");
        set(helper, DEPOT_B, "create:depot");

        BlockState deployer = state("create:deployer");
        deployer = with(deployer, "facing", Direction.DOWN);          // acts on the depot below
        deployer = with(deployer, "axis_along_first", true);
        // Flag 3 updates neighbours and sends the change to clients.
        helper.getLevel().setBlock(helper.absolutePos(DEPLOYER), deployer, 3);

        BlockState press = with(state("create:mechanical_press"), "facing", Direction.EAST);
        helper.getLevel().setBlock(helper.absolutePos(PRESS), press, 3);

        // Each machine gets two motors, one on its east side facing west and one on its south side
        // facing north.
        motor(helper, DEPLOYER.east(), Direction.WEST);
        motor(helper, DEPLOYER.south(), Direction.NORTH);
        motor(helper, PRESS.east(), Direction.WEST);
        motor(helper, PRESS.south(), Direction.NORTH);
    }

    /** A creative motor facing a machine, with its scroll value set to 256. */
    private static void motor(GameTestHelper helper, BlockPos rel, Direction facing) {
        BlockPos pos = helper.absolutePos(rel);
        helper.getLevel().setBlock(pos, with(state("create:creative_motor"), "facing", facing), 3);
        // If the placed block has no block entity, the scroll value is left unchanged.
        BlockEntity be = helper.getLevel().getBlockEntity(pos);
        if (be != null) {
            // Saves the block entity's data, edits ScrollValue and loads the data back, then marks
            // the entity changed so the new value is stored.
            CompoundTag tag = be.saveWithoutMetadata(helper.getLevel().registryAccess());
            tag.putInt("ScrollValue", 256);
            be.loadWithComponents(tag, helper.getLevel().registryAccess());
            be.setChanged();
        }
    }

    private static void set(GameTestHelper helper, BlockPos rel, String id) {
        helper.getLevel().setBlock(helper.absolutePos(rel), state(id), 3);
    }

    private static BlockState state(String id) {
        // Parses the id with ResourceLocation.parse, so it needs a namespace such as "create:".
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        return b.defaultBlockState();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState with(BlockState state, String name, Object value) {
        for (Property<?> p : state.getProperties()) {
            if (p.getName().equals(name)) {
                if (p instanceof DirectionProperty dp) return state.setValue(dp, (Direction) value);
                if (p instanceof BooleanProperty bp) return state.setValue(bp, (Boolean) value);
                return state.setValue((Property) p, (Comparable) value);
            }
        }
        // Asking for a property the block state does not have is an error.
        throw new IllegalStateException(name + " not on " + state);
    }
}
