// Stand-in for the decayguides guidebook mod's page layout, written from its callers alone: turns a page's
// nodes into page elements. A paragraph gives its text; a tag with a client element registered under its
// name is handed to that element with the tag and this context; the built-in "recipe" tag draws up to "max"
// (default 1) recipes of the client level that make its "item" (or the one recipe named by "id"), each
// through the drawer of its type, skipping types the book can't draw; any other tag lays out its children.
// Fonts, sizes, line breaking and drawing are left out.
package com.vallevan.decayguides.client;

import java.util.ArrayList;
import java.util.List;

import com.vallevan.decayguides.api.client.ElementContext;
import com.vallevan.decayguides.api.client.ElementFactory;
import com.vallevan.decayguides.api.client.GuidebookClientApi;
import com.vallevan.decayguides.api.client.PageElement;
import com.vallevan.decayguides.api.client.RecipeDrawer;
import com.vallevan.decayguides.book.Page;
import com.vallevan.decayguides.book.markdown.Inline;
import com.vallevan.decayguides.book.markdown.Node;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class PageLayout implements ElementContext {
    /** A run of text at a nesting depth. */
    public record Text(Inline text, int depth) implements PageElement {}

    /** A drawn recipe. */
    public record Recipe(RecipeHolder<?> recipe) implements PageElement {}

    private static final PageLayout INSTANCE = new PageLayout();

    private PageLayout() {}

    public static List<PageElement> layout(Page page) {
        return INSTANCE.children(page.content(), 0);
    }

    @Override
    public List<PageElement> text(Inline text, int depth) {
        return List.of(new Text(text, depth));
    }

    @Override
    public List<PageElement> children(List<? extends Node> nodes, int depth) {
        List<PageElement> out = new ArrayList<>();
        for (Node node : nodes) {
            if (node instanceof Node.Paragraph p) {
                for (Inline inline : p.inlines()) out.addAll(text(inline, depth));
            } else if (node instanceof Node.Tag tag) {
                ElementFactory element = GuidebookClientApi.element(tag.name());
                if (element != null) out.addAll(element.create(tag, this));
                else if (tag.name().equals("recipe")) out.addAll(recipe(tag));
                else out.addAll(children(tag.children(), depth + 1));
            }
        }
        return out;
    }

    private List<PageElement> recipe(Node.Tag tag) {
        ClientLevel level = Minecraft.getInstance().level;
        ResourceLocation item = ResourceLocation.tryParse(tag.attr("item", ""));
        String named = tag.attr("id", null);
        ResourceLocation id = named == null ? null : ResourceLocation.tryParse(named);
        int max = Integer.parseInt(tag.attr("max", "1"));
        List<PageElement> out = new ArrayList<>();
        if (level == null) return out;
        for (RecipeHolder<?> h : level.getRecipeManager().getRecipes()) {
            if (max <= 0) break;
            RecipeDrawer drawer = GuidebookClientApi.drawer(h.value().getType());
            if (drawer == null || (named != null ? !h.id().equals(id) : !makes(h, item, level))) continue;
            out.addAll(drawer.draw(h, this));
            max--;
        }
        return out;
    }

    private static boolean makes(RecipeHolder<?> h, ResourceLocation item, ClientLevel level) {
        if (item == null) return false;
        ItemStack result;
        try {
            result = h.value().getResultItem(level.registryAccess());
        } catch (RuntimeException e) {
            return false;
        }
        return !result.isEmpty() && item.equals(BuiltInRegistries.ITEM.getKey(result.getItem()));
    }
}
