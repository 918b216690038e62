// Stand-in for Minecraft 1.21.1's RegistryFriendlyByteBuf (as patched by NeoForge 21.1): a FriendlyByteBuf
// that also carries the registries and the connection type, for codecs of registry-bound values.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.connection.ConnectionType;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    private final ConnectionType connectionType;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        super(source);
        this.registryAccess = registryAccess;
        this.connectionType = connectionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

}
