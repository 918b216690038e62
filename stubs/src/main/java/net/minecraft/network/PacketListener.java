// Stand-in for Minecraft 1.21.1's PacketListener: the side that handles a connection's packets.
package net.minecraft.network;

public interface PacketListener {
}
