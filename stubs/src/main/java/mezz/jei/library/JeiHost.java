// Stand-in only: JEI's start for the stand-in host. It builds the @JeiPlugin classes, gives each
// registerRecipes with a registration that keeps the ingredient info it is handed, then, with the runtime up
// (its ingredient list: one stack of every registered item), onRuntimeAvailable. Recipe categories, the
// other registration phases, subtypes and JEI's screens are left out.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.startup.PluginHost;

public final class JeiHost {
    /** One info entry: an ingredient and its description lines. */
    public record Info(Object ingredient, IIngredientType<?> type, List<Component> lines) {}

    private static final List<Info> INFO = new ArrayList<>();
    private static IJeiRuntime runtime;

    private JeiHost() {}

    public static synchronized void start() {
        List<IModPlugin> plugins = PluginHost.plugins(JeiPlugin.class, IModPlugin.class);
        IRecipeRegistration registration = new IRecipeRegistration() {
            @Override
            public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines) {
                INFO.add(new Info(ingredient, type, List.of(lines)));
            }
        };
        for (IModPlugin plugin : plugins) plugin.registerRecipes(registration);
        IngredientManager ingredients = new IngredientManager();
        List<Object> items = new ArrayList<>();
        BuiltInRegistries.ITEM.forEach(item -> { if (item != Items.AIR) items.add(new ItemStack(item)); });
        ingredients.byType.put(VanillaTypes.ITEM_STACK, items);
        runtime = () -> ingredients;
        for (IModPlugin plugin : plugins) plugin.onRuntimeAvailable(runtime);
    }

    /** The ingredient info the plug-ins registered, in order. */
    public static synchronized List<Info> ingredientInfo() {
        return List.copyOf(INFO);
    }

    /** The running JEI, or null before start. */
    public static IJeiRuntime runtime() {
        return runtime;
    }

    private static final class IngredientManager implements IIngredientManager {
        private final Map<IIngredientType<?>, List<Object>> byType = new LinkedHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <V> Collection<V> getAllIngredients(IIngredientType<V> type) {
            return List.copyOf((List<V>) byType.getOrDefault(type, List.of()));
        }

        @Override
        public synchronized <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
            List<Object> listed = byType.get(type);
            if (listed != null) listed.removeIf(o -> ingredients.stream().anyMatch(r -> same(o, r)));
        }

        private static boolean same(Object a, Object b) {
            return a instanceof ItemStack x && b instanceof ItemStack y ? ItemStack.isSameItemSameComponents(x, y) : a.equals(b);
        }
    }
}
