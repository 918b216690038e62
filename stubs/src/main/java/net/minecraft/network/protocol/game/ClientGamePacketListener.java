// Stand-in for Minecraft 1.21.1's ClientGamePacketListener: the client's handler of play packets. The stand-in's
// packets are small lambdas calling these methods, which take the packet's fields (the real ones take packet
// objects): block and block-entity updates, menu contents, slots and data, menu close, chat, custom payloads.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleBlockUpdate(BlockPos pos, BlockState state);

    /** A block entity of a chunk the client is sent: its block and its update tag. */
    void handleChunkBlockEntity(BlockPos pos, BlockState state, CompoundTag updateTag);

    void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried);

    void handleContainerSetSlot(int containerId, int slot, ItemStack stack);

    /** The value arrives as the 16-bit number the game's packet carries. */
    void handleContainerSetData(int containerId, int id, short value);

    void handleContainerClose(int containerId);

    void handleSystemChat(Component content, boolean overlay);

    void handleCustomPayload(CustomPacketPayload payload);
}
