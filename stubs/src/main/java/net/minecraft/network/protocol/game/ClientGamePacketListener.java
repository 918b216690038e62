// Stand-in for Minecraft 1.21.1's ClientGamePacketListener: the client's handler of play packets (only the
// block-entity data packet here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
