// Stand-in for Minecraft 1.21.1's MinecraftServer: the registries, resources, recipes, levels by dimension,
// the player list and the tick counter. The tick loop, commands, saving and networking are left out.
//
// Constructor: public MinecraftServer(RegistryAccess registryAccess, ResourceManager resourceManager,
// RecipeManager recipeManager). Levels join with addLevel (ServerLevel's constructor does not add itself).
// Unlike the real class it is concrete, so a launcher may use it directly or extend it (as GameTestServer does).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final ResourceManager resourceManager;
    private final RecipeManager recipeManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public MinecraftServer(RegistryAccess registryAccess, ResourceManager resourceManager,
            RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
        this.recipeManager = recipeManager;
    }

    /** Stand-in only: makes a level known to the server under its dimension. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }
}
