// Stand-in for NeoForge's PacketDistributor: sends payloads to the server or to chosen players. There is
// no network here: sends go to a pluggable Transport (stand-in helper, set by a launcher); without one
// they are dropped.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /** Where payloads go (stand-in helper). */
    public interface Transport {
        void toServer(CustomPacketPayload payload);

        void toPlayer(ServerPlayer player, CustomPacketPayload payload);
    }

    private static volatile Transport transport;

    private PacketDistributor() {}

    /** Sets the transport (stand-in helper); null drops every payload. */
    public static void setTransport(Transport newTransport) { transport = newTransport; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Transport t = transport;
        if (t == null) return;
        t.toServer(payload);
        for (CustomPacketPayload p : payloads) t.toServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Transport t = transport;
        if (t == null) return;
        t.toPlayer(player, payload);
        for (CustomPacketPayload p : payloads) t.toPlayer(player, p);
    }
}
