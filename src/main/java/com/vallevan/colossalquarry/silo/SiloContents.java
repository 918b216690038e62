/*
 * Holds an immutable snapshot of a silo's stored item and fluid types, with a codec for saving and
 * a stream codec for network sync. Each entry keeps a one-unit copy of its stack as the type key
 * and carries the real quantity separately as a long. As a result, equality and hashing compare
 * type, components and quantity, never the stack's own count.
 */
package com.vallevan.colossalquarry.silo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A snapshot of the silo's contents. Long counts — these get big.
 */
public record SiloContents(List<ItemEntry> items, List<FluidEntry> fluids) {

    /** One stored item and its exact count (may exceed any single stack's max). */
    public record ItemEntry(ItemStack stack, long count) {
        /**
         * The count is stored as a long field, so counts beyond int range survive a save.
         */
        public static final Codec<ItemEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.SINGLE_ITEM_CODEC.fieldOf("item").forGetter(ItemEntry::stack),
                Codec.LONG.fieldOf("count").forGetter(ItemEntry::count)
        ).apply(i, ItemEntry::new));

        /**
         * VAR_LONG keeps small counts short on the wire while still allowing 64-bit totals.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ItemEntry> STREAM_CODEC = StreamCodec.composite(
                ItemStack.STREAM_CODEC, ItemEntry::stack,
                ByteBufCodecs.VAR_LONG, ItemEntry::count,
                ItemEntry::new
        );

        public ItemEntry {
            // Normalizes the key: a stack of 64 stone passed in becomes 1 stone, so entries for
            // the same item differ only by count.
            stack = stack.copyWithCount(1);
        }

        @Override
        public boolean equals(Object o) {
            // Entries are equal only when item, components and count all match, since ItemStack
            // itself has no value equality.
            return o instanceof ItemEntry e && e.count == count && ItemStack.isSameItemSameComponents(e.stack, stack);
        }

        @Override
        public int hashCode() {
            // Hashes the same parts that equals compares, so equal entries always share a hash.
            return 31 * ItemStack.hashItemAndComponents(stack) + Long.hashCode(count);
        }
    }

    /** One stored fluid and its exact amount in mB. */
    public record FluidEntry(FluidStack fluid, long amount) {
        public static final Codec<FluidEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                FluidStack.CODEC.fieldOf("fluid").forGetter(FluidEntry::fluid),
                Codec.LONG.fieldOf("amount").forGetter(FluidEntry::amount)
        ).apply(i, FluidEntry::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, FluidEntry> STREAM_CODEC = StreamCodec.composite(
                FluidStack.STREAM_CODEC, FluidEntry::fluid,
                ByteBufCodecs.VAR_LONG, FluidEntry::amount,
                FluidEntry::new
        );

        public FluidEntry {
            // Same normalization as items: 1000 mB of water becomes a 1 mB key, with the real
            // amount kept in the amount field.
            fluid = fluid.copyWithAmount(1);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FluidEntry e && e.amount == amount && FluidStack.isSameFluidSameComponents(e.fluid, fluid);
        }

        @Override
        public int hashCode() {
            return 31 * FluidStack.hashFluidAndComponents(fluid) + Long.hashCode(amount);
        }
    }

    /** Canonical empty snapshot. */
    public static final SiloContents EMPTY = new SiloContents(List.of(), List.of());

    /**
     * A missing list decodes to empty, so a save without a fluids field still loads.
     */
    public static final Codec<SiloContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemEntry.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(SiloContents::items),
            FluidEntry.CODEC.listOf().optionalFieldOf("fluids", List.of()).forGetter(SiloContents::fluids)
    ).apply(i, SiloContents::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, SiloContents> STREAM_CODEC = StreamCodec.composite(
            ItemEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), SiloContents::items,
            FluidEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), SiloContents::fluids,
            SiloContents::new
    );

    public SiloContents {
        // Takes immutable copies, so later changes to the caller's lists cannot alter the
        // snapshot; List.copyOf throws on null elements.
        items = List.copyOf(items);
        fluids = List.copyOf(fluids);
    }

    /**
     * Adds up counts across all item types, not across stacks.
     */
    public long totalItems() {
        long n = 0;
        for (ItemEntry e : items) n += e.count;
        return n;
    }

    public long totalFluid() {
        long n = 0;
        for (FluidEntry e : fluids) n += e.amount;
        return n;
    }

    /**
     * Checks for entries, not quantities, so an entry with count zero still makes the snapshot
     * non-empty.
     */
    public boolean isEmpty() {
        return items.isEmpty() && fluids.isEmpty();
    }
}
