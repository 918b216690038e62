package com.vallevan.colossalquarry.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a single capability, resolving the handler per side. Every optional
 * handed out is tracked so {@link #invalidate()} can invalidate all of them.
 */
public final class ForgeCapabilityProvider<H> implements ICapabilityProvider {

    private final Capability<H> capability;
    private final Function<Direction, @Nullable H> handler;
    private final List<LazyOptional<?>> handedOut = new ArrayList<>();

    public ForgeCapabilityProvider(Capability<H> capability, Function<Direction, @Nullable H> handler) {
        this.capability = capability;
        this.handler = handler;
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Identity comparison; any other capability gets an empty optional, and so does a side for
        // which the handler returns null.
        if (cap != capability) return LazyOptional.empty();
        H h = handler.apply(side);
        if (h == null) return LazyOptional.empty();
        // A fresh optional on every lookup, wrapping the handler resolved for this side at lookup
        // time, so each one can be invalidated on its own.
        LazyOptional<H> opt = LazyOptional.of(() -> h);
        // Prune the tracking list first so repeated lookups don't accumulate
        // already-invalidated optionals.
        handedOut.removeIf(o -> !o.isPresent());
        handedOut.add(opt);
        // The cast holds because cap is the provider's own capability here, so T is H.
        return opt.cast();
    }

    /** Invalidates every optional this provider handed out. */
    public void invalidate() {
        // Copy and clear before invalidating, so a listener run by invalidate() that looks the
        // capability up again adds to the emptied list rather than the one being walked.
        List<LazyOptional<?>> copy = List.copyOf(handedOut);
        handedOut.clear();
        copy.forEach(LazyOptional::invalidate);
    }
}
