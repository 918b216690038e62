// Stand-in for Minecraft 1.21.1's ChatComponent: the chat lines the client received, newest last; nothing is
// drawn and nothing scrolls or fades.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** Stand-in helper: what reached the chat so far. */
    public List<Component> messages() {
        return messages;
    }
}
