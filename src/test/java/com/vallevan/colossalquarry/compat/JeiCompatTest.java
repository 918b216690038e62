/*
 * Checks what JEI holds after the session starts it with the mod's plug-in. Every covered item
 * gets exactly one item-stack info page whose lines are all translated, and upgrades get at least
 * two lines. With the Vanilla recipe set active, the six incomplete items are missing from JEI's
 * ingredient list while every covered item stays listed.
 */
package com.vallevan.colossalquarry.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallevan.colossalquarry.recipe.RecipeSet;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.library.JeiHost;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JEI builds JeiCompat, takes its info pages, then hides what the runtime is told to drop. */
class JeiCompatTest {
    @BeforeAll
    static void start() throws IOException {
        PluginTestKit.start();
    }

    @Test
    void oneInfoPagePerCoveredItem() {
        var pages = JeiHost.ingredientInfo();
        // Collected as item ids; matching infoItems with 36 pages shows each item has exactly one
        // page.
        Set<ResourceLocation> items = pages.stream().map(p -> PluginTestKit.id((ItemStack) p.ingredient()))
                .collect(Collectors.toSet());
        assertEquals(36, pages.size());
        assertEquals(PluginTestKit.infoItems(), items, "one page per item");
        for (JeiHost.Info page : pages) {
            assertSame(VanillaTypes.ITEM_STACK, page.type());
            // An upgrade's page describes it (from its data map) before the shared upgrades line.
            boolean upgrade = PluginTestKit.id((ItemStack) page.ingredient()).getPath().contains("upgrade");
            assertTrue(page.lines().size() >= (upgrade ? 2 : 1));
            for (Component line : page.lines()) {
                // Each line must be a translatable component, or this cast throws.
                String key = ((TranslatableContents) line.getContents()).getKey();
                // A missing translation renders as the key itself, so a line equal to its key
                // means no text was found.
                assertNotEquals(key, line.getString(), key + " is translated");
            }
        }
    }

    @Test
    void incompleteItemsAreHiddenUnderTheVanillaSet() {
        // The hiding checked here is for the set without Create, so that set must be the active
        // one.
        assertFalse(RecipeSet.active().usesCreate());
        Set<ResourceLocation> listed = JeiHost.runtime().getIngredientManager()
                .getAllIngredients(VanillaTypes.ITEM_STACK).stream().map(PluginTestKit::id).collect(Collectors.toSet());
        // Pins the count at six, so any change to INCOMPLETE_ITEMS shows up here.
        assertEquals(6, PluginTestKit.incompleteItems().size());
        PluginTestKit.incompleteItems().forEach(id -> assertFalse(listed.contains(id), id + " hidden"));
        assertTrue(listed.containsAll(PluginTestKit.infoItems()), "the other items stay listed");
    }
}
