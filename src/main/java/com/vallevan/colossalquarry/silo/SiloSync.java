/*
 * Serializes one snapshot of a silo's screen state (stored items and fluids, both capacities,
 * formation status, size label, linked rig count and an optional problem message) as a custom
 * network payload. The hand-written STREAM_CODEC writes the record's fields in declaration order,
 * and decode reads them back in exactly that order, so any field added or reordered must change in
 * both methods together. type() hands back the single shared TYPE instance that identifies this
 * payload.
 */
package com.vallevan.colossalquarry.silo;

import com.vallevan.colossalquarry.ModContent;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Everything a client needs to render one Silo's screen. */
public record SiloSync(int containerId, boolean full,
                       List<SiloContents.ItemEntry> items,
                       List<SiloContents.FluidEntry> fluids,
                       long itemCapacity, long fluidCapacity,
                       boolean formed, String size, int linkedRigs,
                       Optional<Component> problem) implements CustomPacketPayload {

    /**
     * One shared instance, returned by every payload's type() call.
     */
    public static final Type<SiloSync> TYPE = new Type<>(ModContent.id("silo_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SiloSync> STREAM_CODEC =
        new StreamCodec<>() {
            public SiloSync decode(RegistryFriendlyByteBuf buf) {
                // Variable-length ints and longs keep small values such as the container id or a
                // modest capacity down to a byte or two, while still allowing the full long range
                // for capacities.
                int id = buf.readVarInt();
                boolean full = buf.readBoolean();
                List<SiloContents.ItemEntry> items =
                    SiloContents.ItemEntry.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf);
                List<SiloContents.FluidEntry> fluids =
                    SiloContents.FluidEntry.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf);
                long cap = buf.readVarLong();
                long fluidCap = buf.readVarLong();
                boolean formed = buf.readBoolean();
                // The 32-character limit here must match the one passed to writeUtf in encode, or
                // the reader and writer disagree on the allowed size label length.
                String size = buf.readUtf(32);
                int rigs = buf.readVarInt();
                // An empty Optional means there is no problem message to show.
                Optional<Component> problem =
                    ComponentSerialization.OPTIONAL_STREAM_CODEC.decode(buf);
                return new SiloSync(id, full, items, fluids, cap, fluidCap, formed, size, rigs,
                    problem);
            }

            // Must mirror decode step for step: id, full flag, item list, fluid list, item
            // capacity, fluid capacity, formed flag, size, rig count, problem.
            public void encode(RegistryFriendlyByteBuf buf, SiloSync s) {
                buf.writeVarInt(s.containerId);
                buf.writeBoolean(s.full);
                SiloContents.ItemEntry.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, s.items);
                SiloContents.FluidEntry.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, s.fluids);
                buf.writeVarLong(s.itemCapacity);
                buf.writeVarLong(s.fluidCapacity);
                buf.writeBoolean(s.formed);
                buf.writeUtf(s.size, 32);
                buf.writeVarInt(s.linkedRigs);
                ComponentSerialization.OPTIONAL_STREAM_CODEC.encode(buf, s.problem);
            }
        };

    @Override
    public Type<SiloSync> type() {
        return TYPE;
    }
}
