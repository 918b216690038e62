// Stand-in for Minecraft 1.21.1's MainTarget: the window's render target, sized and empty.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(width, height);
    }
}
