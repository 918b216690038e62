// Stand-in for Minecraft 1.21.1's AbstractContainerMenu: slots, data slots, the cursor stack, the click rules
// (pickup, quick move loop, swap, throw, pick-all, creative clone; drag-splitting is left out) and the
// last/remote bookkeeping that sends only real changes to a ContainerSynchronizer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

/**
 * Each added slot gets its index and matching entries in lastSlots and remoteSlots, and each data
 * slot gets an entry in remoteDataSlots, so these lists stay parallel. Once setSynchronizer has
 * sent the full state, broadcastChanges compares the slots, the cursor stack and the data values
 * with the remote copies and sends only what differs, unless updates are suppressed. doClick
 * routes each ClickType to its own branch.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    @Nullable
    private ContainerSynchronizer synchronizer;
    private boolean suppressRemoteUpdates;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && Container.withinReach(player, pos, 4.0), true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        remoteDataSlots.add(0);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    // ---- syncing ----

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = getCarried().copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, remoteSlots, remoteCarried, data);
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            // No ContainerListeners exist here, so lastSlots is updated but nobody is told,
            // whereas Minecraft's broadcastChanges notifies slot listeners of each change.
            if (!ItemStack.matches(lastSlots.get(i), now)) lastSlots.set(i, now.copy());
            synchronizeSlotToRemote(i, now);
        }
        synchronizeCarriedToRemote();
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot d = dataSlots.get(i);
            // The update flag is cleared and its result dropped, whereas Minecraft uses it to
            // notify data-slot listeners.
            d.checkAndClearUpdateFlag();
            synchronizeDataSlotToRemote(i, d.get());
        }
    }

    private void synchronizeSlotToRemote(int slot, ItemStack stack) {
        if (suppressRemoteUpdates || ItemStack.matches(remoteSlots.get(slot), stack)) return;
        ItemStack copy = stack.copy();
        remoteSlots.set(slot, copy);
        if (synchronizer != null) synchronizer.sendSlotChange(this, slot, copy);
    }

    private void synchronizeDataSlotToRemote(int index, int value) {
        if (suppressRemoteUpdates || remoteDataSlots.get(index) == value) return;
        remoteDataSlots.set(index, value);
        if (synchronizer != null) synchronizer.sendDataChange(this, index, value);
    }

    private void synchronizeCarriedToRemote() {
        if (suppressRemoteUpdates || ItemStack.matches(getCarried(), remoteCarried)) return;
        remoteCarried = getCarried().copy();
        if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried);
    }

    public void setRemoteSlotNoCopy(int slot, ItemStack stack) {
        if (slot >= 0 && slot < remoteSlots.size()) remoteSlots.set(slot, stack);
    }

    public void setRemoteCarried(ItemStack stack) {
        remoteCarried = stack.copy();
    }

    public void suppressRemoteUpdates() {
        suppressRemoteUpdates = true;
    }

    public void resumeRemoteUpdates() {
        suppressRemoteUpdates = false;
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    // ---- interaction ----

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Unlike Minecraft, an exception thrown by doClick is not wrapped in a crash report.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inv = player.getInventory();
        switch (type) {
            case PICKUP -> {
                if (button != 0 && button != 1) return;
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (!getCarried().isEmpty()) {
                        ItemStack out = button == 0 ? getCarried() : getCarried().split(1);
                        if (button == 0) setCarried(ItemStack.EMPTY);
                        player.drop(out, true);
                    }
                    return;
                }
                if (slotId < 0) return;
                pickup(slots.get(slotId), button, player);
            }
            case QUICK_MOVE -> {
                if (slotId < 0 || button != 0 && button != 1) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> {
                if (slotId < 0 || !(button >= 0 && button < 9 || button == 40)) return;
                Slot slot = slots.get(slotId);
                ItemStack source = inv.getItem(button);
                ItemStack here = slot.getItem();
                if (source.isEmpty() && here.isEmpty()) return;
                if (source.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inv.setItem(button, here);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, here);
                    }
                } else if (here.isEmpty()) {
                    if (slot.mayPlace(source)) {
                        int max = slot.getMaxStackSize(source);
                        if (source.getCount() > max) {
                            slot.setByPlayer(source.split(max));
                        } else {
                            inv.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(source);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(source)) {
                    int max = slot.getMaxStackSize(source);
                    if (source.getCount() > max) {
                        slot.setByPlayer(source.split(max));
                        slot.onTake(player, here);
                        if (!inv.add(here)) player.drop(here, true);
                    } else {
                        inv.setItem(button, here);
                        slot.setByPlayer(source);
                        slot.onTake(player, here);
                    }
                }
            }
            case THROW -> {
                if (slotId < 0 || !getCarried().isEmpty()) return;
                Slot slot = slots.get(slotId);
                int count = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack out = slot.safeTake(count, Integer.MAX_VALUE, player);
                if (!out.isEmpty()) player.drop(out, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0) return;
                ItemStack c = getCarried();
                Slot clicked = slots.get(slotId);
                if (c.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) return;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = button == 0 ? 0 : slots.size() - 1; i >= 0 && i < slots.size()
                            && c.getCount() < c.getMaxStackSize(); i += step) {
                        Slot s = slots.get(i);
                        ItemStack it = s.getItem();
                        if (s.hasItem() && ItemStack.isSameItemSameComponents(it, c) && s.mayPickup(player)
                                && canTakeItemForPickAll(c, s) && (pass == 1 || it.getCount() < it.getMaxStackSize())) {
                            ItemStack taken = s.safeTake(it.getCount(), c.getMaxStackSize() - c.getCount(), player);
                            c.grow(taken.getCount());
                        }
                    }
                }
            }
            case CLONE -> {
                if (slotId < 0 || !player.isCreative() || !getCarried().isEmpty()) return;
                ItemStack here = slots.get(slotId).getItem();
                if (!here.isEmpty()) setCarried(here.copyWithCount(here.getMaxStackSize()));
            }
            default -> {
                // QUICK_CRAFT (drag-splitting) is not rebuilt.
            }
        }
    }

    /**
     * Skips the stacked-on hooks Minecraft checks first (Item.overrideStackedOnOther and
     * overrideOtherStackedOnMe, used by bundles), so those items can't react to a click here.
     */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.getItem();
        ItemStack c = getCarried();
        if (here.isEmpty()) {
            if (!c.isEmpty()) {
                int n = button == 0 ? c.getCount() : 1;
                setCarried(slot.safeInsert(c, n));
            }
        } else if (slot.mayPickup(player)) {
            if (c.isEmpty()) {
                int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(c)) {
                if (ItemStack.isSameItemSameComponents(here, c)) {
                    int n = button == 0 ? c.getCount() : 1;
                    setCarried(slot.safeInsert(c, n));
                } else if (c.getCount() <= slot.getMaxStackSize(c)) {
                    setCarried(here);
                    slot.setByPlayer(c);
                }
            } else if (ItemStack.isSameItemSameComponents(here, c)) {
                slot.tryRemove(here.getCount(), c.getMaxStackSize() - c.getCount(), player).ifPresent(taken -> {
                    c.grow(taken.getCount());
                    slot.onTake(player, taken);
                });
            }
        }
        slot.setChanged();
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** Gives the cursor stack back to the player when the menu closes. */
    public void removed(Player player) {
        // Puts the cursor stack back and drops whatever doesn't fit, for any server-side player.
        // Minecraft only acts for a ServerPlayer and drops the whole stack when that player is
        // dead or disconnected.
        ItemStack c = getCarried();
        if (!c.isEmpty() && !player.level().isClientSide) {
            setCarried(ItemStack.EMPTY);
            player.getInventory().add(c);
            if (!c.isEmpty()) player.drop(c, false);
        }
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public ItemStack getCarried() {
        return carried;
    }

    /**
     * Moves the stack into slots [start, end): first onto matching stacks, then into empty slots, from the end
     * when reverse. Shrinks the stack in place and reports whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int n = Math.min(stack.getCount(), max - here.getCount());
                    if (n > 0) {
                        here.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int max = slot.getMaxStackSize(stack);
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
