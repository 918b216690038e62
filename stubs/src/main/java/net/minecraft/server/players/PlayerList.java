// Stand-in for Minecraft 1.21.1's PlayerList: the players on a server and the operators among them; after a
// reload, NeoForge's OnDatapackSyncEvent for every player. Joining, leaving and broadcasting are the launcher's
// (singleplayer) or left out; the players' copy of the data is the same JVM's, so nothing is sent.
//
// Constructor: public PlayerList(MinecraftServer server) (MinecraftServer makes its own).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Makes the profile an operator (in singleplayer, the world's owner is one). */
    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** After a reload: the new data goes to every player (OnDatapackSyncEvent without a player). */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, null));
    }
}
