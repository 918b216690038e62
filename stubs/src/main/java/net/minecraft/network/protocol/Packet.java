// Stand-in for Minecraft 1.21.1's Packet: a message handed to a listener. Leaves out packet types and
// serialization (no network here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
