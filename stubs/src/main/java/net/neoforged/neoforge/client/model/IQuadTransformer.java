// Stand-in for NeoForge 21.1's IQuadTransformer: an in-place quad edit, and the int offsets of
// the BLOCK vertex layout (position xyz floats, colour, uv0 floats, light, packed normal: 8 ints).
package net.neoforged.neoforge.client.model;

import net.minecraft.client.renderer.block.model.BakedQuad;

@FunctionalInterface
public interface IQuadTransformer {
    int STRIDE = 8;
    int POSITION = 0;
    int UV0 = 4;
    int NORMAL = 7;

    void processInPlace(BakedQuad quad);
}
