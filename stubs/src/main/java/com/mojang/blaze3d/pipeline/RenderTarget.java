// Stand-in for Minecraft 1.21.1's RenderTarget: a frame buffer's size only; there are no pixels.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
