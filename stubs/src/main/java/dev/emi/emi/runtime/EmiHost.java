// Stand-in only: EMI's reload for the stand-in host. Its index is one stack of every registered item; each
// @EmiEntrypoint plug-in is given register with a registry that keeps the recipes added and the stacks
// removed from the index. Categories, workstations, recipe handlers and EMI's screens are left out.
package dev.emi.emi.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.neoforged.fml.startup.PluginHost;

public final class EmiHost {
    private static final List<EmiRecipe> RECIPES = new ArrayList<>();
    private static final List<EmiStack> INDEX = new ArrayList<>();
    private static final List<EmiStack> REMOVED = new ArrayList<>();

    private EmiHost() {}

    /** A reload: the index and recipes are built anew and every plug-in registers again. */
    public static synchronized void start() {
        RECIPES.clear();
        INDEX.clear();
        REMOVED.clear();
        BuiltInRegistries.ITEM.forEach(item -> { if (item != Items.AIR) INDEX.add(EmiStack.of(item)); });
        EmiRegistry registry = new EmiRegistry() {
            @Override
            public void addRecipe(EmiRecipe recipe) {
                RECIPES.add(recipe);
            }

            @Override
            public void removeEmiStacks(Predicate<EmiStack> predicate) {
                INDEX.removeIf(s -> predicate.test(s) && REMOVED.add(s));
            }
        };
        for (EmiPlugin plugin : PluginHost.plugins(EmiEntrypoint.class, EmiPlugin.class)) plugin.register(registry);
    }

    public static synchronized List<EmiRecipe> recipes() {
        return List.copyOf(RECIPES);
    }

    /** The stacks the plug-ins removed from the index, in removal order. */
    public static synchronized List<EmiStack> removedStacks() {
        return List.copyOf(REMOVED);
    }

    /** The stacks EMI lists. */
    public static synchronized List<EmiStack> stacks() {
        return List.copyOf(INDEX);
    }
}
