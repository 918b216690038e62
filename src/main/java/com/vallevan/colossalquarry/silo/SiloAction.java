/*
 * Carries a silo-menu click from client to server as a custom payload made of the container id, an
 * action code, a button code and the clicked item and fluid. The codec writes both codes as single
 * bytes and cuts the item and fluid down to one unit, so only their kind and components travel.
 */
package com.vallevan.colossalquarry.silo;

import com.vallevan.colossalquarry.ModContent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Client → server operation against a silo menu. The item and fluid are sent as one-unit
 * prototypes naming what was clicked.
 */
public record SiloAction(int containerId, int action, int button,
                         ItemStack item, FluidStack fluid) implements CustomPacketPayload {

    public static final Type<SiloAction> TYPE = new Type<>(ModContent.id("silo_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SiloAction> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SiloAction decode(RegistryFriendlyByteBuf buf) {
            // Reads the fields in the same order encode writes them; readByte sign-extends, so
            // action and button round-trip only within -128..127.
            return new SiloAction(buf.readVarInt(), buf.readByte(), buf.readByte(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), FluidStack.OPTIONAL_STREAM_CODEC.decode(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SiloAction value) {
            buf.writeVarInt(value.containerId);
            buf.writeByte(value.action);
            buf.writeByte(value.button);
            // Empty stays empty; a stack of 64 stone goes out as 1 stone.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf,
                    value.item.isEmpty() ? ItemStack.EMPTY : value.item.copyWithCount(1));
            FluidStack.OPTIONAL_STREAM_CODEC.encode(buf,
                    value.fluid.isEmpty() ? FluidStack.EMPTY : value.fluid.copyWithAmount(1));
        }
    };

    @Override
    public Type<SiloAction> type() {
        return TYPE;
    }
}
