// Stand-in for the decayguides guidebook mod's Book, written from its callers alone: a loaded book and its
// pages, with the page of each item.
package com.vallevan.decayguides.book;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceLocation;

public record Book(ResourceLocation id, List<Page> pages) {
    public Book {
        pages = List.copyOf(pages);
    }

    /** The first page that is the page for the item, or null. */
    public @Nullable Page pageForItem(ResourceLocation itemId) {
        for (Page page : pages) if (page.items().contains(itemId)) return page;
        return null;
    }
}
