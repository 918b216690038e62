/*
 * Game tests that check which recipe set is active and which mod recipes the server actually
 * loaded, using the recipe manager, the level's registries and the mod's own JSON resources. The
 * expected set comes from the config override or, failing that, from which of Create and Mekanism
 * are loaded. The tests then check the loaded recipes per item against craftable.json, evaluate
 * the NeoForge load conditions of real and altered recipe files, and look for clashing Create
 * sequenced assembly lines. The shared helpers read resources, evaluate conditions against live
 * tags, and encode recipes back to JSON through their serializer codecs. Each test finishes with
 * helper.succeed() once its assertions hold.
 */
package com.vallevan.colossalquarry.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.CommonConfig;
import com.vallevan.colossalquarry.recipe.RecipeSet;
import com.vallevan.colossalquarry.recipe.RecipeSetCheck;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that exactly one recipe set is active and that every craftable item has
 * exactly one loaded recipe.
 */
@GameTestHolder("colossalquarry")
@PrefixGameTestTemplate(false)
public class RecipeSetGameTests {
    /**
     * Every test here uses this template. None of them place blocks, so only the level's
     * registries and recipe manager affect the outcome.
     */
    private static final String BOX = "empty16";

    /** Which set should be active here, derived from the config and the loaded mods. */
    private static RecipeSet expectedSet() {
        String forced = CommonConfig.INSTANCE.recipeSet.get();
        // A non-null result means the config forces that set. Otherwise the choice falls to the
        // loaded mods.
        RecipeSet forcedSet = RecipeSet.byId(forced);
        if (forcedSet != null) return forcedSet;
        boolean create = ModList.get().isLoaded("create");
        boolean mekanism = ModList.get().isLoaded("mekanism");
        // Create and Mekanism both loaded gives CREATE_MEKANISM, only Create gives CREATE, only
        // Mekanism gives MEKANISM, and neither gives VANILLA.
        return create && mekanism ? RecipeSet.CREATE_MEKANISM
                : create ? RecipeSet.CREATE
                : mekanism ? RecipeSet.MEKANISM
                : RecipeSet.VANILLA;
    }

    @GameTest(template = BOX)
    public static void theRightSetIsActive(GameTestHelper helper) {
        RecipeSet expected = expectedSet();
        // RecipeSet has values(), so identity comparison with == is exact here.
        helper.assertTrue(RecipeSet.active() == expected,
                "active set " + RecipeSet.active() + ", expected " + expected);
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void everyCraftableItemHasExactlyOneRecipe(GameTestHelper helper) {
        // The file lists, under "craftable", item names that must each have one loaded recipe, and
        // under "gate_items" the names whose recipe moves into the active set's subfolder.
        JsonObject list = readJson(helper, ModContent.id("recipe_sets/craftable.json"));
        RecipeSet set = RecipeSet.active();

        // Gate items come from craftable.json here, while forcedVanillaUsesVanillaRecipes uses
        // RecipeSetCheck.GATE_ITEMS instead.
        List<String> gates = strings(list.getAsJsonArray("gate_items"));

        // Item name (last path segment) -> every loaded colossalquarry recipe for it;
        // recipes in a set's subfolder land on the same item as the plain ones.
        Map<String, List<ResourceLocation>> found = new HashMap<>();
        for (RecipeHolder<?> holder : helper.getLevel().getRecipeManager().getRecipes()) {
            ResourceLocation id = holder.id();
            if (!id.getNamespace().equals("colossalquarry")) continue;
            String path = id.getPath();
            // The last path segment is the item name, so "create/quarry_controller" gives
            // "quarry_controller". A path with no slash gets lastIndexOf -1, and +1 keeps the
            // whole path.
            String item = path.substring(path.lastIndexOf('/') + 1);
            found.computeIfAbsent(item, k -> new ArrayList<>()).add(id);
        }

        RegistryAccess access = helper.getLevel().registryAccess();
        for (String item : strings(list.getAsJsonArray("craftable"))) {
            // An item with no recipe gets an empty list and fails the next assertion with "has
            // []".
            List<ResourceLocation> ids = found.getOrDefault(item, List.of());
            helper.assertTrue(ids.size() == 1,
                    item + " should have exactly one active recipe, has " + ids);

            // This index only runs after the assertion above has passed with exactly one id.
            ResourceLocation id = ids.get(0);
            // A gate item in a non-vanilla set must come from "<set id>/<item>". A non-gate item,
            // or any item in the vanilla set, must come from the plain "<item>" id.
            ResourceLocation expected = gates.contains(item) && set != RecipeSet.VANILLA
                    ? ModContent.id(set.id + "/" + item)
                    : ModContent.id(item);
            helper.assertTrue(id.equals(expected),
                    item + ": active recipe " + id + ", expected " + expected
                            + " (set " + set.displayName + ")");

            // The id was taken from getRecipes() above, so the lookup finds it.
            Recipe<?> recipe = helper.getLevel().getRecipeManager().byKey(id).orElseThrow().value();
            ItemStack result = recipe.getResultItem(access);
            // The recipe's output item must be registered under the same id as the item name,
            // which catches a file that crafts the wrong item.
            helper.assertTrue(BuiltInRegistries.ITEM.getKey(result.getItem())
                    .equals(ModContent.id(item)), id + " makes " + result);
        }
        helper.succeed();
    }

    @GameTest(template = BOX)
    public static void forcedVanillaUsesVanillaRecipes(GameTestHelper helper) {
        // Without a forced "vanilla" config this test passes with nothing checked.
        if (!"vanilla".equals(CommonConfig.INSTANCE.recipeSet.get())) {
            helper.succeed();
            return;
        }
        helper.assertTrue(RecipeSet.active() == RecipeSet.VANILLA, "forced vanilla is active");
        for (String gate : RecipeSetCheck.GATE_ITEMS) {
            helper.assertTrue(helper.getLevel().getRecipeManager()
                            .byKey(ModContent.id(gate)).isPresent(),
                    gate + ": vanilla recipe active");
            // For each gate item, no non-vanilla set may have its subfolder recipe loaded.
            for (RecipeSet other : RecipeSet.values()) {
                if (other == RecipeSet.VANILLA) continue;
                helper.assertTrue(helper.getLevel().getRecipeManager()
                                .byKey(ModContent.id(other.id + "/" + gate)).isEmpty(),
                        gate + ": no " + other.id + " recipe");
            }
        }
        helper.succeed();
    }

    /**
     * Runs the conditions of the real compat and vanilla recipe files, then swaps the
     * compat item they depend on for an id that exists nowhere and checks that the
     * compat recipe switches off and the vanilla one switches on.
     */
    @GameTest(template = BOX)
    public static void missingItemFallsBackToVanilla(GameTestHelper helper) {
        RecipeSet set = RecipeSet.active();
        String item = "quarry_controller";
        // This is the plain recipe file, which the vanilla set uses.
        JsonObject vanilla = readJson(helper, ModContent.id("recipe/" + item + ".json"));
        // Tag conditions are tested against the level's real tags via tagContext rather than an
        // empty context.
        ICondition.IContext ctx = tagContext(helper.getLevel().registryAccess());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE,
                helper.getLevel().registryAccess());

        // The vanilla set has no compat file to read, so only the plain recipe's conditions are
        // checked.
        if (set == RecipeSet.VANILLA) {
            helper.assertTrue(conditionsPass(vanilla, ctx, ops), "vanilla recipe active in the vanilla set");
            helper.succeed();
            return;
        }

        // readJson throws IllegalStateException if the set has no compat file for this item.
        JsonObject compat = readJson(helper, ModContent.id("recipe/" + set.id + "/" + item + ".json"));
        helper.assertTrue(conditionsPass(compat, ctx, ops), "real compat recipe passes");
        helper.assertFalse(conditionsPass(vanilla, ctx, ops), "real vanilla recipe is off");

        // The same files with the required item id replaced by one that does not exist,
        // which tells a live condition apart from one that always passes.
        String needed = set == RecipeSet.MEKANISM || set == RecipeSet.CREATE_MEKANISM
                ? "mekanism:steel_casing" : "create:brass_casing";
        // The fake id is paired with whichever casing is needed, so it stays in the same
        // namespace.
        String fake = "mekanism:steel_casing".equals(needed)
                ? "mekanism:renamed_steel_casing" : "create:renamed_brass_casing";
        // The replacement works on the serialized text, so every occurrence changes, in conditions
        // and ingredients alike. Re-parsing gives new objects and leaves compat and vanilla
        // untouched.
        JsonObject brokenCompat = JsonParser.parseString(compat.toString().replace(needed, fake)).getAsJsonObject();
        JsonObject brokenVanilla = JsonParser.parseString(vanilla.toString().replace(needed, fake)).getAsJsonObject();
        helper.assertFalse(conditionsPass(brokenCompat, ctx, ops),
                "compat recipe switches off when " + needed + " is missing");
        helper.assertTrue(conditionsPass(brokenVanilla, ctx, ops),
                "vanilla recipe switches on instead");
        helper.succeed();
    }

    /**
     * Two sequenced assembly recipes sharing a start item and the same first step
     * clash, since only one of them can take that input. Checks every pair involving
     * one of our recipes, read from the codec-encoded recipe rather than raw JSON.
     */
    @GameTest(template = BOX)
    public static void noSequencedAssemblyClashes(GameTestHelper helper) {
        // Without Create there can be no sequenced assembly recipes, so the test passes at once.
        if (!ModList.get().isLoaded("create")) {
            helper.succeed();
            return;
        }
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE,
                helper.getLevel().registryAccess());

        // Each line keeps its recipe id, the items its start ingredient accepts, its first step's
        // type, and the items of that step's second ingredient.
        record Line(ResourceLocation id, List<ResourceLocation> starts,
                String firstType, List<ResourceLocation> firstItems) {}
        List<Line> lines = new ArrayList<>();
        ResourceLocation sequenced = ResourceLocation.parse("create:sequenced_assembly");
        for (RecipeHolder<?> holder : helper.getLevel().getRecipeManager().getRecipes()) {
            ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
            if (!sequenced.equals(type)) continue;
            // Encoding through the serializer codec checks the loaded recipe's shape rather than
            // the file's, including recipes from other mods.
            JsonObject json = encode(holder.value(), ops).getAsJsonObject();
            JsonObject first = json.getAsJsonArray("sequence").get(0).getAsJsonObject();
            JsonArray firstIngredients = first.getAsJsonArray("ingredients");
            // Only the ingredient at index 1 is compared. A first step with one or no ingredients
            // counts as having no compared items.
            List<ResourceLocation> firstItems = firstIngredients.size() > 1
                    ? items(firstIngredients.get(1), ops) : List.of();
            lines.add(new Line(holder.id(), items(json.get("ingredient"), ops),
                    first.get("type").getAsString(), firstItems));
        }

        // Counts our own lines once each, in the outer loop only.
        int ours = 0;
        for (Line a : lines) {
            if (a.id.getNamespace().equals("colossalquarry")) ours++;
            for (Line b : lines) {
                if (a == b) continue;
                // Pairs in which neither recipe is ours are skipped. Every other pair is checked
                // in both orders.
                if (!a.id.getNamespace().equals("colossalquarry")
                        && !b.id.getNamespace().equals("colossalquarry")) continue;
                boolean sameStart = a.starts.stream().anyMatch(b.starts::contains);
                // Two steps of the same type that both have no compared items count as the same
                // first step, as do same-type steps sharing any item.
                boolean sameFirst = a.firstType.equals(b.firstType) && (
                        (a.firstItems.isEmpty() && b.firstItems.isEmpty())
                                || a.firstItems.stream().anyMatch(b.firstItems::contains));
                helper.assertFalse(sameStart && sameFirst,
                        "sequenced assembly clash: " + a.id + " and " + b.id
                                + " share start item + first step");
            }
        }
        // One Create line per gate item when the active set uses Create, none otherwise.
        int expected = RecipeSet.active().usesCreate() ? RecipeSetCheck.GATE_ITEMS.size() : 0;
        // Example: if usesCreate() is true and GATE_ITEMS has 3 entries, exactly 3 colossalquarry
        // sequenced assembly recipes must be loaded.
        helper.assertTrue(ours == expected,
                expected + " of our Create lines should be loaded, got " + ours);
        helper.succeed();
    }

    static JsonElement encode(Recipe<?> recipe, RegistryOps<JsonElement> ops) {
        // The serializer's codec is typed to the concrete recipe class, so a raw cast lets it
        // encode a Recipe<?>. getOrThrow throws if encoding fails.
        @SuppressWarnings({"unchecked", "rawtypes"})
        MapCodec<Recipe<?>> codec = (MapCodec) recipe.getSerializer().codec();
        return codec.codec().encodeStart(ops, recipe).getOrThrow();
    }

    private static List<ResourceLocation> items(JsonElement ingredientJson, RegistryOps<JsonElement> ops) {
        DataResult<Ingredient> parsed = Ingredient.CODEC.parse(ops, ingredientJson);
        // An ingredient that fails to parse becomes a synthetic "json" id hashed from its JSON
        // text, so it only matches an ingredient with the same text hash.
        if (parsed.isError()) {
            return List.of(ResourceLocation.fromNamespaceAndPath("json",
                    Integer.toHexString(ingredientJson.toString().hashCode())));
        }
        Ingredient ingredient = parsed.getOrThrow();
        List<ResourceLocation> out = new ArrayList<>();
        // getItems() expands tag ingredients into stacks, so a tag and a plain item can still
        // match.
        for (ItemStack s : ingredient.getItems()) out.add(BuiltInRegistries.ITEM.getKey(s.getItem()));
        return out;
    }

    /** A recipe with no conditions always loads. */
    static boolean conditionsPass(JsonObject recipe, ICondition.IContext ctx, RegistryOps<JsonElement> ops) {
        // NeoForge keeps load conditions under this key. A file without the key loads
        // unconditionally.
        if (!recipe.has("neoforge:conditions")) return true;
        List<ICondition> conditions = ICondition.LIST_CODEC
                .parse(ops, recipe.get("neoforge:conditions")).getOrThrow();
        for (ICondition c : conditions) {
            // Every condition must pass, and the first failure ends the check.
            if (!c.test(ctx)) return false;
        }
        return true;
    }

    /** Condition context backed by the real tags of the level's registries. */
    static ICondition.IContext tagContext(RegistryAccess access) {
        // Only getAllTags is supplied. The condition tests here need nothing else from the
        // context.
        return new ICondition.IContext() {
            @Override
            public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> key) {
                Registry<T> reg = access.registryOrThrow(key);
                Map<ResourceLocation, Collection<Holder<T>>> tags = new HashMap<>();
                // Each call builds a new map from tag location to that tag's holders, read from
                // the live registry.
                reg.getTags().forEach(pair -> tags.put(pair.getFirst().location(), pair.getSecond().stream().toList()));
                return tags;
            }
        };
    }

    static JsonObject readJson(GameTestHelper helper, ResourceLocation path) {
        // A missing resource throws IllegalStateException naming the path, which fails the calling
        // test.
        Resource res = helper.getLevel().getServer().getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath(path.getNamespace(), path.getPath()))
                .orElseThrow(() -> new IllegalStateException("missing " + path));
        // Try-with-resources closes the stream, and an IOException is rethrown unchecked.
        try (Reader r = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        // Each element must be a JSON primitive, since getAsString throws for arrays and objects.
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }
}
