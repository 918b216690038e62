// Stand-in for Minecraft 1.21.1's Connection: one end of the link between a client and a server. There is no
// network: the stand-in's singleplayer joins two ends in memory (connect), send() queues the packet at the other
// end, and that end's tick() hands what it received to its listener on its own side's thread, in order.
// Encryption, compression, protocols and disconnection are left out.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;

public class Connection {
    private final Queue<Packet<?>> received = new ConcurrentLinkedQueue<>();
    @Nullable
    private Connection other;
    @Nullable
    private PacketListener packetListener;

    /** Stand-in helper: joins two ends in memory. */
    public static void connect(Connection a, Connection b) {
        a.other = b;
        b.other = a;
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public boolean isConnected() {
        return other != null;
    }

    public void send(Packet<?> packet) {
        if (other != null) other.received.add(packet);
    }

    /** Handles the packets received so far, in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        Packet packet;
        while (packetListener != null && (packet = received.poll()) != null) packet.handle(packetListener);
    }

    public void disconnect() {
        if (other != null) other.other = null;
        other = null;
        received.clear();
    }
}
