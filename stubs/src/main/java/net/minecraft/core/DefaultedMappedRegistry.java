// Stand-in for Minecraft 1.21.1's DefaultedMappedRegistry: a MappedRegistry whose lookups fall back to the
// default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, boolean hasIntrusiveHolders) {
        super(key, hasIntrusiveHolders);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    private @Nullable T defaultValue() { return super.get(defaultKey); }
    @Override public ResourceLocation getDefaultKey() { return defaultKey; }
    @Override public ResourceLocation getKey(T value) { ResourceLocation id = super.getKey(value); return id == null ? defaultKey : id; }
    @Override public T get(@Nullable ResourceLocation id) { T v = super.get(id); return v == null ? defaultValue() : v; }
    @Override public java.util.Optional<T> getOptional(@Nullable ResourceLocation id) { return java.util.Optional.ofNullable(super.get(id)); }
    @Override public int getId(@Nullable T value) { int id = super.getId(value); return id == -1 ? super.getId(defaultValue()) : id; }
    @Override public T byId(int id) { T v = super.byId(id); return v == null ? defaultValue() : v; }
}
