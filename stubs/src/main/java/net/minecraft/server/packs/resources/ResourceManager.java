// Stand-in for Minecraft 1.21.1's ResourceManager: finds a file of the loaded packs by location
// (namespace + path, e.g. colossalquarry:recipes/x.json for data/colossalquarry/recipes/x.json).
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);
}
