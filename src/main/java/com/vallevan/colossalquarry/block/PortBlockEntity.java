/*
 * Keeps each rig port's link to its controller, its item/fluid mode, its energy mode, a push timer
 * and the conveyor silo links it feeds. The item, energy and fluid capability getters resolve
 * through controller() on every call and return null without a formed, loaded rig. Relinking,
 * changing the energy mode or starting or stopping conveyor feeding invalidates capabilities, so
 * neighbours ask again. The push ticks, run by PortBlock's ticker while PUSH is set, move items,
 * fluid or energy into adjacent non-rig handlers. Each push simulates first, executes, and hands
 * any refused remainder back to the rig. All of this state is saved to and read back from NBT.
 */
package com.vallevan.colossalquarry.block;

import com.vallevan.colossalquarry.ModContent;
import com.vallevan.colossalquarry.config.ServerConfig;
import com.vallevan.colossalquarry.conveyor.ConveyorLines;
import com.vallevan.colossalquarry.platform.Platform;
import com.vallevan.colossalquarry.rig.EnergyPortMode;
import com.vallevan.colossalquarry.rig.ItemPortMode;
import com.vallevan.colossalquarry.rig.PartType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

public class PortBlockEntity extends BlockEntity {

    /**
     * Null while the port is not linked to any controller.
     */
    @Nullable private BlockPos controllerPos;
    private ItemPortMode mode = ItemPortMode.PULL;
    private EnergyPortMode energyMode = EnergyPortMode.INPUT;
    /**
     * Counts ticks between pushes for pushTick and fluidPushTick; energyPushTick ignores it and
     * runs every tick.
     */
    private int pushTimer;

    /**
     * Silo row terminals this port's output feeds, each with its conveyor
     * distance. Empty when the port feeds no conveyor.
     */
    private List<ConveyorLines.Link> siloLinks = List.of();

    public PortBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.PORT_BE.get(), pos, state);
    }

    public PartType partType() {
        // If the state does not belong to a PortBlock, this falls back to CASING, which no
        // capability getter answers to.
        return getBlockState().getBlock() instanceof PortBlock b ? b.partType : PartType.CASING;
    }

    @Nullable
    public BlockPos controllerPos() {
        return controllerPos;
    }

    /** Links this port to a controller; pass null to detach. */
    public void link(@Nullable BlockPos controller) {
        // Returns early on an unchanged link, so it neither marks the port dirty nor invalidates
        // capabilities.
        if (Objects.equals(controller, controllerPos)) {
            return;
        }
        this.controllerPos = controller;
        setChanged();
        // Level is null while the entity is not yet in a world; capabilities are only invalidated
        // once it is.
        if (level != null) {
            Platform.invalidateCapabilities(level, worldPosition);
        }
    }

    /** The linked controller only when it's actually formed and loaded. */
    @Nullable
    public QuarryControllerBlockEntity controller() {
        // Checks isLoaded first, so an unloaded controller yields null instead of a lookup in its
        // chunk.
        if (controllerPos == null || level == null || !level.isLoaded(controllerPos)) {
            return null;
        }
        return level.getBlockEntity(controllerPos) instanceof QuarryControllerBlockEntity rig && rig.isFormed() ? rig : null;
    }

    public ItemPortMode mode() {
        return mode;
    }

    public ItemPortMode cycleMode() {
        // Goes through setMode so the PUSH state follows the new mode.
        setMode(mode.next());
        return mode;
    }

    public void setMode(ItemPortMode mode) {
        this.mode = mode;
        setChanged();
        // PUSH is set only in ItemPortMode.PUSH, which also drives fluid ports.
        setPushState(mode == ItemPortMode.PUSH);
    }

    public EnergyPortMode energyMode() {
        return energyMode;
    }

    public EnergyPortMode cycleEnergyMode() {
        setEnergyMode(energyMode.next());
        return energyMode;
    }

    public void setEnergyMode(EnergyPortMode mode) {
        // Computed before the assignment, so capabilities are invalidated only on a real change.
        boolean changed = mode != energyMode;
        this.energyMode = mode;
        setChanged();
        // Output ports push on a ticker; other modes just expose storage.
        setPushState(mode == EnergyPortMode.OUTPUT);
        if (changed && level != null) {
            // The exposed energy storage depends on the mode, so refresh capabilities.
            Platform.invalidateCapabilities(level, worldPosition);
        }
    }

    private void setPushState(boolean push) {
        BlockState state = getBlockState();
        // Writes only when PUSH differs, so repeated calls cause no block updates.
        if (level != null && state.getValue(PortBlock.PUSH) != push) {
            // UPDATE_ALL notifies neighbours and clients; the new state makes PortBlock.getTicker
            // decide again whether to tick.
            level.setBlock(worldPosition, state.setValue(PortBlock.PUSH, push), Block.UPDATE_ALL);
        }
    }

    public List<ConveyorLines.Link> siloLinks() {
        return siloLinks;
    }

    /** While the port feeds a conveyor, pipes and hoppers see no item handler on it. */
    public boolean feedsConveyor() {
        return !siloLinks.isEmpty();
    }

    public void setSiloLinks(List<ConveyorLines.Link> links) {
        // An equal list is a no-op; otherwise an unmodifiable copy is stored, so later changes to
        // the caller's list do not leak in.
        if (links.equals(siloLinks)) {
            return;
        }
        boolean wasFeeding = feedsConveyor();
        this.siloLinks = List.copyOf(links);
        setChanged();
        // Capabilities are refreshed only when feeding flips between none and some links, since
        // that alone changes what itemHandler returns.
        if (level != null && wasFeeding != feedsConveyor()) {
            // The port's next exposure flips between its output and nothing at all.
            Platform.invalidateCapabilities(level, worldPosition);
        }
        // The controller hears about every change of links, even when the feeding state stays the
        // same.
        QuarryControllerBlockEntity rig = controller();
        if (rig != null) {
            rig.onSiloLinksChanged();
        }
    }

    /**
     * Item capability for any side: item ports expose the rig's output buffer,
     * unless the port feeds a conveyor, in which case nothing is exposed.
     */
    @Nullable
    public IItemHandler itemHandler(@Nullable Direction side) {
        // Null for non-item ports and for ports feeding a conveyor.
        if (partType() != PartType.ITEM_PORT || feedsConveyor()) {
            return null;
        }
        QuarryControllerBlockEntity rig = controller();
        return rig == null ? null : rig.outputHandler();
    }

    /**
     * Energy capability for any side: OUTPUT mode exposes the rig's output
     * view, other modes the rig's main energy storage.
     */
    @Nullable
    public IEnergyStorage energyStorage(@Nullable Direction side) {
        if (partType() != PartType.ENERGY_PORT) {
            return null;
        }
        QuarryControllerBlockEntity rig = controller();
        if (rig == null) {
            return null;
        }
        // OUTPUT mode exposes the energyOutput view; INPUT and every other mode expose energy().
        return energyMode == EnergyPortMode.OUTPUT ? rig.energyOutput() : rig.energy();
    }

    /**
     * Fluid capability for any side: fluid ports expose the rig's
     * {@link QuarryControllerBlockEntity#fluidOutputHandler}.
     */
    @Nullable
    public IFluidHandler fluidHandler(@Nullable Direction side) {
        if (partType() != PartType.FLUID_PORT) {
            return null;
        }
        QuarryControllerBlockEntity rig = controller();
        return rig == null ? null : rig.fluidOutputHandler();
    }

    /**
     * Active fluid push: drains the rig's fluid output into any adjacent
     * external fluid handler, at a configured rate.
     */
    public void fluidPushTick() {
        // With an interval of 10 the timer reaches 10 on the tenth call, the push runs and the
        // timer resets; an interval of 1 or less pushes every tick.
        if (++pushTimer < ServerConfig.get(ServerConfig.INSTANCE.fluidPortPushInterval)) {
            return;
        }
        pushTimer = 0;
        QuarryControllerBlockEntity rig = controller();
        if (rig == null) {
            return;
        }
        IFluidHandler from = rig.fluidOutputHandler();
        // One budget is shared across all six sides and every tank for this push.
        int budget = ServerConfig.get(ServerConfig.INSTANCE.fluidPortPushAmount);
        for (Direction dir : Direction.values()) {
            if (budget <= 0) {
                break;
            }
            BlockPos target = worldPosition.relative(dir);
            // Skips rig parts, so the rig never pushes into its own walls or ports.
            if (level.getBlockState(target).getBlock() instanceof RigPartBlock) {
                continue;
            }
            // Asks the neighbour through the face that looks back at this port.
            IFluidHandler to = Platform.fluidHandlerAt(level, target, dir.getOpposite());
            if (to == null) {
                continue;
            }
            for (int tank = 0; tank < from.getTanks() && budget > 0; tank++) {
                FluidStack have = from.getFluidInTank(tank);
                if (have.isEmpty()) {
                    continue;
                }
                // Simulates draining at most the rest of the budget: with a budget of 1000 and 300
                // mB in the tank, it asks for 300.
                FluidStack peek = from.drain(
                        have.copyWithAmount(Math.min(budget, have.getAmount())),
                        IFluidHandler.FluidAction.SIMULATE);
                if (peek.isEmpty()) {
                    continue;
                }
                // A simulated fill finds how much fits, and then exactly that much is drained for
                // real.
                int fits = to.fill(peek, IFluidHandler.FluidAction.SIMULATE);
                if (fits <= 0) {
                    continue;
                }
                FluidStack taken = from.drain(peek.copyWithAmount(fits), IFluidHandler.FluidAction.EXECUTE);
                int went = to.fill(taken, IFluidHandler.FluidAction.EXECUTE);
                // The budget only counts fluid that actually went in, not what was drained.
                budget -= went;
                // Give back whatever the target refused.
                if (went < taken.getAmount()) {
                    // If the real fill takes less than the simulation promised, the difference
                    // goes back to the rig.
                    rig.giveBackFluid(taken.copyWithAmount(taken.getAmount() - went));
                }
            }
        }
    }

    /**
     * Active push: spills the output buffer into any adjacent external item
     * handler, at a configured rate. A rejected remainder is stored back in the rig.
     */
    public void pushTick() {
        if (++pushTimer < ServerConfig.get(ServerConfig.INSTANCE.itemPortPushInterval)) {
            return;
        }
        pushTimer = 0;
        QuarryControllerBlockEntity rig = controller();
        // Ports feeding a conveyor never push into neighbours.
        if (rig == null || feedsConveyor()) {
            return;
        }
        IItemHandler from = rig.outputHandler();
        int budget = ServerConfig.get(ServerConfig.INSTANCE.itemPortPushAmount);
        for (Direction dir : Direction.values()) {
            if (budget <= 0) {
                break;
            }
            BlockPos target = worldPosition.relative(dir);
            // Never push into rig parts.
            if (level.getBlockState(target).getBlock() instanceof RigPartBlock) {
                continue;
            }
            IItemHandler to = Platform.itemHandlerAt(level, target, dir.getOpposite());
            if (to == null) {
                continue;
            }
            for (int slot = 0; slot < from.getSlots() && budget > 0; slot++) {
                // Simulates taking up to the remaining budget from this slot.
                ItemStack peek = from.extractItem(slot, budget, true);
                if (peek.isEmpty()) {
                    continue;
                }
                ItemStack left = ItemHandlerHelper.insertItemStacked(to, peek, true);
                // Counts what the target would take: offering 32 with 12 left over moves 20.
                int moved = peek.getCount() - left.getCount();
                if (moved > 0) {
                    ItemStack taken = from.extractItem(slot, moved, false);
                    ItemStack rest = ItemHandlerHelper.insertItemStacked(to, taken, false);
                    // The budget drops by what actually entered the target, which may be less than
                    // what was taken out.
                    budget -= taken.getCount() - rest.getCount();
                    if (!rest.isEmpty()) {
                        // Anything the target refused on the real insert is stored back in the
                        // rig.
                        rig.store(rest);
                    }
                }
            }
        }
    }

    /**
     * Active push: sends energy from the rig's buffer into any adjacent
     * {@link IEnergyStorage}. Rig parts are skipped as targets so the rig never
     * feeds its own buffer through another port.
     */
    public void energyPushTick() {
        // If the ticker still runs while the mode is not OUTPUT, PUSH is cleared so the ticker is
        // dropped, and nothing is sent.
        if (energyMode != EnergyPortMode.OUTPUT) { setPushState(false); return; }
        QuarryControllerBlockEntity rig = controller();
        // Stops early when the rig's main storage is empty or no formed rig is linked.
        if (rig == null || rig.energy().getEnergyStored() <= 0) return;
        IEnergyStorage from = rig.energyOutput();
        for (Direction dir : Direction.values()) {
            BlockPos target = worldPosition.relative(dir);
            if (level.getBlockState(target).getBlock() instanceof RigPartBlock) continue;
            IEnergyStorage to = Platform.energyAt(level, target, dir.getOpposite());
            if (to == null || !to.canReceive()) continue;
            // The offer is worked out again for each side, so energy sent earlier lowers what
            // later sides can get; the loop stops once nothing is left.
            int offer = from.extractEnergy(Integer.MAX_VALUE, true);
            if (offer <= 0) break;
            // A simulated receive finds what fits; only that much is then taken from the rig.
            int fits = to.receiveEnergy(offer, true);
            if (fits > 0) {
                int taken = from.extractEnergy(fits, false);
                int sent = to.receiveEnergy(taken, false);
                // Return any energy that didn't fit.
                if (sent < taken) rig.energyStorage().giveBack(taken - sent);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (controllerPos != null) {
            tag.put("controller", NbtUtils.writeBlockPos(controllerPos));
        }
        // The item mode is always written, but energy_mode only for energy ports.
        tag.putString("mode", mode.id);
        if (partType() == PartType.ENERGY_PORT) {
            tag.putString("energy_mode", energyMode.id);
        }
        // silo_links is left out when empty; loading then reads an empty list.
        if (!siloLinks.isEmpty()) {
            ListTag links = new ListTag();
            for (ConveyorLines.Link l : siloLinks) {
                CompoundTag lt = new CompoundTag();
                lt.put("terminal", NbtUtils.writeBlockPos(l.terminal()));
                lt.putInt("distance", l.distance());
                links.add(lt);
            }
            tag.put("silo_links", links);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing controller entry loads as null, meaning unlinked.
        controllerPos = NbtUtils.readBlockPos(tag, "controller").orElse(null);
        mode = ItemPortMode.byId(tag.getString("mode"));
        energyMode = EnergyPortMode.byId(tag.getString("energy_mode"));
        List<ConveyorLines.Link> links = new ArrayList<>();
        ListTag linkList = tag.getList("silo_links", Tag.TAG_COMPOUND);
        for (int i = 0; i < linkList.size(); i++) {
            CompoundTag lt = linkList.getCompound(i);
            // Entries without a readable terminal are dropped; a missing distance reads as 0.
            NbtUtils.readBlockPos(lt, "terminal")
                .ifPresent(pos -> links.add(new ConveyorLines.Link(pos, lt.getInt("distance"))));
        }
        // Stored as an unmodifiable copy, like the lists set through setSiloLinks.
        siloLinks = List.copyOf(links);
    }
}
