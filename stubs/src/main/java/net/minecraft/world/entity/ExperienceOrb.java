// Stand-in for Minecraft 1.21.1's ExperienceOrb: an orb holding experience points, spawned by award; it keeps
// its value and despawns after 6000 ticks. Pick-up, merging and motion are left out.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    public int value;
    private int age;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && ++age >= 6000) discard();
    }

    public int getValue() {
        return value;
    }

    /** Spawns one orb worth {@code amount} points at {@code pos} (the stand-in doesn't split it). */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
    }
}
