package com.vallevan.colossalquarry.rig;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * The rig's output tanks. Each tank is either empty or holds exactly one fluid type.
 */
public final class RigFluids {

    /**
     * The rest of this class and the saved list both assume exactly this many tanks, indexed 0 to
     * TANKS-1.
     */
    public static final int TANKS = 2;

    private final FluidTank[] tanks = new FluidTank[TANKS];
    private final Runnable onChange;
    private final Runnable onDrained;

    public RigFluids(int capacityMb, Runnable onChange, Runnable onDrained) {
        this.onChange = onChange;
        this.onDrained = onDrained;
        for (int i = 0; i < TANKS; i++) {
            // Each tank reports its own content changes through onChange, so callers never need to
            // signal a change themselves.
            tanks[i] = new FluidTank(capacityMb) {
                @Override
                protected void onContentsChanged() {
                    RigFluids.this.onChange.run();
                }
            };
        }
    }

    public FluidTank tank(int i) {
        return tanks[i];
    }

    public boolean isEmpty() {
        for (FluidTank t : tanks) {
            if (!t.isEmpty()) return false;
        }
        return true;
    }

    /** A 1000mb source stack for a fluid state; an empty state yields an empty stack. */
    public static FluidStack sourceStack(FluidState state) {
        if (state.isEmpty()) return FluidStack.EMPTY;
        Fluid f = state.getType();
        // Flowing states are turned into their source fluid, so a flowing block and a source block
        // give equal stacks and can share one tank.
        if (f instanceof FlowingFluid flowing) {
            f = flowing.getSource();
        }
        return new FluidStack(f, FluidType.BUCKET_VOLUME);
    }

    /**
     * Routes a fluid into the output tanks: top up a tank already holding the same fluid first,
     * then spill into an empty tank. Never touches a tank holding a different fluid.
     */
    public int fill(FluidStack fluid, IFluidHandler.FluidAction action) {
        if (fluid.isEmpty()) return 0;
        int done = 0;
        // Work on a copy so that shrinking the remainder never alters the caller's stack.
        FluidStack left = fluid.copy();
        // Topping up tanks that already match comes first. Otherwise one fluid could start a
        // second tank while the first still has room. Example: with capacity 1000, tank 1 holds
        // 800 water and tank 0 is empty; filling 500 water puts 200 into tank 1 and 300 into tank
        // 0.
        for (FluidTank t : tanks) {
            if (left.isEmpty()) break;
            if (!t.isEmpty() && FluidStack.isSameFluidSameComponents(t.getFluid(), left)) {
                int in = t.fill(left, action);
                done += in;
                left.shrink(in);
            }
        }
        for (FluidTank t : tanks) {
            if (left.isEmpty()) break;
            if (t.isEmpty()) {
                int in = t.fill(left, action);
                done += in;
                left.shrink(in);
            }
        }
        // Only the amount accepted is returned. Any part that fits in neither tank is refused.
        return done;
    }

    /** Drains one tank; only an executed, non-empty drain runs the drained callback. */
    public FluidStack drain(int tank, int max, IFluidHandler.FluidAction action) {
        FluidStack out = tanks[tank].drain(max, action);
        // Simulated drains and drains that return nothing do not fire onDrained.
        if (action.execute() && !out.isEmpty()) {
            onDrained.run();
        }
        return out;
    }

    /**
     * A fill-locked, drain-all handler over the output tanks, optionally chained behind another
     * handler. The output tanks are exposed and drained first.
     */
    public IFluidHandler outputHandler(@Nullable IFluidHandler extra) {
        // Indexes below TANKS are this object's tanks. Higher indexes are shifted onto extra: with
        // a one-tank extra, getTanks is 3 and index 2 maps to extra's tank 0.
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return TANKS + (extra != null ? extra.getTanks() : 0);
            }

            @Override
            public FluidStack getFluidInTank(int tank) {
                if (tank < TANKS) return tanks[tank].getFluid();
                return extra != null ? extra.getFluidInTank(tank - TANKS) : FluidStack.EMPTY;
            }

            @Override
            public int getTankCapacity(int tank) {
                if (tank < TANKS) return tanks[tank].getCapacity();
                return extra != null ? extra.getTankCapacity(tank - TANKS) : 0;
            }

            @Override
            public boolean isFluidValid(int tank, FluidStack stack) {
                // Nothing may be inserted through this handler. The output tanks are filled only
                // through RigFluids.fill.
                return false;
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                return 0;
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                if (resource.isEmpty()) return FluidStack.EMPTY;
                for (int i = 0; i < TANKS; i++) {
                    // Only the first matching tank is drained. If both tanks hold the same fluid,
                    // one call returns at most one tank's contents, and extra is asked only when
                    // no output tank matches.
                    if (FluidStack.isSameFluidSameComponents(tanks[i].getFluid(), resource)) {
                        return RigFluids.this.drain(i, resource.getAmount(), action);
                    }
                }
                return extra != null ? extra.drain(resource, action) : FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                // Drains the first non-empty output tank. Extra is used only when both output
                // tanks are empty.
                for (int i = 0; i < TANKS; i++) {
                    if (!tanks[i].isEmpty()) {
                        return RigFluids.this.drain(i, maxDrain, action);
                    }
                }
                return extra != null ? extra.drain(maxDrain, action) : FluidStack.EMPTY;
            }
        };
    }

    /** A list of compounds (an empty compound marks an empty tank) so positions stay stable. */
    public ListTag save(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (FluidTank t : tanks) {
            // The empty compound placeholder keeps list index i tied to tank i.
            list.add(t.getFluid().isEmpty() ? new CompoundTag()
                    : t.getFluid().save(registries));
        }
        return list;
    }

    /** Restores each tank from its list entry; a missing or empty entry empties the tank. */
    public void load(ListTag list, HolderLookup.Provider registries) {
        for (int i = 0; i < TANKS; i++) {
            // A list shorter than TANKS empties the tanks it does not cover, and extra entries are
            // ignored.
            CompoundTag t = i < list.size() ? list.getCompound(i) : new CompoundTag();
            tanks[i].setFluid(t.isEmpty() ? FluidStack.EMPTY
                    : FluidStack.parseOptional(registries, t));
        }
    }

    /** True when the tag holds a list under the key. */
    public static boolean isList(CompoundTag tag, String key) {
        // The key must hold a list; a key holding any other tag type reads as false.
        return tag.contains(key, Tag.TAG_LIST);
    }
}
