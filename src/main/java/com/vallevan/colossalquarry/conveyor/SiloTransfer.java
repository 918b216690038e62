package com.vallevan.colossalquarry.conveyor;

import com.vallevan.colossalquarry.block.PortBlockEntity;
import com.vallevan.colossalquarry.block.QuarryControllerBlockEntity;
import com.vallevan.colossalquarry.block.SiloTerminalBlockEntity;
import com.vallevan.colossalquarry.rig.RigFluids;
import com.vallevan.colossalquarry.silo.SiloStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Pushes a rig's held items, buffered items and fluids into the silo terminals its item ports
 * are linked to.
 */
public final class SiloTransfer {
    private SiloTransfer() {}

    /** Server ticks between transfers. */
    public static final int INTERVAL = 10;

    /**
     * The silo terminals reachable from any of the given item ports, nearest first, merging over
     * parallel links.
     */
    public static List<BlockPos> linkedTerminals(Level level, List<BlockPos> ports) {
        Map<BlockPos, Integer> best = new HashMap<>(); // min distance per silo (the push order)
        for (BlockPos p : ports) {
            if (!level.isLoaded(p) || !(level.getBlockEntity(p) instanceof PortBlockEntity port)) {
                continue;
            }
            for (ConveyorLines.Link l : port.siloLinks()) {
                best.merge(l.terminal(), l.distance(), Math::min);
            }
        }
        if (best.isEmpty()) {
            return List.of();
        }
        List<Map.Entry<BlockPos, Integer>> list = new ArrayList<>(best.entrySet());
        // Total order (position breaks ties): deterministic, map-iteration-independent.
        list.sort((a, b) -> a.getValue().intValue() != b.getValue().intValue()
                ? Integer.compare(a.getValue(), b.getValue())
                : Long.compare(a.getKey().asLong(), b.getKey().asLong()));
        List<BlockPos> out = new ArrayList<>(list.size());
        for (Map.Entry<BlockPos, Integer> e : list) {
            out.add(e.getKey());
        }
        return out;
    }

    /** A load-checked lookup of a silo terminal, or {@code null} if unloaded, removed or not formed. */
    @Nullable
    public static SiloTerminalBlockEntity terminal(Level level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof SiloTerminalBlockEntity t
                && !t.isRemoved() && t.isFormed() ? t : null;
    }

    /**
     * Insert the rig's items (held stacks and buffer) and fluids into the given terminals, in
     * order, draining each tank / buffer slot only by what was accepted. Unavailable terminals are
     * skipped. Returns true if anything moved.
     */
    public static boolean transfer(ServerLevel level, QuarryControllerBlockEntity rig, List<BlockPos> terminals) {
        boolean moved = false;
        for (BlockPos pos : terminals) {
            SiloTerminalBlockEntity t = terminal(level, pos);
            if (t == null) {
                continue;
            }
            SiloStorage storage = t.storage();
            moved |= moveItems(rig, storage);
            moved |= moveFluids(rig.fluids(), storage);
        }
        return moved;
    }

    private static boolean moveItems(QuarryControllerBlockEntity rig, SiloStorage storage) {
        boolean moved = false;

        // Held stacks first.
        List<ItemStack> held = rig.held();
        for (int i = 0; i < held.size(); i++) {
            ItemStack stack = held.get(i);
            ItemStack left = storage.insert(stack, false);
            if (left.getCount() != stack.getCount()) {
                moved = true;
                if (left.isEmpty()) {
                    held.remove(i--);
                } else {
                    held.set(i, left);
                }
            }
        }
        if (moved) {
            rig.setChanged(); // held list mutated outside its own setters
        }

        // Then the buffer, a slot at a time, amount-first.
        ItemStackHandler buffer = rig.buffer();
        for (int slot = 0; slot < buffer.getSlots(); slot++) {
            ItemStack stack = buffer.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            long fits = storage.insert(stack, stack.getCount(), true); // simulate
            if (fits > 0) {
                ItemStack taken = buffer.extractItem(slot, (int) fits, false);
                ItemStack rest = storage.insert(taken, false);
                if (!rest.isEmpty()) {
                    rig.store(rest); // shouldn't happen after the simulate; keep nothing lost
                }
                moved = true;
            }
        }
        return moved;
    }

    private static boolean moveFluids(RigFluids fluids, SiloStorage storage) {
        boolean moved = false;
        for (int i = 0; i < RigFluids.TANKS; i++) {
            FluidStack in = fluids.tank(i).getFluid();
            if (in.isEmpty()) {
                continue;
            }
            int fits = storage.fill(in, true);
            if (fits > 0) {
                FluidStack taken = fluids.drain(i, fits, IFluidHandler.FluidAction.EXECUTE);
                int went = storage.fill(taken, false);
                if (went < taken.getAmount()) {
                    fluids.fill(taken.copyWithAmount(taken.getAmount() - went), IFluidHandler.FluidAction.EXECUTE);
                }
                moved = true;
            }
        }
        return moved;
    }

    /** Item totals across the given terminals: {@code [stored, capacity]}. */
    public static long[] totals(Level level, List<BlockPos> terminals) {
        long items = 0, cap = 0;
        for (BlockPos pos : terminals) {
            SiloTerminalBlockEntity t = terminal(level, pos);
            if (t != null) {
                items += t.storage().totalItems();
                cap += t.storage().itemCapacity();
            }
        }
        return new long[] {items, cap};
    }
}
