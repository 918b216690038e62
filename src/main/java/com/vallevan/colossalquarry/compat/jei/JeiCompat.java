/*
 * Connects the mod to JEI. registerRecipes turns each stack and its text lines from InfoPages into
 * an info page. Once JEI's runtime exists, onRuntimeAvailable removes every item in
 * ModContent.INCOMPLETE_ITEMS from JEI's ingredient list, unless the active recipe set's
 * usesCreate() is true. That check reads RecipeSet.active() when the runtime starts, so the hiding
 * follows the set active at that moment.
 */
package com.vallevan.colossalquarry.compat.jei;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.compat.InfoPages;
import com.vallevan.colossalquarry.recipe.RecipeSet;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

/** JEI: info pages for items, and hides the incomplete items from the browser unless the
 *  active recipe set uses Create. */
@JeiPlugin
public class JeiCompat implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ModContent.id("jei");
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // addIngredientInfo takes the lines as an array, so each list is copied into a Component
        // array.
        InfoPages.forEach((stack, lines) -> registration.addIngredientInfo(
                stack, VanillaTypes.ITEM_STACK,
                lines.toArray(Component[]::new)));
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        if (RecipeSet.active().usesCreate()) return;  // the real recipes are craftable here: viewable
        List<ItemStack> hidden = new ArrayList<>();
        for (DeferredItem<? extends Item> item : ModContent.INCOMPLETE_ITEMS) {
            hidden.add(new ItemStack(item.get()));
        }
        runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, hidden);
    }
}
