// Stand-in for Minecraft 1.21.1's BlockEntityRenderDispatcher: finds a block entity's renderer and calls its
// render() when the camera is within the renderer's view distance, with a pose stack moved to the block relative
// to the camera, the block's light and no overlay. It notes how many vertices each block entity drew in its last
// render (stand-in helper drawnBy). Crash reports and the item-form renderer are left out.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();
    private final Map<BlockEntity, Long> drawn = new WeakHashMap<>();
    public Camera camera = new Camera();

    /** Makes the renderers from the registered providers (on the client's resource load). */
    public void onResourceManagerReload() {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource.BufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null || blockEntity.getLevel() == null || !renderer.shouldRender(blockEntity, camera.getPosition())) return;
        BlockPos pos = blockEntity.getBlockPos();
        Vec3 cam = camera.getPosition();
        long before = bufferSource.vertices();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        renderer.render(blockEntity, partialTick, poseStack, bufferSource,
                LevelRenderer.getLightColor(blockEntity.getLevel(), pos), OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        drawn.put(blockEntity, bufferSource.vertices() - before);
    }

    /** Stand-in helper: the vertices the block entity drew in its last render, 0 if it was not rendered. */
    public long drawnBy(BlockEntity blockEntity) {
        return drawn.getOrDefault(blockEntity, 0L);
    }

    /** Stand-in helper: forgets the last frame's figures. */
    public void clearDrawn() {
        drawn.clear();
    }
}
