// Stand-in for Minecraft 1.21.1's Gui (the in-game HUD): keeps the action-bar message set on it and
// the chat; nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    @Nullable
    private Component overlayMessageString;

    public ChatComponent getChat() {
        return chat;
    }

    /** Stand-in helper: the action-bar message last set. */
    @Nullable
    public Component overlayMessage() {
        return overlayMessageString;
    }

    public void setOverlayMessage(Component component, boolean animateColor) {
        this.overlayMessageString = component;
    }
}
