// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry known by key before the entry
// exists. It binds lazily to the registry's holder (looked up through BuiltInRegistries.REGISTRY), or
// to the value its DeferredRegister created when that registry isn't a known one.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceLocation registryName, ResourceLocation valueName) {
        return create(ResourceKey.<R>createRegistryKey(registryName), valueName);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    @Override
    @SuppressWarnings("unchecked")
    public T get() { return (T) value(); }

    @Override
    public R value() {
        Holder<R> h = bind(true);
        return h.value();
    }

    /** Binds to the registry's holder, or to the value created by the DeferredRegister. */
    @SuppressWarnings("unchecked")
    @Nullable
    protected Holder<R> bind(boolean throwOnMissing) {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) ((Registry<Registry<?>>) (Registry<?>) BuiltInRegistries.REGISTRY).get(key.registry());
            if (registry == null) registry = (Registry<R>) NeoForgeRegistries.byKey(key.registry());
            if (registry != null) holder = registry.getHolder(key).orElse(null);
        }
        // A missing registry also ends here as a NullPointerException, unless a value was bound
        // directly. NeoForge throws IllegalStateException for a missing registry and
        // NullPointerException only for a missing entry.
        if (holder == null && throwOnMissing) throw new NullPointerException("Trying to access unbound value: " + key);
        return holder;
    }

    /** Binds this holder to a value directly (used by DeferredRegister for registries it can't find). */
    void bindDirect(R value) { if (holder == null) holder = Holder.direct(value); }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @Nullable
    public Holder<R> getDelegate() {
        Holder<R> h = bind(false);
        return h == null ? this : h;
    }

    @Override
    public boolean isBound() { Holder<R> h = bind(false); return h != null && h.isBound(); }

    @Override
    public boolean is(ResourceLocation id) { return id.equals(key.location()); }

    @Override
    public boolean is(ResourceKey<R> resourceKey) { return resourceKey == key || resourceKey.equals(key); }

    @Override
    public boolean is(Predicate<ResourceKey<R>> filter) { return filter.test(key); }

    @Override
    public boolean is(TagKey<R> tagKey) { Holder<R> h = bind(false); return h != null && h.is(tagKey); }

    @Override
    @Deprecated
    public boolean is(Holder<R> other) { return other.is(key); }

    @Override
    public Stream<TagKey<R>> tags() { Holder<R> h = bind(false); return h == null ? Stream.empty() : h.tags(); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public Kind kind() { return Kind.REFERENCE; }

    @Override
    public boolean canSerializeIn(HolderOwner<R> owner) { Holder<R> h = bind(false); return h != null && h.canSerializeIn(owner); }

    @Override
    @Nullable
    public <A> A getData(DataMapType<R, A> type) { Holder<R> h = bind(false); return h == null ? null : h.getData(type); }

    @Override
    public String getRegisteredName() { return key.location().toString(); }

    @Override
    public boolean equals(Object obj) { return this == obj || obj instanceof Holder<?> h && h.kind() == Kind.REFERENCE && h.unwrapKey().equals(Optional.of(key)); }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
