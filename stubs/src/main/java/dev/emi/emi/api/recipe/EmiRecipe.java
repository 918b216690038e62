// Stand-in for EMI's EmiRecipe: a recipe EMI shows, by id, inputs and outputs (categories and widgets left out).
package dev.emi.emi.api.recipe;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.resources.ResourceLocation;

public interface EmiRecipe {
    @Nullable ResourceLocation getId();

    List<EmiIngredient> getInputs();

    List<EmiStack> getOutputs();
}
