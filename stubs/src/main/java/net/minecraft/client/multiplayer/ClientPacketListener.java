// Stand-in for Minecraft 1.21.1's ClientPacketListener (with NeoForge's channel check, client commands and payload
// handling): the client's end of the connection to the server. Packets it receives run on the client thread when
// the client ticks: chunk block entities (update tags), block and block-entity updates into the client level, menu contents, slots and 16-bit data
// into the open menu, inventory slots set outside a menu, menu close, chat, NeoForge's open-screen payload (the
// menu made by its type's factory from the extra data, then its screen) and mod payloads (through their stream codecs to their handlers). Typed
// commands run as client commands (RegisterClientCommandsEvent) when the client dispatcher knows them, else go to
// the server. Chunks, entities other than the player, and the rest of the protocol are left out.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    @Nullable
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, RegistryAccess registryAccess,
            RecipeManager recipeManager) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        connection.setListener(this);
    }

    /** Stand-in for the login packet's part: the level the client plays in; client commands are gathered. */
    public void handleLogin(ClientLevel level) {
        this.level = level;
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    public Connection getConnection() {
        return connection;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    @Nullable
    public ClientLevel getLevel() {
        return level;
    }

    /** Whether the server offered the payload's channel: every registered payload is known to both sides here. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(type.id(), true) || NetworkRegistry.hasChannel(type.id(), false);
    }

    public void send(Packet<ServerGamePacketListenerImpl> packet) {
        connection.send(packet);
    }

    public void send(CustomPacketPayload payload) {
        send(server -> server.handleCustomPayload(payload));
    }

    /** A typed command (without the slash): a client command if the client knows it, else the server's. */
    public void sendCommand(String command) {
        String word = command.split(" ", 2)[0];
        boolean known = clientCommands.getRoot().getChildren().stream()
                .anyMatch(n -> n instanceof LiteralCommandNode<CommandSourceStack> l && l.getLiteral().equals(word));
        if (known) {
            try {
                clientCommands.execute(command, clientSource());
            } catch (CommandSyntaxException e) {
                minecraft.gui.getChat().addMessage(Component.literal(e.getMessage()));
            }
            return;
        }
        send(server -> server.handleChatCommand(command));
    }

    private CommandSourceStack clientSource() {
        CommandSource chat = new CommandSource() {
            @Override public void sendSystemMessage(Component component) { minecraft.gui.getChat().addMessage(component); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        Player player = minecraft.player;
        return new CommandSourceStack(chat, player == null ? Vec3.ZERO : player.position(), null, Commands.LEVEL_ALL,
                "client", Component.literal("client"), null, player);
    }

    // ---- packets from the server

    @Override
    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        if (level != null) level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public void handleChunkBlockEntity(BlockPos pos, BlockState state, CompoundTag updateTag) {
        if (level == null) return;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) be.handleUpdateTag(updateTag, registryAccess);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity be = level == null ? null : level.getBlockEntity(packet.getPos());
        if (be != null && be.getType() == packet.getType()) be.onDataPacket(connection, packet, registryAccess);
    }

    @Nullable
    private AbstractContainerMenu menu(int containerId) {
        AbstractContainerMenu menu = minecraft.player == null ? null : minecraft.player.containerMenu;
        return menu != null && menu.containerId == containerId ? menu : null;
    }

    @Override
    public void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu == null) return;
        for (int i = 0; i < items.size() && i < menu.slots.size(); i++) menu.getSlot(i).set(items.get(i));
        menu.setCarried(carried);
    }

    @Override
    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        if (containerId == -1) {
            if (minecraft.player != null && minecraft.player.containerMenu != null) minecraft.player.containerMenu.setCarried(stack);
            return;
        }
        if (containerId == -2) { // a slot of the player's inventory, set outside any menu
            minecraft.player.getInventory().setItem(slot, stack);
            return;
        }
        AbstractContainerMenu menu = menu(containerId);
        if (menu != null && slot >= 0 && slot < menu.slots.size()) menu.getSlot(slot).set(stack);
    }

    @Override
    public void handleContainerSetData(int containerId, int id, short value) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu != null) menu.setData(id, value);
    }

    @Override
    public void handleContainerClose(int containerId) {
        if (menu(containerId) != null) minecraft.player.clientSideCloseContainer();
    }

    @Override
    public void handleSystemChat(Component content, boolean overlay) {
        if (overlay) minecraft.gui.setOverlayMessage(content, false);
        else minecraft.gui.getChat().addMessage(content);
    }

    @Override
    public void handleCustomPayload(CustomPacketPayload payload) {
        if (payload instanceof AdvancedOpenScreenPayload open) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.additionalData()),
                    registryAccess, ConnectionType.NEOFORGE);
            try {
                MenuScreens.create(open.menuType(), minecraft, open.windowId(), open.name(), buf);
            } finally {
                buf.release();
            }
            return;
        }
        NetworkRegistry.handle(payload, true, registryAccess, new IPayloadContext() {
            @Override public Player player() { return minecraft.player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run(); // packets are already handled on the client thread
                return CompletableFuture.completedFuture(null);
            }

            @Override public void reply(CustomPacketPayload reply) { send(reply); }

            @Override public void disconnect(Component reason) { connection.disconnect(); }
        });
    }
}
