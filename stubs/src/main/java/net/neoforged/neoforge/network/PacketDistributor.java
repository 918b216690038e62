// Stand-in for NeoForge's PacketDistributor: sends payloads to the server (through the client's connection) or to
// a player (through the player's connection). Without a connection (no world joined, a player with no client)
// the payload is dropped. The other targets (all players, near a point, tracking an entity) are left out.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        connection.send(payload);
        for (CustomPacketPayload p : payloads) connection.send(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) player.connection.send(p);
    }
}
