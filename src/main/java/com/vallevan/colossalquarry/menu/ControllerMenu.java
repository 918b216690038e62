/*
 * Builds the quarry controller's container menu. Slots are added in a fixed order: the rig's
 * upgrade slots, then its output buffer, then the 27 main inventory slots, then the 9 hotbar
 * slots. quickMoveStack and clickMenuButton depend on this order for their index ranges. On the
 * server the menu uses the rig's own menuData, and on the client it reads the block position from
 * the buffer and starts from a local SimpleContainerData that sync fills in. Accessors rebuild
 * wide values from 16-bit halves, and button ids are turned into rig calls on the server.
 */
package com.vallevan.colossalquarry.menu;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.upgrade.QuarryUpgrade;
import com.vallevan.colossalquarry.upgrade.SieveFilter;
import com.vallevan.colossalquarry.upgrade.UpgradeEffects;
import com.vallevan.colossalquarry.upgrade.VoidFilter;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu of the quarry controller: upgrade slots, a take-only output buffer,
 * the player inventory and the synced status data. Button presses are
 * handled on the server in {@link #clickMenuButton}.
 */
public class ControllerMenu extends AbstractContainerMenu {
    /**
     * Indexes into the synced data. Each wide value takes a LO index followed by its HI at the
     * next index, which pair() relies on. DATA_COUNT must stay one past the highest index, 38.
     */
    public static final int D_STATUS = 0;
    public static final int D_ENERGY_LO = 1;
    public static final int D_ENERGY_HI = 2;
    public static final int D_CAPACITY_LO = 3;
    public static final int D_CAPACITY_HI = 4;
    public static final int D_PERCENT = 5;
    public static final int D_Y = 6;
    public static final int D_MINED_LO = 7;
    public static final int D_MINED_HI = 8;
    public static final int D_PROTECTED = 9;
    public static final int D_SPEED = 10;
    public static final int D_FE_PER_TICK = 11;
    public static final int D_AREA_W = 12;
    public static final int D_AREA_L = 13;
    public static final int D_STOP_Y = 14;
    public static final int D_REDSTONE = 15;
    public static final int D_RUNNING = 16;
    public static final int D_MAX_AREA = 17;
    public static final int D_PHASE = 18;
    public static final int D_FRAME_BUILT = 19;
    public static final int D_MIN_Y = 20;
    public static final int D_TOP_Y = 21;
    public static final int D_TANK0_FLUID = 22;
    public static final int D_TANK0_LO = 23;
    public static final int D_TANK0_HI = 24;
    public static final int D_TANK1_FLUID = 25;
    public static final int D_TANK1_LO = 26;
    public static final int D_TANK1_HI = 27;
    public static final int D_TANK_CAP_LO = 28;
    public static final int D_TANK_CAP_HI = 29;
    public static final int D_TANKS_FULL = 30;
    public static final int D_XP_LO = 31;
    public static final int D_XP_HI = 32;
    public static final int D_DRILLS = 33;
    public static final int D_SILOS = 34;
    public static final int D_SILO_K = 35;
    public static final int D_SILO_CAP_K = 36;
    public static final int D_FLAGS = 37;
    public static final int D_LEFTOVERS = 38;
    /**
     * Bit values for the D_FLAGS entry.
     */
    public static final int FLAG_PUMP = 1;
    public static final int FLAG_XP = 2;
    public static final int DATA_COUNT = 39;
    /**
     * Single-action buttons use ids 0 to 5. Width, length and stop-Y steppers use groups of four
     * starting at 10, 14 and 20, and filter buttons start at 30 with one per upgrade slot.
     */
    public static final int BTN_START_STOP = 0;
    public static final int BTN_REMOVE_FRAME = 1;
    public static final int BTN_REDSTONE = 2;
    public static final int BTN_STOP_Y_RESET = 3;
    public static final int BTN_W = 10;
    public static final int BTN_L = 14;
    public static final int BTN_Y = 20;
    public static final int BTN_FILTER = 30;
    public static final int BTN_TANKS_FULL = 4;
    public static final int BTN_TAKE_XP = 5;
    /**
     * Grid origins in GUI pixels; the slots inside each grid are 18 pixels apart.
     */
    public static final int UPGRADE_X = 185;
    public static final int UPGRADE_Y = 19;
    public static final int BUFFER_X = 35;
    public static final int BUFFER_Y = 125;
    public static final int INV_X = 35;
    public static final int INV_Y = 185;
    public static final int HOTBAR_Y = 243;

    public final QuarryControllerBlockEntity rig;
    /**
     * On the server this is the rig's menuData; on the client it is a local copy that addDataSlots
     * keeps in step.
     */
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final int upgradeCount;
    private final int bufferCount;

    /**
     * Client-side constructor: it looks up the block entity at the position written by the server,
     * and its data starts zeroed until the first sync.
     */
    public ControllerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, (QuarryControllerBlockEntity) inv.player.level().getBlockEntity(buf.readBlockPos()),
                new SimpleContainerData(DATA_COUNT));
    }

    public ControllerMenu(int id, Inventory inv, QuarryControllerBlockEntity rig) {
        this(id, inv, rig, rig.menuData);
    }

    private ControllerMenu(int id, Inventory inv, QuarryControllerBlockEntity rig, ContainerData data) {
        super(ModContent.CONTROLLER_MENU.get(), id);
        this.rig = rig;
        this.data = data;
        // Used by stillValid to check the block and the player's distance.
        access = ContainerLevelAccess.create(rig.getLevel(), rig.getBlockPos());
        // Counted once here. Because upgrade slots are added first, menu slot i below upgradeCount
        // is handler slot i, which quickMoveStack relies on.
        upgradeCount = rig.upgrades().getSlots();
        bufferCount = rig.buffer().getSlots();
        for (int i = 0; i < upgradeCount; i++) {
            // Upgrades sit in two columns, so slot 3 lands in column 1, row 1, at (203, 37); each
            // slot holds a single item.
            addSlot(new SlotItemHandler(rig.upgrades(), i, UPGRADE_X + i % 2 * 18, UPGRADE_Y + i / 2 * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int i = 0; i < bufferCount; i++) {
            // Buffer slots form rows of nine, and mayPlace refuses every stack, so the player can
            // only take from them.
            addSlot(new SlotItemHandler(rig.buffer(), i, BUFFER_X + i % 9 * 18, BUFFER_Y + i / 9 * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory slots use container indexes 9 to 35 after the hotbar's 0 to 8;
                // for example, row 1, column 2 is index 20.
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));
        }
        // Registers all DATA_COUNT entries for syncing, on both sides.
        addDataSlots(data);
    }

    public int data(int index) {
        return data.get(index);
    }

    // 32-bit values are synced as two 16-bit halves
    public int energy() {
        // The low half is masked so a value that arrives sign-extended, such as -1 for 0xFFFF,
        // cannot overwrite the high bits; LO 0xFFFF and HI 1 give 131071.
        return data.get(D_ENERGY_LO) & 0xffff | data.get(D_ENERGY_HI) << 16;
    }

    public int capacity() {
        return data.get(D_CAPACITY_LO) & 0xffff | data.get(D_CAPACITY_HI) << 16;
    }

    /**
     * Same rebuild for any LO index, reading its HI half from lo + 1.
     */
    public int pair(int lo) {
        return data.get(lo) & 0xffff | data.get(lo + 1) << 16;
    }

    public long mined() {
        // The halves are joined as a long, so the shift of the HI half is not cut off at 32 bits.
        return data.get(D_MINED_LO) & 0xffffL | (long) data.get(D_MINED_HI) << 16;
    }

    public QuarryControllerBlockEntity.Status status() {
        QuarryControllerBlockEntity.Status[] all = QuarryControllerBlockEntity.Status.values();
        int i = data.get(D_STATUS);
        // Any index outside the enum's range, such as a negative value, reads as NOT_FORMED.
        return i >= 0 && i < all.length ? all[i] : QuarryControllerBlockEntity.Status.NOT_FORMED;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        QuarryControllerBlockEntity r = rig;
        // Filter buttons are checked before the formed check, so a filter menu opens even on an
        // unformed controller. The id still counts as handled when the slot holds neither filter
        // type.
        if (id >= BTN_FILTER && id < BTN_FILTER + upgradeCount) {
            int slot = id - BTN_FILTER;
            ItemStack up = r.upgrades().getStackInSlot(slot);
            if (player instanceof ServerPlayer sp && (VoidFilter.isVoidUpgrade(up) || SieveFilter.isSieveUpgrade(up))) {
                VoidFilterMenu.openForRig(sp, r, slot);
            }
            return true;
        }
        // Every other button needs a formed structure, and false reports the click as unhandled.
        if (!r.isFormed()) return false;
        switch (id) {
            case BTN_START_STOP -> {
                if (r.isRunning()) r.stop();
                else r.start(player);
            }
            case BTN_REMOVE_FRAME -> r.removeFrameButton();
            case BTN_REDSTONE -> r.cycleRedstoneMode();
            case BTN_STOP_Y_RESET -> r.setStopAtY(null);
            case BTN_TANKS_FULL -> r.cycleTanksFull();
            case BTN_TAKE_XP -> r.takeXp(player);
            default -> {
                // each group of four buttons steps by -1, +1, -8, +8, by the button's place in its group
                int step = switch ((id - (id >= BTN_Y ? BTN_Y : BTN_W)) % 4) {
                    case 0 -> -1;
                    case 1 -> 1;
                    case 2 -> -8;
                    default -> 8;
                };
                // The step is computed before the range checks. For example, id 15 gives (5 % 4) =
                // 1, so length +1, and id 21 gives (1 % 4) = 1, so Stop Y +1. Ids outside the groups,
                // such as 18, reach the else branch.
                if (id >= BTN_W && id < BTN_W + 4) {
                    r.setArea(r.areaWidth() + step, r.areaLength());
                } else if (id >= BTN_L && id < BTN_L + 4) {
                    r.setArea(r.areaWidth(), r.areaLength() + step);
                } else if (id >= BTN_Y && id < BTN_Y + 4) {
                    int minY = r.getLevel().getMinBuildHeight();
                    // With no stop level set, stepping starts from the world's minimum build
                    // height; with a minimum of -64, a +8 step sets -56.
                    int current = r.stopAtY() != null ? r.stopAtY().intValue() : minY;
                    r.setStopAtY(current + step);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        ItemStack old = ItemStack.EMPTY;
        // Rig slots come first, so indexes below invStart belong to the rig and invStart up to
        // invEnd cover the 36 player slots.
        int invStart = upgradeCount + bufferCount;
        int invEnd = invStart + Inventory.INVENTORY_SIZE;
        if (index < invStart) {
            // Rig items go into the player inventory, filling from the last slot, so the hotbar is
            // tried first.
            if (!moveItemStackTo(stack, invStart, invEnd, true)) return ItemStack.EMPTY;
        } else {
            QuarryUpgrade incoming = UpgradeEffects.get(stack);
            // A stack without upgrade effects is not moved out of the player inventory at all.
            if (incoming == null) return ItemStack.EMPTY;
            // The handler slot index from slotOfType is used directly as a menu index, which works
            // only because the upgrade slots were added first.
            int same = rig.slotOfType(stack);
            if (same >= 0) {
                // same upgrade type installed: swap only for a higher level
                Slot target = slots.get(same);
                QuarryUpgrade installed = UpgradeEffects.get(target.getItem());
                // An equal level is refused as well, so shift-clicking a duplicate changes
                // nothing.
                if (installed == null || installed.level() >= incoming.level()) return ItemStack.EMPTY;
                old = target.getItem().copy();
                // Only one item is taken from the player's stack into the upgrade slot.
                target.set(stack.split(1));
            } else if (!moveItemStackTo(stack, 0, upgradeCount, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // A replaced upgrade goes back to the player, or is dropped when the inventory is full. It
        // is given back once the moved slot is settled, so it can't land there and be cleared.
        if (!old.isEmpty() && !player.getInventory().add(old)) player.drop(old, false);
        // Returns the copy from before the move only when something moved, so the caller can
        // repeat the move; an unchanged count returns EMPTY and stops it.
        return stack.getCount() == original.getCount() ? ItemStack.EMPTY : original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails as soon as the controller is removed, in addition to the block and distance check
        // done through access.
        return !rig.isRemoved() && stillValid(access, player, ModContent.QUARRY_CONTROLLER.get());
    }
}
