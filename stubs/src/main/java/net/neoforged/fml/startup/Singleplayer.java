// Stand-in only: a singleplayer session, NeoForge's and the game's part of "play a world" in one JVM. It starts
// an integrated server (the launcher's flat overworld, the player an operator), joins the client to it over an
// in-memory connection (the client's level, player and game mode; the models baked; ClientPlayerNetworkEvent
// .LoggingIn) and drives both on the caller's thread: a tick is the server's packets and tick, then the client's
// tick; a frame is the client's render. What a player does goes through the client: using blocks and items,
// typing commands, clicking screens. Made once per JVM by Launcher.singleplayer(); stop() ends it.
package net.neoforged.fml.startup;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class Singleplayer {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer serverPlayer;
    public final Minecraft minecraft;
    public final LocalPlayer player;
    private boolean stopped;

    Singleplayer() {
        server = new MinecraftServer(Launcher.registryAccess(), Launcher.resourceManager(), Launcher.recipeManager());
        level = Launcher.startServer(server);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
        Connection serverEnd = new Connection(), clientEnd = new Connection();
        Connection.connect(serverEnd, clientEnd);

        serverPlayer = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        new ServerGamePacketListenerImpl(server, serverEnd, serverPlayer);
        server.getPlayerList().getPlayers().add(serverPlayer);
        server.getPlayerList().op(profile);
        level.addFreshEntity(serverPlayer);
        level.getChunkSource().sendChunks(serverPlayer);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), serverPlayer));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));

        minecraft = Minecraft.getInstance();
        minecraft.reloadResourcePacks();
        ClientPacketListener connection = new ClientPacketListener(minecraft, clientEnd, server.registryAccess(),
                server.getRecipeManager());
        ClientLevel clientLevel = new ClientLevel(connection, Level.OVERWORLD, server.registryAccess());
        connection.handleLogin(clientLevel);
        player = new LocalPlayer(minecraft, clientLevel, connection, profile);
        clientLevel.addFreshEntity(player);
        minecraft.level = clientLevel;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, connection);
        teleport(0.5, -60, 0.5, 0, 0);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** One tick: the server handles what the client sent and ticks (sending its changes), then the client ticks. */
    public void tick() {
        serverPlayer.connection.getConnection().tick();
        Launcher.tick(server);
        minecraft.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** One frame: the level (stage events, block-entity renderers) and the open screen. */
    public void frame() {
        minecraft.gameRenderer.render(1F);
    }

    /** Moves the player (both sides, as the server accepts the client's move), looking by yaw and pitch. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        for (Player p : new Player[] {serverPlayer, player}) p.moveTo(x, y, z, yRot, xRot);
    }

    /** Stands the player with its eyes the distance out from the block's face, looking at the block. */
    public void lookAt(BlockPos target, Direction face, double distance) {
        Vec3 aim = Vec3.atCenterOf(target);
        Vec3 eye = aim.add(face.getStepX() * distance, face.getStepY() * distance, face.getStepZ() * distance);
        double dx = aim.x - eye.x, dy = aim.y - eye.y, dz = aim.z - eye.z;
        float yRot = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float xRot = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        teleport(eye.x, eye.y - player.getEyeHeight(), eye.z, yRot, xRot);
    }

    /** Puts the stack in the player's main hand (the inventory both sides agree on). */
    public void hold(ItemStack stack) {
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    public void sneak(boolean sneaking) {
        serverPlayer.setShiftKeyDown(sneaking);
        player.setShiftKeyDown(sneaking);
    }

    /** A right-click on the block's face with the main hand; the server acts on it at the next tick. */
    public InteractionResult use(BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return minecraft.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
    }

    /** A right-click in the air with the main hand. */
    public InteractionResult useItem() {
        return minecraft.gameMode.useItem(player, InteractionHand.MAIN_HAND);
    }

    /** What the player types into chat: a command (with or without its slash) goes to the client's connection. */
    public void chat(String line) {
        player.connection.sendCommand(line.startsWith("/") ? line.substring(1) : line);
    }

    /** Leaves the world (LoggingOut) and stops the integrated server. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        minecraft.disconnect();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        server.getPlayerList().getPlayers().remove(serverPlayer);
        serverPlayer.connection.getConnection().disconnect();
        Launcher.stopServer(server);
    }
}
