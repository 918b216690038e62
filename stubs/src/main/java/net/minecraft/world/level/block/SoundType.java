// Stand-in for Minecraft 1.21.1's SoundType: a block's sound set, kept as volume and pitch only (no sound events).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType EMPTY = new SoundType(1f, 1f);
    public static final SoundType STONE = new SoundType(1f, 1f);
    public static final SoundType WOOD = new SoundType(1f, 1f);
    public static final SoundType GRAVEL = new SoundType(1f, 1f);
    public static final SoundType GRASS = new SoundType(1f, 1f);
    public static final SoundType METAL = new SoundType(1f, 1.5f);
    public static final SoundType GLASS = new SoundType(1f, 1f);
    public static final SoundType NETHERITE_BLOCK = new SoundType(1f, 1f);
    public static final SoundType DEEPSLATE = new SoundType(1f, 1f);
    public static final SoundType NETHERRACK = new SoundType(1f, 1f);
    public static final SoundType AMETHYST = new SoundType(1f, 1f);

    public final float volume;
    public final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }
}
