// Stand-in for the decayguides guidebook mod's Inline, written from its callers alone: inline page text
// (plain text only; styles and links are left out).
package com.vallevan.decayguides.book.markdown;

public sealed interface Inline permits Inline.Text {
    static Inline text(String text) {
        return new Text(text);
    }

    record Text(String text) implements Inline {
    }
}
