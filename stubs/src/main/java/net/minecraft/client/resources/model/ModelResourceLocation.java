// Stand-in for Minecraft 1.21.1's ModelResourceLocation: a model id plus variant, a value type,
// with NeoForge's standalone variant.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/**
 * The game's record lowercases the variant when built; this stub keeps the variant exactly as
 * given.
 */
public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String INVENTORY_VARIANT = "inventory";
    public static final String STANDALONE_VARIANT = "standalone";

    public static ModelResourceLocation vanilla(String path, String variant) {
        return new ModelResourceLocation(ResourceLocation.withDefaultNamespace(path), variant);
    }

    public static ModelResourceLocation inventory(ResourceLocation id) {
        return new ModelResourceLocation(id, INVENTORY_VARIANT);
    }

    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, STANDALONE_VARIANT);
    }

    @Override
    public String toString() {
        return id + "#" + variant;
    }
}
