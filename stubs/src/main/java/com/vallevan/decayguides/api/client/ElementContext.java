// Stand-in for the decayguides guidebook mod's ElementContext, written from its callers alone: what the
// page layout hands an element factory to lay out text or further nodes at a depth.
package com.vallevan.decayguides.api.client;

import java.util.List;

import com.vallevan.decayguides.book.markdown.Inline;
import com.vallevan.decayguides.book.markdown.Node;

public interface ElementContext {
    List<PageElement> text(Inline text, int depth);

    List<PageElement> children(List<? extends Node> nodes, int depth);
}
