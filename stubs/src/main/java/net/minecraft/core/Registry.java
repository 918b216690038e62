// Stand-in for Minecraft 1.21.1's Registry (with NeoForge 21.1's IRegistryExtension): a name -> value map with
// ids, holders, tags and data maps. MappedRegistry is the one implementation.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

/** Also the owner of its own holders (a stand-in shortcut: vanilla uses a separate owner object). */
public interface Registry<T> extends IdMap<T>, HolderOwner<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    @Nullable T get(@Nullable ResourceKey<T> key);
    @Nullable T get(@Nullable ResourceLocation id);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Set<ResourceKey<T>> registryKeySet();
    boolean containsKey(ResourceLocation id);
    boolean containsKey(ResourceKey<T> key);
    Optional<Holder.Reference<T>> getHolder(int id);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Holder.Reference<T> createIntrusiveHolder(T value);
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);
    Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags();
    Stream<TagKey<T>> getTagNames();
    void resetTags();
    void bindTags(Map<TagKey<T>, java.util.List<Holder<T>>> tags);
    HolderLookup.RegistryLookup<T> asLookup();

    // NeoForge data maps
    <A> @Nullable A getData(DataMapType<T, A> type, ResourceKey<T> key);
    <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type);

    default Optional<T> getOptional(@Nullable ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Optional<T> getOptional(@Nullable ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    default T getOrThrow(ResourceKey<T> key) {
        T v = get(key);
        if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return v;
    }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }
    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }
    default boolean containsValue(T value) { return getResourceKey(value).isPresent(); }
    default @Nullable ResourceKey<T> getResourceKeyOrNull(T value) { return getResourceKey(value).orElse(null); }

    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> {
            T v = get(id);
            return v != null ? DataResult.success(v) : DataResult.error(() -> "Unknown registry key in " + key() + ": " + id);
        }, v -> {
            // Encoding a value that has no key throws IllegalStateException here, unlike vanilla,
            // whose byNameCodec reports it as an error DataResult.
            ResourceLocation id = getKey(v);
            if (id == null) throw new IllegalStateException("Unregistered value in " + key() + ": " + v);
            return id;
        });
    }
    /**
     * Encoding a holder that has no key, such as a direct holder, throws IllegalStateException
     * here, unlike vanilla, which reports it as an error DataResult.
     */
    default Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                h -> h.unwrapKey().orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key() + ": " + h)).location());
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }
    /**
     * This method and registerForHolder cast to MappedRegistry, where vanilla casts to
     * WritableRegistry, so any other WritableRegistry implementation fails here with a
     * ClassCastException.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value, RegistrationInfo.BUILT_IN);
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
