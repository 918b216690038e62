// Stand-in for Minecraft 1.21.1's RenderBuffers: the client's buffer source for level and GUI drawing (one
// counting source; the real one keeps fixed and crumbling buffers too).
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
