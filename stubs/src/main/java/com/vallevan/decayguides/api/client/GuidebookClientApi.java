// Stand-in for the decayguides guidebook mod's GuidebookClientApi, written from its callers alone: the
// client registries of element factories (for mod tags) and recipe drawers (by recipe type). The book draws
// crafting recipes only (as a recipe element; the picture is left out).
package com.vallevan.decayguides.api.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import com.vallevan.decayguides.client.PageLayout;

import net.minecraft.world.item.crafting.RecipeType;

public final class GuidebookClientApi {
    private static final Map<String, ElementFactory> ELEMENTS = new HashMap<>();
    private static final Map<RecipeType<?>, RecipeDrawer> DRAWERS = new HashMap<>();

    static {
        DRAWERS.put(RecipeType.CRAFTING, (recipe, ctx) -> List.of(new PageLayout.Recipe(recipe)));
    }

    private GuidebookClientApi() {
    }

    public static synchronized void registerElement(String tag, ElementFactory factory) {
        ELEMENTS.put(tag, factory);
    }

    public static synchronized @Nullable ElementFactory element(String tag) {
        return ELEMENTS.get(tag);
    }

    /** The drawer for a recipe type, or null when the book can't draw it. */
    public static synchronized @Nullable RecipeDrawer drawer(RecipeType<?> type) {
        return DRAWERS.get(type);
    }
}
