package com.vallevan.colossalquarry.menu;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.block.CoalGeneratorBlockEntity;
import com.vallevan.colossalquarry.block.LavaGeneratorBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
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
 * Menu shared by the four generators: the synced energy, burn and tank values, the fuel slot of
 * the generators that burn items, and the player inventory. The lava generators take their fuel
 * into a tank instead, so they have no slot.
 */
public class CoalGeneratorMenu extends AbstractContainerMenu {
    /** Fuel slot under the flame; inventory below the label at y 72. */
    public static final int FUEL_X = 80, FUEL_Y = 53;
    public static final int INV_X = 8, INV_Y = 84, HOTBAR_Y = 142;

    /** The screen picks the coal or lava layout from its class. */
    public final CoalGeneratorBlockEntity generator;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    /** 1 with a fuel slot, 0 without: the index of the first inventory slot. */
    private final int own;

    /**
     * Client side: reads the block position sent at open time, and starts with a blank data array
     * that addDataSlots fills as the server syncs.
     */
    public CoalGeneratorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, (CoalGeneratorBlockEntity) inv.player.level().getBlockEntity(buf.readBlockPos()),
                new SimpleContainerData(CoalGeneratorBlockEntity.DATA_COUNT));
    }

    /** Server side: shares the generator's live menuData, so its values reach the client. */
    public CoalGeneratorMenu(int id, Inventory inv, CoalGeneratorBlockEntity generator) {
        this(id, inv, generator, generator.menuData);
    }

    private CoalGeneratorMenu(int id, Inventory inv, CoalGeneratorBlockEntity generator, ContainerData data) {
        super(ModContent.COAL_GENERATOR_MENU.get(), id);
        this.generator = generator;
        this.data = data;
        access = ContainerLevelAccess.create(generator.getLevel(), generator.getBlockPos());
        // Both sides decide by class, so their slot lists match.
        own = generator instanceof LavaGeneratorBlockEntity ? 0 : 1;
        if (own == 1) {
            addSlot(new SlotItemHandler(generator.fuel(), 0, FUEL_X, FUEL_Y));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));
        }
        addDataSlots(data);
    }

    // 32-bit values are synced as two 16-bit halves; the mask keeps the low half from
    // sign-extending.
    private int pair(int lo) {
        return data.get(lo) & 0xFFFF | data.get(lo + 1) << 16;
    }

    public int energy() {
        return pair(0);
    }

    public int capacity() {
        return pair(2);
    }

    public int burnTime() {
        return data.get(4);
    }

    public int burnDuration() {
        return data.get(5);
    }

    /** FE/t produced now; 0 when not burning. */
    public int output() {
        return data.get(6);
    }

    public int tankAmount() {
        return pair(7);
    }

    public int tankCapacity() {
        return pair(9);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int hotbar = own + 27;
        int end = hotbar + 9;
        if (index < own) {
            // Out of the fuel slot, toward the hotbar end first.
            if (!moveItemStackTo(stack, own, end, true)) return ItemStack.EMPTY;
        } else if (own == 1 && generator.acceptsItemFuel(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (index < hotbar) {
            // Anything else swaps between the main inventory and the hotbar.
            if (!moveItemStackTo(stack, hotbar, end, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, own, hotbar, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved ends the caller's shift-click loop.
        return stack.getCount() == original.getCount() ? ItemStack.EMPTY : original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Against the generator's own block, so one check serves all four; the isRemoved check
        // closes the menu once the block entity is gone.
        return !generator.isRemoved() && stillValid(access, player, generator.getBlockState().getBlock());
    }
}
