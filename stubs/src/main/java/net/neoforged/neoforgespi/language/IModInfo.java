// Stand-in for NeoForge's IModInfo: a mod's id, display name and version; nothing else of mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    default String getNamespace() { return getModId(); }
}
