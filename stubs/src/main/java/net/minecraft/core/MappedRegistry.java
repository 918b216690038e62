// Stand-in for Minecraft 1.21.1's MappedRegistry: the registry implementation — ids in registration order,
// key <-> value maps, reference holders (intrusive for blocks/items/fluids...), tags and NeoForge data maps.
// Leaves out freezing, lifecycles and registry events.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusiveHolders = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<DataMapType<T, ?>, Map<ResourceKey<T>, ?>> dataMaps = new HashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override public ResourceKey<? extends Registry<? extends T>> key() { return MappedRegistry.this.key; }
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
        @Override public Optional<HolderSet.Named<T>> get(TagKey<T> t) { return getTag(t); }
        @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
        @Override public Stream<HolderSet.Named<T>> listTags() { return getTags().map(Pair::getSecond); }
        @Override public boolean canSerializeIn(HolderOwner<T> owner) { return owner == this || owner == MappedRegistry.this; }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, false); }
    /** Intrusive holders are always allowed here: a value registered without one gets a stand-alone holder. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, boolean hasIntrusiveHolders) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public boolean canSerializeIn(HolderOwner<T> owner) { return owner == this || owner == lookup; }

    /**
     * The info argument is not kept here, unlike vanilla's MappedRegistry, which stores each
     * entry's RegistrationInfo by key.
     */
    @Override public Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
        if (byKey.containsKey(k)) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = intrusiveHolders.remove(value);
        if (ref == null) ref = Holder.Reference.createStandAlone(this, k);
        ref.bindKey(k);
        ref.bindValue(value);
        byKey.put(k, ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    @Override public Holder.Reference<T> createIntrusiveHolder(T value) {
        return intrusiveHolders.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(this, v));
    }

    @Override public @Nullable ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public int getId(@Nullable T value) { Integer i = toId.get(value); return i == null ? -1 : i; }
    @Override public @Nullable T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byKey.size(); }
    @Override public boolean isEmpty() { return byKey.isEmpty(); }
    @Override public @Nullable T get(@Nullable ResourceKey<T> k) { Holder.Reference<T> r = byKey.get(k); return r == null ? null : r.value(); }
    @Override public @Nullable T get(@Nullable ResourceLocation id) { Holder.Reference<T> r = byLocation.get(id); return r == null ? null : r.value(); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() { return Collections.unmodifiableSet(byKey.keySet()); }
    /**
     * This copies the entries when called, so later registrations do not show up in the returned
     * set, unlike vanilla, which returns a live view over its key map.
     */
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        byKey.forEach((k, r) -> m.put(k, r.value()));
        return Collections.unmodifiableSet(m.entrySet());
    }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }
    @Override public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public Stream<Holder.Reference<T>> holders() { return byId.stream(); }

    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(this, t)); }
    @Override public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() { return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())); }
    @Override public Stream<TagKey<T>> getTagNames() { return tags.keySet().stream(); }
    @Override public void resetTags() {
        tags.values().forEach(s -> s.bind(List.of()));
        byKey.values().forEach(r -> r.bindTags(Set.of()));
    }
    /** Replaces all tags: each holder learns the tags it's in, each named set its holders. */
    @Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
        byKey.values().forEach(r -> perHolder.put(r, new ArrayList<>()));
        newTags.forEach((tag, holders) -> {
            for (Holder<T> h : holders) {
                if (!(h instanceof Holder.Reference<T> r) || !perHolder.containsKey(r))
                    throw new IllegalStateException("Can't create named set " + tag + " containing value " + h + " from outside registry " + this);
                perHolder.get(r).add(tag);
            }
        });
        resetTags();
        newTags.forEach((tag, holders) -> getOrCreateTag(tag).bind(holders));
        perHolder.forEach(Holder.Reference::bindTags);
    }
    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    @SuppressWarnings("unchecked")
    @Override public <A> @Nullable A getData(DataMapType<T, A> type, ResourceKey<T> k) {
        Map<ResourceKey<T>, ?> m = dataMaps.get(type);
        return m == null ? null : (A) m.get(k);
    }
    @SuppressWarnings("unchecked")
    @Override public <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) {
        return (Map<ResourceKey<T>, A>) dataMaps.getOrDefault(type, Map.of());
    }
    /** NeoForge: replaces the loaded data maps of this registry. */
    public void setDataMaps(Map<DataMapType<T, ?>, Map<ResourceKey<T>, ?>> maps) {
        dataMaps.clear();
        dataMaps.putAll(maps);
    }

    @Override public String toString() { return "Registry[" + key + "]"; }
}
