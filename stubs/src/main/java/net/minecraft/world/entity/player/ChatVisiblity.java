// Stand-in for Minecraft 1.21.1's ChatVisiblity (sic): which chat a player's client shows.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL,
    SYSTEM,
    HIDDEN
}
