// Stand-in for Minecraft 1.21.1's NarratableEntry: a screen element that can narrate itself.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
