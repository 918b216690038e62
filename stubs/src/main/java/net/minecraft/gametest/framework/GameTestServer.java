// Stand-in for Minecraft 1.21.1's GameTestServer: the server that runs game tests. It is made with the test
// functions; when its overworld joins (addLevel, as the server starts, before ServerStartingEvent) it groups
// them by batch name, in order, into the private field testBatches (read and replaced by reflection, as the
// mod's filter does), each with its registered before/after-batch functions. The tick loop that runs them is
// GameTestMain's; splitting large batches, rotations and the structure blocks are left out.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class GameTestServer extends MinecraftServer {
    private final Collection<TestFunction> testFunctions;
    private List<GameTestBatch> testBatches;

    public GameTestServer(RegistryAccess registryAccess, ResourceManager resourceManager, RecipeManager recipeManager,
            Collection<TestFunction> testFunctions) {
        super(registryAccess, resourceManager, recipeManager);
        this.testFunctions = List.copyOf(testFunctions);
    }

    @Override
    public void addLevel(ServerLevel level) {
        super.addLevel(level);
        if (testBatches == null && level.dimension() == Level.OVERWORLD) testBatches = batches(level);
    }

    private List<GameTestBatch> batches(ServerLevel level) {
        Map<String, List<GameTestInfo>> byName = new LinkedHashMap<>();
        for (TestFunction f : testFunctions) {
            byName.computeIfAbsent(f.batchName(), k -> new ArrayList<>())
                    .add(new GameTestInfo(f, f.rotation(), level, RetryOptions.noRetries()));
        }
        List<GameTestBatch> out = new ArrayList<>();
        byName.forEach((name, infos) -> out.add(new GameTestBatch(name, infos,
                GameTestRegistry.getBeforeBatchFunction(name), GameTestRegistry.getAfterBatchFunction(name))));
        return out;
    }

    /** Stand-in: the batches to run (null until the overworld has joined). */
    List<GameTestBatch> testBatches() {
        return testBatches;
    }
}
