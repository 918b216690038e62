// Stand-in for Minecraft 1.21.1's BufferBuilder: counts the vertices added in one begin/build
// batch; the vertex data itself is dropped since nothing is drawn.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** Null when no vertex was added, as in the game. */
    @Nullable
    public MeshData build() {
        if (vertices == 0) return null;
        int index = mode == VertexFormat.Mode.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(new MeshData.DrawState(format, vertices, index, mode));
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
