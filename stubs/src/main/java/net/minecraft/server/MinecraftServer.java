// Stand-in for Minecraft 1.21.1's MinecraftServer: the registries, resources, recipes, levels by dimension,
// the player list, the game rules, the command dispatcher and the tick counter. tickServer runs one tick (with
// NeoForge's ServerTickEvent.Pre/Post around the levels' ticks); the loop that calls it is the launcher's.
// reloadResources has the launcher read the data files again, at once, then tells the player list. Saving,
// networking and pack selection are left out.
//
// Constructor: public MinecraftServer(RegistryAccess registryAccess, ResourceManager resourceManager,
// RecipeManager recipeManager). Levels join with addLevel (ServerLevel's constructor does not add itself).
// Unlike the real class it is concrete, so a launcher may use it directly or extend it (as GameTestServer does).
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final ResourceManager resourceManager;
    private final RecipeManager recipeManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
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

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** The command permission level of a profile: an operator's is 4 (the stand-in's operators may do everything). */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? Commands.LEVEL_OWNERS : Commands.LEVEL_ALL;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    /** /reload: the data files read again (the ids are ignored: the class path is the one pack), then the players told. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        Launcher.reloadData();
        playerList.reloadResources();
        return CompletableFuture.completedFuture(null);
    }

    /** One server tick: the tick counter, ServerTickEvent.Pre, each level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
}
