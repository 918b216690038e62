// Stand-in for the decayguides guidebook mod's recipe drawer, written from its callers alone: lays out one
// recipe of a type the book can draw.
package com.vallevan.decayguides.api.client;

import java.util.List;

import net.minecraft.world.item.crafting.RecipeHolder;

@FunctionalInterface
public interface RecipeDrawer {
    List<PageElement> draw(RecipeHolder<?> recipe, ElementContext ctx);
}
