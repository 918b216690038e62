// Stand-in for Minecraft 1.21.1's Explosion: the record of an explosion at a point. The stand-in's explosions
// neither break blocks nor touch entities yet.
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final @Nullable Entity source;
    private final Vec3 center;
    private final float radius;

    public Explosion(@Nullable Entity source, double x, double y, double z, float radius) {
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }
}
