// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl: a server player's connection, with NeoForge's
// channel check. The stand-in's client knows every channel; payloads are not delivered anywhere yet.
//
// Constructor: public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player); it sets
// player.connection to itself.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    protected final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public void send(CustomPacketPayload payload) {
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }
}
