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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A void upgrade's item filter — listed items plus never-void slots — stored as a data
 * component on the upgrade item.
 */
public record VoidFilter(boolean whitelist, boolean junkList,
                         List<Item> listed, List<Item> neverVoid) {

    /**
     * There are 27 slots in total: 0..17 form the list and 18..26 the never-void row.
     */
    public static final int LIST_SLOTS = 18;
    public static final int NEVER_SLOTS = 9;
    public static final int SLOTS = LIST_SLOTS + NEVER_SLOTS;

    /** Default: blacklist mode, voiding only items tagged as voidable junk. */
    public static final VoidFilter DEFAULT = new VoidFilter(false, true, List.of(), List.of());

    // Items by registry id; unknown ids decode to air.
    private static final Codec<Item> ITEM_ID = ResourceLocation.CODEC.xmap(
        id -> BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR),
        BuiltInRegistries.ITEM::getKey);

    /**
     * junk_list defaults to true when omitted, matching DEFAULT. Lists are trimmed on encode and
     * padded back to size by the constructor on decode.
     */
    public static final Codec<VoidFilter> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.BOOL.optionalFieldOf("whitelist", false).forGetter(VoidFilter::whitelist),
        Codec.BOOL.optionalFieldOf("junk_list", true).forGetter(VoidFilter::junkList),
        ITEM_ID.listOf().optionalFieldOf("listed", List.of()).forGetter(f -> trimmed(f.listed)),
        ITEM_ID.listOf().optionalFieldOf("never_void", List.of()).forGetter(f -> trimmed(f.neverVoid))
    ).apply(i, VoidFilter::new));

    public static final StreamCodec<ByteBuf, VoidFilter> STREAM_CODEC =
        ByteBufCodecs.fromCodec(CODEC);

    /**
     * Each list is always exactly its slot count. Extras are dropped, and nulls or missing entries
     * become air.
     */
    public VoidFilter {
        listed = sized(listed, LIST_SLOTS);
        neverVoid = sized(neverVoid, NEVER_SLOTS);
    }

    public static VoidFilter of(ItemStack upgrade) {
        // Stacks without the component fall back to DEFAULT.
        VoidFilter filter = upgrade.get(ModContent.VOID_FILTER.get());
        return filter != null ? filter : DEFAULT;
    }

    public static boolean isVoidUpgrade(ItemStack stack) {
        QuarryUpgrade u = UpgradeEffects.get(stack);
        return u != null && u.has(QuarryUpgrade.VOID);
    }

    /** Never-void wins; whitelist voids anything unlisted; blacklist voids listed or junk. */
    public boolean voids(ItemStack drop) {
        Item item = drop.getItem();
        // Never-void is checked first, so an item there is kept even if it is also listed or
        // tagged as junk.
        if (neverVoid.contains(item)) return false;
        // In whitelist mode the junk tag plays no part.
        if (whitelist) return !listed.contains(item);
        // In blacklist mode an item is voided if it is listed, or if it is tagged voidable while
        // junkList is set.
        return listed.contains(item) || (junkList && drop.is(ModContent.VOIDABLE));
    }

    /** An empty whitelist with no never-void entries voids every drop. */
    public boolean deletesEverything() {
        // The counts ignore air padding. junkList does not matter here, since whitelist mode never
        // reads it.
        return whitelist && listedCount() == 0 && neverVoidCount() == 0;
    }

    public int listedCount() { return count(listed); }
    public int neverVoidCount() { return count(neverVoid); }

    private static int count(List<Item> entries) {
        int n = 0;
        // Air counts as an empty slot.
        for (Item item : entries) if (item != Items.AIR) n++;
        return n;
    }

    /** Index into the shared slot space: 0..17 are the list, 18..26 the never-void row. */
    public Item slot(int index) {
        // There is no range check here. An index outside 0..26 throws, unlike withSlot.
        return index < LIST_SLOTS ? listed.get(index) : neverVoid.get(index - LIST_SLOTS);
    }

    public VoidFilter withSlot(int index, Item item) {
        // An out-of-range index returns this filter unchanged.
        if (index < 0 || index >= SLOTS) return this;
        // The stored lists are unmodifiable, so changes go to copies.
        List<Item> list = new ArrayList<>(listed);
        List<Item> never = new ArrayList<>(neverVoid);
        if (index < LIST_SLOTS) list.set(index, item);
        else never.set(index - LIST_SLOTS, item);
        return new VoidFilter(whitelist, junkList, list, never);
    }

    public VoidFilter withWhitelist(boolean whitelist) {
        return new VoidFilter(whitelist, junkList, listed, neverVoid);
    }

    public VoidFilter withJunkList(boolean junkList) {
        return new VoidFilter(whitelist, junkList, listed, neverVoid);
    }

    /** Entries map slot-for-slot to the slot space, so empty slots hold air, not gaps. */
    private static List<Item> sized(List<Item> entries, int size) {
        Item[] out = new Item[size];
        Arrays.fill(out, Items.AIR);
        for (int i = 0; i < Math.min(size, entries.size()); i++) {
            if (entries.get(i) != null) out[i] = entries.get(i);
        }
        return List.of(out);
    }

    /** Strip trailing air so an emptied filter collapses back to a small codec payload. */
    private static List<Item> trimmed(List<Item> entries) {
        int end = entries.size();
        while (end > 0 && entries.get(end - 1) == Items.AIR) end--;
        return entries.subList(0, end);
    }
}
