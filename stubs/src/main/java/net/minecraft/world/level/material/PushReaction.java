// Stand-in for Minecraft 1.21.1's PushReaction: how a block answers a piston.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
