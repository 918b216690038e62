// Stand-in for Minecraft 1.21.1's GameRenderer: owns the main camera and names the core shaders
// the mod selects. No frame is rendered.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance RENDERTYPE_LINES = new ShaderInstance("rendertype_lines");

    private final Camera mainCamera = new Camera();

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
}
