// Stand-in for the decayguides guidebook mod's element factory, written from its callers alone: lays out a
// mod's own book tag as page elements.
package com.vallevan.decayguides.api.client;

import java.util.List;

import com.vallevan.decayguides.book.markdown.Node;

@FunctionalInterface
public interface ElementFactory {
    List<PageElement> create(Node.Tag tag, ElementContext ctx);
}
