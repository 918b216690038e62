/*
 * Lays out a guidebook page holding the mod's recipe tag and checks what the tag becomes, given
 * recipes the test adds to the client level's recipe manager. A crafting recipe for the casing
 * becomes a drawn recipe element. The controller, which has only a smelting recipe here, gets the
 * mod's placeholder text pointing to a recipe viewer. The manager's recipe list is swapped for the
 * test and restored in finally, so later tests see the original recipes.
 */
package com.vallevan.colossalquarry.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.decayguides.api.client.PageElement;
import com.vallevan.decayguides.book.Page;
import com.vallevan.decayguides.book.markdown.Inline;
import com.vallevan.decayguides.book.markdown.Node;
import com.vallevan.decayguides.client.PageLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The book lays out a page holding the mod's own recipe tag, in the singleplayer client, given some recipes. */
class GuidebookRecipeTagTest {
    /** A recipe that only makes its result, of a given type. */
    private record Makes(ItemStack result, RecipeType<?> type) implements Recipe<RecipeInput> {
        /**
         * Never matches any input; the recipe exists only to be found as the maker of its result.
         */
        @Override public boolean matches(RecipeInput input, Level level) { return false; }
        /**
         * Returns a copy so a caller changing the stack it gets cannot change the recipe's result.
         */
        @Override public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
        @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result.copy(); }
        @Override public RecipeSerializer<?> getSerializer() { return null; }
        @Override public RecipeType<?> getType() { return type; }
    }

    private static List<PageElement> layOut(String item) {
        // A recipe tag naming the item in its item attribute, with no child nodes.
        Node tag = new Node.Tag("colossalquarry:recipe", Map.of("item", item), List.of(), "", 3);
        // A page with that one node; the list of laid-out elements is what the test compares.
        return PageLayout.layout(new Page(ModContent.id("test"), "Test", List.of(), List.of(tag)));
    }

    @Test
    void recipeTagForAModItem() throws IOException {
        RecipeManager recipes = PluginTestKit.start().minecraft.level.getRecipeManager();
        // A snapshot of the current recipes, kept so it can be put back afterwards.
        List<RecipeHolder<?>> kept = List.copyOf(recipes.getRecipes());
        RecipeHolder<?> casing = new RecipeHolder<>(ModContent.id("test_casing"),
                new Makes(new ItemStack(ModContent.QUARRY_CASING_ITEM.get(), 4), RecipeType.CRAFTING));
        List<RecipeHolder<?>> all = new ArrayList<>(kept);
        all.add(casing);
        all.add(new RecipeHolder<>(ModContent.id("test_controller"),
                new Makes(new ItemStack(ModContent.QUARRY_CONTROLLER_ITEM.get()), RecipeType.SMELTING)));
        // replaceRecipes sets the whole list, which is why the new recipes are added to a copy of
        // the kept ones.
        recipes.replaceRecipes(all);
        try {
            // A crafting recipe is drawn through the book's own recipe tag.
            assertEquals(List.of(new PageLayout.Recipe(casing)), layOut("colossalquarry:quarry_casing"));
            // Made only by a recipe the book can't draw: the mod's placeholder.
            assertEquals(List.of(new PageLayout.Text(Inline.text("With the Vanilla recipes this world uses, the "
                    + "Quarry Controller is made on that mod's machines, which this book can't draw. Look it up in "
                    + "your recipe viewer: in JEI, point at the item and press R."), 0)),
                    layOut("colossalquarry:quarry_controller"));
        } finally {
            // Restores the original recipes even when an assertion has failed.
            recipes.replaceRecipes(kept);
        }
    }
}
