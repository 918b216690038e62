// Stand-in for the decayguides guidebook mod's GuidebookClientApi, written from its callers alone: the
// client registries of element factories (for mod tags) and recipe drawers (by recipe type). The vanilla
// recipe types come with a drawer that lays the recipe out as its id; real pictures are left out.
package com.vallevan.decayguides.api.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import com.vallevan.decayguides.book.markdown.Inline;

import net.minecraft.world.item.crafting.RecipeType;

public final class GuidebookClientApi {
    private static final Map<String, ElementFactory> ELEMENTS = new HashMap<>();
    private static final Map<RecipeType<?>, RecipeDrawer> DRAWERS = new HashMap<>();

    static {
        RecipeDrawer plain = (recipe, ctx) -> ctx.text(Inline.text(recipe.id().toString()), 0);
        for (RecipeType<?> type : List.of(RecipeType.CRAFTING, RecipeType.SMELTING, RecipeType.BLASTING,
                RecipeType.SMOKING, RecipeType.CAMPFIRE_COOKING, RecipeType.STONECUTTING, RecipeType.SMITHING)) {
            DRAWERS.put(type, plain);
        }
    }

    private GuidebookClientApi() {
    }

    public static synchronized void registerElement(String tag, ElementFactory factory) {
        ELEMENTS.put(tag, factory);
    }

    public static synchronized @Nullable ElementFactory element(String tag) {
        return ELEMENTS.get(tag);
    }

    public static synchronized void registerDrawer(RecipeType<?> type, RecipeDrawer drawer) {
        DRAWERS.put(type, drawer);
    }

    /** The drawer for a recipe type, or null when the book can't draw it. */
    public static synchronized @Nullable RecipeDrawer drawer(RecipeType<?> type) {
        return DRAWERS.get(type);
    }
}
