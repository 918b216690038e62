// Stand-in for Minecraft 1.21.1's LocalPlayer: the client's own player with its connection. Closing a menu
// tells the server and drops the screen; a message it is shown goes to the chat or the action bar. Input,
// movement prediction and movement packets are left out.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel clientLevel, ClientPacketListener connection, GameProfile gameProfile) {
        super(clientLevel, gameProfile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.getChat().addMessage(message);
    }

    @Override
    public void closeContainer() {
        if (containerMenu != null) {
            int id = containerMenu.containerId;
            connection.send(server -> server.handleContainerClose(id));
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
