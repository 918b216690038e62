// Stand-in for NeoForge's ItemHandlerHelper: inserting into handlers (any slot / stacking first),
// stack comparison and the comparator signal of a handler. Giving items to players is left out.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.isEmpty()) return stack;
        for (int i = 0; i < dest.getSlots(); i++) {
            stack = dest.insertItem(i, stack, simulate);
            if (stack.isEmpty()) return ItemStack.EMPTY;
        }
        return stack;
    }

    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty() || a.getItem() != b.getItem()) return false;
        return a.isStackable() && ItemStack.isSameItemSameComponents(a, b);
    }

    /** Fills slots already holding the same item first, then empty slots. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) return stack;
        if (!stack.isStackable()) return insertItem(inventory, stack, simulate);
        int slots = inventory.getSlots();
        for (int i = 0; i < slots; i++) {
            if (canItemStacksStack(inventory.getStackInSlot(i), stack)) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.isEmpty()) return ItemStack.EMPTY;
            }
        }
        for (int i = 0; i < slots; i++) {
            if (inventory.getStackInSlot(i).isEmpty()) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.isEmpty()) return ItemStack.EMPTY;
            }
        }
        return stack;
    }

    /** Comparator signal: 0 when empty, else 1 plus the mean slot fullness scaled to 0..14. */
    public static int calcRedstoneFromInventory(@Nullable IItemHandler inv) {
        if (inv == null || inv.getSlots() == 0) return 0;
        double fullness = 0;
        boolean any = false;
        for (int slot = 0; slot < inv.getSlots(); slot++) {
            ItemStack held = inv.getStackInSlot(slot);
            if (held.isEmpty()) continue;
            any = true;
            fullness += held.getCount() / (double) Math.min(inv.getSlotLimit(slot), held.getMaxStackSize());
        }
        return any ? 1 + (int) Math.floor(fullness / inv.getSlots() * 14) : 0;
    }
}
