// Stand-in for Minecraft 1.21.1's ClientLevel: the client-side Level (isClientSide true), with its
// recipes from the connection. Chunk streaming, entities and effects of the real one are left
// out.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
        this.connection = connection;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return connection.getRecipeManager();
    }
}
