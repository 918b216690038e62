package com.vallevan.colossalquarry.silo;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * {@link IFluidHandler} over a silo's fluids: one tank per stored fluid type when draining is
 * allowed, plus one empty tank for filling while fewer than four types are stored.
 */
public final class SiloFluidHandler implements IFluidHandler {
    private final SiloStorage storage;
    private final boolean canFill;
    private final boolean canDrain;

    /** @param canFill whether external fills may enter
     *  @param canDrain whether external drains may leave */
    public SiloFluidHandler(SiloStorage storage, boolean canFill, boolean canDrain) {
        this.storage = storage;
        this.canFill = canFill;
        this.canDrain = canDrain;
    }

    @Override
    public int getTanks() {
        if (canDrain) {
            int stored = storage.fluids().size();
            // A fill tank is shown only while fewer than four types are stored. For example, 2
            // fluids give tanks 0–1 stored and tank 2 for filling.
            return stored + (canFill && stored < SiloStorage.MAX_FLUID_TYPES ? 1 : 0);
        }
        return canFill ? 1 : 0;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        if (!canDrain || tank < 0 || tank >= storage.fluids().size()) return FluidStack.EMPTY;
        return storage.fluids().get(tank).stack(Integer.MAX_VALUE);
    }

    @Override
    public int getTankCapacity(int tank) {
        long here = canDrain && tank >= 0 && tank < storage.fluids().size()
                ? storage.fluids().get(tank).amount() : 0;
        long room = canFill ? storage.fluidRoom() : 0;
        // Stored amount plus free room, clamped to int for the handler API.
        return (int) Math.min(Integer.MAX_VALUE, here + room);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        // A simulated one-unit fill, ignoring the tank index.
        return canFill && storage.fill(stack.copyWithAmount(1), true) > 0;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // The tank index is ignored; the storage decides where the fluid goes.
        return canFill ? storage.fill(resource, action.simulate()) : 0;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return canDrain ? storage.drain(resource, resource.getAmount(), action.simulate()) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return canDrain ? storage.drainAny(maxDrain, action.simulate()) : FluidStack.EMPTY;
    }
}
