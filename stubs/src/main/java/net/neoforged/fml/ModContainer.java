// Stand-in for NeoForge's ModContainer: one loaded mod, its info, its mod event bus and its configs.
// Configs are kept in registration order; COMMON/CLIENT/STARTUP ones are loaded (with defaults) at
// once, SERVER ones stay unloaded until a launcher loads them per server; the launcher reads their files.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(IModInfo info, IEventBus eventBus) {
        this.info = info;
        this.eventBus = eventBus;
    }

    /** Builds a container from a mod id and display name, for launchers. */
    public ModContainer(String modId, String displayName, IEventBus eventBus) {
        this(new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getDisplayName() { return displayName; }
        }, eventBus);
    }

    public String getModId() { return info.getModId(); }

    public IModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        registerConfig(type, configSpec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        ModConfig config = new ModConfig(type, configSpec, this, fileName);
        configs.add(config);
        if (type != ModConfig.Type.SERVER) config.load();
    }

    /** The configs registered so far, in order (stand-in helper for launchers). */
    public List<ModConfig> getConfigs() { return configs; }
}
