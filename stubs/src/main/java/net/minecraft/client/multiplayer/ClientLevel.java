// Stand-in for Minecraft 1.21.1's ClientLevel: the client-side Level (isClientSide true), whose blocks and block
// entities follow the server's through the connection, with its recipes from the connection. Its tick advances
// the clock, ticks the entities the client knows (its player) and the client-side block-entity tickers. Chunk
// streaming, other entities, weather and effects of the real one are left out.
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

    public void tick() {
        tickTime();
        tickEntities();
        tickBlockEntities();
    }
}
