/*
 * Stores per-type item counts and fluid amounts against two capacities, with no slots. Items are
 * kept in a list, for order, and in a map, for lookup by item and components; every code path that
 * adds or drops a type updates both. insert, extract, fill and drain enforce capacity and type
 * limits, while giveBack, setContents and load go through the silent adders and skip those limits.
 * Every public mutation ends in changed(), which bumps version and runs the listener; load bumps
 * version without running the listener.
 */
package com.vallevan.colossalquarry.silo;

import com.mojang.logging.LogUtils;
import com.vallevan.colossalquarry.ModContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * What a silo is holding, and how much it may hold.
 *
 * <p>A silo has capacity, not slots: items are counted per type against one item
 * capacity, fluids per type against one fluid capacity.
 */
public final class SiloStorage {
    /**
     * Used only by load, to report saved entries whose item or fluid can no longer be parsed.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Limits on the number of distinct item and fluid types held at once.
    public static final int MAX_TYPES = 128;
    /**
     * fill refuses a fifth distinct fluid, but giveBackFluid, setContents and load can still add
     * more types.
     */
    public static final int MAX_FLUID_TYPES = 4;

    /**
     * One stored type. {@link #template} is always a count of 1.
     */
    public static final class Type {
        /**
         * Its Key is what byKey is hashed under, so changing this stack's item or components would
         * leave the map entry under a stale hash.
         */
        public final ItemStack template;
        /**
         * Package-private so only SiloStorage changes it, always together with totalItems.
         */
        long count;

        Type(ItemStack template, long count) {
            this.template = template;
            this.count = count;
        }

        public long count() {
            return count;
        }

        /**
         * Clamps to the range 0 to min(max, Integer.MAX_VALUE, count) before the int cast, so a
         * huge count cannot overflow. For example, a count of 3,000,000,000 with max
         * Long.MAX_VALUE gives 2,147,483,647. The stored count is not changed.
         */
        public ItemStack stack(long max) {
            int n = (int) Math.max(0, Math.min(Math.min(max, Integer.MAX_VALUE), count));
            return template.copyWithCount(n);
        }
    }

    public static final class FluidType {
        public final FluidStack template;
        long amount;

        FluidType(FluidStack template, long amount) {
            this.template = template;
            this.amount = amount;
        }

        public long amount() {
            return amount;
        }

        /**
         * Same clamp as Type.stack; drain uses it to decide how much it takes.
         */
        public FluidStack stack(long max) {
            int n = (int) Math.max(0, Math.min(Math.min(max, Integer.MAX_VALUE), amount));
            return template.copyWithAmount(n);
        }
    }

    /** Identity by item and components, never by count. */
    public record Key(ItemStack stack) {
        @Override
        public boolean equals(Object o) {
            // Compares item and components only, so a stack of 1 and a stack of 64 of the same
            // item find the same Type.
            return o instanceof Key k && ItemStack.isSameItemSameComponents(stack, k.stack);
        }

        @Override
        public int hashCode() {
            // Hashes only what equals compares, so equal keys land in the same bucket.
            return ItemStack.hashItemAndComponents(stack);
        }
    }

    /**
     * Insertion order decides mostStored ties, and the order used by toContents and save.
     */
    private final List<Type> items = new ArrayList<>();
    /**
     * Index into items; insert, extract, addSilently and clearSilently keep the two in step.
     */
    private final Map<Key, Type> byKey = new HashMap<>();
    /**
     * Has no map; fluidType finds a type by scanning this list.
     */
    private final List<FluidType> fluids = new ArrayList<>();
    /**
     * Sum of every Type count; itemRoom is derived from it.
     */
    private long totalItems;
    private long totalFluid;

    // In item counts and millibuckets. Set through setCapacity.
    private long itemCapacity;
    private long fluidCapacity;

    // Monotonic, so a synced view can cheaply tell "changed" from "same".
    private int version;

    /**
     * When null, changed() only bumps version.
     */
    @Nullable
    private final Runnable listener;

    public SiloStorage(@Nullable Runnable listener) {
        this.listener = listener;
    }

    public List<Type> items() {
        // A read-only view over the live list, and the Type counts inside it still change.
        return Collections.unmodifiableList(items);
    }

    public List<FluidType> fluids() {
        return Collections.unmodifiableList(fluids);
    }

    public long totalItems() {
        return totalItems;
    }

    public long totalFluid() {
        return totalFluid;
    }

    public long itemCapacity() {
        return itemCapacity;
    }

    public long fluidCapacity() {
        return fluidCapacity;
    }

    public int version() {
        return version;
    }

    public boolean isEmpty() {
        return items.isEmpty() && fluids.isEmpty();
    }

    public long count(ItemStack stack) {
        // The argument's own count is ignored; only item and components select the type.
        Type t = byKey.get(new Key(stack));
        return t == null ? 0 : t.count;
    }

    /** The stored type this stack is, or null. Never creates one. */
    @Nullable
    public Type type(ItemStack stack) {
        return stack.isEmpty() ? null : byKey.get(new Key(stack));
    }

    /** Free space, counted in items. */
    public long itemRoom() {
        // The clamp matters because giveBack, setContents, load or a lowered capacity can push the
        // total past capacity. With capacity 100 and a total of 130, this returns 0 rather than
        // -30.
        return Math.max(0, itemCapacity - totalItems);
    }

    public long fluidRoom() {
        return Math.max(0, fluidCapacity - totalFluid);
    }

    /** The type with the highest count, or null. Ties fall to whichever was stored first. */
    @Nullable
    public Type mostStored() {
        Type best = null;
        for (Type t : items) {
            // Strict comparison keeps the earlier type on a tie.
            if (best == null || t.count > best.count) {
                best = t;
            }
        }
        return best;
    }

    // --- Filtering ---

    /**
     * False for an empty stack, for a silo item itself, and for a container or bundle
     * that holds a silo item; true otherwise.
     */
    public static boolean storable(ItemStack stack) {
        if (stack.isEmpty() || holdsASilo(stack)) {
            return false;
        }
        // Only the direct contents of a container or bundle are checked, each through holdsASilo.
        ItemContainerContents box = stack.get(DataComponents.CONTAINER);
        if (box != null) {
            for (ItemStack inside : box.nonEmptyItems()) {
                if (holdsASilo(inside)) {
                    return false;
                }
            }
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (ItemStack inside : bundle.items()) {
                if (holdsASilo(inside)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True for a stack carrying silo contents. */
    private static boolean holdsASilo(ItemStack stack) {
        return stack.has(ModContent.SILO_CONTENTS.get());
    }

    // --- Measuring ---

    public void setCapacity(long items, long fluid) {
        // Returns early when nothing changes, so version and the listener stay untouched. The
        // comparison uses the raw arguments, before clamping.
        if (items == itemCapacity && fluid == fluidCapacity) {
            return;
        }
        // Negative values become zero. A capacity below the current total removes nothing; it only
        // leaves no room.
        itemCapacity = Math.max(0, items);
        fluidCapacity = Math.max(0, fluid);
        changed();
    }

    // --- Items ---

    /**
     * Stores up to {@code amount} of {@code stack}'s type, limited by type and by space.
     *
     * @return how many were taken
     */
    public long insert(ItemStack stack, long amount, boolean simulate) {
        if (amount <= 0 || !storable(stack)) {
            return 0;
        }
        long room = itemRoom();
        if (room <= 0) {
            return 0;
        }

        Type t = byKey.get(new Key(stack));
        // The type limit only blocks a new type; a type already stored can keep growing.
        if (t == null && items.size() >= MAX_TYPES) {
            return 0;
        }
        // Limited by free room only. With room 40 and amount 64, 40 are accepted. A simulated call
        // returns this without creating a Type, so it matches the real call.
        long accepted = Math.min(amount, room);
        if (simulate) {
            return accepted;
        }

        if (t == null) {
            // The template is stored at count 1 and re-keyed from itself, so the caller's stack
            // does not stay in the map.
            t = new Type(stack.copyWithCount(1), 0);
            items.add(t);
            byKey.put(new Key(t.template), t);
        }
        t.count += accepted;
        totalItems += accepted;
        changed();
        return accepted;
    }

    /**
     * The capability form: returns the remainder the caller keeps, the way
     * {@code IItemHandler.insertItem} does.
     */
    public ItemStack insert(ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        long in = insert(stack, stack.getCount(), simulate);
        // With a stack of 64 and room for 40, this returns a copy of 24. The int cast is in range
        // because in never exceeds the stack count.
        return in >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) in);
    }

    /** A type with nothing left is removed. */
    public long extract(ItemStack template, long amount, boolean simulate) {
        if (amount <= 0 || template.isEmpty()) {
            return 0;
        }
        Type t = byKey.get(new Key(template));
        if (t == null) {
            return 0;
        }
        // Never more than is stored, so count cannot go negative.
        long taken = Math.min(amount, t.count);
        if (simulate || taken <= 0) {
            return taken;
        }

        t.count -= taken;
        totalItems -= taken;
        if (t.count <= 0) {
            // The Type is dropped from both the list and the map so they stay in step.
            items.remove(t);
            byKey.remove(new Key(t.template));
        }
        changed();
        return taken;
    }

    /** Puts returned stock back, bypassing the capacity and type limits. */
    public void giveBack(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // Skips the capacity and type limits, so afterwards totalItems may exceed itemCapacity.
        addSilently(stack, stack.getCount());
        changed();
    }

    public void giveBackFluid(FluidStack fluid) {
        if (fluid.isEmpty()) {
            return;
        }
        addFluidSilently(fluid, fluid.getAmount());
        changed();
    }

    // --- Fluids ---

    @Nullable
    public FluidType fluidType(FluidStack fluid) {
        for (FluidType f : fluids) {
            // Matches on fluid and components; the amount is ignored.
            if (FluidStack.isSameFluidSameComponents(f.template, fluid)) {
                return f;
            }
        }
        return null;
    }

    public int fill(FluidStack fluid, boolean simulate) {
        if (fluid.isEmpty()) {
            return 0;
        }
        long room = fluidRoom();
        if (room <= 0) {
            return 0;
        }

        FluidType f = fluidType(fluid);
        if (f == null && fluids.size() >= MAX_FLUID_TYPES) {
            return 0;
        }
        // The int cast is in range because the result never exceeds the fluid's int amount. With
        // 1000 mB offered and 250 mB of room, 250 are accepted.
        int accepted = (int) Math.min(fluid.getAmount(), room);
        if (simulate || accepted <= 0) {
            return accepted;
        }

        if (f == null) {
            // Stored at amount 1, the same way item templates are stored at count 1.
            f = new FluidType(fluid.copyWithAmount(1), 0);
            fluids.add(f);
        }
        f.amount += accepted;
        totalFluid += accepted;
        changed();
        return accepted;
    }

    public FluidStack drain(FluidStack fluid, long max, boolean simulate) {
        if (fluid.isEmpty() || max <= 0) {
            return FluidStack.EMPTY;
        }
        FluidType f = fluidType(fluid);
        if (f == null) {
            return FluidStack.EMPTY;
        }
        // The returned stack is built from the stored template. It is capped by max, the stored
        // amount and Integer.MAX_VALUE.
        FluidStack out = f.stack(max);
        if (simulate || out.isEmpty()) {
            return out;
        }

        f.amount -= out.getAmount();
        totalFluid -= out.getAmount();
        // An emptied fluid type is removed so it no longer counts toward MAX_FLUID_TYPES.
        if (f.amount <= 0) {
            fluids.remove(f);
        }
        changed();
        return out;
    }

    public FluidStack drainAny(long max, boolean simulate) {
        // Drains the earliest-added fluid type still present.
        return fluids.isEmpty() ? FluidStack.EMPTY : drain(fluids.get(0).template, max, simulate);
    }

    // --- Whole ---

    public SiloContents toContents() {
        // Lists entries in stored order, the same order save writes.
        List<SiloContents.ItemEntry> i = new ArrayList<>(items.size());
        for (Type t : items) {
            i.add(new SiloContents.ItemEntry(t.template, t.count));
        }
        List<SiloContents.FluidEntry> f = new ArrayList<>(fluids.size());
        for (FluidType t : fluids) {
            f.add(new SiloContents.FluidEntry(t.template, t.amount));
        }
        return new SiloContents(i, f);
    }

    public void setContents(SiloContents contents) {
        // Replaces everything and bypasses all limits. changed() runs once at the end rather than
        // once per entry.
        clearSilently();
        for (SiloContents.ItemEntry e : contents.items()) {
            addSilently(e.stack(), e.count());
        }
        for (SiloContents.FluidEntry e : contents.fluids()) {
            addFluidSilently(e.fluid(), e.amount());
        }
        changed();
    }

    public void clear() {
        clearSilently();
        changed();
    }

    /**
     * Capacities and version are left as they are; callers decide whether to run changed().
     */
    private void clearSilently() {
        items.clear();
        byKey.clear();
        fluids.clear();
        totalItems = 0;
        totalFluid = 0;
    }

    /**
     * Shared by giveBack, setContents and load. It does no capacity or type checks, and duplicate
     * stacks merge into one Type.
     */
    private void addSilently(ItemStack stack, long count) {
        if (stack.isEmpty() || count <= 0) {
            return;
        }
        Type t = byKey.get(new Key(stack));
        if (t == null) {
            t = new Type(stack.copyWithCount(1), 0);
            items.add(t);
            byKey.put(new Key(t.template), t);
        }
        t.count += count;
        totalItems += count;
    }

    private void addFluidSilently(FluidStack fluid, long amount) {
        if (fluid.isEmpty() || amount <= 0) {
            return;
        }
        FluidType f = fluidType(fluid);
        if (f == null) {
            f = new FluidType(fluid.copyWithAmount(1), 0);
            fluids.add(f);
        }
        f.amount += amount;
        totalFluid += amount;
    }

    private void changed() {
        version++;
        if (listener != null) {
            listener.run();
        }
    }

    // --- Persistence ---

    public CompoundTag save(HolderLookup.Provider registries) {
        // Writes an "items" list of item/count compounds and a "fluids" list of fluid/amount
        // compounds, the keys load reads back.
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Type t : items) {
            CompoundTag e = new CompoundTag();
            e.put("item", t.template.save(registries));
            e.putLong("count", t.count);
            list.add(e);
        }
        tag.put("items", list);

        ListTag fl = new ListTag();
        for (FluidType f : fluids) {
            CompoundTag e = new CompoundTag();
            e.put("fluid", f.template.save(registries));
            e.putLong("amount", f.amount);
            fl.add(e);
        }
        tag.put("fluids", fl);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Clears first, so loading into a storage already in use replaces its contents instead of
        // adding to them.
        clearSilently();

        ListTag list = tag.getList("items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // parse, so an entry naming an item that no longer exists is skipped
            // instead of failing the whole load.
            ItemStack stack = ItemStack.parse(registries, e.getCompound("item")).orElse(ItemStack.EMPTY);
            if (stack.isEmpty()) {
                // Log the lost amount and the raw entry so the loss can be traced.
                LOGGER.warn("Colossal Quarry: a silo held {} of an item that no longer exists: {}",
                        e.getLong("count"), e.getCompound("item"));
                continue;
            }
            // Through addSilently rather than byKey directly, so a duplicate entry
            // merges and its counts are summed instead of overwritten.
            addSilently(stack, e.getLong("count"));
        }

        ListTag fl = tag.getList("fluids", Tag.TAG_COMPOUND);
        for (int i = 0; i < fl.size(); i++) {
            CompoundTag e = fl.getCompound(i);
            // An unparseable fluid entry is skipped and logged, the same way items are.
            FluidStack fluid = FluidStack.parse(registries, e.getCompound("fluid")).orElse(FluidStack.EMPTY);
            if (fluid.isEmpty()) {
                LOGGER.warn("Colossal Quarry: a silo held {} mB of a fluid that no longer exists: {}",
                        e.getLong("amount"), e.getCompound("fluid"));
                continue;
            }
            // Duplicate fluid entries merge here, with their amounts summed.
            addFluidSilently(fluid, e.getLong("amount"));
        }

        // Marks a change for version-based views without running the listener.
        version++;
    }
}
