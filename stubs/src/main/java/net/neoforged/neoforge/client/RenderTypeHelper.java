// Stand-in for NeoForge 21.1's RenderTypeHelper: maps a block (chunk) layer to the entity render
// type used to draw a block model outside the world mesh, on the block atlas.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.translucent() || chunkRenderType == RenderType.tripwire()) {
            return cull ? RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS)
                    : RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        }
        return chunkRenderType == RenderType.solid() ? RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS)
                : RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }
}
