// Stand-in for Minecraft 1.21.1's Transformation: an affine model transform held as a matrix;
// the real one's decomposition into translation/rotation/scale is left out.
package com.mojang.math;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class Transformation {
    private final Matrix4f matrix;

    public Transformation(@Nullable Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }
}
