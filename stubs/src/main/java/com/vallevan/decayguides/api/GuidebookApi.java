// Stand-in for the decayguides guidebook mod's GuidebookApi, written from its callers alone: static
// registries a mod fills from its constructor — extra book tags (with the attributes that name items, for
// the validator) and structures by id. The built-in "recipe" tag names its item in "item".
package com.vallevan.decayguides.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class GuidebookApi {
    private static final Map<String, List<String>> TAGS = new LinkedHashMap<>(Map.of("recipe", List.of("item")));
    private static final Map<ResourceLocation, StructureProvider> STRUCTURES = new LinkedHashMap<>();

    private GuidebookApi() {
    }

    /** Declares a book tag; {@code itemAttributes} are its attributes whose values are item ids. */
    public static synchronized void registerTag(String tag, String... itemAttributes) {
        TAGS.put(tag, List.of(itemAttributes));
    }

    public static synchronized void registerStructure(ResourceLocation id, StructureProvider provider) {
        STRUCTURES.put(id, provider);
    }

    public static synchronized @Nullable StructureProvider structure(ResourceLocation id) {
        return STRUCTURES.get(id);
    }

    /** The known tags (built-in and registered), each with its item-id attributes. */
    public static synchronized Map<String, List<String>> tags() {
        return Map.copyOf(TAGS);
    }
}
