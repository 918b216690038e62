// Stand-in for EMI's EmiRegistry: what a plug-in adds or hides on reload (recipes and hidden stacks only).
package dev.emi.emi.api;

import java.util.function.Predicate;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStack;

public interface EmiRegistry {
    void addRecipe(EmiRecipe recipe);

    void removeEmiStacks(Predicate<EmiStack> predicate);

    default void removeEmiStacks(EmiStack stack) {
        removeEmiStacks(s -> s.isEqual(stack));
    }
}
