// Stand-in for Minecraft 1.21.1's loot-table store (vanilla keeps them in the server's reloadable registries):
// the launcher hands every data/<ns>/loot_table/**.json as raw JSON keyed by id (e.g. minecraft:blocks/stone);
// load parses them (a table that fails to parse is logged and left out) and get answers by id, with
// LootTable.EMPTY for an unknown one, as vanilla does.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LootTables {
    private static final Logger LOGGER = LoggerFactory.getLogger("LootTables");
    private static volatile Map<ResourceLocation, LootTable> tables = Map.of();

    private LootTables() {}

    /** Replaces the loaded tables. */
    public static void load(Map<ResourceLocation, JsonElement> loaded) {
        Map<ResourceLocation, LootTable> parsed = new HashMap<>();
        loaded.forEach((id, json) -> {
            try {
                parsed.put(id, LootTable.fromJson(json));
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't parse loot table {}: {}", id, e.toString());
            }
        });
        tables = Map.copyOf(parsed);
    }

    public static LootTable get(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.EMPTY);
    }

    public static LootTable get(ResourceKey<LootTable> key) {
        return get(key.location());
    }
}
