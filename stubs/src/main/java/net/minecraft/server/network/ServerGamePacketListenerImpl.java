// Stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl: a server player's connection, with NeoForge's
// channel check and payload handling. Packets from the client (stand-in lambdas calling the handle methods here)
// run on the server thread when the connection ticks: menu slot clicks, button clicks and closing, using an item
// on a block or in the air, chat commands (run with the player as source) and custom payloads. Movement, chat
// messages, anti-cheat checks and the state-id resync of the real one are left out.
//
// Constructors: (MinecraftServer, ServerPlayer) with a connection to nowhere, or (MinecraftServer, Connection,
// ServerPlayer); both set player.connection to the new listener.
package net.minecraft.server.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl implements PacketListener {
    public final ServerPlayer player;
    protected final MinecraftServer server;
    protected final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this(server, new Connection(), player);
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
        player.connection = this;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<ClientGamePacketListener> packet) {
        connection.send(packet);
    }

    public void send(CustomPacketPayload payload) {
        send(listener -> listener.handleCustomPayload(payload));
    }

    /** The stand-in's client knows every payload registered to reach it. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(type.id(), true);
    }

    // ---- packets from the client

    private AbstractContainerMenu openMenu(int containerId) {
        AbstractContainerMenu menu = player.containerMenu;
        return menu != null && menu.containerId == containerId && menu.stillValid(player) ? menu : null;
    }

    public void handleContainerClick(int containerId, int slotId, int button, ClickType clickType) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu == null || slotId < -1 && slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE
                || slotId >= menu.slots.size()) return;
        menu.clicked(slotId, button, clickType, player);
        menu.broadcastChanges();
    }

    public void handleContainerButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu != null && menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }

    public void handleContainerClose(int containerId) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        player.gameMode.useItemOn(player, player.serverLevel(), player.getItemInHand(hand), hand, hit);
    }

    public void handleUseItem(InteractionHand hand) {
        player.gameMode.useItem(player, player.serverLevel(), player.getItemInHand(hand), hand);
    }

    public void handleChatCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public void handleCustomPayload(CustomPacketPayload payload) {
        NetworkRegistry.handle(payload, false, server.registryAccess(), new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run(); // packets are already handled on the server thread
                return CompletableFuture.completedFuture(null);
            }

            @Override public void reply(CustomPacketPayload reply) { send(reply); }

            @Override public void disconnect(Component reason) { connection.disconnect(); }
        });
    }
}
