// Stand-in for Minecraft 1.21.1's DataComponentMap: a read-only map from component type to value, and its
// Builder.
package net.minecraft.core.component;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import org.jetbrains.annotations.Nullable;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    @Nullable <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }
    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return size() == 0; }
    default @Nullable <T> TypedDataComponent<T> getTyped(DataComponentType<T> type) {
        T v = get(type);
        return v == null ? null : new TypedDataComponent<>(type, v);
    }
    @Override default Iterator<TypedDataComponent<?>> iterator() { return stream().iterator(); }
    default Stream<TypedDataComponent<?>> stream() {
        return keySet().stream().map(t -> TypedDataComponent.createUnchecked(t, get(t)));
    }

    static Builder builder() { return new Builder(); }

    /**
     * Copies base and over into a fresh map once, so later changes to either are not seen.
     * Minecraft's composite is a live view that asks over first and falls back to base on each
     * lookup.
     */
    static DataComponentMap composite(DataComponentMap base, DataComponentMap over) {
        Map<DataComponentType<?>, Object> m = new LinkedHashMap<>();
        for (TypedDataComponent<?> c : base) m.put(c.type(), c.value());
        for (TypedDataComponent<?> c : over) m.put(c.type(), c.value());
        return new Simple(m);
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
        Builder() {}
        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value != null) map.put(type, value); else map.remove(type);
            return this;
        }
        public Builder addAll(DataComponentMap other) {
            for (TypedDataComponent<?> c : other) map.put(c.type(), c.value());
            return this;
        }
        public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(new LinkedHashMap<>(map)); }
    }

    /** The plain immutable map behind EMPTY, builders and composites. */
    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        @Override public @Nullable <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return map.keySet(); }
        @Override public String toString() { return map.toString(); }
    }
}
