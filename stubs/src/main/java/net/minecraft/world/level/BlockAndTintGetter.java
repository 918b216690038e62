// Stand-in for Minecraft 1.21.1's BlockAndTintGetter: a BlockGetter that the client renders from. Lighting and
// tinting are left out.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
