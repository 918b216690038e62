package com.vallevan.colossalquarry.silo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * {@link IItemHandler} over a silo's item types — one slot per visible type, each showing its
 * full stored count, plus one trailing slot when inserting is allowed.
 */
public final class SiloItemHandler implements IItemHandler {
    private final SiloStorage storage;
    private final boolean canInsert;
    private final boolean canExtract;
    @Nullable
    private final Predicate<ItemStack> filter;

    // The per-type slot mapping rebuilds only when the storage's version changes.
    private int seenVersion = Integer.MIN_VALUE;
    private final List<SiloStorage.Type> visible = new ArrayList<>();

    /** @param canInsert whether external inserts may enter
     *  @param canExtract whether external extracts may leave; without it no types are shown
     *  @param filter only matching types get a slot; {@code null} shows all types */
    public SiloItemHandler(SiloStorage storage, boolean canInsert, boolean canExtract,
                           @Nullable Predicate<ItemStack> filter) {
        this.storage = storage;
        this.canInsert = canInsert;
        this.canExtract = canExtract;
        this.filter = filter;
    }

    /** The types this handler shows across slots, rebuilt only when the storage changed. */
    public List<SiloStorage.Type> visible() {
        // Slot indices shift whenever the storage version changes, so a slot number may name
        // another type afterwards.
        if (seenVersion != storage.version()) {
            seenVersion = storage.version();
            visible.clear();
            // Without extract, no types are listed and the only slot is the insert slot.
            if (canExtract) for (SiloStorage.Type t : storage.items()) {
                if (filter != null && !filter.test(t.template)) continue;
                visible.add(t);
            }
        }
        return visible;
    }

    @Override
    public int getSlots() {
        // The trailing insert slot is at index visible().size() and always reads empty.
        return visible().size() + (canInsert ? 1 : 0);
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        List<SiloStorage.Type> v = visible();
        // The shown stack carries the full stored count, beyond normal stack limits.
        return slot >= 0 && slot < v.size() ? v.get(slot).stack(Integer.MAX_VALUE) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (!canInsert || stack.isEmpty()) return stack;
        // The slot is ignored — the silo takes whatever fits.
        return storage.insert(stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        List<SiloStorage.Type> v = visible();
        if (!canExtract || amount <= 0 || slot < 0 || slot >= v.size()) return ItemStack.EMPTY;
        SiloStorage.Type t = v.get(slot);
        ItemStack template = t.template;
        // One extract never exceeds the type's max stack size, even though the slot shows more.
        long taken = storage.extract(template, Math.min(amount, template.getMaxStackSize()), simulate);
        return taken <= 0 ? ItemStack.EMPTY : template.copyWithCount((int) taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        List<SiloStorage.Type> v = visible();
        // What is stored for this slot's type plus the free room, if inserting is allowed.
        long room = canInsert ? storage.itemRoom() : 0;
        long here = slot >= 0 && slot < v.size() ? v.get(slot).count() : 0;
        // Clamped to int. For example, 3,000,000,000 stored reports Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, here + room);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // A simulated insert of a single item.
        return canInsert && storage.insert(stack, 1, true) > 0;
    }
}
