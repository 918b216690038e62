// Stand-in for Minecraft 1.21.1's LevelRenderer: keeps the block-crack overlays by breaker id
// (what destroyBlockProgress sets), answers light queries with full brightness and runs the level part
// of a frame (stage events and block-entity renderers); the world itself is not drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    /** Breaker id to (position, stage); a stage outside 0..9 removes the entry, as in the game. */
    private final Map<Integer, Progress> destroying = new ConcurrentHashMap<>();

    /** Packed sky and block light (both 15): the stand-in has no light engine. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return 0x00F000F0;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) {
            destroying.remove(breakerId);
        } else {
            destroying.put(breakerId, new Progress(pos.immutable(), progress));
        }
    }

    /**
     * Stand-in for the level part of a frame: the stage events (AFTER_SOLID_BLOCKS, then the block entities in
     * reach, then AFTER_LEVEL). Block entities whose renderer does not draw off screen are culled by the frustum
     * against the renderer's render box. Sky, terrain meshes, entities, particles and weather are not drawn.
     */
    public void renderLevel(ClientLevel level, float partialTick, Camera camera, Frustum frustum,
            BlockEntityRenderDispatcher dispatcher, MultiBufferSource.BufferSource buffers) {
        dispatcher.camera = camera;
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, camera, frustum));
        PoseStack poseStack = new PoseStack();
        for (BlockEntity be : level.blockEntities()) {
            BlockEntityRenderer<BlockEntity> renderer = dispatcher.getRenderer(be);
            if (renderer == null) continue;
            if (renderer.shouldRenderOffScreen(be) || frustum.isVisible(renderer.getRenderBoundingBox(be))) {
                dispatcher.render(be, partialTick, poseStack, buffers);
            }
        }
        buffers.endBatch();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, camera, frustum));
    }

    public record Progress(BlockPos pos, int stage) {
    }
}
