// Stand-in for Minecraft 1.21.1's HolderOwner: what a holder belongs to (a registry or a lookup).
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> owner) { return owner == this; }
}
