// Stand-in for NeoForge's ModList: the loaded mods by id. A launcher adds containers with add();
// "minecraft" and "neoforge" count as loaded from the start.
package net.neoforged.fml;

import java.util.function.BiConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Set<String> builtIn = Set.of("minecraft", "neoforge");

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) {
        return builtIn.contains(modId) || containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public int size() { return containers.size() + builtIn.size(); }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        containers.forEach(action);
    }

    /** Adds a loaded mod (stand-in helper for launchers). */
    public void add(ModContainer container) { containers.put(container.getModId(), container); }
}
