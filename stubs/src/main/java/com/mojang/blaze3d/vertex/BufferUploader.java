// Stand-in for Minecraft 1.21.1's BufferUploader: takes a finished mesh and releases it; no GPU upload or draw
// happens. It counts the vertices it was handed since the frame began (stand-in helper vertices()), so a check
// can tell whether immediate-mode drawing happened.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static long vertices;

    public static void drawWithShader(MeshData meshData) {
        vertices += meshData.drawState().vertexCount();
        meshData.close();
    }

    /** Stand-in helper: vertices drawn since the frame began. */
    public static long vertices() {
        return vertices;
    }

    /** Stand-in helper: a frame begins. */
    public static void resetCount() {
        vertices = 0;
    }
}
