// Stand-in for Minecraft 1.21.1's MultiPlayerGameMode: the client's menu clicks. A slot click is
// applied to the player's open menu locally, as the game predicts it; sending the click and
// button presses to the server is left to the host (no network here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) {
            menu.clicked(slotId, mouseButton, clickType, player);
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
