// Stand-in for Minecraft 1.21.1's TextureAtlas: hands out a sprite per name, each given its own
// 16x16 cell of a virtual 4096x4096 sheet on first request, so UVs are distinct and stable. No
// image is stitched or loaded.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int SIZE = 4096, CELL = 16, PER_ROW = SIZE / CELL;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size() % (PER_ROW * PER_ROW);
            return new TextureAtlasSprite(location, n, SIZE, SIZE, i % PER_ROW * CELL, i / PER_ROW * CELL, CELL, CELL);
        });
    }
}
