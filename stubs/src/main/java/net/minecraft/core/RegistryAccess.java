// Stand-in for Minecraft 1.21.1's RegistryAccess: the set of registries a level or server knows, by key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Map.of()).freeze();

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
    @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }
    /**
     * Copies the registries into a new access but leaves each registry as it is. Minecraft's
     * freeze also calls freeze on every registry it copies, which stops any further registration.
     */
    default Frozen freeze() {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> m = new LinkedHashMap<>();
        registries().forEach(e -> m.put(e.key(), e.value()));
        return new ImmutableRegistryAccess(m).freeze();
    }

    /** Every registry of the given root registry (e.g. BuiltInRegistries.REGISTRY). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            @SuppressWarnings("unchecked")
            @Override public <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> key) {
                return Optional.ofNullable((Registry<T>) ((Registry<Registry<?>>) root).get(key.location()));
            }
            @Override public Stream<RegistryEntry<?>> registries() { return root.stream().map(RegistryEntry::fromUntyped); }
        };
    }

    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings("unchecked")
        static <T> RegistryEntry<T> fromUntyped(Registry<?> r) {
            Registry<T> reg = (Registry<T>) r;
            return new RegistryEntry<>(reg.key(), reg);
        }
    }

    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries;

        /**
         * When two registries share a key, the later one silently replaces the earlier here.
         * Minecraft collects into an unmodifiable map and throws on the duplicate key.
         */
        public ImmutableRegistryAccess(List<? extends Registry<?>> list) {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> m = new LinkedHashMap<>();
            for (Registry<?> r : list) m.put(r.key(), r);
            this.registries = m;
        }
        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> map) {
            this.registries = Map.copyOf(map);
        }
        /**
         * A repeated key keeps the last entry here, where Minecraft's collector throws.
         */
        public ImmutableRegistryAccess(Stream<RegistryEntry<?>> entries) {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> m = new LinkedHashMap<>();
            entries.forEach(e -> m.put(e.key(), e.value()));
            this.registries = m;
        }

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }
        @Override public Stream<RegistryEntry<?>> registries() { return registries.values().stream().map(RegistryEntry::fromUntyped); }
        @Override public Frozen freeze() {
            ImmutableRegistryAccess self = this;
            return new Frozen() {
                @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return self.registry(key); }
                @Override public Stream<RegistryEntry<?>> registries() { return self.registries(); }
            };
        }
    }
}
