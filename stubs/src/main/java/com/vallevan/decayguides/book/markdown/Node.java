// Stand-in for the decayguides guidebook mod's Node, written from its callers alone: a block of a parsed
// book page — a paragraph of inline text, or a tag such as <recipe item=".."> with its attributes, children,
// source text and line. The Markdown parser is left out.
package com.vallevan.decayguides.book.markdown;

import java.util.List;
import java.util.Map;

public sealed interface Node permits Node.Paragraph, Node.Tag {
    record Paragraph(List<Inline> inlines, int line) implements Node {
        public Paragraph {
            inlines = List.copyOf(inlines);
        }
    }

    record Tag(String name, Map<String, String> attrs, List<Node> children, String source, int line) implements Node {
        public Tag {
            attrs = Map.copyOf(attrs);
            children = List.copyOf(children);
        }

        public String attr(String name, String dflt) {
            return attrs.getOrDefault(name, dflt);
        }
    }
}
