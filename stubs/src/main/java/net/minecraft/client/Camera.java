// Stand-in for Minecraft 1.21.1's Camera: the view position and rotation of a frame, set up at the eyes of the
// entity it follows (first person), turned by the entity's yaw and pitch. Third person, smoothing and the fluid
// the camera is in are left out.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Matrix4f view = new Matrix4f();

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        double yaw = Math.toRadians(entity.getYRot()), pitch = Math.toRadians(entity.getXRot());
        // Yaw 0 looks south (+z), 90 west; pitch 90 looks down.
        float fx = (float) (-Math.sin(yaw) * Math.cos(pitch)), fy = (float) -Math.sin(pitch), fz = (float) (Math.cos(yaw) * Math.cos(pitch));
        view.identity().lookAlong(fx, fy, fz, 0F, 1F, 0F);
        view.getNormalizedRotation(rotation).conjugate();
    }

    public Vec3 getPosition() {
        return position;
    }

    /** The camera's turn in the world (the inverse of the view rotation). */
    public Quaternionf rotation() {
        return rotation;
    }

    /** Stand-in helper: the view rotation (world to camera, without the translation). */
    public Matrix4f viewRotation() {
        return view;
    }
}
