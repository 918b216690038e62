// Stand-in for Minecraft 1.21.1's Connection: a network connection. No network here; it only names the
// peer in callbacks such as BlockEntity.onDataPacket.
package net.minecraft.network;

public class Connection {
}
