// Stand-in for NeoForge's AdvancedOpenScreenPayload: tells a client to open a menu whose client-side constructor
// reads extra data (the bytes written by the server's openMenu). Its wire codec is left out (no network here).
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;

public record AdvancedOpenScreenPayload(int windowId, MenuType<?> menuType, Component name, byte[] additionalData)
        implements CustomPacketPayload {
    public static final Type<AdvancedOpenScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("neoforge", "advanced_open_screen"));

    @Override
    public Type<AdvancedOpenScreenPayload> type() {
        return TYPE;
    }
}
