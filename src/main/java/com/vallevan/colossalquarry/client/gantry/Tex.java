package com.vallevan.colossalquarry.client.gantry;

import com.vallevan.colossalquarry.ModContent;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Lazy cache of gantry textures from the block atlas. {@link #get()} fetches the
 * sprite on first use and re-fetches it after {@link #invalidateAll()}.
 */
public final class Tex {

    /**
     * One shared instance per key, so invalidateAll() reaches every texture handed out.
     */
    private static final ConcurrentHashMap<String, Tex> ALL = new ConcurrentHashMap<>();
    private static volatile int generation;

    private final ResourceLocation id;
    /**
     * Starts at -1 so the first get() always resolves, since generation starts at 0.
     */
    private int gen = -1;
    private TextureAtlasSprite sprite;

    private Tex(ResourceLocation id) {
        this.id = id;
    }

    public static Tex of(String name) {
        return ALL.computeIfAbsent(name, n -> new Tex(ModContent.id("block/gantry/" + n)));
    }

    /** A mod texture with a path relative to block/. */
    public static Tex block(String path) {
        // The "/" prefix keeps these keys apart from the plain names used by of().
        return ALL.computeIfAbsent("/" + path, n -> new Tex(ModContent.id("block/" + path)));
    }

    public static void invalidateAll() {
        generation++;
    }

    public TextureAtlasSprite get() {
        // Re-resolve whenever the generation has changed since the last lookup.
        int g = generation;
        // A null sprite is looked up again even when the generation is unchanged.
        if (gen != g || sprite == null) {
            sprite = Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(id);
            gen = g;
        }
        return sprite;
    }
}
