// Stand-in for Minecraft 1.21.1's ModelBlockRenderer (NeoForge overload): feeds every quad of a
// model (each face and the unculled ones) into the consumer through the pose, tinted and lit
// flat; the smooth lighting and face culling of the real one are left out.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class ModelBlockRenderer {
    private static final Direction[] SIDES = Direction.values();

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay, ModelData modelData,
                            @Nullable RenderType renderType) {
        RandomSource random = RandomSource.create(42L);
        for (Direction side : SIDES) {
            random.setSeed(42L);
            quads(pose, consumer, model.getQuads(state, side, random, modelData, renderType), red, green, blue,
                    packedLight, packedOverlay);
        }
        random.setSeed(42L);
        quads(pose, consumer, model.getQuads(state, null, random, modelData, renderType), red, green, blue,
                packedLight, packedOverlay);
    }

    private static void quads(PoseStack.Pose pose, VertexConsumer consumer, Iterable<BakedQuad> quads,
                              float red, float green, float blue, int light, int overlay) {
        for (BakedQuad quad : quads) {
            int[] v = quad.getVertices();
            // Colours pass through unclamped, and only a tint index of 0 or more counts as tinted,
            // whereas the game clamps red, green and blue to 0..1 and tints any quad whose index
            // is not -1.
            float r = quad.getTintIndex() >= 0 ? red : 1f, g = quad.getTintIndex() >= 0 ? green : 1f,
                    b = quad.getTintIndex() >= 0 ? blue : 1f;
            for (int i = 0; i < 4; i++) {
                int o = i * IQuadTransformer.STRIDE;
                int n = v[o + IQuadTransformer.NORMAL];
                consumer.addVertex(pose, Float.intBitsToFloat(v[o + IQuadTransformer.POSITION]),
                                Float.intBitsToFloat(v[o + IQuadTransformer.POSITION + 1]),
                                Float.intBitsToFloat(v[o + IQuadTransformer.POSITION + 2]))
                        .setColor(r, g, b, 1f)
                        .setUv(Float.intBitsToFloat(v[o + IQuadTransformer.UV0]),
                                Float.intBitsToFloat(v[o + IQuadTransformer.UV0 + 1]))
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, (byte) n / 127f, (byte) (n >> 8) / 127f, (byte) (n >> 16) / 127f);
            }
        }
    }
}
