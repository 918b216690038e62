// Stand-in for Minecraft 1.21.1's RegistryOps: DynamicOps that also carry the registries, so codecs of
// registry-bound values (holders, tags, data-driven entries) can look them up.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, lookupProvider);
    }

    public <E> Optional<HolderOwner<E>> owner(ResourceKey<? extends Registry<? extends E>> key) {
        return lookupProvider.<E>lookup(key).map(l -> l);
    }
    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return lookupProvider.<E>lookup(key).map(l -> l);
    }
    /** Stand-in access to the registries these ops carry. */
    public HolderLookup.Provider lookupProvider() { return lookupProvider; }
}
