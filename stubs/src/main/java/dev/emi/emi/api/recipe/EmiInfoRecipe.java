// Stand-in for EMI's EmiInfoRecipe: an information page of text lines for some stacks. It keeps its stacks,
// lines and id; drawing is left out.
package dev.emi.emi.api.recipe;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EmiInfoRecipe implements EmiRecipe {
    private final List<EmiIngredient> stacks;
    private final List<Component> text;
    private final @Nullable ResourceLocation id;

    public EmiInfoRecipe(List<EmiIngredient> stacks, List<Component> text, @Nullable ResourceLocation id) {
        this.stacks = List.copyOf(stacks);
        this.text = List.copyOf(text);
        this.id = id;
    }

    @Override
    public @Nullable ResourceLocation getId() {
        return id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return stacks;
    }

    @Override
    public List<EmiStack> getOutputs() {
        return stacks.stream().flatMap(i -> i.getEmiStacks().stream()).toList();
    }
}
