// Stand-in for Minecraft 1.21.1's Font: text metrics only, with a fixed 6-pixel advance per
// character (the default glyph width plus spacing); no glyphs are loaded or drawn.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
