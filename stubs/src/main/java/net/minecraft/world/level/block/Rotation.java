// Stand-in for Minecraft 1.21.1's Rotation: the four quarter-turns (used by game-test structures).
package net.minecraft.world.level.block;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
