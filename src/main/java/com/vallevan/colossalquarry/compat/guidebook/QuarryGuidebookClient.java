package com.vallevan.colossalquarry.compat.guidebook;

import com.vallevan.colossalquarry.recipe.RecipeSet;
import com.vallevan.decayguides.api.client.ElementContext;
import com.vallevan.decayguides.api.client.GuidebookClientApi;
import com.vallevan.decayguides.api.client.PageElement;
import com.vallevan.decayguides.book.markdown.Inline;
import com.vallevan.decayguides.book.markdown.Node;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Client half of the colossal_quarry guidebook addon: the tags only this mod has. */
public final class QuarryGuidebookClient {

    private QuarryGuidebookClient() {}

    public static void init() {
        GuidebookClientApi.registerElement("colossalquarry:recipe", QuarryGuidebookClient::recipe);
    }

    /**
     * Builds the page element for the mod's own recipe tag. An unknown or unparsable id skips the
     * placeholder check and goes on to the plain recipe tag with the id string unchanged.
     */
    private static List<PageElement> recipe(Node.Tag tag, ElementContext ctx) {
        String id = tag.attr("item", "");
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        // An item with no recipe at all is drawn as usual; only one that has recipes
        // but none with a drawer gets the placeholder text.
        if (item != null && !drawable(item)) {
            String name = new ItemStack(item).getHoverName().getString();
            return ctx.text(Inline.text("With the " + RecipeSet.active().displayName
                            + " recipes this world uses, the " + name
                            + " is made on that mod's machines, which this book can't draw. "
                            + "Look it up in your recipe viewer: in JEI, point at the item and press R."),
                    0);
        }
        // Hands off to the base recipe tag, passing on only item and max (default "1"), no
        // children, and the source line of the original tag.
        return ctx.children(List.of(new Node.Tag("recipe",
                Map.of("item", id, "max", tag.attr("max", "1")), List.of(), "", tag.line())), 0);
    }

    /**
     * Whether this item's recipes can be drawn: true when no recipe makes it, or when at
     * least one recipe that makes it has a drawer registered for its type.
     */
    private static boolean drawable(Item item) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return true; // no world loaded; nothing to check
        boolean any = false;
        for (RecipeHolder<?> h : mc.level.getRecipeManager().getRecipes()) {
            ItemStack result;
            // Some recipe types can throw when asked for a result outside their usual context.
            // Such a recipe is skipped so one bad entry can't break the whole page.
            try {
                result = h.value().getResultItem(mc.level.registryAccess());
            } catch (RuntimeException ignored) {
                continue;
            }
            if (result.isEmpty() || !result.is(item)) continue;
            any = true;
            // The first match with a drawer settles it. After that, any only matters when none of
            // the matches has a drawer.
            if (GuidebookClientApi.drawer(h.value().getType()) != null) return true;
        }
        return !any;
    }
}
