// Stand-in for Minecraft 1.21.1's MultiBufferSource: hands out a vertex sink per render type. Its BufferSource
// draws nothing: it counts the vertices it is given (stand-in helper vertices()), so a check can tell whether a
// renderer drew, and endBatch forgets nothing since nothing is kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private long vertices;
        private final VertexConsumer counter = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
            @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return counter;
        }

        public void endBatch() {
        }

        /** Stand-in helper: the vertices received so far. */
        public long vertices() {
            return vertices;
        }
    }
}
