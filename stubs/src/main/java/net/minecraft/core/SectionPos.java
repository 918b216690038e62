// Stand-in for Minecraft 1.21.1's SectionPos: the 16-block section coordinate helpers (a Vec3i of section
// coordinates); leaves out building section positions.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }
    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int blockToSectionCoord(double block) { return (int) Math.floor(block) >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    public static int sectionToBlockCoord(int section, int offset) { return (section << 4) + offset; }
}
