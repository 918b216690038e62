// Stand-in for Minecraft 1.21.1's BufferUploader: takes a finished mesh and releases it; no
// GPU upload or draw happens.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }
}
