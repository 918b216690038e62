package com.vallevan.colossalquarry.menu;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.upgrade.SieveFilter;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The filter GUI for a Void Upgrade or an Ore Sieve upgrade, serving an upgrade held in a hand and one installed
 * in a rig alike. Ghost slots never own an item; every read comes from the upgrade stack's filter component and
 * every edit is written straight back to the stack.
 */
public class VoidFilterMenu extends AbstractContainerMenu {
    /** Ghost slot count of a Void Upgrade filter. */
    public static final int GHOSTS = 27;

    /** Button ids: whitelist toggle, junk-list toggle, and the back button shown for a rig-open. */
    public static final int BTN_MODE = 0;
    public static final int BTN_JUNK_LIST = 1;
    public static final int BTN_BACK = 2;

    /** Layout: ghost list rows at {@code LIST_Y}, the bottom ghost row at {@code NEVER_Y}, inventory rows below,
     *  the player's hotbar last. */
    public static final int SLOTS_X = 8;
    public static final int LIST_Y = 46;
    public static final int NEVER_Y = 94;
    public static final int INV_Y = 136;
    public static final int HOTBAR_Y = 194;

    private static final int D_WHITELIST = 0;
    private static final int D_JUNK_LIST = 1;

    /** The upgrade being edited: a hand's current stack, or an installed upgrade on a rig. */
    private interface Target {
        ItemStack get();

        void set(ItemStack stack);

        boolean stillValid(Player player);
    }

    private record HandTarget(Player player, InteractionHand hand, boolean sieve) implements Target {
        public ItemStack get() {
            return player.getItemInHand(hand);
        }

        public void set(ItemStack stack) {
            player.setItemInHand(hand, stack);
        }

        public boolean stillValid(Player player) {
            return isFilterUpgrade(get(), sieve);
        }
    }

    private record RigTarget(QuarryControllerBlockEntity rig, int slot, boolean sieve) implements Target {
        public ItemStack get() {
            // An out-of-range slot reads as empty, which fails stillValid and closes the menu.
            return slot < rig.upgrades().getSlots() ? rig.upgrades().getStackInSlot(slot) : ItemStack.EMPTY;
        }

        public void set(ItemStack stack) {
            if (slot < rig.upgrades().getSlots()) rig.upgrades().setStackInSlot(slot, stack);
        }

        public boolean stillValid(Player player) {
            return Container.stillValidBlockEntity(rig, player) && isFilterUpgrade(get(), sieve);
        }
    }

    private final @Nullable Target target;
    private final Container ghosts;
    private final ContainerData data;
    private final boolean fromRig;
    /** The open hand's inventory slot index (selected hotbar slot, or 40 for offhand) — locked against hotbar swaps. */
    private final int handSlot;
    private final boolean sieve;
    private final int ghostCount;

    /** Client-side: the open packet carries the rig flag, the opening hand's inventory slot index (byte) and the
     *  sieve flag. */
    public VoidFilterMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Read order must match the write order in openForHand and openForRig: rig flag, hand slot
        // byte, sieve flag.
        this(id, inv, buf.readBoolean(), buf.readByte(), buf.readBoolean());
    }

    /** Client-side pre-sync shell — buttons never fire here; real state arrives on the first data sync. */
    private VoidFilterMenu(int id, Inventory inv, boolean fromRig, int handSlot, boolean sieve) {
        // Ghost count must match the server's FilterContainer size (18 for a sieve, 27 for a void)
        // so slot ids line up after sync.
        this(id, inv, null, fromRig, handSlot, sieve, new SimpleContainer(sieve ? SieveFilter.SLOTS : GHOSTS),
                new SimpleContainerData(2));
    }

    private VoidFilterMenu(int id, Inventory inv, @Nullable Target target, boolean fromRig, int handSlot,
                           boolean sieve, Container ghosts, ContainerData data) {
        super(ModContent.VOID_FILTER_MENU.get(), id);
        this.target = target;
        this.fromRig = fromRig;
        this.handSlot = handSlot;
        this.sieve = sieve;
        // A sieve has 9 list ghosts plus a 9-ghost bottom row; a Void Upgrade has 18 list ghosts
        // plus a 9-ghost bottom row.
        this.ghostCount = sieve ? SieveFilter.SLOTS : GHOSTS;
        this.ghosts = ghosts;
        this.data = data;

        // ghost grid (ghost slots are non-owning; they never hold a real item): the list rows, then the bottom row
        for (int i = 0; i < ghostCount; i++) {
            int x = SLOTS_X + (i % 9) * 18;
            // Void example: ghost 10 sits at y 64 (second list row), and ghost 20 sits at NEVER_Y.
            // For a sieve, ghosts 0–8 are the list row and 9–17 the bottom row.
            int y = sieve ? (i < SieveFilter.ROW ? LIST_Y : NEVER_Y) : (i < VoidFilter.LIST_SLOTS ? LIST_Y + (i / 9) * 18 : NEVER_Y);
            addSlot(new GhostSlot(ghosts, i, x, y));
        }
        // 3 rows of inventory normal; the open hand's hotbar slot is locked
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 are the main rows; indices 0–8 are the hotbar.
                addSlot(new Slot(inv, col + row * 9 + 9, SLOTS_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            int x = SLOTS_X + col * 18;
            // Only a main-hand open locks a hotbar slot. A rig open passes -1 and an offhand open
            // passes 40, and neither matches a hotbar column.
            addSlot(col == handSlot ? new LockedSlot(inv, col, x, HOTBAR_Y) : new Slot(inv, col, x, HOTBAR_Y));
        }
        // Syncs the whitelist and junk-list flags to the client's SimpleContainerData, which the
        // state readers below read from.
        addDataSlots(data);
    }

    // ───── openers ─────

    /** Open the menu for the upgrade held in a hand. */
    public static void openForHand(ServerPlayer player, InteractionHand hand) {
        int handSlot = handSlot(player, hand);
        boolean sieve = SieveFilter.isSieveUpgrade(player.getItemInHand(hand));
        player.openMenu(handMenu(player, hand), (Consumer<RegistryFriendlyByteBuf>) buf -> {
            buf.writeBoolean(false);
            // A byte covers 0–8, 40 and the rig's -1.
            buf.writeByte(handSlot);
            buf.writeBoolean(sieve);
        });
    }

    /** Open the rig menu for an installed upgrade: same editing machinery, plus a back button returning to the
     *  quarry GUI. */
    public static void openForRig(ServerPlayer player, QuarryControllerBlockEntity rig, int slot) {
        boolean sieve = SieveFilter.isSieveUpgrade(rig.upgrades().getStackInSlot(slot));
        player.openMenu(rigMenu(rig, slot), (Consumer<RegistryFriendlyByteBuf>) buf -> {
            buf.writeBoolean(true);
            buf.writeByte(-1);
            buf.writeBoolean(sieve);
        });
    }

    public static MenuProvider handMenu(Player player, InteractionHand hand) {
        boolean sieve = SieveFilter.isSieveUpgrade(player.getItemInHand(hand));
        return provider(new HandTarget(player, hand, sieve), false, handSlot(player, hand), sieve);
    }

    public static MenuProvider rigMenu(QuarryControllerBlockEntity rig, int slot) {
        boolean sieve = slot < rig.upgrades().getSlots()
                && SieveFilter.isSieveUpgrade(rig.upgrades().getStackInSlot(slot));
        return provider(new RigTarget(rig, slot, sieve), true, -1, sieve);
    }

    /** Vanilla's inventory slot index for a hand: the hotbar index, or index 40 for the offhand. */
    private static int handSlot(Player player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : Inventory.SLOT_OFFHAND;
    }

    private static MenuProvider provider(Target target, boolean fromRig, int handSlot, boolean sieve) {
        return new SimpleMenuProvider((id, inv, player) -> new VoidFilterMenu(id, inv, target, fromRig, handSlot,
                sieve, new FilterContainer(target, sieve), new FilterData(target, sieve)),
                Component.translatable(sieve ? "gui.colossalquarry.ore_sieve_filter" : "gui.colossalquarry.void_filter"));
    }

    // ───── state readers ─────

    public boolean sieve() {
        return sieve;
    }

    public int ghostCount() {
        return ghostCount;
    }

    public boolean fromRig() {
        return fromRig;
    }

    public boolean whitelist() {
        return data.get(D_WHITELIST) == 1;
    }

    public boolean junkList() {
        return data.get(D_JUNK_LIST) == 1;
    }

    /** Whitelist with every ghost empty: the quarry deletes everything mined. */
    public boolean deletesEverything() {
        if (!whitelist()) return false;
        for (int i = 0; i < GHOSTS; i++) {
            if (!ghosts.getItem(i).isEmpty()) return false;
        }
        return true;
    }

    // ───── interaction ─────

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Ghosts were added first, so slot ids 0 to ghostCount-1 are exactly the ghost slots.
        if (slotId >= 0 && slotId < ghostCount) {
            ghostClick(slotId, button, type, player);
            return;
        }
        // the open hand's inventory slot is locked against swaps into it
        if (type == ClickType.SWAP && handSlot >= 0 && button == handSlot) return;
        super.clicked(slotId, button, type, player);
    }

    private void ghostClick(int slot, int button, ClickType type, Player player) {
        ItemStack source;
        switch (type) {
            case PICKUP -> source = getCarried();
            case QUICK_MOVE -> source = ItemStack.EMPTY; // shift-click clears a ghost
            case SWAP -> {
                // hotbar number / offhand-swap key copies that hotbar or offhand stack into the ghost
                if (button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND) {
                    source = player.getInventory().getItem(button);
                } else {
                    return;
                }
            }
            default -> {
                return;
            }
        }
        if (sieve && !SieveFilter.canList(source)) return;
        // Only the item type is kept, as a count of 1 without the source's components. An empty
        // source clears the ghost.
        ghosts.setItem(slot, source.isEmpty() ? ItemStack.EMPTY : new ItemStack(source.getItem()));
    }

    /** Shift-click from the player's inventory adds that item to the first free list-row ghost. */
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (index < ghostCount || !slot.hasItem()) return ItemStack.EMPTY;
        if (sieve && !SieveFilter.canList(slot.getItem())) return ItemStack.EMPTY;
        Item item = slot.getItem().getItem();
        int free = -1;
        for (int i = 0; i < ghostCount; i++) {
            ItemStack ghost = ghosts.getItem(i);
            // The duplicate check covers every ghost, including the bottom row.
            if (ghost.is(item)) return ItemStack.EMPTY; // already listed
            // only the list rows are filled this way, never the bottom row
            if (free < 0 && i < (sieve ? SieveFilter.ROW : VoidFilter.LIST_SLOTS) && ghost.isEmpty()) free = i;
        }
        if (free >= 0) ghosts.setItem(free, new ItemStack(item));
        // Returning empty also ends vanilla's repeated quick-move loop after one pass.
        return ItemStack.EMPTY; // never moves the real stack
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting neither pulls from ghosts nor takes the open upgrade out of its
        // locked slot.
        return !(slot instanceof GhostSlot) && !(slot instanceof LockedSlot);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Drag-splitting skips ghosts; ghosts are only set through ghostClick.
        return !(slot instanceof GhostSlot);
    }

    /** Buttons: whitelist toggle, junk-list toggle (both void-only), and the rig menu's back button. */
    public boolean clickMenuButton(Player player, int id) {
        // The client shell has no target, so button presses do nothing until the server handles
        // them.
        if (target == null) return false;
        switch (id) {
            case BTN_MODE -> {
                if (!sieve) edit(target, f -> f.withWhitelist(!f.whitelist()));
            }
            case BTN_JUNK_LIST -> {
                // The junk-list toggle is ignored while whitelist mode is on.
                if (!sieve) edit(target, f -> f.whitelist() ? f : f.withJunkList(!f.junkList()));
            }
            case BTN_BACK -> {
                if (target instanceof RigTarget rig && player instanceof ServerPlayer sp
                        && rig.stillValid(sp)) {
                    // Reopens the quarry GUI only while the rig is still in reach and the upgrade
                    // is still installed.
                    sp.openMenu(rig.rig(), rig.rig().getBlockPos());
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client shell is always valid; on the server the menu closes once the stack is no
        // longer the matching upgrade or the rig is out of reach.
        return target == null || target.stillValid(player);
    }

    /** Read-modify-write the stack's void filter, only if it actually changed; a default filter drops the
     *  component. */
    private static void edit(Target target, UnaryOperator<VoidFilter> change) {
        ItemStack stack = target.get();
        // If the stack has become a different item since opening, the edit is dropped.
        if (!VoidFilter.isVoidUpgrade(stack)) return;
        VoidFilter before = VoidFilter.of(stack);
        VoidFilter after = change.apply(before);
        // An unchanged filter writes nothing back, so a no-op click never replaces the hand or
        // slot stack.
        if (after.equals(before)) return;
        // The edit goes on a copy and is written through target.set, so the hand or the rig's
        // upgrade handler receives a new stack rather than a mutated one.
        ItemStack edited = stack.copy();
        if (after.equals(VoidFilter.DEFAULT)) {
            // A stack edited back to the default filter carries no component.
            edited.remove(ModContent.VOID_FILTER.get());
        } else {
            edited.set(ModContent.VOID_FILTER.get(), after);
        }
        target.set(edited);
    }

    /** Read-modify-write the stack's sieve filter, only if it actually changed; an empty filter drops the
     *  component. */
    private static void editSieve(Target target, UnaryOperator<SieveFilter> change) {
        ItemStack stack = target.get();
        if (!SieveFilter.isSieveUpgrade(stack)) return;
        SieveFilter before = SieveFilter.of(stack);
        SieveFilter after = change.apply(before);
        if (after.equals(before)) return;
        ItemStack edited = stack.copy();
        if (after.isEmpty()) {
            edited.remove(ModContent.ORE_SIEVE_FILTER.get());
        } else {
            edited.set(ModContent.ORE_SIEVE_FILTER.get(), after);
        }
        target.set(edited);
    }

    private static boolean isFilterUpgrade(ItemStack stack, boolean sieve) {
        return sieve ? SieveFilter.isSieveUpgrade(stack) : VoidFilter.isVoidUpgrade(stack);
    }

    /**
     * Ghost-slot container over the target stack's component: every read derives from the stack, every owning
     * operation is a no-op.
     */
    private record FilterContainer(Target target, boolean sieve) implements Container {
        public int getContainerSize() { return sieve ? SieveFilter.SLOTS : VoidFilterMenu.GHOSTS; }
        public boolean isEmpty() { return false; }

        public ItemStack getItem(int slot) {
            Item item = sieve ? SieveFilter.of(target.get()).slot(slot) : VoidFilter.of(target.get()).slot(slot);
            // AIR marks an empty ghost.
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        }

        public ItemStack removeItem(int slot, int amount) { return ItemStack.EMPTY; }
        public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }

        public void setItem(int slot, ItemStack stack) {
            // Clearing a ghost stores AIR in the filter.
            Item item = stack.isEmpty() ? Items.AIR : stack.getItem();
            if (sieve) {
                editSieve(target, f -> f.withSlot(slot, item));
            } else {
                edit(target, f -> f.withSlot(slot, item));
            }
        }

        public void setChanged() { }
        public boolean stillValid(Player player) { return true; }
        public void clearContent() { }
    }

    private record FilterData(Target target, boolean sieve) implements ContainerData {
        public int get(int index) {
            // A sieve has no whitelist or junk-list mode, so both flags read 0.
            if (sieve) return 0;
            VoidFilter f = VoidFilter.of(target.get());
            return switch (index) {
                case D_WHITELIST -> f.whitelist() ? 1 : 0;
                case D_JUNK_LIST -> f.junkList() ? 1 : 0;
                default -> 0;
            };
        }

        public void set(int index, int value) {
            // values derive from the stack; writes are ignored
        }

        public int getCount() {
            // Must match the SimpleContainerData(2) built for the client shell.
            return 2;
        }
    }

    private static final class GhostSlot extends Slot {
        GhostSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        public boolean mayPlace(ItemStack stack) {
            return false; // real items never enter a ghost slot
        }

        public boolean mayPickup(Player player) {
            return false;
        }

        public int getMaxStackSize() {
            // A ghost shows a single item.
            return 1;
        }
    }

    private static final class LockedSlot extends Slot {
        LockedSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        public boolean mayPlace(ItemStack stack) {
            // Nothing can be placed into or taken from the open hand's hotbar slot while the menu
            // is up.
            return false;
        }

        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
