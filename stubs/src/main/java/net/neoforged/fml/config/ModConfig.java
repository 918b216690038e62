// Stand-in for NeoForge's ModConfig: one registered config (type, spec, owning mod, file name).
// load()/unload() switch the spec's loaded state when the spec is a ModConfigSpec; the launcher's
// ConfigFiles reads and writes the file.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public IConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public String getFileName() { return fileName; }

    /** Marks the values loaded at their current (default) values (stand-in helper). */
    public void load() { if (spec instanceof ModConfigSpec s) s.setLoaded(true); }

    /** Marks the values unloaded again, as when a world closes (stand-in helper). */
    public void unload() { if (spec instanceof ModConfigSpec s) s.setLoaded(false); }
}
