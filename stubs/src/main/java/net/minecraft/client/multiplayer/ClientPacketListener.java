// Stand-in for Minecraft 1.21.1's ClientPacketListener (with NeoForge's channel check): the
// client's side of the connection, knowing which payload channels the server offered and the
// recipes it sent. There is no network: sendCommand is dropped here.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener {
    private final Set<ResourceLocation> channels;
    private final RecipeManager recipeManager;

    public ClientPacketListener(Collection<ResourceLocation> channels, RecipeManager recipeManager) {
        this.channels = Set.copyOf(channels);
        this.recipeManager = recipeManager;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public void sendCommand(String command) {
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }
}
