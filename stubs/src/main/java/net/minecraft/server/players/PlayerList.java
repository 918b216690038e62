// Stand-in for Minecraft 1.21.1's PlayerList: the players on a server. Joining, leaving and broadcasting
// are left out for now.
//
// Constructor: public PlayerList(MinecraftServer server) (MinecraftServer makes its own).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
