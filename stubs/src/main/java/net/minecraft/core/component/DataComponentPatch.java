// Stand-in for Minecraft 1.21.1's DataComponentPatch: changes against a prototype component map (a new value,
// or the removal of a default), with CODEC ("id": value, "!id": {}) and STREAM_CODEC.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                entries.forEach(e -> {
                    String key = ops.getStringValue(e.getFirst()).result().orElse("");
                    boolean removed = key.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null || type.isTransient()) { errors.add("Unknown component: " + key); return; }
                    if (removed) { map.put(type, Optional.empty()); return; }
                    DataResult<?> value = type.codecOrThrow().parse(ops, e.getSecond());
                    value.result().ifPresentOrElse(v -> map.put(type, Optional.of(v)),
                            () -> errors.add("Bad value for " + key + ": " + value.error().map(Object::toString).orElse("")));
                });
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                return DataResult.success(Pair.of(map.isEmpty() ? EMPTY : new DataComponentPatch(map), input));
            });
        }
        @Override public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType<?> type = e.getKey();
                if (type.isTransient()) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component " + type);
                if (e.getValue().isEmpty()) { out.put(ops.createString("!" + id), ops.emptyMap()); continue; }
                DataResult<T> v = encodeValue(type, e.getValue().get(), ops);
                if (v.result().isEmpty()) return DataResult.error(() -> "Can't encode " + id + ": " + v.error().map(Object::toString).orElse(""));
                out.put(ops.createString(id.toString()), v.result().get());
            }
            return ops.mergeToMap(prefix, out);
        }
    };

    /**
     * Wire format here: an int count, then for each change a removed flag, the type's
     * ResourceLocation and the value if present. Minecraft instead writes varint counts of added
     * and removed changes, then the added entries and then the removed types, naming types by
     * numeric registry id. So bytes written by one do not read with the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override public DataComponentPatch decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readInt();
            if (n == 0) return EMPTY;
            Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                boolean removed = buf.readBoolean();
                ResourceLocation id = ResourceLocation.STREAM_CODEC.decode(buf);
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                if (type == null) throw new IllegalStateException("Unknown component " + id);
                map.put(type, removed ? Optional.empty() : Optional.of(type.streamCodec().decode(buf)));
            }
            return new DataComponentPatch(map);
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
            buf.writeInt(patch.map.size());
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                buf.writeBoolean(e.getValue().isEmpty());
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                if (id == null) throw new IllegalStateException("Unregistered component " + e.getKey());
                ResourceLocation.STREAM_CODEC.encode(buf, id);
                e.getValue().ifPresent(v -> encodeNet(e.getKey(), v, buf));
            }
        }
    };

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codecOrThrow().encodeStart(ops, (V) value);
    }
    @SuppressWarnings("unchecked")
    private static <V> void encodeNet(DataComponentType<V> type, Object value, RegistryFriendlyByteBuf buf) {
        type.streamCodec().encode(buf, (V) value);
    }

    final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = map; }

    public static Builder builder() { return new Builder(); }

    /** The change for a type: null if untouched, empty if removed, else the new value. */
    @SuppressWarnings("unchecked")
    public @Nullable <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }
    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }

    @Override public boolean equals(Object o) { return this == o || o instanceof DataComponentPatch p && map.equals(p.map); }
    @Override public int hashCode() { return map.hashCode(); }
    @Override public String toString() { return "DataComponentPatch" + map; }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
        Builder() {}
        public <T> Builder set(DataComponentType<T> type, T value) { map.put(type, Optional.of(value)); return this; }
        public <T> Builder remove(DataComponentType<T> type) { map.put(type, Optional.empty()); return this; }
        public <T> Builder set(TypedDataComponent<T> c) { return set(c.type(), c.value()); }
        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map)); }
    }
}
