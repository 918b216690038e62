// Stand-in for Minecraft 1.21.1's GameRenderer: owns the main camera, names the core shaders the mod selects,
// and runs a frame: the camera at the player's eyes, a 70-degree view frustum, the level (LevelRenderer) and the
// open screen with a fresh GuiGraphics; the client counts it for its fps. Drawing goes to objects that draw
// nothing (they count what they get). Hand, item-in-hand, post effects and the HUD are left out.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.culling.Frustum;
import org.joml.Matrix4f;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance RENDERTYPE_LINES = new ShaderInstance("rendertype_lines");

    private final Camera mainCamera = new Camera();
    @Nullable
    private GuiGraphics lastGui;

    public Camera getMainCamera() {
        return mainCamera;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    @Nullable
    public static ShaderInstance getRendertypeLinesShader() {
        return RENDERTYPE_LINES;
    }

    /** One frame: the level seen from the player, then the open screen (mouse at the window's corner). */
    public void render(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        BufferUploader.resetCount();
        mc.getBlockEntityRenderDispatcher().clearDrawn();
        if (mc.level != null && mc.player != null) {
            mainCamera.setup(mc.level, mc.player, false, false, partialTick);
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 854F / 480F, 0.05F, 1024F);
            Frustum frustum = new Frustum(new Matrix4f(mainCamera.viewRotation()), projection);
            frustum.prepare(mainCamera.getPosition().x, mainCamera.getPosition().y, mainCamera.getPosition().z);
            mc.levelRenderer.renderLevel(mc.level, partialTick, mainCamera, frustum,
                    mc.getBlockEntityRenderDispatcher(), mc.renderBuffers().bufferSource());
        }
        lastGui = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        if (mc.screen != null) mc.screen.render(lastGui, -1, -1, partialTick);
        mc.frameDrawn();
    }

    /** Stand-in helper: the GUI graphics of the last frame (what the screen drew). */
    @Nullable
    public GuiGraphics lastGui() {
        return lastGui;
    }
}
