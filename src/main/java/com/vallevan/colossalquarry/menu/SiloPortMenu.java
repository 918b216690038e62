/*
 * Gives a silo port a settings screen: nine filter slots come first (menu indices 0–8), then 27
 * main-inventory slots and 9 hotbar slots, and the layout is the same on both sides. On the server
 * the filter slots read and write the port's filter through FilterContainer, and the mode is read
 * live from the port. On the client a plain SimpleContainer and a single data value hold what
 * normal menu sync delivers. Clicks on filter slots are caught in clicked and shift-clicks in
 * quickMoveStack, and both only copy an item type into the filter. The mode button only has an
 * effect where port is non-null, which is the server-side instance.
 */
package com.vallevan.colossalquarry.menu;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.SiloPortBlockEntity;
import com.vallevan.colossalquarry.silo.SiloPortMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Settings UI for one silo port: a nine-slot filter of ghost (non-moving) item
 * slots, the {@link SiloPortMode} button, and the player inventory.
 */
public class SiloPortMenu extends AbstractContainerMenu {
    /** Filter slots sit in a single row; player inventory below. */
    public static final int FILTER_X = 8, FILTER_Y = 36;
    public static final int INV_X = 8, INV_Y = 84, HOTBAR_Y = 142;
    public static final int BTN_MODE = 0;

    /**
     * Null in the client-side instance, so anything that needs the live port has to check for null
     * first.
     */
    @Nullable
    private final SiloPortBlockEntity port;
    private final Container ghosts;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: the mode button is synced; filters arrive as fake stacks. */
    public SiloPortMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The block position is the only thing read from the buffer; the filter and mode start out
        // blank and are filled by the usual slot and data sync.
        this(id, inv, null, buf.readBlockPos(), new SimpleContainer(SiloPortBlockEntity.FILTER_SLOTS), new SimpleContainerData(1));
    }

    /** Server side: mirrors the mode and filter array of the live port. */
    public SiloPortMenu(int id, Inventory inv, SiloPortBlockEntity port) {
        // Each read returns the port's current mode ordinal, and writes are ignored, so the mode
        // only changes through cycleMode.
        this(id, inv, port, port.getBlockPos(), new FilterContainer(port), new ContainerData() {
            @Override public int get(int i) { return port.mode().ordinal(); }
            @Override public void set(int i, int v) { }
            @Override public int getCount() { return 1; }
        });
    }

    private SiloPortMenu(int id, Inventory inv, @Nullable SiloPortBlockEntity port, BlockPos pos,
            Container ghosts, ContainerData data) {
        super(ModContent.SILO_PORT_MENU.get(), id);
        this.port = port;
        this.ghosts = ghosts;
        this.data = data;
        // Used by stillValid for the block-type and distance check at this position.
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);

        // Slot x positions step by 18 pixels, so filter slot 3 sits at 8 + 54 = 62; clicked and
        // quickMoveStack depend on these slots holding indices 0 to FILTER_SLOTS-1.
        for (int i = 0; i < SiloPortBlockEntity.FILTER_SLOTS; i++)
            addSlot(new GhostSlot(ghosts, i, FILTER_X + i * 18, FILTER_Y));
        // Inventory index c + r*9 + 9 covers player slots 9–35, for example r=1, c=2 gives 20; the
        // hotbar row that follows maps to player slots 0–8.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inv, c, INV_X + c * 18, HOTBAR_Y));

        // Registers the mode value so the server's ordinal reaches the client's data.
        addDataSlots(data);
    }

    /** Current transfer mode, read from the server-authoritative synced data. */
    public SiloPortMode mode() {
        SiloPortMode[] modes = SiloPortMode.values();
        int i = data.get(0);
        // An ordinal outside the enum range falls back to PIPE rather than throwing.
        return i >= 0 && i < modes.length ? modes[i] : SiloPortMode.PIPE;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Returns false where port is null, so the mode can only be cycled on the server.
        if (id == BTN_MODE && port != null) {
            port.cycleMode();
            return true;
        }
        return false;
    }

    /** Filter slots are ghosts: mirror the clicked item, move nothing. */
    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId >= 0 && slotId < SiloPortBlockEntity.FILTER_SLOTS) {
            // PICKUP copies the carried item (an empty hand clears the slot), QUICK_MOVE clears
            // it, and SWAP copies the item from hotbar key 0–8 or the offhand; any other type, or
            // another SWAP button, gives null and leaves the slot unchanged.
            ItemStack set = switch (type) {
                case PICKUP -> getCarried();
                case QUICK_MOVE -> ItemStack.EMPTY;
                case SWAP -> button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND
                        ? player.getInventory().getItem(button) : null;
                default -> null;
            };
            if (set != null)
                ghosts.setItem(slotId, set.isEmpty() ? ItemStack.EMPTY : new ItemStack(set.getItem()));
            // Returning without calling super is what keeps items from moving into or out of
            // filter slots.
            return;
        }
        super.clicked(slotId, button, type, player);
    }

    /**
     * Shift-clicking a player-inventory item into the filter adds its type to
     * the first free ghost slot (deduplicated) instead of moving anything.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (index >= SiloPortBlockEntity.FILTER_SLOTS && slot.hasItem()) {
            Item item = slot.getItem().getItem();
            int free = -1;
            // One pass both checks for duplicates and finds the first empty slot; with filter
            // [stone, empty, dirt], shift-clicking dirt returns at i=2 with no change, while sand
            // goes into slot 1; if the filter is full, nothing is added.
            for (int i = 0; i < SiloPortBlockEntity.FILTER_SLOTS; i++) {
                ItemStack ghost = ghosts.getItem(i);
                if (!ghost.isEmpty() && ghost.is(item))
                    return ItemStack.EMPTY;
                if (free < 0 && ghost.isEmpty())
                    free = i;
            }
            if (free >= 0)
                ghosts.setItem(free, new ItemStack(item));
            // Returning EMPTY ends the quick-move, and the inventory stack stays where it was.
            return ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // A removed port closes the menu in addition to the usual block and distance check.
        return (port == null || !port.isRemoved())
                && stillValid(access, player, ModContent.SILO_ITEM_PORT.get());
    }

    /** Live view of a server port's filter. */
    private static final class FilterContainer implements Container {
        private final SiloPortBlockEntity port;

        FilterContainer(SiloPortBlockEntity port) { this.port = port; }

        @Override public int getContainerSize() { return SiloPortBlockEntity.FILTER_SLOTS; }
        /**
         * Delegates to the port's own hasFilter instead of scanning the slots.
         */
        @Override public boolean isEmpty() { return !port.hasFilter(); }
        @Override public ItemStack getItem(int slot) {
            Item item = port.filterSlot(slot);
            // The port stores Items.AIR for an empty filter entry; here it becomes
            // ItemStack.EMPTY.
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        }
        @Override public ItemStack removeItem(int slot, int amount) {
            // Clears the whole entry whatever amount is asked for, and returns a one-count copy of
            // what was there.
            ItemStack was = getItem(slot);
            port.setFilterSlot(slot, Items.AIR);
            return was;
        }
        @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 1); }
        @Override public void setItem(int slot, ItemStack stack) {
            port.setFilterSlot(slot, stack.isEmpty() ? Items.AIR : stack.getItem());
        }
        @Override public void setChanged() { port.setChanged(); }
        /**
         * Always true; the menu's own stillValid decides whether the screen stays open.
         */
        @Override public boolean stillValid(Player player) { return true; }
        @Override public void clearContent() {
            for (int i = 0; i < SiloPortBlockEntity.FILTER_SLOTS; i++)
                port.setFilterSlot(i, Items.AIR);
        }
    }

    /** Ghost slot: cannot hold anything; clicks are intercepted by {@code clicked}. */
    private static final class GhostSlot extends Slot {
        GhostSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }
        /**
         * Refusing both place and pickup stops the default slot logic from storing or removing
         * anything in a ghost slot.
         */
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public int getMaxStackSize() { return 1; }
    }
}
