/*
 * Holds two rows of nine items that the compact constructor always pads to exactly nine entries
 * with air, so slot indices 0..17 map directly onto list positions. CODEC stores each row with
 * trailing air stripped and decoding pads it back, while unknown item ids come back as air. of()
 * reads the filter component from an upgrade stack, a quarry asks decide() for each block state,
 * and editing goes through withSlot, which returns a new record rather than changing this one.
 */
package com.vallevan.colossalquarry.upgrade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.vallevan.colossalquarry.ModContent;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The ore sieve's two block lists — "mine also" and "leave" — stored as a data component on the
 * Ore Sieve item.
 */
public record SieveFilter(List<Item> alsoMine, List<Item> leave) {

    public static final int ROW = 9;
    /**
     * 18 slots in all: the "mine also" row followed by the "leave" row.
     */
    public static final int SLOTS = ROW * 2;

    /**
     * Both rows end up as nine air entries after the constructor pads them.
     */
    public static final SieveFilter DEFAULT = new SieveFilter(List.of(), List.of());

    // Items by registry id; unknown ids decode to air.
    private static final Codec<Item> ITEM_ID = ResourceLocation.CODEC.xmap(
        id -> BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR),
        BuiltInRegistries.ITEM::getKey);

    /**
     * Getters trim trailing air, so a row of [stone, air x8] is stored as [stone] and re-padded on
     * decode. Air between listed items is kept so later entries stay in their slots.
     */
    public static final Codec<SieveFilter> CODEC = RecordCodecBuilder.create(i -> i.group(
        ITEM_ID.listOf().optionalFieldOf("also_mine", List.of()).forGetter(f -> trimmed(f.alsoMine)),
        ITEM_ID.listOf().optionalFieldOf("leave", List.of()).forGetter(f -> trimmed(f.leave))
    ).apply(i, SieveFilter::new));

    /**
     * Built from the data codec, so the network form and the saved form always agree.
     */
    public static final StreamCodec<ByteBuf, SieveFilter> STREAM_CODEC =
        ByteBufCodecs.fromCodec(CODEC);

    /**
     * Normalizes both rows: null entries become air, longer lists are cut to nine, shorter ones
     * are padded, and the result is an unmodifiable list.
     */
    public SieveFilter {
        alsoMine = sized(alsoMine);
        leave = sized(leave);
    }

    public static SieveFilter of(ItemStack upgrade) {
        // A stack without the component yields null here, which falls back to the empty DEFAULT
        // filter.
        SieveFilter filter = upgrade.get(ModContent.ORE_SIEVE_FILTER.get());
        return filter != null ? filter : DEFAULT;
    }

    public static boolean isSieveUpgrade(ItemStack stack) {
        // An empty stack gives null from UpgradeEffects.get, so it is never a sieve upgrade.
        QuarryUpgrade u = UpgradeEffects.get(stack);
        return u != null && u.has(QuarryUpgrade.ORE_SIEVE);
    }

    /** Only block items (or an empty stack) can go into sieve slots. */
    public static boolean canList(ItemStack stack) {
        return stack.isEmpty() || stack.getItem() instanceof BlockItem;
    }

    /**
     * "leave" wins and means never mine, "mine also" means always mine; null when the block
     * is in neither list.
     */
    @Nullable
    public Boolean decide(BlockState state) {
        Block block = state.getBlock();
        if (contains(leave, block)) return Boolean.FALSE;
        if (contains(alsoMine, block)) return Boolean.TRUE;
        return null;
    }

    private static boolean contains(List<Item> entries, Block block) {
        for (Item item : entries) {
            // Compares the block behind each BlockItem by identity; entries that are not
            // BlockItems never match.
            if (item instanceof BlockItem bi && bi.getBlock() == block) return true;
        }
        return false;
    }

    /**
     * Air placeholders are not counted, so a filter padded with air but with nothing listed is
     * empty.
     */
    public boolean isEmpty() { return count(true) == 0 && count(false) == 0; }

    /**
     * true selects the "mine also" row, false the "leave" row.
     */
    public int count(boolean alsoMine) { return count(alsoMine ? this.alsoMine : leave); }

    private static int count(List<Item> entries) {
        int n = 0;
        for (Item item : entries) if (item != Items.AIR) n++;
        return n;
    }

    /** Index into the shared slot space: 0..8 = "mine also", 9..17 = "leave". */
    public Item slot(int index) {
        // There is no bounds check, so callers must pass 0..17; anything else fails in List.get.
        return index < ROW ? alsoMine.get(index) : leave.get(index - ROW);
    }

    public SieveFilter withSlot(int index, Item item) {
        // An out-of-range index leaves the filter unchanged and returns this same instance.
        if (index < 0 || index >= SLOTS) return this;
        List<Item> also = new ArrayList<>(alsoMine);
        List<Item> leaves = new ArrayList<>(leave);
        // For example, index 11 writes to slot 2 of the "leave" row.
        if (index < ROW) also.set(index, item);
        else leaves.set(index - ROW, item);
        // The copies are already nine long, and the constructor re-normalizes them, which also
        // turns a null item into air.
        return new SieveFilter(also, leaves);
    }

    private static List<Item> sized(List<Item> entries) {
        Item[] out = new Item[ROW];
        Arrays.fill(out, Items.AIR);
        // Stops at whichever is shorter, the input or nine, so extra entries are dropped and
        // missing ones stay air.
        for (int i = 0; i < Math.min(ROW, entries.size()); i++) {
            if (entries.get(i) != null) out[i] = entries.get(i);
        }
        return List.of(out);
    }

    private static List<Item> trimmed(List<Item> entries) {
        int end = entries.size();
        while (end > 0 && entries.get(end - 1) == Items.AIR) end--;
        return entries.subList(0, end);
    }
}
