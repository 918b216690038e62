// Stand-in for NeoForge 21.1's ChunkRenderTypeSet: an immutable set of block (chunk) render
// layers, iterated in the game's layer order.
package net.neoforged.neoforge.client;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final List<RenderType> LAYERS = List.of(RenderType.solid(), RenderType.cutoutMipped(),
            RenderType.cutout(), RenderType.translucent(), RenderType.tripwire());

    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        List<RenderType> given = Arrays.asList(renderTypes);
        return new ChunkRenderTypeSet(LAYERS.stream().filter(given::contains).toList());
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
