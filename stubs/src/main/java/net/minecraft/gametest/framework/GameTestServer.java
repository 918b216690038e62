// Stand-in for Minecraft 1.21.1's GameTestServer: the server that runs game-test batches. It holds its batches
// in the private field testBatches (read and replaced by reflection, as the mod's filter does); the tick loop
// that runs them is left out.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.RecipeManager;

public class GameTestServer extends MinecraftServer {
    private List<GameTestBatch> testBatches;

    public GameTestServer(RegistryAccess registryAccess, ResourceManager resourceManager, RecipeManager recipeManager,
            List<GameTestBatch> testBatches) {
        super(registryAccess, resourceManager, recipeManager);
        this.testBatches = new ArrayList<>(testBatches);
    }
}
