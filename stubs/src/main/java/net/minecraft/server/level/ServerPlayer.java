// Stand-in for Minecraft 1.21.1's ServerPlayer (with NeoForge's openMenu overloads): a player on the server,
// with its connection (null until a client joins), game mode and open menu. Opening a menu closes the old one,
// numbers the new one, builds it through the provider and binds it to this player's synchronizer; the extra data
// (none for the plain form) goes to the client in an AdvancedOpenScreenPayload. Each tick sends the open menu's
// changes (slots, cursor stack, data as 16-bit values) and closes it once it is no longer valid; with no menu
// open, it sends the inventory's changed slots, as the game's own inventory menu does. Messages and
// command feedback go to the client's chat; stats are dropped, the client options are not kept.
package net.minecraft.server.level;

import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

public class ServerPlayer extends Player {
    public @Nullable ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;
    private boolean disconnected;
    /** The inventory's slots as the client last got them outside a menu. */
    private final NonNullList<ItemStack> remoteInventory = NonNullList.withSize(getInventory().getContainerSize(), ItemStack.EMPTY);
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            List<ItemStack> copies = items.stream().map(ItemStack::copy).toList();
            ItemStack carriedCopy = carried.copy();
            send(l -> l.handleContainerContent(menu.containerId, copies, carriedCopy));
            for (int i = 0; i < data.length; i++) sendDataChange(menu, i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            ItemStack copy = stack.copy();
            send(l -> l.handleContainerSetSlot(menu.containerId, slot, copy));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            ItemStack copy = stack.copy();
            send(l -> l.handleContainerSetSlot(-1, -1, copy));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            short wire = (short) value; // the packet carries a short
            send(l -> l.handleContainerSetData(menu.containerId, id, wire));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile,
            ClientInformation clientInformation) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
        gameMode.setLevel(level);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) {
            containerMenu.broadcastChanges();
            if (!containerMenu.stillValid(this)) closeContainer();
            return;
        }
        for (int i = 0; i < remoteInventory.size(); i++) {
            ItemStack now = getInventory().getItem(i);
            if (ItemStack.matches(now, remoteInventory.get(i))) continue;
            ItemStack copy = now.copy();
            remoteInventory.set(i, copy);
            int slot = i;
            send(l -> l.handleContainerSetSlot(-2, slot, copy.copy()));
        }
    }

    public void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(containerSynchronizer);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return provider == null ? OptionalInt.empty() : openMenu(provider, buf -> { });
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        AbstractContainerMenu menu = createMenu(provider);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess(),
                ConnectionType.NEOFORGE);
        extraDataWriter.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        AdvancedOpenScreenPayload open = new AdvancedOpenScreenPayload(menu.containerId, menu.getType(),
                provider.getDisplayName(), bytes);
        send(l -> l.handleCustomPayload(open));
        containerMenu = menu;
        initMenu(menu);
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu, numbers the next one and builds it; null when the provider gives none. */
    private @Nullable AbstractContainerMenu createMenu(@Nullable MenuProvider provider) {
        if (provider == null) return null;
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        return provider.createMenu(containerCounter, getInventory(), this);
    }

    /** Closes the open menu here and on the client. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) {
            int id = containerMenu.containerId;
            send(l -> l.handleContainerClose(id));
        }
        doCloseContainer();
    }

    /** Closes the open menu on the server only (the client closed it). */
    public void doCloseContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        super.closeContainer();
    }

    private void send(Packet<ClientGamePacketListener> packet) {
        if (connection != null) connection.send(packet);
    }

    public void sendSystemMessage(Component message) {
        send(l -> l.handleSystemChat(message, false));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        send(l -> l.handleSystemChat(message, actionBar));
    }

    /** The player as a command source: at its position, with the permission level the server gives its profile. */
    public CommandSourceStack createCommandSourceStack() {
        CommandSource source = new CommandSource() {
            @Override public void sendSystemMessage(Component component) { ServerPlayer.this.sendSystemMessage(component); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        return new CommandSourceStack(source, position(), serverLevel(), server.getProfilePermissions(getGameProfile()),
                getGameProfile().getName(), getName(), server, this);
    }
}
