// Stand-in for the decayguides guidebook mod's book page, written from its callers alone: its id, title,
// the items it is the page for, and its parsed content.
package com.vallevan.decayguides.book;

import java.util.List;

import com.vallevan.decayguides.book.markdown.Node;

import net.minecraft.resources.ResourceLocation;

public record Page(ResourceLocation id, String title, List<ResourceLocation> items, List<Node> content) {
    public Page {
        items = List.copyOf(items);
        content = List.copyOf(content);
    }
}
