// Stand-in for Minecraft 1.21.1's Gui (the in-game HUD): keeps the action-bar message set on it;
// nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Gui {
    @Nullable
    private Component overlayMessageString;

    public void setOverlayMessage(Component component, boolean animateColor) {
        this.overlayMessageString = component;
    }
}
