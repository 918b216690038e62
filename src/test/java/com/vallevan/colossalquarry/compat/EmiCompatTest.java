/*
 * Starts the singleplayer session with the plug-ins once for the class, then inspects what
 * EmiCompat registered with EMI. It checks that there is one info recipe for each covered item,
 * with an id built from the item's path. It also checks that, under the Vanilla recipe set, the
 * incomplete items are removed from EMI's stack list. The expected item sets come from
 * PluginTestKit, so they follow ModContent.
 */
package com.vallevan.colossalquarry.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.recipe.RecipeSet;

import dev.emi.emi.api.recipe.EmiInfoRecipe;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.runtime.EmiHost;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EMI gives EmiCompat its registry: info recipes added, incomplete stacks removed. */
class EmiCompatTest {
    @BeforeAll
    static void start() throws IOException {
        PluginTestKit.start();
    }

    @Test
    void oneInfoRecipePerCoveredItem() {
        var recipes = EmiHost.recipes();
        // Thirty-six is the number of covered items; the set comparison below checks they are the
        // right ones.
        assertEquals(36, recipes.size());
        Set<ResourceLocation> items = recipes.stream().map(r -> {
            assertEquals(EmiInfoRecipe.class, r.getClass());
            ResourceLocation item = PluginTestKit.id(r.getOutputs().get(0).getItemStack());
            // Each id is the item's path under the mod's namespace, prefixed with /info/.
            assertEquals(ModContent.id("/info/" + item.getPath()), r.getId());
            return item;
        }).collect(Collectors.toSet());
        assertEquals(PluginTestKit.infoItems(), items, "one info recipe per item");
        // A set of items could hide two recipes for the same item; 36 distinct ids confirm there
        // are 36 separate recipes.
        assertEquals(36, recipes.stream().map(EmiRecipe::getId).distinct().count(), "ids are unique");
    }

    @Test
    void incompleteStacksAreRemovedUnderTheVanillaSet() {
        // The removal checked here applies to the set without Create, so that set must be the
        // active one.
        assertFalse(RecipeSet.active().usesCreate());
        assertEquals(PluginTestKit.incompleteItems(), EmiHost.removedStacks().stream()
                .map(s -> PluginTestKit.id(s.getItemStack())).collect(Collectors.toSet()));
        assertFalse(EmiHost.stacks().stream().map(EmiStack::getItemStack).map(PluginTestKit::id)
                .anyMatch(PluginTestKit.incompleteItems()::contains));
    }
}
