// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the packet it handles
// (the player on this side, a way to run work on the main thread, a reply channel).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);

    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);
}
