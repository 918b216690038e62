/*
 * Turns burnable items into FE held in a buffer, and pushes that buffer to adjacent energy
 * receivers each server tick. serverTick pulls one fuel item when the current burn has ended and a
 * full tick's output still fits, adds FE for each tick burned, then offers energy to neighbors and
 * keeps the block's LIT state in step. Buffer size, output and push rate are read from server
 * config on each call, and subclasses override these, burnSpeed and the tank accessors to change
 * behavior. The menu reads state through menuData; energyView lets neighbors pull at the per-side
 * push rate.
 */
package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.menu.CoalGeneratorMenu;
import com.vallevan.colossalquarry.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Burns item (and, on the lava subclass, fluid) fuel into FE from an internal buffer; pushes FE to neighbors. */
public class CoalGeneratorBlockEntity extends BlockEntity implements MenuProvider {

    /** Number of values in {@link #menuData}; 32-bit values are split into two 16-bit halves. */
    public static final int DATA_COUNT = 11;

    /** Single-slot fuel; rejects non-fuel items. */
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // ItemStackHandler's insertItem consults this check, so non-burnables and fluid-fuel
            // containers are refused on insert.
            return acceptsItemFuel(stack);
        }
        @Override
        protected void onContentsChanged(int slot) {
            // Marks the block entity dirty so slot changes are saved.
            setChanged();
        }
    };

    /**
     * FE in the buffer; serverTick caps additions at capacity().
     */
    private int energy;
    /**
     * Burn ticks left on the current fuel item; a positive value means burning and sets LIT.
     */
    private int burnTime;
    /**
     * Burn ticks the current item started with, sent to the menu alongside burnTime.
     */
    private int burnDuration;

    public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
        this(ModContent.COAL_GENERATOR_BE.get(), pos, state);
    }

    /** Subclass hook for the {@link HeavyGeneratorBlockEntity} variant. */
    protected CoalGeneratorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- accessors and tunables (server config) -------------------------------------------------

    public ItemStackHandler fuel() {
        return fuel;
    }

    public int energyStored() {
        return energy;
    }

    public int capacity() {
        return ServerConfig.get(ServerConfig.INSTANCE.generatorBuffer);
    }

    /** FE produced per tick while burning. */
    public int output() {
        return ServerConfig.get(ServerConfig.INSTANCE.generatorOutput);
    }

    /** FE pushed out per neighbor per tick. */
    public int pushPerSide() {
        return ServerConfig.get(ServerConfig.INSTANCE.generatorPushPerSide);
    }

    /** Burn ticks consumed per tick. */
    public int burnSpeed() {
        // The base generator uses one burn tick per game tick; subclasses can override this to
        // burn faster.
        return 1;
    }

    public boolean isBurning() {
        return burnTime > 0;
    }

    /** True for burnable items that don't hold fluid fuel. */
    public boolean acceptsItemFuel(ItemStack stack) {
        // A lava bucket has an item burn time but is refused here because holdsFluidFuel catches
        // it.
        return Platform.burnTime(stack) > 0 && !holdsFluidFuel(stack);
    }

    /** Lava buckets and other fluid-fuel containers belong in the fluid tank, not here. */
    public static boolean holdsFluidFuel(ItemStack stack) {
        // Lava buckets are caught by item, whether or not lava has a FLUID_FUEL entry.
        if (stack.is(Items.LAVA_BUCKET)) return true;
        // An item that holds no fluid gives an empty Optional and counts as not fluid fuel.
        return FluidUtil.getFluidContained(stack)
                .map(FluidFuel::isFuel).orElse(false);
    }

    /** Consume one fuel item, leaving its crafting remainder if the slot empties. Returns its burn ticks, 0 if none. */
    protected int takeFuel() {
        ItemStack stack = fuel.getStackInSlot(0);
        if (!acceptsItemFuel(stack)) return 0;
        // Burn time and remainder are read while the slot still holds the item.
        int time = Platform.burnTime(stack);
        ItemStack remainder = stack.getCraftingRemainingItem();
        fuel.extractItem(0, 1, false);
        // The remainder goes in only if extraction emptied the slot. setStackInSlot skips
        // isItemValid, so a non-fuel remainder can sit in the slot, and later calls return 0 until
        // it is removed.
        if (!remainder.isEmpty() && fuel.getStackInSlot(0).isEmpty()) fuel.setStackInSlot(0, remainder);
        return time;
    }

    /** Fluid fuel held by this generator; the base coal generator has no tank. */
    public int tankAmount() {
        // With no tank, the menu's tank fields read 0.
        return 0;
    }

    public int tankCapacity() {
        return 0;
    }

    // ---- server tick ----------------------------------------------------------------------------

    public void serverTick() {
        // Config is read once per tick, so the whole tick uses one capacity and output.
        int capacity = capacity();
        int output = output();
        // Example: capacity 10000, output 40, energy 9970 gives 10010, so nothing burns and no
        // fuel is taken this tick; burning resumes once pushing has drained at least 10 FE.
        boolean headroom = energy + output <= capacity; // only burn while a full tick's output fits
        boolean changed = false;

        if (headroom) {
            // A new item is taken only after the previous burn ends; when takeFuel returns 0 the
            // generator stays idle.
            if (burnTime <= 0) {
                int time = takeFuel();
                if (time > 0) {
                    burnTime = time;
                    burnDuration = time;
                    changed = true;
                }
            }
            if (burnTime > 0) {
                int speed = burnSpeed();
                int used = Math.min(speed, burnTime); // (partial final tick: proportional output, floored)
                burnTime -= used;
                // Example: speed 4, burnTime 3, output 100 uses 3 ticks for 100*3/4 = 75 FE. The
                // long multiply keeps output*used from overflowing.
                int gain = used == speed ? output : (int) ((long) output * used / speed);
                energy = Math.min(capacity, energy + gain);
                changed = true;
            }
        }

        // Pushing runs even without headroom, which is how a full buffer drains.
        if (energy > 0) changed |= pushEnergy();

        boolean lit = burnTime > 0;
        var state = getBlockState();
        // The block state is rewritten only when LIT actually changes; UPDATE_ALL notifies
        // neighbors and clients.
        if (state.getValue(CoalGeneratorBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(CoalGeneratorBlock.LIT, lit), Block.UPDATE_ALL);
        }
        if (changed) setChanged();
    }

    /**
     * Visits directions in Direction.values() order (down, up, north, south, west, east), so with
     * little energy the earlier sides are fed first. Each neighbor is queried on the face toward
     * this block, offered at most pushPerSide, and only what it accepts is subtracted. Returns
     * whether any energy left.
     */
    private boolean pushEnergy() {
        int perSide = pushPerSide();
        boolean pushed = false;
        for (var dir : Direction.values()) {
            // Stops early once the buffer is empty.
            if (energy <= 0) break;
            var target = Platform.energyAt(level, worldPosition.relative(dir), dir.getOpposite());
            if (target == null || !target.canReceive()) continue;
            int sent = target.receiveEnergy(Math.min(perSide, energy), false);
            if (sent > 0) {
                energy -= sent;
                pushed = true;
            }
        }
        return pushed;
    }

    /** Extract-only energy view for the block's capability registration. */
    public final IEnergyStorage energyView =
            new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return 0; // the generator never consumes energy
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            var be = CoalGeneratorBlockEntity.this;
            // Example: perSide 80, energy 50, request 1000 yields 50. A pull gets no more per call
            // than the generator would push to one side.
            int out = Math.min(amount, Math.min(be.energy, be.pushPerSide())); // keeps feed == self-push rate
            if (!simulate && out > 0) {
                be.energy -= out;
                be.setChanged();
            }
            return out;
        }

        @Override
        public int getEnergyStored() {
            return CoalGeneratorBlockEntity.this.energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return CoalGeneratorBlockEntity.this.capacity();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    // ---- menu -----------------------------------------------------------------------------------

    public final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            var be = CoalGeneratorBlockEntity.this;
            // ContainerData values are synced to the client as 16-bit values, so 32-bit amounts
            // are split. Example: energy 70000 sends 4464 at index 0 and 1 at index 1, which a
            // reader rejoins as (1 << 16) | 4464.
            return switch (index) {
                case 0 -> be.energy & 0xFFFF;
                case 1 -> be.energy >>> 16;
                case 2 -> be.capacity() & 0xFFFF;
                case 3 -> be.capacity() >>> 16;
                case 4 -> be.burnTime;
                case 5 -> be.burnDuration;
                case 6 -> be.burnTime > 0 ? be.output() : 0; // live FE/t "now" (0 when not burning)
                case 7 -> be.tankAmount() & 0xFFFF;
                case 8 -> be.tankAmount() >>> 16;
                case 9 -> be.tankCapacity() & 0xFFFF;
                case 10 -> be.tankCapacity() >>> 16;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // read-only; server is authoritative
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    @Override
    public Component getDisplayName() {
        // The menu title is the block's own name, so each generator block shows its own title.
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(
            int containerId, Inventory inv,
            Player player) {
        // Server-side menu built over this block entity.
        return new CoalGeneratorMenu(containerId, inv, this);
    }

    // ---- persistence ----------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("fuel", fuel.serializeNBT(registries));
        tag.putInt("energy", energy);
        tag.putInt("burn_time", burnTime);
        tag.putInt("burn_duration", burnDuration);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as 0, so a tag without them loads as an idle, empty generator.
        fuel.deserializeNBT(registries, tag.getCompound("fuel"));
        energy = tag.getInt("energy");
        burnTime = tag.getInt("burn_time");
        burnDuration = tag.getInt("burn_duration");
    }

    /**
     * Sets the buffer directly, with no cap at capacity() and no setChanged; callers that need the
     * value saved must mark the entity dirty.
     */
    public void setEnergy(int v) { this.energy = v; }
}
