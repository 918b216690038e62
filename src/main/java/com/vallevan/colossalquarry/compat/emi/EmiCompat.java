package com.vallevan.colossalquarry.compat.emi;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.compat.InfoPages;
import com.vallevan.colossalquarry.recipe.RecipeSet;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiInfoRecipe;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * EMI integration: adds the shared {@link InfoPages} and hides items the
 * active recipe set does not use.
 */
@EmiEntrypoint
public class EmiCompat implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        // The recipe id comes from the item's registry path; for example, path energy_port gives
        // "/info/energy_port". Two pages for the same item would therefore get the same id.
        InfoPages.forEach((stack, lines) -> registry.addRecipe(new EmiInfoRecipe(
                List.of(EmiStack.of(stack)), lines,
                ModContent.id("/info/" + BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()))));
        // The incomplete-assembly items are only used by the Create recipe set.
        if (!RecipeSet.active().usesCreate()) {
            // These items are only hidden from EMI's list and stay registered.
            for (DeferredItem<? extends Item> item : ModContent.INCOMPLETE_ITEMS) {
                registry.removeEmiStacks(EmiStack.of(item.get()));
            }
        }
    }
}
