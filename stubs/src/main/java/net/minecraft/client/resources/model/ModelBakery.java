// Stand-in for Minecraft 1.21.1's ModelBakery: only the missing model's location; model loading
// and baking are not rebuilt.
package net.minecraft.client.resources.model;

public class ModelBakery {
    public static final ModelResourceLocation MISSING_MODEL_VARIANT = ModelResourceLocation.vanilla("builtin/missing", "missing");
}
