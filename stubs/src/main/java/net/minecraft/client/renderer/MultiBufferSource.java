// Stand-in for Minecraft 1.21.1's MultiBufferSource: hands out a vertex sink per render type.
// The stand-in's sources discard what they are given.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
